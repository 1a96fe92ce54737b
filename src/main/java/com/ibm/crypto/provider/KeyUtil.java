package com.ibm.crypto.provider;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.interfaces.DHPublicKey;

import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.AlgorithmId;

/**
 * Checks and conversions of key values.
 */
final class KeyUtil
{
    private KeyUtil()
    {
    }

    /**
     * Refuses a Diffie-Hellman public value y outside [2, p - 2].
     */
    static void validate(DHPublicKey key) throws InvalidKeyException
    {
        BigInteger y = key.getY();
        BigInteger p = key.getParams().getP();
        if (y.compareTo(BigInteger.TWO) < 0 || y.compareTo(p.subtract(BigInteger.TWO)) > 0)
            throw new InvalidKeyException("Diffie-Hellman public value out of range");
    }

    /**
     * Returns the bytes without their leading zero bytes.
     */
    static byte[] trimZeroes(byte[] b)
    {
        int i = 0;
        while (i < b.length - 1 && b[i] == 0)
            i++;
        return (i == 0) ? b : BigIntegerUtil.subBytes(b, i, b.length - i);
    }

    /**
     * Returns the algorithm identifier of the given OID with the parameters
     * encoded by the JDK's AlgorithmParameters of the given name.
     */
    static AlgorithmId algorithmId(String oid, String name, AlgorithmParameterSpec spec)
        throws InvalidParameterSpecException
    {
        try {
            AlgorithmParameters params = AlgorithmParameters.getInstance(name);
            params.init(spec);
            return new AlgorithmId(new ObjectIdentifier(oid), params.getEncoded());
        } catch (GeneralSecurityException | IOException e) {
            throw new InvalidParameterSpecException(e.getMessage());
        }
    }

    /**
     * Returns the parameters of an algorithm identifier, read by the JDK.
     */
    static <T extends AlgorithmParameterSpec> T parameters(AlgorithmId algid, Class<T> type)
        throws InvalidKeyException
    {
        try {
            AlgorithmParameters params = algid.getAlgParameters();
            if (params == null)
                throw new InvalidKeyException("No key parameters");
            return params.getParameterSpec(type);
        } catch (InvalidParameterSpecException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }
}
