package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class defines a <i>Service Provider Interface</i>
 * (<b>SPI</b>) for the <code>CipherSpi</code> class, which
 * is used by cipher implementations which support key wrapping.
 * <P>
 * All the abstract methods in this <b>CipherWithWrappingSpi</b>
 * class must be implemented by each cipher implementation which
 * supports key wrapping.
 *
 */
public abstract class CipherWithWrappingSpi extends CipherSpi
{
	private static final String[] strings;
	
	/**
	 * Wraps a key.
	 *
	 * @param key the key to be wrapped.
	 *
	 * @return the wrapped key.
	 *
	 * @exception IllegalBlockSizeException if this cipher is a block
	 * cipher, no padding has been requested (only in encryption mode), and the total
	 * input length of the data processed by this cipher is not a multiple of
	 * block size.
	 *
	 * @exception InvalidKeyException if <code>key</code> cannot be
	 * wrapped.
	 */
	protected final byte[] engineWrap(Key key)
		throws IllegalBlockSizeException, InvalidKeyException
	{
		byte[] keyVal;
		byte[] result = null;
		
		try
		{
			keyVal = key.getEncoded();
			if (keyVal == null || keyVal.length == 0)
				throw new InvalidKeyException(strings[0]);
			result = engineDoFinal(keyVal, 0, keyVal.length);
		}
		catch (BadPaddingException e) {} // result stays null
		return result;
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
	protected final Key engineUnwrap(byte[] wrappedKey,
									 String wrappedKeyAlgorithm,
									 int wrappedKeyType)
		throws InvalidKeyException, NoSuchAlgorithmException
	{
		byte[] encodedKey;
		Key resultKey = null;

		try
		{
			encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
		}
		catch (BadPaddingException e) { throw new InvalidKeyException(); }
		catch (IllegalBlockSizeException e) { throw new InvalidKeyException(); }
		switch (wrappedKeyType)
		{
		case Cipher.PUBLIC_KEY:
			resultKey = loadPublicKey(encodedKey, wrappedKeyAlgorithm);
			break;
			
		case Cipher.PRIVATE_KEY:
			resultKey = loadPrivateKey(encodedKey, wrappedKeyAlgorithm);
			break;
			
		case Cipher.SECRET_KEY:
			resultKey = createSecretKey(encodedKey, wrappedKeyAlgorithm);
			break;
			
		}
		return resultKey;
	}
	
	private final PublicKey loadPublicKey(byte[] encodedKey, String wrappedKeyAlgorithm)
		throws InvalidKeyException, NoSuchAlgorithmException
	{
		PublicKey pubKey = null;

		try
		{
			pubKey = KeyFactory.getInstance(wrappedKeyAlgorithm, strings[2]).generatePublic(new X509EncodedKeySpec(encodedKey));
		}
		catch (NoSuchAlgorithmException e)
		{
			try
			{
				pubKey = KeyFactory.getInstance(wrappedKeyAlgorithm).generatePublic(new X509EncodedKeySpec(encodedKey));
			}
			catch (NoSuchAlgorithmException exc)
			{
				throw new NoSuchAlgorithmException(strings[3] + wrappedKeyAlgorithm + strings[1]);
			}
			catch (InvalidKeySpecException exc)
			{
				throw new InvalidKeyException(exc);
			}
		}
		catch (InvalidKeySpecException e)
		{
			throw new InvalidKeyException(e);
		}
		catch (NoSuchProviderException e)
		{
			throw new NoSuchAlgorithmException(e);
		}
		return pubKey;
	}
	
	private final PrivateKey loadPrivateKey(byte[] encodedKey, String wrappedKeyAlgorithm)
		throws InvalidKeyException, NoSuchAlgorithmException
	{
		PrivateKey privKey = null;

		try
		{
			privKey = KeyFactory.getInstance(wrappedKeyAlgorithm, strings[2]).generatePrivate(new PKCS8EncodedKeySpec(encodedKey));
		}
		catch (NoSuchAlgorithmException e)
		{
			try
			{
				privKey = KeyFactory.getInstance(wrappedKeyAlgorithm).generatePrivate(new PKCS8EncodedKeySpec(encodedKey));
			}
			catch (NoSuchAlgorithmException exc)
			{
				throw new NoSuchAlgorithmException(strings[3] + wrappedKeyAlgorithm + strings[1]);
			}
			catch (InvalidKeySpecException exc)
			{
				throw new InvalidKeyException(exc);
			}
		}
		catch (InvalidKeySpecException e)
		{
			throw new InvalidKeyException(e);
		}
		catch (NoSuchProviderException e)
		{
			throw new NoSuchAlgorithmException(e);
		}
		return privKey;
	}
	
	private final SecretKey createSecretKey(byte[] encodedKey, String wrappedKeyAlgorithm)
	{
		return new SecretKeySpec(encodedKey, wrappedKeyAlgorithm);
	}

	static
	{
		String[] temp = new String[4];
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
					data[i0] ^= 63;
					break;
				case 1:
					data[i0] ^= 5;
					break;
				case 2:
					data[i0] ^= 113;
					break;
				case 3:
					data[i0] ^= 87;
					break;
				default:
					data[i0] ^= 38;
					break;
				}
			}
			tmp = new String(data);
			tmp = tmp.intern();
			switch (j)
			{
			case 2:
				temp[i++] = tmp;
				break decode;
				
			case 1:
				temp[i++] = tmp;
				str = "";
				j++;
				continue;
				
			case 0:
				temp[i++] = tmp;
				str = "";
				j++;
				continue;
				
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
