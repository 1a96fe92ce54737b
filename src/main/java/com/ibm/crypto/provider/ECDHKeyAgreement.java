package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECField;
import java.security.spec.ECFieldF2m;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
  * An implementation of the Elliptic Curve Diffie-Hellman key agreement.
  * <P>
  */
public class ECDHKeyAgreement extends KeyAgreementSpi
		implements com.ibm.crypto.provider.KeyAgreementMarker {
	/** Flag that indicates whether a public key has been received and a
	 * secret can be generated */
	private boolean secretReady = false;

	/** Input parameter spec */
	private ECParameterSpec params;
	/** Input curve */
	private EllipticCurve curve = null;
	/** Input generator */
	private ECPoint generator = null;
	/** Input order */
	private BigInteger order = null;
	/** Input cofactor */
	private int cofactor = 1;
	/** Input scalar */
	private BigInteger privateScalar;
	/** Received public point */
	private ECPoint publicPoint;

	/** Message strings, stored encoded */
	private static final String[] strings;

	static {
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "" };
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
				key = 51;
				break;
			case 1:
				key = 105;
				break;
			case 2:
				key = 46;
				break;
			case 3:
				key = 109;
				break;
			default:
				key = 39;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/** Checks that a point is a finite point with reduced coordinates on the curve. */
	private static boolean isOnCurve(ECPoint p, EllipticCurve c) {
		if (p == null || ECPoint.POINT_INFINITY.equals(p)) {
			return false;
		}
		BigInteger x = p.getAffineX();
		BigInteger y = p.getAffineY();
		if (x == null || y == null || x.signum() < 0 || y.signum() < 0) {
			return false;
		}
		BigInteger a = c.getA();
		BigInteger b = c.getB();
		ECField field = c.getField();
		if (field instanceof ECFieldFp) {
			BigInteger q = ((ECFieldFp) field).getP();
			if (x.compareTo(q) >= 0 || y.compareTo(q) >= 0) {
				return false;
			}
			BigInteger lhs = y.multiply(y).mod(q);
			BigInteger rhs = x.multiply(x).add(a).multiply(x).add(b).mod(q);
			return lhs.equals(rhs);
		}
		if (field instanceof ECFieldF2m) {
			int m = field.getFieldSize();
			BigInteger rp = ((ECFieldF2m) field).getReductionPolynomial();
			if (x.bitLength() > m || y.bitLength() > m) {
				return false;
			}
			// y^2 + xy = x^3 + ax^2 + b
			BigInteger lhs = f2mMultiply(y, y.xor(x), rp, m);
			BigInteger x2 = f2mMultiply(x, x, rp, m);
			BigInteger rhs = f2mMultiply(x2, x.xor(a), rp, m).xor(b);
			return lhs.equals(rhs);
		}
		return false;
	}

	/** Multiplies two reduced elements of GF(2^m). */
	private static BigInteger f2mMultiply(BigInteger a, BigInteger b,
			BigInteger rp, int m) {
		BigInteger r = BigInteger.ZERO;
		for (int i = b.bitLength() - 1; i >= 0; i--) {
			r = r.shiftLeft(1);
			if (r.testBit(m)) {
				r = r.xor(rp);
			}
			if (b.testBit(i)) {
				r = r.xor(a);
			}
		}
		return r;
	}

	/** The constructor. */
	public ECDHKeyAgreement() {
		if (!IBMJCE.verifyClass(this.getClass())) {
			throw new SecurityException(strings[6]);
		}
	}

	/**
	* Execute the next phase of this ECDH key agreement with given key.
	*
	* @param	key The <code>ECPublicKey</code> received from the other party
	*			 to be used by this agreement operation.
	* @param	lastPhase <code>true</code> if this is the last phase;
	*			<code>false</code> otherwise.
	*
	* @return <code>null</code> if this is the last phase; otherwise an
	*			<code>ECPublicKey</code> derived from the secret of this phase
	*			and the current domain parameters.
	* @exception InvalidKeyException if the key is not an <code>ECPublicKey
	*			</code>, or the domain parameters of the key are not identical
	*			with those of the receiver's key, or the key is in conflict with
	*			this agreement operation.
	* @exception IllegalStateException if the agreement has not yet initialized.
	*/
	protected Key engineDoPhase(Key key, boolean lastPhase)
			throws InvalidKeyException, IllegalStateException {
		if (!(key instanceof java.security.interfaces.ECPublicKey)) {
			throw new InvalidKeyException(strings[1]);
		}

		java.security.interfaces.ECPublicKey pubKey = (java.security.interfaces.ECPublicKey) key;

		if (curve == null || generator == null || order == null)
			throw new IllegalStateException(strings[0]);

		EllipticCurve pCurve = pubKey.getParams().getCurve();
		ECPoint pGenerator = pubKey.getParams().getGenerator();
		BigInteger pOrder = pubKey.getParams().getOrder();
		int pCofactor = pubKey.getParams().getCofactor();

		if ((pCurve != null) && !curve.equals(pCurve)) {
			throw new InvalidKeyException(strings[3]);
		}

		if ((pGenerator != null) && !generator.equals(pGenerator)) {
			throw new InvalidKeyException(strings[3]);
		}

		if ((pOrder != null) && !order.equals(pOrder)) {
			throw new InvalidKeyException(strings[3]);
		}

		if (cofactor != pCofactor) {
			throw new InvalidKeyException(strings[3]);
		}

		ECPoint w = pubKey.getW();
		if (!isOnCurve(w, curve)) {
			throw new InvalidKeyException(strings[3]);
		}

		publicPoint = w;
		secretReady = true;

		if (!lastPhase) {
			/* Generate the secret from this phase and return a public key based
			on this secret and the current domain parameters. */
			byte[] secret = engineGenerateSecret();

			try {
				return new ECPublicKey(ECUtils.scalarMultiply(new BigInteger(1, secret),
						generator, curve), new ECParameterSpec(curve, generator,
						order, cofactor));
			} catch (InvalidParameterSpecException e) {
				throw new InvalidKeyException(strings[2]);
			}
		}

		return null;
	}

	/**
	* Generate ECDH secret.
	*
	* @return the new secret value generated by this key agreement operation.
	*
	* @exception IllegalStateException if no usable public key is agreed.
	*/
	protected byte[] engineGenerateSecret() throws IllegalStateException {

		if (!secretReady)
			throw new IllegalStateException(strings[4]);

		secretReady = false;
		byte[] secret;
		// Shared point z = d * Q, with d the private scalar and Q the received public point
		ECPoint z = ECUtils.scalarMultiply(privateScalar, publicPoint, curve);
		if (ECPoint.POINT_INFINITY.equals(z))
			throw new IllegalStateException(strings[3]);

		BigInteger x = z.getAffineX();
		secret = x.toByteArray();

		if (x.bitLength() % 8 == 0) {
			byte[] t = new byte[secret.length - 1];
			System.arraycopy(secret, 1, t, 0, t.length);
			secret = t;
		}

		int size = (curve.getField().getFieldSize() + 7) / 8;
		if (secret.length < size) {
			byte[] t = new byte[size];
			for (int i = 0; i < size - secret.length; i++)
				t[i] = 0;
			System.arraycopy(secret, 0, t, size - secret.length, secret.length);
			BigInteger bi = new BigInteger(secret);
			BigInteger bi2 = new BigInteger(t);
			if (bi.compareTo(bi2) == 0)
				return t;
			return t;
		}

		return secret;
	}

	/**
	* Create the secret and initialize a <code>SecretKey<code> object to
	* represent this secret object. The secret is an ECDH agreement shared by
	* the two parties.
	*
	* @param	algorithm the algorithm to create the secret.
	*
	* @return the secret initialized as a <code>SecretKey<code>.
	*
	* @exception IllegalStateException if the agreement has not been completed.
	* @exception InvalidKeyException If the length of algorithm's required or
	*			the secret is too short.
	* @exception NoSuchAlgorithmException if the algorithm is not available.
	*/
	protected SecretKey engineGenerateSecret(String algorithm)
			throws IllegalStateException, NoSuchAlgorithmException,
			InvalidKeyException {
		/* A KeyAgreement object's secret can be used to create a single type
		of key. */

		if (algorithm == null)
			throw new NoSuchAlgorithmException(strings[15]);

		byte[] secret = engineGenerateSecret();

		if (algorithm.equalsIgnoreCase(strings[14]))
			return new DESKey(secret);
		else if (algorithm.equalsIgnoreCase(strings[12])
				|| algorithm.equalsIgnoreCase(strings[19]))
			return new DESedeKey(secret);
		else if (algorithm.equalsIgnoreCase(strings[18])) {
			int length = secret.length;

			if (length >= 56)
				length = 56;

			return new SecretKeySpec(secret, 0, length, strings[18]);
		} else if (algorithm.equalsIgnoreCase(strings[17])) {
			int length = secret.length;
			SecretKeySpec key = null;

			for (int i = AESConstants.AES_KEYSIZES.length - 1; key == null
					&& i >= 0; i--) {
				if (length >= AESConstants.AES_KEYSIZES[i]) {
					length = AESConstants.AES_KEYSIZES[i];
					key = new SecretKeySpec(secret, 0, length, strings[17]);
				}
			}

			if (key == null) {
				throw new InvalidKeyException(strings[13]);
			} else {
				return key;
			}
		} else if (algorithm.equals(strings[11])) {
			return new SecretKeySpec(secret, strings[11]);
		} else {
			throw new NoSuchAlgorithmException(strings[16]
					+ algorithm);
		}
	}

	/**
	* Create an ECDH shared secret in a buffer.
	*
	* @param	sharedSecret the buffer in which the shared secret is written.
	* @param	offset the offset in the buffer in which the shared secret is
	*			written.
	*
	* @return the number of bytes written into the buffer.
	*
	* @exception IllegalStateException if no usable public key is agreed.
	* @exception ShortBufferException if the <code>sharedSecret</code> buffer
	*			is <code>null</code> or too short.
	*/
	protected int engineGenerateSecret(byte[] sharedSecret, int offset)
			throws IllegalStateException, ShortBufferException {
		if (!secretReady)
			throw new IllegalStateException(strings[4]);

		if (sharedSecret == null
				|| sharedSecret.length - offset < (curve.getField().getFieldSize() + 7) / 8)
			throw new ShortBufferException(strings[5]);

		byte[] secret = engineGenerateSecret();

		System.arraycopy(secret, 0, sharedSecret, offset, secret.length);
		return secret.length;
	}

	/**
	* Initialize this key agreement with an entity's key.
	*
	* @param	key <code>ECPrivateKey</code> of a
	*			particular EC domain.
	* @param	random optional secure random. DiffieHellman doesn't need it,
	*			but it may be specified.
	*
	* @exception InvalidKeyException if the key is not an <code>ECPrivateKey</code>.
	*/
	protected void engineInit(Key key, SecureRandom random)
			throws InvalidKeyException {
		try {
			engineInit(key, null, random);
		} catch (InvalidAlgorithmParameterException e) {
			/* Should not happen */
		}
	}

	/**
	* Initialize this key agreement with an entity's key and a set of algorithm
	* parameters.
	*
	* @param	key <code>ECPrivateKey</code> of a
	*			particular EC domain.
	* @param	params algorithm params.
	* @param	random optional secure random. DiffieHellman doesn't need it,
	*			but it may be specified.
	*
	* @exception InvalidKeyException if the key is not an <code>ECPrivateKey</code>,
	*			or the domain parametrs of the key are not identical with those
	*			of the input parameter.
	* @exception InvalidAlgorithmParameterException if the parameters parameter
	*			cannot be handled.
	*/
	protected void engineInit(Key key, AlgorithmParameterSpec params,
			SecureRandom random) throws InvalidKeyException,
			InvalidAlgorithmParameterException {
		secretReady = false;

		curve = null;
		generator = null;
		order = null;
		cofactor = 1;

		if ((params != null) && !(params instanceof ECParameterSpec)
				&& !(params instanceof ECGenParameterSpec)) {
			throw new InvalidAlgorithmParameterException(strings[7]);
		}

		if (params instanceof ECGenParameterSpec) {
			ECParameterSpec ecSpec = ECNamedCurve
					.getECParameterSpec(((ECGenParameterSpec) params).getName());

			if (ecSpec == null)
				throw new InvalidAlgorithmParameterException(strings[9]);

			params = ecSpec;
		}

		if (!(key instanceof java.security.interfaces.ECPrivateKey)) {
			throw new InvalidKeyException(strings[8]);
		}

		java.security.interfaces.ECPrivateKey privKey = (java.security.interfaces.ECPrivateKey) key;

		if (params != null) {
			curve = ((ECParameterSpec) params).getCurve();
			generator = ((ECParameterSpec) params).getGenerator();
			order =  ((ECParameterSpec) params).getOrder();
			cofactor = ((ECParameterSpec) params).getCofactor();
		}

		EllipticCurve pCurve = privKey.getParams().getCurve();
		ECPoint pGenerator = privKey.getParams().getGenerator();
		BigInteger pOrder = privKey.getParams().getOrder();
		int pCofactor = privKey.getParams().getCofactor();

		if ((curve != null) && (pCurve != null) && !curve.equals(pCurve)) {
			throw new InvalidKeyException(strings[3]);
		}

		if ((generator != null) && (pGenerator != null)
				&& !generator.equals(pGenerator)) {
			throw new InvalidKeyException(strings[3]);
		}

		if ((order != null) && (pOrder != null)
				&& !order.equals(pOrder)) {
			throw new InvalidKeyException(strings[3]);
		}

		if ((params != null) && (cofactor != pCofactor)) {
			throw new InvalidKeyException(strings[3]);
		}

		if (((curve == null) && (pCurve == null))
				|| ((generator == null) && (pGenerator == null))
				|| ((order == null) && (pOrder == null)))

			throw new InvalidKeyException(strings[10]);

		// Use the domain parameters of the private key
		curve = pCurve;
		generator = pGenerator;
		order = pOrder;
		cofactor = pCofactor;
		privateScalar = privKey.getS();
	}
}
