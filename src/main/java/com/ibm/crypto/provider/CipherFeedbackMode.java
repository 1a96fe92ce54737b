/*
 * Runs a block cipher in a chaining mode over whole blocks, keeping a register that is XORed with
 * each block. setBlockCipher must run first to size the register and work buffer, and then one of
 * the init methods seeds the register from a random or supplied IV. Encryption XORs each plaintext
 * block with the register, encrypts it and keeps the ciphertext as the next register. Decryption
 * reverses this, and reset returns the register to the IV. DESEngine ciphers are handed off to
 * their own processCbc with the shared register.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.RC5ParameterSpec;

class CipherFeedbackMode extends BlockCipher implements FeedbackCipher
{
	private byte[] iv = null;
	protected BlockCipher cipher;
	private byte[] outputBlock;
	protected byte[] register;
	protected int blockSize = -1;
	private static final String feedbackMode;
	
	/*
	 * The constructor which creates the CipherFeedbackMode class.
	 *
	 */
	CipherFeedbackMode()
	{
	}
	
	/**
	 * Returns the feedback mechanism.
	 */	
	@Override
	public String getFeedback()
	{
		return feedbackMode;
	}
	
	/**
	 * Sets the underlying block cipher.
	 */	
	void setBlockCipher(BlockCipher blockCipher) throws NoSuchAlgorithmException
	{
		// A null cipher or one reporting a block size of zero or less is refused, and blockSize is
		// assigned as part of the test.
		if ((blockCipher != null) && ((blockSize = blockCipher.getBlockSize()) > 0))
		{
			cipher = blockCipher;
			outputBlock = new byte[blockSize];
			register = new byte[blockSize];
		} 
		else 
		{
			throw new NoSuchAlgorithmException(strings[0]);
		}
	}	
	
	/**
	 * Returns the block size.
	 */
	@Override
	int getBlockSize()
	{
		return blockSize;
	}
	
	/**
	 * Returns the initalization vector.
	 */
	@Override
	public byte[] getIV()
	{
		return iv;
	}
	
	/**
	 * Initializes the key.
	 */
	@Override
	void init(Key key) throws InvalidKeyException
	{
		cipher.init(key);
		java.security.SecureRandom rng;
		try
		{
			// Falls back to the default SecureRandom when the named algorithm is unavailable.
			rng = java.security.SecureRandom.getInstance(strings[5]);
		}
		catch (NoSuchAlgorithmException nsae)
		{
			rng = new java.security.SecureRandom();
		}
		iv = new byte[blockSize];
		rng.nextBytes(iv);
		// The register starts as a copy of the IV so that reset can restore it later.
		System.arraycopy(iv, 0, register, 0, blockSize);
	}	
	
	/**
	 * Initializes the key with the parameters.
	 */
	@Override
	void init(Key key, AlgorithmParameterSpec params) throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		if ((params != null) && (params instanceof IvParameterSpec))
		{
			iv = ((IvParameterSpec) params).getIV();
			// The IV must be 8 or 16 bytes and also equal to the cipher's block size.
			if ((iv == null) || !((iv.length == 8) || (iv.length == 16)) || (iv.length != blockSize))
			{
				throw new InvalidAlgorithmParameterException(strings[4] + blockSize + strings[1]);
			}
			System.arraycopy(iv, 0, register, 0, blockSize);
			cipher.init(key);
		}
		else if ((params != null) && (params instanceof RC5ParameterSpec))
		{
			iv = ((RC5ParameterSpec) params).getIV();
			// RC5 and RC2 parameters require an 8-byte IV and are passed on to the underlying
			// cipher, which may need the extra values.
			if ((iv == null) || (iv.length != 8))
			{
				throw new InvalidAlgorithmParameterException(strings[3]);
			}
			System.arraycopy(iv, 0, register, 0, blockSize);
			cipher.init(key, params);
		}
		else if ((params != null) && (params instanceof RC2ParameterSpec))
		{
			iv = ((RC2ParameterSpec) params).getIV();
			if ((iv == null) || (iv.length != 8))			
			{
				throw new InvalidAlgorithmParameterException(strings[3]);
			}
			System.arraycopy(iv, 0, register, 0, blockSize);
			cipher.init(key, params);
		}
		else
		{
			throw new InvalidAlgorithmParameterException(strings[2]);
		}
	}
		
	/**
	 * Reset to the intial state.
	 */
	@Override
	public void reset()
	{
		// Requires an earlier init, because iv is null until then.
		System.arraycopy(iv, 0, register, 0, blockSize);
	}	
	
	/**
	 * Encrypts the given data buffer.
	 */	
	@Override
	void encrypt(byte[] in, int inOff, int inLen, byte[] out, int outOff)
		throws IllegalBlockSizeException
	{
		// inLen is treated as a whole number of blocks, since the loop advances a full blockSize
		// each pass.
		int len = inOff + inLen;
		if (cipher instanceof DESEngine)
		{
			((DESEngine) cipher).processCbc(true, in, inOff, inLen, out, outOff, register);
		}
		else
		{
			while (inOff < len)
			{
				for (int j = 0; j < blockSize; j++)
					outputBlock[j] = (byte) (in[j + inOff] ^ register[j]);
				cipher.encrypt(outputBlock, 0, blockSize, out, outOff);
				// The ciphertext just written becomes the register for the next block.
				System.arraycopy(out, outOff, register, 0, blockSize);
				inOff += blockSize;
				outOff += blockSize;
			}
		}
	}
	
	/**
	 * Decrypts the given data buffer.
	 */
	@Override
	void decrypt(byte[] in, int inOff, int inLen, byte[] out, int outOff)
		throws IllegalBlockSizeException
	{
		byte[] t = null;
		int len = inOff + inLen;
		
		// When output starts at or before input within one block, writing plaintext would
		// overwrite ciphertext still needed as the next register. For example, with inOff = outOff
		// = 0 the first output block replaces the very block about to be copied, so a copy of the
		// input is kept.
		if ((in == out) && (inOff >= outOff) && (inOff - outOff < blockSize))
		{
			t = in.clone();
		}
		
		if (cipher instanceof DESEngine)
		{
			((DESEngine) cipher).processCbc(false, in, inOff, inLen, out, outOff, register);
		}
		else
		{
			while (inOff < len)
			{
				cipher.decrypt(in, inOff, blockSize, outputBlock, 0);
				for (int j = 0; j < blockSize; j++)
					out[j + outOff] = (byte) (outputBlock[j] ^ register[j]);
				if (t != null) 
				{
					// The register must take the ciphertext block, so it is read from the copy
					// when in-place output may have overwritten it.
					System.arraycopy(t, inOff, register, 0, blockSize);
				} 
				else 
				{
					System.arraycopy(in, inOff, register, 0, blockSize);
				}
				inOff += blockSize;
				outOff += blockSize;
			}
		}
	}
	
	static private final String[] strings = new String[6];
	static
	{
		// Placed after the methods, but still run when the class is initialised, before any
		// instance can call getFeedback.
		feedbackMode = getString("");
		
		strings[0] = getString("");
		strings[1] = getString("");
		strings[2] = getString("");
		strings[3] = getString("");
		strings[4] = getString("");
		strings[5] = getString("");
	}
	
	// Decodes an obfuscated string constant by XOR with a key cycling over five values.
	private static String getString(String s)
	{
		char[] ac = s.toCharArray();
		int i = ac.length;
		for (int j = 0; j < i; j++)
		{
			int k = 48;
			switch (j % 5)
			{
			case 0:
				k = 52;
				break;

			case 1:
				k = 48;
				break;

			case 2:
				k = 53;
				break;

			case 3:
				k = 101;
				break;

			case 4:
				k = 62;
				break;
			}

			// Every position modulo five sets its own key, so the starting value of 48 is always
			// replaced.
			ac[j] = (char) (ac[j] ^ k);
		}

		return (new String(ac)).intern();
	}
}
