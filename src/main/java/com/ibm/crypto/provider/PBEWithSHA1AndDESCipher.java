/*
 * Password-based DES cipher service that delegates all block work to an internal DESCipher once
 * its key and IV have been derived from a password key and a salt. Each engineInit path ends in
 * the four-argument spec overload. That overload hashes the encoded password plus salt repeatedly
 * and feeds the resulting DES key and IV to the inner cipher. The salt and iteration count it
 * stores are what engineGetParameters later reports, so a caller must init before asking for
 * parameters. All error and algorithm strings come from the MESSAGES table, filled once when the
 * class loads.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

final public class PBEWithSHA1AndDESCipher
extends CipherSpi
{
	/**
	 * Inner cipher, created once in the constructor; the update, doFinal, block size and IV calls
	 * all forward to it.
	 */
	protected DESCipher		cipher;
	/**
	 * Stays null until engineInit runs; engineGetParameters checks it to tell whether the cipher
	 * has been initialised.
	 */
	protected byte[]		salt;
	/**
	 * Kept at 10 when engineInit generates its own salt; replaced by the spec's count when
	 * parameters are supplied.
	 */
	protected int			iterationCount = 10;

	private static final String[] MESSAGES;

	// Algorithm names and messages are stored masked and unmasked at class load.
	static
	{
		String[] masked = { "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "" };
		MESSAGES = new String[masked.length];
		for (int i = 0; i < masked.length; i++)
			MESSAGES[i] = unmask(masked[i]);
	}

	/**
	 * XORs each character with a value picked by its position modulo 5, then interns the result;
	 * an empty input gives an empty string.
	 */
	private static String unmask(String paramString)
	{
		char[] chars = paramString.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int mask;
			switch (i % 5)
			{
			case 0:
				mask = 81;
				break;
			case 1:
				mask = 13;
				break;
			case 2:
				mask = 105;
				break;
			case 3:
				mask = 23;
				break;
			default:
				mask = 81;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	public PBEWithSHA1AndDESCipher()
			throws NoSuchAlgorithmException, NoSuchPaddingException
	{
		super();
		// The class refuses to construct unless this check passes, so no instance exists without
		// it.
		if (!IBMJCE.verifyClass(getClass()))
			throw new SecurityException(MESSAGES[17]);
		cipher = new DESCipher(MESSAGES[0], MESSAGES[11]);
	}

	protected void engineSetMode(String mode)
			throws NoSuchAlgorithmException
	{
		// A null mode is accepted as the default; any other value must match one stored name,
		// ignoring case.
		if ((mode != null)
				&& (!mode.equalsIgnoreCase(MESSAGES[0])))
			throw new NoSuchAlgorithmException(MESSAGES[1] + mode);
	}

	protected void engineSetPadding(String padding)
			throws NoSuchPaddingException
	{
		if ((padding != null)
				&& (!padding.equalsIgnoreCase(MESSAGES[11])))
			throw new NoSuchPaddingException(MESSAGES[12] + padding);
	}

	protected int engineGetBlockSize()
	{
		return cipher.engineGetBlockSize();
	}

	protected int engineGetOutputSize(int inputLen)
	{
		return cipher.engineGetOutputSize(inputLen);
	}

	protected byte[] engineGetIV()
	{
		return cipher.engineGetIV();
	}

	protected java.security.AlgorithmParameters engineGetParameters()
	{
		// Before init there is no salt, so no parameters can be built and null is returned.
		if (salt == null)
			return null;
		PBEParameterSpec pbeSpec = new PBEParameterSpec(salt,
				iterationCount);
		try
		{
			java.security.AlgorithmParameters params = java.security.AlgorithmParameters
					.getInstance(MESSAGES[16], MESSAGES[9]);
			params.init(pbeSpec);
			return params;
		} catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException(MESSAGES[13]);
		} catch (InvalidParameterSpecException e)
		{
			throw new RuntimeException(pbeSpec.getClass()
					+ MESSAGES[15]);
		} catch (NoSuchProviderException e)
		{
			throw new RuntimeException(MESSAGES[14]);
		}
	}

	protected void engineInit(int opmode, Key key,
			SecureRandom random) throws InvalidKeyException
	{
		// Decryption needs the encryptor's salt, so without parameters only encrypt and wrap can
		// proceed.
		if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE))
			throw new InvalidKeyException(MESSAGES[8]);
		try
		{
			engineInit(opmode, key, (AlgorithmParameterSpec) null,
					random);
		} catch (InvalidAlgorithmParameterException e)
		{
			// The delegate call passes null parameters, which for the modes allowed here only
			// leads to salt generation.
			throw new RuntimeException(
					e.getMessage());
		}
	}

	protected void engineInit(int opmode, Key key,
			AlgorithmParameterSpec params,
			SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		// This mirrors the check in the three-argument overload for callers that pass a null spec
		// directly.
		if (((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE))
				&& (params == null))
			throw new InvalidAlgorithmParameterException(MESSAGES[8]);
		try
		{
			byte[] hash;
			if ((key == null)
					|| (!key.getAlgorithm().toUpperCase()
							.startsWith(MESSAGES[5])))
				throw new InvalidKeyException(MESSAGES[4]);
			// With no spec, a fresh 8-byte salt is drawn from random, so random must be non-null
			// here.
			if (params == null)
			{
				salt = new byte[8];
				random.nextBytes(salt);
			} else
			{
				if (!(params instanceof PBEParameterSpec))
					throw new InvalidAlgorithmParameterException(MESSAGES[6]);
				salt = ((PBEParameterSpec) params)
						.getSalt();
				// The derivation assumes exactly 8 salt bytes; any other length is rejected before
				// hashing.
				if (salt.length != 8)
					throw new InvalidAlgorithmParameterException(MESSAGES[7]);
				iterationCount = ((PBEParameterSpec) params)
						.getIterationCount();
			}
			byte[] passwordBytes = key.getEncoded();
			// For a 5-byte encoded password this buffer is 13 bytes: password first, then salt.
			byte[] passwordAndSalt = new byte[passwordBytes.length
					+ salt.length];
			System.arraycopy(passwordBytes, 0, passwordAndSalt, 0,
					passwordBytes.length);
			// The copied password bytes are zeroed once they are in the combined buffer.
			Arrays.fill(passwordBytes, (byte) 0);
			System.arraycopy(salt, 0, passwordAndSalt, passwordBytes.length,
					salt.length);
			MessageDigest md = MessageDigest.getInstance(
					MESSAGES[3], MESSAGES[9]);
			hash = passwordAndSalt;
			// Each round digests the previous round's output, so with a count of 10 the final hash
			// is the tenth digest, starting from password plus salt.
			for (int i = 0; i < iterationCount; i++)
			{
				md.update(hash);
				hash = md.digest();
			}
			Arrays.fill(passwordAndSalt, (byte) 0);
			// The same hash supplies both the key and the IV, so it must hold at least 16 bytes.
			DESKey desKey = new DESKey(hash);
			// Bytes 8 to 15 of the final hash become the IV.
			IvParameterSpec iv = new IvParameterSpec(
					hash, 8, 8);
			cipher.engineInit(opmode, desKey, iv,
					random);
		} catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException(e
					.getMessage());
		} catch (NoSuchProviderException e)
		{
			throw new RuntimeException(e
					.getMessage());
		}
	}

	protected void engineInit(int opmode, Key key,
			java.security.AlgorithmParameters params,
			SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		PBEParameterSpec pbeSpec = null;
		// Null parameters are passed on as a null spec, so the null-parameter rules of the spec
		// overload apply.
		if (params != null)
			try
			{
				pbeSpec = params
						.getParameterSpec(PBEParameterSpec.class);
			} catch (InvalidParameterSpecException e)
			{
				// Parameters that cannot produce a PBEParameterSpec are rejected here, before any
				// key derivation.
				throw new InvalidAlgorithmParameterException(MESSAGES[10]);
			}
		engineInit(opmode, key, pbeSpec,
				random);
	}

	protected byte[] engineUpdate(byte[] input, int inputOffset,
			int inputLen)
	{
		return cipher.engineUpdate(input, inputOffset, inputLen);
	}

	protected int engineUpdate(byte[] input, int inputOffset,
			int inputLen, byte[] output, int outputOffset)
			throws ShortBufferException
	{
		return cipher.engineUpdate(input, inputOffset, inputLen,
				output, outputOffset);
	}

	protected byte[] engineDoFinal(byte[] input, int inputOffset,
			int inputLen) throws IllegalBlockSizeException,
			BadPaddingException
	{
		return cipher.engineDoFinal(input, inputOffset, inputLen);
	}

	protected int engineDoFinal(byte[] input, int inputOffset,
			int inputLen, byte[] output, int outputOffset)
			throws ShortBufferException, IllegalBlockSizeException,
			BadPaddingException
	{
		return cipher.engineDoFinal(input, inputOffset,
				inputLen, output, outputOffset);
	}

	protected int engineGetKeySize(Key key) throws InvalidKeyException
	{
		// Returns 56 for every key without inspecting it.
		return 56;
	}

	protected byte[] engineWrap(Key key)
			throws IllegalBlockSizeException, InvalidKeyException
	{
		byte[] wrappedKey = null;
		try
		{
			byte[] encodedKey = key.getEncoded();
			// A key with no encoding cannot be wrapped, so it is rejected before encryption.
			if ((encodedKey == null) || (encodedKey.length == 0))
				throw new InvalidKeyException(MESSAGES[2]);
			wrappedKey = engineDoFinal(encodedKey, 0, encodedKey.length);
		} catch (BadPaddingException e)
		{
		}
		return wrappedKey;
	}

	protected Key engineUnwrap(byte[] wrappedKey,
			String wrappedKeyAlgorithm, int wrappedKeyType)
			throws InvalidKeyException, NoSuchAlgorithmException
	{
		byte[] encodedKey;
		try
		{
			// Decrypts with the current state, so the cipher must already be initialised in unwrap
			// mode with the matching salt.
			encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
		} catch (BadPaddingException e)
		{
			throw new InvalidKeyException();
		} catch (IllegalBlockSizeException e)
		{
			throw new InvalidKeyException();
		}
		Key key = null;
		// A key type other than public, private or secret leaves key null, and null is returned.
		switch (wrappedKeyType)
		{
		case Cipher.PUBLIC_KEY:
			key = ConstructKeys.loadPublicKey(encodedKey, wrappedKeyAlgorithm);
			break;
		case Cipher.PRIVATE_KEY:
			key = ConstructKeys.loadPrivateKey(encodedKey, wrappedKeyAlgorithm);
			break;
		case Cipher.SECRET_KEY:
			key = ConstructKeys.createSecretKey(encodedKey, wrappedKeyAlgorithm);
			break;
		}
		return key;
	}
}
