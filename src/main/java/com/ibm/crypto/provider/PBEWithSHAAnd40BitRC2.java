/*
 * Wraps an RC2 cipher in a password-based scheme with a fixed 40-bit key size. engineInit turns
 * the key's encoded bytes into 7-bit password characters. It then derives a 5-byte RC2 key and an
 * 8-byte IV from them with PKCS12KeyDerivation.deriveKey, using a salt and an iteration count, and
 * keys rc2Cipher with both. The salt and count are kept in fields so that engineGetParameters can
 * hand them back. All data, wrap and unwrap calls pass through rc2Cipher, so an engineInit call
 * must come first.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;

public final class PBEWithSHAAnd40BitRC2 extends CipherSpi {

	/**
	 * Performs every update and doFinal and supplies the IV; it only gets a key and IV inside
	 * engineInit.
	 */
	protected RC2 rc2Cipher;
	/**
	 * Stays null until the first engineInit, and engineGetParameters returns null while it is
	 * null.
	 */
	protected byte salt[];
	protected int iterationCount;
	/**
	 * Byte count of the salt drawn from the SecureRandom when engineInit gets no parameter spec.
	 */
	private static final int saltLength = 20;

	public PBEWithSHAAnd40BitRC2() throws NoSuchAlgorithmException,
	NoSuchPaddingException {
		// Only the PBEParameterSpec branch of engineInit assigns the count, so a spec-less init
		// after a spec init reuses the earlier count instead of 10.
		iterationCount = 10;
		if (IBMJCE.verifyClass(getClass())) {            
			// The same names strings[7] and strings[10] are what engineSetMode and
			// engineSetPadding accept, so those setters can only confirm this fixed choice.
			rc2Cipher = new RC2(strings[7], strings[10]);
		} else {
			throw new SecurityException(strings[11]);
		}
	}

	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		// A null mode is ignored; any other mode must equal strings[7] ignoring case.
		if (mode != null)
			if (!mode.equalsIgnoreCase(strings[7]))
				throw new NoSuchAlgorithmException(strings[6] + mode);
	}

	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		if (padding != null)
			if (!padding.equalsIgnoreCase(strings[10]))
				throw new NoSuchPaddingException(strings[9] + padding);
	}

	protected int engineGetBlockSize() {
		return rc2Cipher.engineGetBlockSize();
	}

	protected int engineGetOutputSize(int inputLen) {
		return rc2Cipher.engineGetOutputSize(inputLen);

	}

	protected byte[] engineGetIV() {
		return rc2Cipher.engineGetIV();
	}

	protected AlgorithmParameters engineGetParameters() {
		AlgorithmParameters params = null;
		PBEParameterSpec pbeSpec;
		if (salt == null)
			return null;
		pbeSpec = new PBEParameterSpec(salt, iterationCount);
		try {
			// Builds the result from the current salt and count, and turns each checked lookup or
			// init failure into an unchecked RuntimeException.
			params = AlgorithmParameters
			.getInstance(strings[4], strings[2]);
			params.init(pbeSpec);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(strings[1]);
		} catch (InvalidParameterSpecException e) {
			throw new RuntimeException(pbeSpec.getClass() + strings[0]);
		} catch (NoSuchProviderException e) {
			throw new RuntimeException(strings[3]);
		}
		return params;
	}
	protected void engineInit(int opmode, Key key, SecureRandom random)
	throws InvalidKeyException {
		// This overload carries no salt or count, and decryption needs the ones used to encrypt,
		// so decrypt and unwrap modes are refused here.
		if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
			throw new InvalidKeyException(strings[8]);
		try {
			engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
		} catch (InvalidAlgorithmParameterException e) {
			// The checked exception is not declared by this overload, so it is rethrown unchecked
			// with the same message.
			throw new RuntimeException(e
					.getMessage());
		}
	}

	protected void engineInit(int opmode, Key key,
			AlgorithmParameterSpec paramSpec,
			SecureRandom random) throws InvalidKeyException,
			InvalidAlgorithmParameterException {

		// In decrypt or unwrap mode a null spec would produce a fresh random salt that could never
		// match the encrypting side, so it is rejected.
		if((opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) && (paramSpec == null) )         
			throw new InvalidAlgorithmParameterException(strings[8]);

		byte encoded[]=null; 
		try {
			// the key must be of the expected algorithm
			if ((key == null) || !key.getAlgorithm().toUpperCase().startsWith((strings[13])))  
				throw new InvalidKeyException(strings[15]);

			// without parameters, generate a random salt
			if (paramSpec == null) {
				// The 20-byte salt comes from the caller's SecureRandom and is stored so
				// engineGetParameters can report it.
				salt = new byte[saltLength];
				random.nextBytes(salt);
			} else if (paramSpec instanceof PBEParameterSpec) {
				salt = ((PBEParameterSpec) paramSpec).getSalt();         

				// A supplied salt shorter than 8 bytes is rejected; a longer one is used as given.
				if (salt.length < 8)
					throw new InvalidAlgorithmParameterException(strings[14]);
				iterationCount = ((PBEParameterSpec) paramSpec)
				.getIterationCount();
			} else {
				throw new InvalidAlgorithmParameterException(strings[17]);
			}

			// Need to strip off high order bit of password chars
			encoded = key.getEncoded();
			String hashAlgorithm = strings[16];


			// Each encoded byte keeps only its low 7 bits, so 0xC1 becomes 'A' (0x41); the char
			// array has the same length as the encoding.
			char[] passwordChars = new char[encoded.length];
			for(int idx=0; idx<passwordChars.length; idx++ ) {
				passwordChars[idx] = (char)(encoded[idx] & 0x7F);
			} 
			java.util.Arrays.fill(encoded,(byte)0);
			// derivation id 1 yields the key bytes, id 2 the IV
			byte mykey[] = PKCS12KeyDerivation.deriveKey(PKCS12KeyDerivation.KEY_MATERIAL_ID, hashAlgorithm, passwordChars, salt, iterationCount, 5);
			RC2SecretKey rc2Key = new RC2SecretKey(mykey);
			// The same password, salt and count with the IV id give a different 8-byte output. It
			// must run before the password chars are overwritten on the next line.
			byte myIVkey[] = PKCS12KeyDerivation.deriveKey(PKCS12KeyDerivation.IV_MATERIAL_ID, hashAlgorithm, passwordChars, salt, iterationCount, 8);
			java.util.Arrays.fill(passwordChars,' ');
			// The effective key size of 40 bits matches the 5-byte derived key.
			AlgorithmParameterSpec algParamSpec = new RC2ParameterSpec(40, myIVkey);         


			rc2Cipher.engineInit(opmode, rc2Key, algParamSpec, random);

		} catch (NoSuchAlgorithmException e) {
			// A missing algorithm, such as the hash named by strings[16], is reported as an
			// invalid key carrying the original exception text.
			throw new InvalidKeyException(e.toString());
		}
	}
	protected void engineInit(int opmode, Key key,
			AlgorithmParameters params,
			SecureRandom random) throws InvalidKeyException,
			InvalidAlgorithmParameterException {
		PBEParameterSpec pbeSpec = null;
		if (params != null)
			try {
				// A null params leaves pbeSpec null, which then acts like the spec-less path: a
				// random salt when encrypting, an exception when decrypting.
				pbeSpec = params.getParameterSpec(javax.crypto.spec.PBEParameterSpec.class);
			} catch (InvalidParameterSpecException e) {
				throw new InvalidAlgorithmParameterException(strings[5]);
			}
		engineInit(opmode, key, pbeSpec, random);
	}

	protected byte[] engineUpdate(byte input[], int inputOffset, int inputLen) {
		// Data calls pass straight through to rc2Cipher with no buffering here.
		return rc2Cipher.engineUpdate(input, inputOffset, inputLen);
	}

	protected int engineUpdate(byte input[], int inputOffset, int inputLen, byte output[], int outputOffset) throws ShortBufferException {
		return rc2Cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
	}

	protected byte[] engineDoFinal(byte input[], int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
		return rc2Cipher.engineDoFinal(input, inputOffset, inputLen);
	}

	protected int engineDoFinal(byte input[], int inputOffset, int inputLen, byte output[],int outputOffset)
	throws ShortBufferException, IllegalBlockSizeException,
	BadPaddingException {
		return rc2Cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
	}

	protected int engineGetKeySize(Key key) throws InvalidKeyException {
		// Reports 40 for any key, matching the fixed derived key length.
		return 40;
	}

	protected byte[] engineWrap(Key key) throws IllegalBlockSizeException,
	InvalidKeyException {
		byte data[] = null;
		try {
			data = key.getEncoded();

			// Keys with no encoding cannot be wrapped and are refused before any cipher call.
			if (data == null || data.length == 0)
				throw new InvalidKeyException(strings[12]);
			// The whole encoding is encrypted in one doFinal, and a BadPaddingException makes the
			// method return null.
			data = engineDoFinal(data, 0, data.length);
		} catch (BadPaddingException e) {
			data = null;
		}
		return data;
	}

	protected Key engineUnwrap(byte wrappedKey[], String wrappedKeyAlgorithm, int wrappedKeyType)
	throws InvalidKeyException, NoSuchAlgorithmException {
		Key result = null;
		try {
			// Any padding or block-size failure while decrypting surfaces as an
			// InvalidKeyException with no message.
			wrappedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
		} catch (BadPaddingException e) {
			throw new InvalidKeyException();
		} catch (IllegalBlockSizeException e) {
			throw new InvalidKeyException();
		}
		// The key type selects the ConstructKeys loader; a type other than these three returns
		// null.
		switch (wrappedKeyType) {
		case Cipher.PUBLIC_KEY:result = ConstructKeys.loadPublicKey(wrappedKey, wrappedKeyAlgorithm);break;
		case Cipher.PRIVATE_KEY:result = ConstructKeys.loadPrivateKey(wrappedKey, wrappedKeyAlgorithm);break;
		case Cipher.SECRET_KEY:result = ConstructKeys.createSecretKey(wrappedKey, wrappedKeyAlgorithm); break;
		}
		return result;
	}

	/**
	 * Holds the messages and the algorithm, provider, mode and padding names used throughout, and
	 * is filled once by the static block below.
	 */
	private static final String strings[];
	// message table, stored XOR-obfuscated and decoded once at class load
	static {
		String encoded[] = {
			"", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", ""
		};
		String fEncoded1[] = new String[18];
		// The loop bound comes from fEncoded1 (18), so the encoded array must hold at least 18
		// entries.
		for (int n = 0; n < fEncoded1.length; n++) {
			char ac[] = encoded[n].toCharArray();
			for (int pos = 0; pos < ac.length; pos++) {
				char c;
				// Each char is XORed with one of five constants picked by position modulo 5. For
				// example, position 7 gives 7 % 5 = 2 and so uses 59, and the cycle restarts at 48
				// for every entry.
				switch (pos % 5) {
				case 0:
					c = 48;
					break;
				case 1:
					c = 57;
					break;
				case 2:
					c = 59;
					break;
				case 3:
					c = 13;
					break;
				default:
					c = 9;
					break;
				}
				ac[pos] ^= c;
			}
			// Interning lets equal decoded entries share one String instance.
			fEncoded1[n] = (new String(ac)).intern();
		}
		strings = fEncoded1;
	}
}
