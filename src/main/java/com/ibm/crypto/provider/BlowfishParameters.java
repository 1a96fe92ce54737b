package com.ibm.crypto.provider;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

/**
 * This class implements the parameter set used with the
 * Blowfish algorithm, which requires an 8-byte
 * Initialization Vector (IV) as a parameter.
 *
 */
public final class BlowfishParameters extends AlgorithmParametersSpi
{
	private static final String[] strings;
	private byte iv[];
	                                                            
	/**
	 * Initializes this parameter object using the parameters
	 * specified in <code>paramSpec</code>.
	 *
	 * @param paramSpec the parameter specification.
	 *
	 * @exception InvalidParameterSpecException if the given parameter
	 * specification is inappropriate for the initialization of this
	 * parameter object.
	 */
	protected void engineInit(AlgorithmParameterSpec paramSpec)
		throws InvalidParameterSpecException
	{
		byte[] ivValue;
		
		if (!(paramSpec instanceof IvParameterSpec))
			throw new InvalidParameterSpecException(strings[0]);
		ivValue = ((IvParameterSpec) paramSpec).getIV();
		if (ivValue.length != 8)
			throw new InvalidParameterSpecException(strings[5]);
		iv = ivValue.clone();
	}

	/**
	 * Imports the specified parameters and decodes them according to
	 * the primary decoding format for parameters. The primary decoding
	 * format for parameters is ASN.1.
	 *
	 * @param params the encoded parameters.
	 *
	 * @exception IOException on decoding errors.
	 */
	protected void engineInit(byte[] params)
		throws IOException
	{
		DerInputStream derStream;
		byte[] ivValue;

		try {
		    derStream = new DerInputStream(params);
		}
		catch (ArrayIndexOutOfBoundsException e) {
		    throw new IOException(e.getMessage());
		}
		ivValue = derStream.getOctetString();
		if (derStream.available() != 0)
			throw new IOException(strings[6]);
		if (ivValue.length != 8)
			throw new IOException(strings[5]);
		iv = ivValue;
	}

	/**
	 * Imports the parameters from <code>params</code> and
	 * decodes them using the primary decoding format for parameters;
	 * <code>format</code> is ignored. The primary decoding format for
	 * parameters is ASN.1.
	 *
	 * @param params the encoded parameters.
	 * @param format the name of the decoding format.
	 *
	 * @exception IOException on decoding errors.
	 */
	protected void engineInit(byte[] params, String format)
		throws IOException
	{
		engineInit(params);
	}
	
	/**
	 * Returns a (transparent) specification of this parameter
	 * object. <code>paramSpec</code> identifies the specification
	 * class in which the parameters should be returned.
	 * The parameters are returned in an instance of the
	 * <code>IvParameterSpec</code> class.
	 *
	 * @param paramSpec the specification class in which
	 * the parameters should be returned.
	 *
	 * @exception InvalidParameterSpecException if the requested
	 * parameter specification is inappropriate for this
	 * parameter object.
	 */
	protected AlgorithmParameterSpec
		engineGetParameterSpec(java.lang.Class paramSpec)
		throws InvalidParameterSpecException
	{
		Class ivClass;

		try {
			ivClass = Class.forName(strings[2]);
			if (!ivClass.isAssignableFrom(paramSpec))
				throw new InvalidParameterSpecException(strings[0]);
		}
		catch (ClassNotFoundException e) {
			throw new InvalidParameterSpecException(strings[1] + e.getMessage());
		}
		return new IvParameterSpec(iv);
	}
	
	/**
	 * Returns the parameters in their primary encoding format.
	 * The primary encoding format for parameters is ASN.1.
	 *
	 * @return the parameters encoded using their primary
	 * encoding format.
	 *
	 * @exception IOException on encoding errors.
	 */
	protected byte[] engineGetEncoded()
		throws IOException
	{
		DerOutputStream derStream = new DerOutputStream();

		derStream.putOctetString(iv);
		return derStream.toByteArray();
	}

	/**
	 * Returns the parameters in their primary encoding format;
	 * <code>format</code> is ignored. The primary encoding format for
	 * parameters is ASN.1.
	 *
	 * @return the parameters encoded using their primary
	 * encoding format.
	 *
	 * @exception IOException on encoding errors.
	 */
	protected byte[] engineGetEncoded(String format)
		throws IOException
	{
		return engineGetEncoded();
	}

	/**
	 * Returns a formatted string describing the parameters.
	 *
	 * @return a formatted string describing the parameters.
	 */
	protected String engineToString()
	{
		StringBuffer outbuf = new StringBuffer(strings[3]);
		HexDumpEncoder hexEncoder = new HexDumpEncoder();

		outbuf.append(hexEncoder.encodeBuffer(iv));
		outbuf.append(strings[4]);
		return outbuf.toString();
	}

	static
	{
		String[] temp = new String[7];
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
					data[i0] ^= 90;
					break;
				case 1:
					data[i0] ^= 98;
					break;
				case 2:
					data[i0] ^= 16;
					break;
				case 3:
					data[i0] ^= 16;
					break;
				default:
					data[i0] ^= 72;
					break;
				}
			}
			tmp = new String(data);
			tmp = tmp.intern();
			switch (j)
			{
			case 5:
				temp[i++] = tmp;
				break decode;
				
			case 4:
				temp[i++] = tmp;
				str = "";
				j++;
				continue;
				
			case 3:
				temp[i++] = tmp;
				str = "";
				j++;
				continue;
				
			case 2:
				temp[i++] = tmp;
				str = "";
				j++;
				continue;
				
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
