package com.ibm.crypto.provider;

import java.math.BigInteger;

/**
 * Conversions between non-negative BigIntegers and byte arrays.
 */
final class BigIntegerUtil
{
    private BigIntegerUtil()
    {
    }

    /**
     * Returns the magnitude of a non-negative value, big-endian, without a sign byte.
     */
    static byte[] toUnsignedBytes(BigInteger value)
    {
        byte[] bytes = value.toByteArray();
        if (bytes.length > 1 && bytes[0] == 0)
            return subBytes(bytes, 1, bytes.length - 1);
        return bytes;
    }

    static BigInteger fromUnsignedBytes(byte[] bytes)
    {
        return new BigInteger(1, bytes);
    }

    /**
     * Returns a followed by b.
     */
    static byte[] concatBytes(byte[] a, byte[] b)
    {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /**
     * Returns a copy of len bytes of src at off.
     */
    static byte[] subBytes(byte[] src, int off, int len)
    {
        byte[] result = new byte[len];
        System.arraycopy(src, off, result, 0, len);
        return result;
    }
}
