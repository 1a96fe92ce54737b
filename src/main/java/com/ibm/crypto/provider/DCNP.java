package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * This class defines a <code>Cipher</code> for the
 * DES algorithm with a block size of 8 bytes. All operations
 * are delegated to a <code>DESCipher</code> instance.
 *
 */
public final class DCNP extends CipherSpi
{
	private static final String[] strings;
	private DESCipher delegate;
	
	public DCNP()
	{
		try
		{
			delegate = new DESCipher(strings[0], strings[1]);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets the mode of this cipher.
	 *
	 * @param mode the cipher mode
	 *
	 * @exception NoSuchAlgorithmException if the requested cipher mode
	 * does not exist
	 */
	protected void engineSetMode(String mode)
		throws NoSuchAlgorithmException
	{
        delegate.engineSetMode(mode);
    }

	/**
	 * Sets the padding mechanism of this cipher.
	 *
	 * @param padding the padding mechanism
	 *
	 * @exception NoSuchPaddingException if the requested padding mechanism
	 * does not exist
	 */
	protected void engineSetPadding(String padding)
		throws NoSuchPaddingException
	{
		delegate.engineSetPadding(padding);
    }
	
	/**
	 * Returns the block size (in bytes).
	 *
	 * @return the block size (in bytes).
	 */
    protected int engineGetBlockSize()
	{
		return 8;
	}

	/**
	 * Returns the length in bytes that an output buffer would
	 * need to be in order to hold the result of the next
	 * <code>update</code> or <code>doFinal</code>operation, given the input
	 * length <code>inputLen</code> (in bytes).
	 * <P>
	 * This call takes into account any unprocessed (buffered) data from a
	 * previous <code>update</code> call, and padding.
	 * <P>
	 * The actual output length of the next <code>update</code> or
	 * <code>doFinal</code> call may be smaller than the length returned
	 * by this method.
	 *
	 * @param inputLen the input length (in bytes).
	 *
	 * @return the required output buffer size (in bytes).
	 */
    protected int engineGetOutputSize(int inputLen)
	{
		return (delegate.engineGetOutputSize(inputLen));
	}

	/**
	 * Returns the initialization vector (IV) in a new buffer.
	 *
	 * @return the initialization vector (IV) in a new buffer.
	 */
    protected byte[] engineGetIV()
	{
		return delegate.engineGetIV();
	}

	/**
	 * Returns the parameters used with this cipher.
	 *
	 * @return the parameters used with this cipher.
	 */
    protected AlgorithmParameters engineGetParameters()
	{
		return delegate.engineGetParameters();
	}

	/**
	 * Initializes this cipher with a key and a source of randomness.
	 *
	 * @param opmode the operation mode of this cipher (one of
	 * <code>ENCRYPT_MODE</code>, <code>DECRYPT_MODE</code>,
	 * <code>WRAP_MODE</code> or <code>UNWRAP_MODE</code>)
	 *
	 * @param key the secret key.
	 *
	 * @param random the source of randomness.
	 *
	 * @exception InvalidKeyException if <code>key</code> has an invalid
	 * encoding or length.
	 */
    protected void engineInit(int opmode, Key key, SecureRandom random)
		throws InvalidKeyException
	{
		delegate.engineInit(opmode, key, random);
	}
		
    protected void engineInit(int opmode, Key key,	AlgorithmParameterSpec params, SecureRandom random)
		throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		delegate.engineInit(opmode, key, params, random);
	}
		
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
		throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		delegate.engineInit(opmode, key, params, random);
	}
		
	/**
	 * Continues a multiple-part encryption or decryption operation
	 * (depending on how this delegate cipher was initialized), processing another data part.
	 *
	 * <p>The first <code>inputLen</code> bytes in the <code>input</code>
	 * buffer, starting at <code>inputOffset</code> inclusive, are processed,
	 * and the result is stored in a new buffer.
	 *
	 * @param input the input buffer.
	 * @param inputOffset the offset in <code>input</code> where the input
	 * starts.
	 * @param inputLen the input length.
	 *
	 * @return the new buffer with the result.
	 *
	 * @exception IllegalStateException if this cipher is in a wrong state
	 * (e.g., has not been initialized).
	 */
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
	{
		return delegate.engineUpdate(input, inputOffset, inputLen);
	}
	
	/**
	 * Continues a multiple-part encryption or decryption operation
	 * (depending on how this delegate cipher was initialized), processing another data part.
	 *
	 * <p>The first <code>inputLen</code> bytes in the <code>input</code>
	 * buffer, starting at <code>inputOffset</code> inclusive, are processed,
	 * and the result is stored in the <code>output</code> buffer.
	 *
	 * <p>If the <code>output</code> buffer is too small to hold the result,
	 * a <code>ShortBufferException</code> is thrown.
	 *
	 * @param input the input buffer.
	 * @param inputOffset the offset in <code>input</code> where the input
	 * starts.
	 * @param inputLen the input length.
	 * @param output the buffer for the result.
	 * @param outputOffset the offset in <code>output</code> where the result
	 * is stored.
	 *
	 * @return the number of bytes stored in <code>output</code>.
	 *
	 * @exception IllegalStateException if this cipher is in a wrong state
	 * (e.g., has not been initialized).
	 * @exception ShortBufferException if the given output buffer is too small
	 * to hold the result.
	 */
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
    									  byte[] output, int outputOffset)
		throws ShortBufferException
	{
		return delegate.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
	}
	
	/**
	 * Encrypts or decrypts data (depending on how this delegate cipher was initialized) in a
	 * single-part operation. The result is stored in a new buffer.
	 *
	 * <p>The first <code>inputLen</code> bytes in the <code>input</code>
	 * buffer, starting at <code>inputOffset</code> inclusive, and any input
	 * bytes that may have been buffered during a previous <code>update</code>
	 * operation, are processed. Padding (if requested) will be applied if the padding
	 * scheme specified at initialization time.
	 * The result is stored in a new buffer.
	 * <p>The cipher is reset to the state it was in when previously initialized via a
	 * call to <code>init</code>.
	 * That is, the cipher is reset and available to encrypt or decrypt
	 * (depending on the operation mode that was specified in the call to
	 * <code>init</code>) more data.
	 *
	 * <p>Note: if any exception is thrown, this cipher should be considered
	 * invalid until reinitialized with a call to one of the <i>init</i> methods.
	 *
	 * @param input the input buffer.
	 * @param inputOffset the offset in <code>input</code> where the input
	 * starts.
	 * @param inputLen the input length.
	 *
	 * @return the new buffer with the result.
	 *
	 * @exception IllegalStateException if this cipher is in a wrong state
	 * (e.g., has not been initialized).
	 * @exception IllegalBlockSizeException if this cipher is a block
	 * cipher, no padding has been requested (only in encryption mode), and the total
	 * input length of the data processed by this delegate cipher is not a multiple of
	 * block size.
	 * @exception BadPaddingException if this cipher is in decryption mode,
	 * and (un)padding has been requested, but the decrypted data is not
	 * bounded by the appropriate padding bytes.
	 */
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
		throws IllegalBlockSizeException, BadPaddingException
	{
		return delegate.engineDoFinal(input, inputOffset, inputLen);
	}
	
	/**
	 * Encrypts or decrypts data (depending on how this delegate cipher was initialized) in a
	 * single-part operation.
	 *
	 * <p>The first <code>inputLen</code> bytes in the <code>input</code>
	 * buffer, starting at <code>inputOffset</code> inclusive, and any input
	 * bytes that may have been buffered during a previous <code>update</code>
	 * operation, are processed. Padding (if requested) will be applied if the padding
	 * scheme specified at initialization time. The result is stored in the
	 * <code>output</code> buffer.
	 * <p>The cipher is reset to the state it was in when previously initialized via a
	 * call to <code>init</code>.
	 * That is, the cipher is reset and available to encrypt or decrypt
	 * (depending on the operation mode that was specified in the call to
	 * <code>init</code>) more data.
	 *
	 * <p>Note: if any exception is thrown, this cipher should be considered
	 * invalid until reinitialized with a call to one of the <i>init</i> methods.
	 *
	 * @param input the input buffer.
	 * @param inputOffset the offset in <code>input</code> where the input
	 * starts.
	 * @param inputLen the input length.
	 * @param output the buffer for the result.
	 * @param outputOffset the offset in <code>output</code> where the result
	 * is stored.
	 *
	 * @return the number of bytes stored in <code>output</code>.
	 *
	 * @exception IllegalStateException if this cipher is in a wrong state
	 * (e.g., has not been initialized).
	 * @exception ShortBufferException if the given output buffer is too small
	 * to hold the result.
	 * @exception IllegalBlockSizeException if this cipher is a block
	 * cipher, no padding has been requested (only in encryption mode), and the total
	 * input length of the data processed by this delegate cipher is not a multiple of
	 * block size.
	 * @exception BadPaddingException if this cipher is in decryption mode,
	 * and (un)padding has been requested, but the decrypted data is not
	 * bounded by the appropriate padding bytes.
	 */
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
								byte[] output, int outputOffset)
		throws IllegalBlockSizeException, ShortBufferException, BadPaddingException
	{
		return delegate.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
	}

	/**
	 * Returns the key size of the given key object in number of bits.
	 *
	 * @param key the key object.
	 *
	 * @return the key size of the given key object.
	 *
	 * @exception InvalidKeyException if <code>key</code> is invalid.
	 */
    protected int engineGetKeySize(Key key)
		throws InvalidKeyException
	{
		return delegate.engineGetKeySize(key);
	}

	/**
	 * Wraps a key.
	 *
	 * @param key the key to be wrapped.
	 *
	 * @return the wrapped key.
	 *
	 * @exception IllegalBlockSizeException if this delegate cipher is a block
	 * cipher, no padding has been requested (only in encryption mode), and the total
	 * input length of the data processed by this delegate cipher is not a multiple of
	 * block size.
	 *
	 * @exception InvalidKeyException if <code>key</code> cannot be
	 * wrapped.
	 */
	protected byte[] engineWrap(Key key)
		throws IllegalBlockSizeException, InvalidKeyException
	{
		return delegate.engineWrap(key);
	}
	
	/**
	 * Unwraps a key.
	 *
	 * @param wrappedKey the wrapped key.
	 *
	 * @param wrappedKeyAlgorithm the algorithm associated with the wrapped
	 * key.
	 *
	 * @param wrappedKeyType the type of the wrapped key. This must be one of
	 * <code>Cipher.SECRET_KEY</code>, <code>Cipher.PRIVATE_KEY</code>,
	 * or <code>Cipher.PUBLIC_KEY</code>.
	 *
	 * @return the unwrapped key.
	 *
	 * @exception InvalidKeyException if <code>wrappedKey</code> does not
	 * represent a wrapped key of type <code>wrappedKeyType</code> for
	 * the <code>wrappedKeyAlgorithm</code>.
	 *
	 * @exception NoSuchAlgorithmException if no installed providers
	 * can create keys of type <code>wrappedKeyType</code> for the
	 * <code>wrappedKeyAlgorithm</code>.
	 */
	protected Key engineUnwrap(byte[] wrappedKey,
							   String wrappedKeyAlgorithm,
							   int wrappedKeyType)
		throws InvalidKeyException, NoSuchAlgorithmException
	{
		return delegate.engineUnwrap(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType);
	}

	static
	{
		String[] temp = new String[2];
		int i = 0, j = -1;
		String tmp = null;
		String str = "";
		decode:
		while (true)
		{
			tmp = str;
			char[] data = tmp.toCharArray();
			for (int i0 = 0; i0 < data.length; i0++)
			{
				switch (i0 % 5)
				{
				case 0:
					data[i0] ^= 32;
					break;
				case 1:
					data[i0] ^= 57;
					break;
				case 2:
					data[i0] ^= 75;
					break;
				case 3:
					data[i0] ^= 32;
					break;
				default:
					data[i0] ^= 20;
					break;
				}
			}
			tmp = new String(data);
			tmp = tmp.intern();
			switch (j)
			{
			case 0:
				temp[i++] = tmp;
				break decode;
				
			case -1:
				temp[i++] = tmp;
				str = "";
				j++;
				continue;
			}
		}
		strings = temp;
	}

}
