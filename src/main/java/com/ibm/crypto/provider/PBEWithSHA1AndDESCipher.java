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
	protected DESCipher		cipher;
	protected byte[]		salt;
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
		if (!IBMJCE.a(getClass()))
			throw new SecurityException(MESSAGES[17]);
		cipher = new DESCipher(MESSAGES[0], MESSAGES[11]);
	}

	protected void engineSetMode(String paramString1)
			throws NoSuchAlgorithmException
	{
		if ((paramString1 != null)
				&& (!paramString1.equalsIgnoreCase(MESSAGES[0])))
			throw new NoSuchAlgorithmException(MESSAGES[1] + paramString1);
	}

	protected void engineSetPadding(String paramString)
			throws NoSuchPaddingException
	{
		if ((paramString != null)
				&& (!paramString.equalsIgnoreCase(MESSAGES[11])))
			throw new NoSuchPaddingException(MESSAGES[12] + paramString);
	}

	protected int engineGetBlockSize()
	{
		return cipher.engineGetBlockSize();
	}

	protected int engineGetOutputSize(int paramInt)
	{
		return cipher.engineGetOutputSize(paramInt);
	}

	protected byte[] engineGetIV()
	{
		return cipher.engineGetIV();
	}

	protected java.security.AlgorithmParameters engineGetParameters()
	{
		if (salt == null)
			return null;
		PBEParameterSpec localPBEParameterSpec = new PBEParameterSpec(salt,
				iterationCount);
		try
		{
			java.security.AlgorithmParameters localAlgorithmParameters = java.security.AlgorithmParameters
					.getInstance(MESSAGES[16], MESSAGES[9]);
			localAlgorithmParameters.init(localPBEParameterSpec);
			return localAlgorithmParameters;
		} catch (NoSuchAlgorithmException localNoSuchAlgorithmException2)
		{
			throw new RuntimeException(MESSAGES[13]);
		} catch (InvalidParameterSpecException localInvalidParameterSpecException)
		{
			throw new RuntimeException(localPBEParameterSpec.getClass()
					+ MESSAGES[15]);
		} catch (NoSuchProviderException localNoSuchProviderException)
		{
			throw new RuntimeException(MESSAGES[14]);
		}
	}

	protected void engineInit(int paramInt, Key paramKey,
			SecureRandom paramSecureRandom) throws InvalidKeyException
	{
		if ((paramInt == 2) || (paramInt == 4))
			throw new InvalidKeyException(MESSAGES[8]);
		try
		{
			engineInit(paramInt, paramKey, (AlgorithmParameterSpec) null,
					paramSecureRandom);
		} catch (InvalidAlgorithmParameterException localInvalidAlgorithmParameterException)
		{
			throw new RuntimeException(
					localInvalidAlgorithmParameterException.getMessage());
		}
	}

	protected void engineInit(int paramInt, Key paramKey,
			AlgorithmParameterSpec paramAlgorithmParameterSpec,
			SecureRandom paramSecureRandom)
			throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		if (((paramInt == 2) || (paramInt == 4))
				&& (paramAlgorithmParameterSpec == null))
			throw new InvalidAlgorithmParameterException(MESSAGES[8]);
		try
		{
			byte[] arrayOfByte;
			if ((paramKey == null)
					|| (!paramKey.getAlgorithm().toUpperCase()
							.startsWith(MESSAGES[5])))
				throw new InvalidKeyException(MESSAGES[4]);
			if (paramAlgorithmParameterSpec == null)
			{
				salt = new byte[8];
				paramSecureRandom.nextBytes(salt);
			} else
			{
				if (!(paramAlgorithmParameterSpec instanceof PBEParameterSpec))
					throw new InvalidAlgorithmParameterException(MESSAGES[6]);
				salt = ((PBEParameterSpec) paramAlgorithmParameterSpec)
						.getSalt();
				if (salt.length != 8)
					throw new InvalidAlgorithmParameterException(MESSAGES[7]);
				iterationCount = ((PBEParameterSpec) paramAlgorithmParameterSpec)
						.getIterationCount();
			}
			byte[] arrayOfByte2 = paramKey.getEncoded();
			byte[] arrayOfByte1 = new byte[arrayOfByte2.length
					+ salt.length];
			System.arraycopy(arrayOfByte2, 0, arrayOfByte1, 0,
					arrayOfByte2.length);
			Arrays.fill(arrayOfByte2, (byte) 0);
			System.arraycopy(salt, 0, arrayOfByte1, arrayOfByte2.length,
					salt.length);
			MessageDigest localMessageDigest = MessageDigest.getInstance(
					MESSAGES[3], MESSAGES[9]);
			arrayOfByte = arrayOfByte1;
			for (int i = 0; i < iterationCount; i++)
			{
				localMessageDigest.update(arrayOfByte);
				arrayOfByte = localMessageDigest.digest();
			}
			Arrays.fill(arrayOfByte1, (byte) 0);
			DESKey localDESKey = new DESKey(arrayOfByte);
			IvParameterSpec localIvParameterSpec = new IvParameterSpec(
					arrayOfByte, 8, 8);
			cipher.engineInit(paramInt, localDESKey, localIvParameterSpec,
					paramSecureRandom);
		} catch (NoSuchAlgorithmException localNoSuchAlgorithmException)
		{
			throw new RuntimeException(localNoSuchAlgorithmException
					.getMessage());
		} catch (NoSuchProviderException localNoSuchProviderException)
		{
			throw new RuntimeException(localNoSuchProviderException
					.getMessage());
		}
	}

	protected void engineInit(int paramInt, Key paramKey,
			java.security.AlgorithmParameters paramAlgorithmParameters,
			SecureRandom paramSecureRandom)
			throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		PBEParameterSpec localPBEParameterSpec = null;
		if (paramAlgorithmParameters != null)
			try
			{
				localPBEParameterSpec = paramAlgorithmParameters
						.getParameterSpec(PBEParameterSpec.class);
			} catch (InvalidParameterSpecException localInvalidParameterSpecException)
			{
				throw new InvalidAlgorithmParameterException(MESSAGES[10]);
			}
		engineInit(paramInt, paramKey, localPBEParameterSpec,
				paramSecureRandom);
	}

	protected byte[] engineUpdate(byte[] paramArrayOfByte, int paramInt1,
			int paramInt2)
	{
		return cipher.engineUpdate(paramArrayOfByte, paramInt1, paramInt2);
	}

	protected int engineUpdate(byte[] paramArrayOfByte1, int paramInt1,
			int paramInt2, byte[] paramArrayOfByte2, int paramInt3)
			throws ShortBufferException
	{
		return cipher.engineUpdate(paramArrayOfByte1, paramInt1, paramInt2,
				paramArrayOfByte2, paramInt3);
	}

	protected byte[] engineDoFinal(byte[] paramArrayOfByte, int paramInt1,
			int paramInt2) throws IllegalBlockSizeException,
			BadPaddingException
	{
		return cipher.engineDoFinal(paramArrayOfByte, paramInt1, paramInt2);
	}

	protected int engineDoFinal(byte[] paramArrayOfByte1, int paramInt1,
			int paramInt2, byte[] paramArrayOfByte2, int paramInt3)
			throws ShortBufferException, IllegalBlockSizeException,
			BadPaddingException
	{
		return cipher.engineDoFinal(paramArrayOfByte1, paramInt1,
				paramInt2, paramArrayOfByte2, paramInt3);
	}

	protected int engineGetKeySize(Key paramKey) throws InvalidKeyException
	{
		return 56;
	}

	protected byte[] engineWrap(Key paramKey)
			throws IllegalBlockSizeException, InvalidKeyException
	{
		byte[] arrayOfByte = null;
		try
		{
			byte[] encodedKey = paramKey.getEncoded();
			if ((encodedKey == null) || (encodedKey.length == 0))
				throw new InvalidKeyException(MESSAGES[2]);
			arrayOfByte = engineDoFinal(encodedKey, 0, encodedKey.length);
		} catch (BadPaddingException localBadPaddingException)
		{
		}
		return arrayOfByte;
	}

	protected Key engineUnwrap(byte[] paramArrayOfByte,
			String paramString, int paramInt)
			throws InvalidKeyException, NoSuchAlgorithmException
	{
		byte[] arrayOfByte;
		try
		{
			arrayOfByte = engineDoFinal(paramArrayOfByte, 0, paramArrayOfByte.length);
		} catch (BadPaddingException localBadPaddingException)
		{
			throw new InvalidKeyException();
		} catch (IllegalBlockSizeException localIllegalBlockSizeException)
		{
			throw new InvalidKeyException();
		}
		Key localKey = null;
		switch (paramInt)
		{
		case Cipher.PUBLIC_KEY:
			localKey = ConstructKeys.loadPublicKey(arrayOfByte, paramString);
			break;
		case Cipher.PRIVATE_KEY:
			localKey = ConstructKeys.loadPrivateKey(arrayOfByte, paramString);
			break;
		case Cipher.SECRET_KEY:
			localKey = ConstructKeys.createSecretKey(arrayOfByte, paramString);
			break;
		}
		return localKey;
	}
}
