package com.ibm.crypto.provider;

/**
 * The default padding of the block ciphers, as in PKCS #5: 1 to blockSize
 * bytes, each holding the number of padding bytes. Choosing no padding at all
 * leaves a cipher without a padding object.
 */
final class NoPadding implements Padding
{
    private final int blockSize;

    NoPadding()
    {
        this(8);
    }

    NoPadding(int blockSize)
    {
        this.blockSize = blockSize;
    }

    public int padLength(int len)
    {
        return blockSize - (len % blockSize);
    }

    public void padWithLen(byte[] in, int off, int len)
    {
        for (int i = 0; i < len; i++)
            in[off + i] = (byte) len;
    }

    public int unpad(byte[] in, int off, int len)
    {
        if (len == 0)
            return 0;
        int padLen = in[off + len - 1] & 0xff;
        if (padLen < 1 || padLen > blockSize || padLen > len)
            return -1;
        for (int i = len - padLen; i < len; i++) {
            if ((in[off + i] & 0xff) != padLen)
                return -1;
        }
        return len - padLen;
    }
}
