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

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class contains a <code>constructKey</code> method, which consists
 * of code which is common to all cipher-related key constructors.
 *
 */
final class ConstructKeys 
{
	private static final String[] strings;
	
	static final PublicKey loadPublicKey(byte[] encodedKey, String wrappedKeyAlgorithm)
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
				throw new NoSuchAlgorithmException(strings[1] + wrappedKeyAlgorithm + strings[0]);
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
	
	static final PrivateKey loadPrivateKey(byte[] encodedKey, String wrappedKeyAlgorithm)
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
				throw new NoSuchAlgorithmException(strings[1] + wrappedKeyAlgorithm + strings[0]);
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
	
	static final SecretKey createSecretKey(byte[] encodedKey, String wrappedKeyAlgorithm)
	{
		return new SecretKeySpec(encodedKey, wrappedKeyAlgorithm);
	}
	
	/**
	 * Construct a key from the specified key bytes, key algorithm, and
	 * the type of the key. If <code>wrappedKeyType</code> is
	 * <code>Cipher.PUBLIC_KEY</code>, a public key is constructed.
	 * If <code>wrappedKeyType</code> is <code>Cipher.PRIVATE_KEY</code>,
	 * a private key is constructed.
	 * If <code>wrappedKeyType</code> is <code>Cipher.SECRET_KEY</code>,
	 * a secret key is constructed.
	 *
	 * @param encodedKey the key bytes.
	 * @param algorithm the algorithm associated with the key.
	 * @param keyType the type of the key to be constructed. This must be one
	 * of <code>Cipher.PUBLIC_KEY</code>, <code>Cipher.PRIVATE_KEY</code>,
	 * or <code>Cipher.SECRET_KEY</code>.
	 *
	 * @return the constructed key.
	 *
	 * @exception InvalidKeyException if <code>encodedKey</code> does not
	 * represent a key of type <code>keyType</code> for
	 * the <code>algorithm</code>.
	 *
	 * @exception NoSuchAlgorithmException if no installed providers
	 * can create keys of type <code>keyType</code> for the
	 * <code>algorithm</code>.
	 */
	final static Key constructKey(byte[] encodedKey,
								  String algorithm,
								  int keyType)
		throws InvalidKeyException, NoSuchAlgorithmException
	{
		Key resultKey = null;

		switch (keyType)
		{
		case Cipher.PUBLIC_KEY:
			resultKey = loadPublicKey(encodedKey, algorithm);
			break;
			
		case Cipher.PRIVATE_KEY:
			resultKey = loadPrivateKey(encodedKey, algorithm);
			break;
			
		case Cipher.SECRET_KEY:
			resultKey = createSecretKey(encodedKey, algorithm);
			break;
			
		}
		return resultKey;
	}

	static
	{
		String[] temp = new String[3];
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
					data[i0] ^= 119;
					break;
				case 1:
					data[i0] ^= 52;
					break;
				case 2:
					data[i0] ^= 16;
					break;
				case 3:
					data[i0] ^= 76;
					break;
				default:
					data[i0] ^= 98;
					break;
				}
			}
			tmp = new String(data);
			tmp = tmp.intern();
			switch (j)
			{
			case 1:
				temp[i++] = tmp;
				break decode;
				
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
