/*
 * Holds the DSA domain values p, q and g for an AlgorithmParametersSpi and moves them between
 * three forms: a DSAParameterSpec, a DER SEQUENCE of three INTEGERs, and a text dump. Either
 * engineInit form fills the three shared fields, and the getters and encoder read them back, so an
 * init must run first. The encoder writes the same layout the byte decoder reads, so its output
 * can be fed back into engineInit. Exception and dump texts come from a table that the static
 * initializer builds once with a positional XOR routine.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

// File Name: DSAParameters.java
//
// Package Name: com.ibm.crypto.provider
//
// This class is used to store and encode DSA parameters.

public class DSAParameters
extends AlgorithmParametersSpi
{
    /**
     * The DSA modulus p, the subgroup order q and the generator g. They stay null until an
     * engineInit call fills them, and every getter and the encoder read these shared fields.
     */
    protected BigInteger prime, subprime, generator;
    /**
     * Ten texts filled by the static initializer. The methods below pick entries by fixed index
     * for exception messages, a class name and the text dump.
     */
    private static final String[] decodedStrings;
    
    // Decode the obfuscated message strings.
    static {
        // A small state machine. off starts at -1, so the default branch stores slot 0; each later
        // case stores the current slot and steps index and off on by one, until case 8 stores slot
        // 9 and breaks out. Each slot gets its own xorDecode result.
        String[] s = new String[10];
        String str = "";
        int off = -1;
        int index = 0;
        while (true) {
            String decoded = xorDecode(str.toCharArray());
            switch (off) {
                case 0: {
                    s[index] = decoded;
                    str = "";
                    index = 2;
                    off = 1;
                    continue;
                }
                case 1: {
                    s[index] = decoded;
                    str = "";
                    index = 3;
                    off = 2;
                    continue;
                }
                case 2: {
                    s[index] = decoded;
                    str = "";
                    index = 4;
                    off = 3;
                    continue;
                }
                case 3: {
                    s[index] = decoded;
                    str = "";
                    index = 5;
                    off = 4;
                    continue;
                }
                case 4: {
                    s[index] = decoded;
                    str = "";
                    index = 6;
                    off = 5;
                    continue;
                }
                case 5: {
                    s[index] = decoded;
                    str = "";
                    index = 7;
                    off = 6;
                    continue;
                }
                case 6: {
                    s[index] = decoded;
                    str = "";
                    index = 8;
                    off = 7;
                    continue;
                }
                case 7: {
                    s[index] = decoded;
                    str = "";
                    index = 9;
                    off = 8;
                    continue;
                }
                case 8: {
                    s[index] = decoded;
                    break;
                }
                default: {
                    s[index] = decoded;
                    str = "";
                    index = 1;
                    off = 0;
                    continue;
                }
            }
            break;
        }
        decodedStrings = s;
    }

    //------------------------------------
    // Initialize the parameters passed.
    //
    protected void
        engineInit(AlgorithmParameterSpec paramSpec)
    throws InvalidParameterSpecException
    {
        // Any other spec type is rejected before any field changes. This includes null, because
        // instanceof is false for it.
        if (!(paramSpec instanceof DSAParameterSpec))
            throw new InvalidParameterSpecException(decodedStrings[6]);
        else {
            prime = ((DSAParameterSpec)paramSpec).getP();
            subprime = ((DSAParameterSpec)paramSpec).getQ();
            generator = ((DSAParameterSpec)paramSpec).getG();
        }

    }
    //------------------------------------
    // Decode the parameters from the bytes array.

    protected void
        engineInit(byte[] params)
        throws IOException
    {
        DerValue encodedParams = new DerValue(params);

        // The top-level value must be a SEQUENCE; otherwise the input is refused before any field
        // is assigned.
        if (encodedParams.getTag() != DerValue.tag_Sequence)
            throw new IOException(decodedStrings[9]);

        // Rewinds the content stream so the three reads start at the first element.
        encodedParams.getData().reset();

        // Order matters: p, q and g are read in the same order engineGetEncoded writes them.
        prime = encodedParams.getData().getInteger();
        subprime = encodedParams.getData().getInteger();
        generator = encodedParams.getData().getInteger();

        // Trailing data after g is an error, and its message carries the count of bytes left. For
        // example, a fourth INTEGER in the sequence makes available() nonzero and the call throws,
        // after the three fields have already been overwritten.
        if (encodedParams.getData().available() != 0)
            throw new IOException(decodedStrings[8] + encodedParams.getData().available() +
                decodedStrings[7]);
    }

    //---------------------------------
    // Decode the byte array; the format is ignored.

    protected void
        engineInit(byte[] params,String format)
        throws IOException
    {

    engineInit(params);

}

//----------------------------------
// Return the parameter specification for DSA algorithm.
protected AlgorithmParameterSpec
    engineGetParameterSpec(Class paramSpec)
    throws InvalidParameterSpecException
{
    try {
        // Accepts only a requested class to which the class named by decodedStrings[2] is
        // assignable. A failed lookup of that name surfaces as InvalidParameterSpecException
        // carrying the lookup message.
        if (!Class.forName(decodedStrings[2]).isAssignableFrom(paramSpec))
            throw new InvalidParameterSpecException(decodedStrings[0]);
        // Builds a fresh spec from the current fields on every call.
        return new DSAParameterSpec(prime, subprime, generator);
    }
    catch (ClassNotFoundException e) {
        throw new InvalidParameterSpecException(decodedStrings[1] + e.getMessage());
    }
}

//----------------------------------
// Return the formatted DSA Parameters as a byte array.

protected byte[]
    engineGetEncoded()
    throws IOException
{
    DerOutputStream out = new DerOutputStream();
    DerOutputStream tmp = new DerOutputStream();

    // Each INTEGER goes into tmp first so that out can wrap the whole content in one SEQUENCE with
    // the right length.
    tmp.putInteger(prime);
    tmp.putInteger(subprime);
    tmp.putInteger(generator);

    out.write(DerValue.tag_Sequence, tmp);

    return out.toByteArray();
}
//--------------------------------------
// Return the encoded parameters; the format is ignored.

protected byte[]
    engineGetEncoded(String format)
    throws IOException
{

    return engineGetEncoded();

}

//----------------------------------------

protected String
    engineToString()
{
    // Needs an init to have run first, since all three fields are dereferenced; on a fresh
    // instance this throws NullPointerException. The values print in decimal.
    return decodedStrings[3]
        + prime.toString()
        + decodedStrings[5]
        + subprime.toString()
        + decodedStrings[4]
        + generator.toString()
        + "\n";
}
/**
 * Flips each character of the array in place with a key chosen by its position modulo 5, then
 * interns the result.
 */
private static String xorDecode(char[] chs) {
    for (int i = 0; i < chs.length; i++)
	chs[i] = (char) (chs[i] ^ (i % 5 == 0 ? 39
				   : i % 5 == 1 ? 98
				   : i % 5 == 2 ? 92
				   : i % 5 == 3 ? 79
				   : 119));
    return new String(chs).intern();
}
}
