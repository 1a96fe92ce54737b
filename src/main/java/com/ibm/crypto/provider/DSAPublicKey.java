/*
 * Represents a DSA public key y as an X509Key. y goes into the inherited key bytes as a DER
 * INTEGER, and p, q and g go into the inherited algid. The numeric constructor builds the
 * encoding, the byte constructor hands the encoding to decode, and parseKeyBits reads y back from
 * the key bytes. getY and getParams give DatawithDSA what it needs to verify, and toString prints
 * y.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdDSA;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

//DSAPublicKey class definition

final class DSAPublicKey extends X509Key
implements java.security.interfaces.DSAPublicKey, Serializable {

	static final long serialVersionUID = -2034453286688059956L;
private BigInteger y;
/**
 * Three texts: index 0 prefixes encoding errors, index 1 starts toString, and index 2 prefixes
 * parse errors.
 */
private static final String[] decodedStrings;

// Decode the obfuscated message strings.
static {
	// off runs through -1, 0 and 1. The default branch fills slot 0, case 0 fills slot 1, and case
	// 1 fills slot 2 and leaves the labelled loop.
	String[] s = new String[3];
	String str = "";
	int off = -1;
	int index = 0;
	decode:
	for (;;) {
	    String decoded = xorDecode(str.toCharArray());
	    switch (off) {
	    case 0:
		s[index] = decoded;
		str = "";
		index = 2;
		off = 1;
		break;
	    case 1:
		s[index] = decoded;
		break decode;
	    default:
		s[index] = decoded;
		str = "";
		index = 1;
		off = 0;
		break;
	    }
	}
	decodedStrings = s;
    }

//--------------------------------------------------------------
// Encode the public key.

public DSAPublicKey(BigInteger y,BigInteger prime,BigInteger subprime,BigInteger base) throws InvalidKeyException {
	this.y = y;
	algid = new AlgIdDSA(prime,subprime,base);
	try {
		// The INTEGER built from y's two's-complement bytes must be in key before encode()
		// assembles the full encoding.
		key = new DerValue(DerValue.tag_Integer,y.toByteArray()).toByteArray();
		encode();
	}
	catch(IOException e) {
			throw new InvalidKeyException(decodedStrings[0] + e.getMessage());
	}

}

//--------------------------------------------------------------
//Construct a public key from the encoded public key bytes.

public DSAPublicKey(byte[] encodedKey) throws InvalidKeyException {
	// Nothing is caught here, so whatever decode throws reaches the caller unchanged.
	decode(encodedKey);
}


public BigInteger getY() {
	return y;
}


public DSAParams getParams() {
	try {
		// Returns algid directly when it already implements DSAParams; otherwise converts its
		// AlgorithmParameters. Null comes back when there are none or the conversion fails, and
		// DatawithDSA treats that as an unusable key.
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
protected void parseKeyBits() throws InvalidKeyException {
	try {
	DerInputStream in = new DerInputStream(key);
	y = in.getInteger();
	}
	catch(IOException e) {
		// Parse errors become InvalidKeyException with a fixed prefix followed by the original
		// message.
		throw new InvalidKeyException(decodedStrings[2] + e.getMessage());
	}
}

//--------------------------------
// Returns the key in a string

public String
toString()
{
	// y prints in decimal after the prefix and ends with a newline.
	StringBuffer strbuf = new StringBuffer(128);

	String s2 = decodedStrings[1];

	strbuf.append(s2);
	strbuf.append(y.toString());
	strbuf.append("\n");

	return strbuf.toString();
}

    /**
     * XORs each character in place with a key picked by its position modulo 5; the result is
     * interned.
     */
    private static String xorDecode(char[] chs) {
	for (int i = 0; i < chs.length; i++)
	    chs[i] = (char) (chs[i] ^ (i % 5 == 0 ? 15
				       : i % 5 == 1 ? 93
				       : i % 5 == 2 ? 69
				       : i % 5 == 3 ? 114
				       : 42));
	return new String(chs).intern();
    }
}
