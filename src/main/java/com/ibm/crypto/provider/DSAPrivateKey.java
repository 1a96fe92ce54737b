/*
 * Represents a DSA private key as a PrivateKeyInfo subclass. x is kept in the inherited key bytes
 * as a DER INTEGER, and p, q and g are kept in the inherited algid. One constructor builds the
 * encoding from the numbers and the other parses an existing encoding; parseKeyBits turns the key
 * bytes back into x. getParams exposes the domain values that DatawithDSA reads when signing.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdDSA;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

// File Name: DSAPrivateKey.java
//
// Package Name: com.ibm.crypto.provider

final class DSAPrivateKey
extends PrivateKeyInfo
implements java.security.interfaces.DSAPrivateKey, Serializable
{
	static final long serialVersionUID = 6681063074876594473L;
	//Private key value
    private BigInteger x;
    
    /**
     * Prefix for the InvalidKeyException raised when encoding fails. It is built once by XORing
     * each character with a key chosen by position.
     */
    private static final String errorPrefix;
    
   // Decode the obfuscated message string.
   static {
       char[] cs = "".toCharArray();
       for (int i = 0; i < cs.length; i++)
	   cs[i] = (char) (cs[i] ^
			   (i % 5 == 0 ? 83
			    : i % 5 == 1 ? 109
			    : i % 5 == 2 ? 73
			    : i % 5 == 3 ? 126
			    : 8));
       errorPrefix = new String(cs).intern();
   }
    //------------------------------------
    // Encode key and construct private key.

    public DSAPrivateKey(BigInteger x,BigInteger prime,BigInteger subprime,BigInteger base) throws InvalidKeyException
{

	this.x = x;

	algid = new AlgIdDSA(prime, subprime, base);
	try {
		// toByteArray yields two's-complement bytes, which the INTEGER tag wraps directly. The key
		// bytes must be set before encode() runs.
		key = new DerValue(DerValue.tag_Integer,x.toByteArray()).toByteArray();
		encode();
	}
	catch(IOException e) {
		throw new InvalidKeyException(errorPrefix + e.getMessage());
	}
}

// Construct a private key from the encoded private key bytes.

public DSAPrivateKey(byte[] encodedKey) throws InvalidKeyException {
	try {
		decode(encodedKey);
	}
	catch(IOException e) {
		// Parse failures are rethrown as InvalidKeyException with the same message and no prefix.
		throw new InvalidKeyException(e.getMessage());
	}
}


public DSAParams getParams() {
	try {
		// If the algorithm identifier is itself a DSAParams, it is returned as is; otherwise its
		// AlgorithmParameters are converted to a DSAParameterSpec. Missing or unconvertible
		// parameters yield null rather than an exception.
		if(algid instanceof DSAParams) 
			return (DSAParams) algid;

		AlgorithmParameters algidParams = algid.getAlgParameters();
		if(algidParams == null)
			return null;
	
		return (DSAParameterSpec) algidParams.getParameterSpec(DSAParameterSpec.class);
	}
	catch(InvalidParameterSpecException e) {
		return null;
	}
}

// Get the value of the private key (x)

public BigInteger getX() {
	return x;
}

protected void parseKeyBits() throws IOException {
	DerInputStream in = new DerInputStream(key);

	try {
		// Reads the single INTEGER that the numeric constructor writes. A failure is rethrown
		// carrying only its message.
		x = in.getInteger();
	}
	catch(IOException e) {
		throw new IOException(e.getMessage());
	}
}

}
