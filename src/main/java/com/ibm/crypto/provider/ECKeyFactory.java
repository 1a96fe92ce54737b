package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * Key factory for elliptic curve keys. Private keys are created from
 * {@link PKCS8EncodedKeySpec} or {@link ECPrivateKeySpec} objects, public keys
 * from {@link X509EncodedKeySpec} or {@link ECPublicKeySpec} objects.
 * Extracting key specifications and translating keys are not supported.
 */
public final class ECKeyFactory extends KeyFactorySpi {
	/** Message strings, stored encoded */
	private static final String[] strings;

	static {
		String[] encoded = { "", "", "" };
		strings = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			strings[i] = decode(encoded[i]);
		}
	}

	/** Reverses the XOR encoding of a message string. */
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 31;
				break;
			case 1:
				key = 22;
				break;
			case 2:
				key = 73;
				break;
			case 3:
				key = 38;
				break;
			default:
				key = 33;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Creates a private key from a private key specification. The input can
	 * either be a <code>PKCS8EncodedKeySpec</code> or an
	 * <code>ECPrivateKeySpec</code> object.
	 * 
	 * @param keySpec
	 *            the key specification to be used to provide the key
	 *            information.
	 * 
	 * @return a private key created from the given specification.
	 * 
	 * @exception InvalidKeySpecException
	 *                if the provided input specification is inappropriate for an
	 *                EC private key.
	 */
	protected PrivateKey engineGeneratePrivate(KeySpec keySpec)
			throws InvalidKeySpecException {
		try {
			if (keySpec instanceof PKCS8EncodedKeySpec) {
				byte[] encoded = ((PKCS8EncodedKeySpec) keySpec).getEncoded();

				return new ECPrivateKey(encoded);
			}

			if (!(keySpec instanceof ECPrivateKeySpec)) {
				throw new InvalidKeySpecException(strings[0]);
			}

			ECParameterSpec ecParamSpec = ((ECPrivateKeySpec) keySpec).getParams();
			BigInteger s = ((ECPrivateKeySpec) keySpec).getS();

			return new ECPrivateKey(s, ecParamSpec);
		} catch (InvalidKeyException e) {
			throw new InvalidKeySpecException(e.getMessage());
		} catch (InvalidParameterSpecException e) {
			throw new InvalidKeySpecException(e.getMessage());
		}
	}

	/**
	 * Creates a public key from the provided key specification. The input can
	 * either be an <code>X509EncodedKeySpec</code> or an
	 * <code>ECPublicKeySpec</code> object.
	 * 
	 * @param keySpec
	 *            the key specification to be used to provide the key
	 *            information.
	 * 
	 * @return a public key created from the given specification.
	 * 
	 * @exception InvalidKeySpecException
	 *                if the given key specification cannot be used to construct
	 *                a public key.
	 */
	protected PublicKey engineGeneratePublic(KeySpec keySpec)
			throws InvalidKeySpecException {
		try {
			if (keySpec instanceof X509EncodedKeySpec) {
				byte[] encoded = ((X509EncodedKeySpec) keySpec).getEncoded();

				return new ECPublicKey(encoded);
			}

			if (!(keySpec instanceof ECPublicKeySpec)) {
				throw new InvalidKeySpecException(strings[0]);
			}

			ECParameterSpec ecParamSpec = ((ECPublicKeySpec) keySpec).getParams();
			ECPoint p = ((ECPublicKeySpec) keySpec).getW();

			return new ECPublicKey(p, ecParamSpec);
		} catch (InvalidKeyException e) {
			throw new InvalidKeySpecException(e.getMessage());
		} catch (InvalidParameterSpecException e) {
			throw new InvalidKeySpecException(e.getMessage());
		}
	}

	/**
	 * This is not implemented for EC keys.
	 * 
	 * @param fromKey
	 *            ignored
	 * @param specClass
	 *            ignored
	 * 
	 * @return does not return a value
	 * 
	 * @exception UnsupportedOperationException
	 *                Method is not currently supported
	 */
	protected KeySpec engineGetKeySpec(Key fromKey, Class specClass)
			throws InvalidKeySpecException {
		throw new UnsupportedOperationException(strings[2]);
	}

	/**
	 * This is not implemented for EC keys.
	 * 
	 * @param key
	 *            ignored
	 * 
	 * @return does not return a value
	 * 
	 * @exception UnsupportedOperationException
	 *                Method is not currently supported
	 */
	protected Key engineTranslateKey(Key key) throws InvalidKeyException {
		throw new UnsupportedOperationException(strings[1]);
	}
}
