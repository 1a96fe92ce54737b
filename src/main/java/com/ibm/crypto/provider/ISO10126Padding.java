package com.ibm.crypto.provider;

import java.security.SecureRandom;

/**
 * ISO 10126 padding: 1 to blockSize bytes, random but for the last one,
 * which holds the number of padding bytes.
 */
final class ISO10126Padding implements Padding
{
    private final int blockSize;

    ISO10126Padding(int blockSize)
    {
        this.blockSize = blockSize;
    }

    public int padLength(int len)
    {
        return blockSize - (len % blockSize);
    }

    public void padWithLen(byte[] in, int off, int len)
    {
        byte[] random = new byte[len - 1];
        new SecureRandom().nextBytes(random);
        System.arraycopy(random, 0, in, off, len - 1);
        in[off + len - 1] = (byte) len;
    }

    public int unpad(byte[] in, int off, int len)
    {
        if (len == 0)
            return 0;
        int padLen = in[off + len - 1] & 0xff;
        if (padLen < 1 || padLen > blockSize || padLen > len)
            return -1;
        return len - padLen;
    }
}
