package com.ibm.crypto.provider;

/**
 * A padding mechanism for block ciphers.
 */
interface Padding
{
    /**
     * Returns how many bytes of padding follow <code>len</code> bytes of data.
     */
    int padLength(int len);

    /**
     * Writes <code>len</code> bytes of padding into <code>in</code> at <code>off</code>.
     */
    void padWithLen(byte[] in, int off, int len);

    /**
     * Returns the length of the data in <code>len</code> padded bytes at
     * <code>off</code>, or -1 if the padding is not valid.
     */
    int unpad(byte[] in, int off, int len);
}
