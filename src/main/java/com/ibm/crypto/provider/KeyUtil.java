package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidKeyException;

import javax.crypto.interfaces.DHPublicKey;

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
}
