package com.ibm.crypto.provider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

/**
 * This class defines a DES key.
 *
 */
class DESKey implements SecretKey
{
	private static final String[] strings;
	
	static final long serialVersionUID = 3275551846378258804L;

	private byte[] key;

	/**
	 * Creates a DES secret key from the first 8 bytes of the
	 * specified byte array. The key bytes are copied.
	 *
	 * @param key        The keying material for the secret key.
	 *
	 * @exception InvalidKeyException If the given key material is shorter than 8 bytes
	 */
	DESKey(byte[] key)
		throws InvalidKeyException
	{
		this(key, 0);
	}

	/**
	 * Creates a DES secret key from the 8 bytes of the
	 * specified byte array starting at offset <code>off</code>.
	 * The key bytes are copied.
	 *
	 * @param key        The keying material for the secret key.
	 *
	 * @param off        The offset into the byte array at which the key starts.
	 *
	 * @exception InvalidKeyException If the given key material is null or too short
	 */
	DESKey(byte key[], int off)
		throws InvalidKeyException
	{
		if (key == null || key.length - off < 8)
			throw new InvalidKeyException(strings[0]);

		this.key = new byte[8];
		System.arraycopy(key, off, this.key, 0, 8);
		DESKeyGenerator.setParityBit(this.key, 0);
	}  

	/**
	 * Returns the raw DES key. (byte array)
	 * This is defined by the JCA and used
	 * transparently by the implementation.
	 *
	 * @return the raw key byte array.
	 */
	public synchronized byte[] getEncoded()
	{
		return key.clone();
	}

	/**
	 * Returns the key algorithm.
	 */
	public String getAlgorithm()
	{
		return strings[1];
	}

	/**
	 * Returns the encoding format of the key.
	 */
	public String getFormat()
	{
		return strings[3];
	}

	/**
	 * Calculates a hash code value for the object. 
	 * Objects that are equal will also have the same hashcode.
	 */
	public int hashCode()
	{
		int retval = 0;
		for (int i = 1; i < this.key.length; i++)
			retval += this.key[i] * i;

		return retval ^ strings[2].hashCode();
	}

	/**
	 * Tests for key equality.  Two SecretKeys are equal if the have
	 * the same algorithm name and encoded
	 * representation (byte-for-byte).
	 * @param obj	The key to compare.
	 * @return true if the objects match, false otherwise.
	 */
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;

		if (!(obj instanceof SecretKey))
			return false;

		// Only equal if same algorithm.
		if (!((SecretKey) obj).getAlgorithm().equalsIgnoreCase(strings[1]))
			return false;

		// Now compare the actual bytes.
		byte[] thatKey = ((SecretKey) obj).getEncoded();
		boolean retval = java.util.Arrays.equals(this.key, thatKey);

		// Destroy the temporary key material.
		java.util.Arrays.fill(thatKey, (byte) 0);
		return retval;
	}

	/**
	 * Reads the serialized DES key from an input stream.
	 */
	private void readObject(ObjectInputStream is)
		throws IOException, ClassNotFoundException
	{
		is.defaultReadObject();
		// Clone the stream restored key byte array.
		this.key = this.key.clone();
	}

	/**
	 * Clears the key material.
	 */
	protected void finalize()
	{
		if (this.key != null)
		{
			java.util.Arrays.fill(this.key, (byte) 0);
			this.key = null;
		}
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
					data[i0] ^= 31;
					break;
				case 1:
					data[i0] ^= 14;
					break;
				case 2:
					data[i0] ^= 89;
					break;
				case 3:
					data[i0] ^= 70;
					break;
				default:
					data[i0] ^= 5;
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
