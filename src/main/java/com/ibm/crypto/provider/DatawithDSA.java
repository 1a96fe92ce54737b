/*
 * Implements DSA signing and verification over raw buffered bytes rather than over a digest
 * computed here. The update calls collect input in a growing buffer, and sign or verify uses at
 * most its first 20 bytes as the message value. engineInitSign or engineInitVerify must run first:
 * each takes x or y, plus p, q and g, from the key and sets the mode. Signatures are a DER
 * SEQUENCE of the INTEGERs r and s. Both sign and verify empty the buffer, so each call covers
 * only the bytes added since the previous one or since init.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.DSAParams;

// File Name: DatawithDSA.java
//
// Package Name: com.ibm.crypto.provider
public class DatawithDSA
extends SignatureSpi
{
	//Public Key

	private BigInteger publicValue;


	//Private Key

	private BigInteger privateValue;


	//Shared Parameters

	private BigInteger prime,subprime,generator;
	/**
	 * Domain values taken from the key; init fails early when the key supplies none.
	 */
	private DSAParams params;
	private static final int MODE_NONE = 0;
    private static final int MODE_SIGN = 1;
    private static final int MODE_VERIFY = 2;

	/**
	 * Set by each init method. toString uses it to index modeNames.
	 */
	private int mode = MODE_NONE;

	//Buffered data to sign or verify

	private static final int BUFFER_SIZE = 256;
	/**
	 * Count of valid bytes at the front of buffer; the array itself may be longer.
	 */
	private int bufferedLength = 0;
	private byte[] buffer = new byte[BUFFER_SIZE];

	/**
	 * Three labels, indexed by MODE_NONE, MODE_SIGN and MODE_VERIFY.
	 */
	private static final String[] modeNames;
	
	private static final String[] decodedStrings;
	
	// Decode the obfuscated message strings and mode names.
	static {
		// One counter drives two arrays. States -1 to 8 fill the ten message slots; state 8 then
		// saves that array as messages and starts a three-slot array, which states 9 to 11 fill as
		// modeNames. Each case stores the string computed on the previous pass and computes the
		// next one.
		String[] strings = new String[10];
		String[] messages = null;
		String string = xorDecode(stringToChars(""));
		int i = -1;
		int index = 0;
		decode:
		for (;;) {
			switch (i) {
			case 0:
				strings[index] = string;
				string = xorDecode(stringToChars(""));
				index = 2;
				i = 1;
				break;
			case 1:
				strings[index] = string;
				string = xorDecode(stringToChars(""));
				index = 3;
				i = 2;
				break;
			case 2:
				strings[index] = string;
				string = xorDecode(stringToChars(""));
				index = 4;
				i = 3;
				break;
			case 3:
				strings[index] = string;
				string = xorDecode(stringToChars(""));
				index = 5;
				i = 4;
				break;
			case 4:
				strings[index] = string;
				string = xorDecode(stringToChars(""));
				index = 6;
				i = 5;
				break;
			case 5:
				strings[index] = string;
				string = xorDecode(stringToChars(""));
				index = 7;
				i = 6;
				break;
			case 6:
				strings[index] = string;
				string = xorDecode(stringToChars(""));
				index = 8;
				i = 7;
				break;
			case 7:
				strings[index] = string;
				string = xorDecode(stringToChars(""));
				index = 9;
				i = 8;
				break;
			case 8:
				strings[index] = string;
				string = xorDecode(stringToChars(""));
				messages = strings;
				strings = new String[3];
				index = 0;
				i = 9;
				break;
			case 9:
				strings[index] = string;
				string = xorDecode(stringToChars(""));
				index = 1;
				i = 10;
				break;
			case 10:
				strings[index] = string;
				string = xorDecode(stringToChars(""));
				index = 2;
				i = 11;
				break;
			case 11:
				strings[index] = string;
				break decode;
			default:
				strings[index] = string;
				string = xorDecode(stringToChars(""));
				index = 1;
				i = 0;
				break;
			}
		}
		decodedStrings = messages;
		modeNames = strings;
	}

	//---------------------------------------------
	// Create a DSA Signature class
	//
	public DatawithDSA() throws NoSuchAlgorithmException,NoSuchProviderException
	{}



	//---------------------------------------------
// Parameters are not supported
protected Object engineGetParameter(String param)
throws InvalidParameterException
{
	throw new UnsupportedOperationException();
}

//---------------------------------------------
// Initialize the signature algorithm with a private key

protected void
engineInitSign(PrivateKey privateKey)
throws InvalidKeyException
{
	// A null key also fails the instanceof test, and its text is appended to the message.
	if (!(privateKey instanceof java.security.interfaces.DSAPrivateKey))
		throw new InvalidKeyException(decodedStrings[0] + privateKey);
	else {
		mode = MODE_SIGN;
		privateValue = ((java.security.interfaces.DSAPrivateKey)privateKey).getX();
		// A key whose getParams returns null is refused, because p, q and g are needed for every
		// later computation.
		params = ((java.security.interfaces.DSAPrivateKey)privateKey).getParams();
		if(params == null) throw new InvalidKeyException(decodedStrings[1]);
		prime = params.getP();
		subprime = params.getQ();
		generator = params.getG();
		// Drops any bytes buffered before this init.
		bufferedLength = 0;    
	}

}

//---------------------------------------------
// Initialize the signature algorithm with a public key
protected void
engineInitVerify(PublicKey publicKey)
throws InvalidKeyException
{

	if (!(publicKey instanceof java.security.interfaces.DSAPublicKey))
		throw new InvalidKeyException(decodedStrings[7] + publicKey);
	else {
		mode = MODE_VERIFY;
		publicValue = ((java.security.interfaces.DSAPublicKey)publicKey).getY();
		params = ((java.security.interfaces.DSAPublicKey)publicKey).getParams();
		if(params == null) throw new InvalidKeyException(decodedStrings[1]);
		prime = params.getP();
		subprime = params.getQ();
		generator = params.getG();
		bufferedLength = 0;    
	}

}

//---------------------------------------------
// Parameters are not supported

protected void engineSetParameter(String param,Object value)
throws InvalidParameterException
{
	throw new UnsupportedOperationException();
}

/**
 * Extended Euclid: co1 and c1 hold successive remainders, and coe and coef1 hold the matching
 * coefficients of number. When the remainder reaches 0, number*coe ≡ gcd (mod modulus), and coe is
 * then reduced into [0, modulus). Example with number 3 and modulus 7: the first pass gives quo 2,
 * remainder 1, coefficient -2; the second gives quo 3, remainder 0. coe is -2, mod 7 gives 5, and
 * 3*5 = 15 ≡ 1. A zero number makes divide throw.
 */
private BigInteger modInverse(BigInteger number, BigInteger modulus) {
	
		BigInteger coe = BigInteger.ZERO;
		BigInteger coef1 = BigInteger.ONE;
		BigInteger co1 = modulus, c1 = number;
		BigInteger quo, tmp;
	
		do
		{
			quo = co1.divide(c1);		
			tmp = c1;
			c1 = co1.subtract(quo.multiply(tmp));
			co1 = tmp;
			tmp = coef1;
			coef1 = coe.subtract(quo.multiply(tmp));
			coe = tmp;
		} while (c1.compareTo(BigInteger.ZERO) > 0);
		tmp = coe.mod(modulus);
		return tmp;
	}




	//---------------------------------------------
	// Return a DSA signature as a byte array, computed over the data
	// passed to update().
	//
	protected byte[]
	                engineSign()
	                throws SignatureException
	                {
		// Take at most the first 20 bytes of the buffered data

		int numOfBytes = 20;

		byte[] data = null;

		// Only the first 20 bytes count. For example, 32 buffered bytes sign the same as their
		// first 20, while fewer bytes are used as they stand.
		if(bufferedLength >= numOfBytes) {
			data = new byte[numOfBytes];
			System.arraycopy(buffer,0,data,0,numOfBytes);
		}
		else {
			data = new byte[bufferedLength];
			System.arraycopy(buffer,0,data,0,bufferedLength);
		}

		// Clears the buffer before the arithmetic, so the next signature starts from empty input.
		bufferedLength = 0;

		int i = 0;

		BigInteger seed,temp1,a,r = null;
		java.security.SecureRandom rand = new java.security.SecureRandom();


		while (true) {
			int numOfBits = subprime.bitLength();
			// Draws a value with as many random bits as q and retries until 1 < seed < q, which
			// keeps the per-signature secret in range for inversion mod q.
			seed = new BigInteger(numOfBits,rand);

			if ((seed.compareTo(subprime) < 0) && (seed.compareTo(BigInteger.ONE) > 0))
				break;
		}

		// a = seed^-1 mod q, and r = (g^seed mod p) mod q.
		a = modInverse(seed,subprime);
		temp1 = generator.modPow(seed,prime);
		r = temp1.mod(subprime);

		// The data bytes are read as an unsigned big-endian number; an empty buffer gives 0.
		BigInteger v = new BigInteger(1,data);

		BigInteger b = v.add(privateValue.multiply(r));
		// s = (v + x*r) * seed^-1 mod q, the DSA signing equation.
		BigInteger s = b.multiply(a).mod(subprime);


		BigInteger[] signatures ={r,s};

		//Convert the Signature into a byte array

		try {
			// Encodes r and then s as INTEGERs and wraps them in a SEQUENCE; engineVerify expects
			// this layout.
			DerOutputStream out = new DerOutputStream(100);
			out.putInteger(signatures[0]);
			out.putInteger(signatures[1]);
			DerValue c = new DerValue(DerValue.tag_Sequence,out.toByteArray());

			return c.toByteArray();
		}
		catch(IOException e) {
			throw new SignatureException(decodedStrings[9]);
		}
	                }

	//---------------------------------------------
	// This adds a single byte to my internal storage
	protected void
	engineUpdate(byte chunk)
	throws SignatureException
	{
		// Grows by BUFFER_SIZE when the next byte would fill the array. With 256 slots and 255
		// used, 256 <= 256, so a 511-byte array replaces it.
		if (buffer.length <= (bufferedLength + 1)) {
			byte tmp[] = new byte[bufferedLength + BUFFER_SIZE];
			System.arraycopy(buffer,0,tmp,0,bufferedLength);
			buffer = tmp;
		}

		buffer[bufferedLength] = chunk;
		bufferedLength++;

	}

	//---------------------------------------------
	// This adds a series of bytes from the pointer specified from the offset
	// up to pulled length.
	protected void
	engineUpdate(byte[] chunk,int offset,int pulledLength)
	throws SignatureException
	{
		// When the new bytes would reach the end, grows to hold them plus BUFFER_SIZE spare. For
		// example, 200 used plus 100 new in a 256-byte array gives a 556-byte array. As in the
		// single-byte form, the array is never left exactly full.
		if (buffer.length <= (bufferedLength + pulledLength)) {
			byte tmp[] = new byte[bufferedLength + pulledLength + BUFFER_SIZE];
			System.arraycopy(buffer,0,tmp,0,bufferedLength);
			buffer = tmp;
		}

		System.arraycopy(chunk,offset,buffer,bufferedLength,pulledLength);
		bufferedLength += pulledLength;
	}

	//---------------------------------------------

	protected boolean engineVerify(byte[] signatures) 
	throws SignatureException
	{
		BigInteger r,s;

		int numOfBytes = 20;

		byte[] data = null;

		// Take at most the first 20 bytes of the buffered data
		if(bufferedLength >= numOfBytes) {
			data = new byte[numOfBytes];
			System.arraycopy(buffer,0,data,0,numOfBytes);
		}
		else {
			data = new byte[bufferedLength];
			System.arraycopy(buffer,0,data,0,bufferedLength);
		}

		// The truncation and clearing match engineSign, so a signature checks only against the
		// same first 20 bytes.
		bufferedLength = 0;

		try {
			DerInputStream in = new DerInputStream(signatures);

			// The signature must parse as a SEQUENCE whose first two elements are the INTEGERs r
			// and s. Parse errors become SignatureException.
			DerValue[] out = in.getSequence(2);
			r = out[0].getInteger();
			s = out[1].getInteger();
		}
		catch(IOException e) {
			throw new SignatureException(decodedStrings[8] + e);
		}

		// Values outside 0 < r < q or 0 < s < q make verification return false before any
		// arithmetic.
		if(r.compareTo(BigInteger.ZERO) <= 0)
			return false;
		if(s.compareTo(BigInteger.ZERO) <= 0)
			return false;
		if(r.compareTo(subprime) >= 0)
			return false;
		if(s.compareTo(subprime) >= 0)
			return false;

		BigInteger v = new BigInteger(1,data);
		// w = s^-1 mod q via BigInteger.modInverse; then u1 = v*w and u2 = r*w, both mod q.
		BigInteger c = s.modInverse(subprime);
		BigInteger u1 = v.multiply(c).mod(subprime);
		BigInteger u2 = r.multiply(c).mod(subprime);
		// Recomputes (g^u1 * y^u2 mod p) mod q; a valid signature reproduces r.
		BigInteger temp = generator.modPow(u1,prime).multiply(publicValue.modPow(u2,prime)).mod(prime).mod(subprime);

		return temp.compareTo(r) == 0 ? true : false;
	}



	//----------------------------
	public String
	toString()
	{
		StringBuffer strBuffer = new StringBuffer(128);

		String signatures = decodedStrings[6];

		strBuffer.append(signatures);
		strBuffer.append(modeNames[mode]);
		strBuffer.append(')');
		// Before any init the domain fields are null, so only the mode label is printed.
		if(mode == MODE_NONE) return strBuffer.toString();

		strBuffer.append(decodedStrings[5]);

		signatures = decodedStrings[3];
		strBuffer.append(signatures);
		// p, q and g print in hexadecimal, each preceded by a separator and a label from the
		// message array.
		signatures = prime.toString(16);
		strBuffer.append(signatures);

		strBuffer.append(decodedStrings[5]);

		signatures = decodedStrings[2];
		strBuffer.append(signatures);
		signatures = subprime.toString(16);
		strBuffer.append(signatures);

		strBuffer.append(decodedStrings[5]);
		signatures = decodedStrings[4];
		strBuffer.append(signatures);
		signatures = generator.toString(16);
		strBuffer.append(signatures);

		strBuffer.append("\n");

		return strBuffer.toString();
	}
	
	private static char[] stringToChars(String	 string)
    {
        char[] cs = string.toCharArray();
        // An input shorter than two characters has its first character XORed with a fixed value
        // before xorDecode runs.
        if (cs.length < 2) cs[0] ^= 40;
        return cs;
    }
    
    /**
     * XORs each character in place with a key picked by its position modulo 5, then interns the
     * resulting string.
     */
    private static String xorDecode(char[] cs)
    {
        for (int i = 0; i < cs.length; i++)
            cs[i] = (char) ((char) (cs[i]) ^
                            (i % 5 == 0 ? 59
			                                            : i % 5 == 1 ? 37
																 : i % 5 == 2 ? 10
				                                        : i % 5 == 3 ? 9
				                                                      : 40));
		return new String(cs).intern();
	}
}
