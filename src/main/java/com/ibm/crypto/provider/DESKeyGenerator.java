package com.ibm.crypto.provider;

/**
 * Key material helpers of the DES family.
 */
final class DESKeyGenerator
{
    private DESKeyGenerator()
    {
    }

    /**
     * Sets odd parity in the low bit of each of the 8 key bytes at <code>off</code>.
     */
    static void setParityBit(byte[] key, int off)
    {
        for (int i = off; i < off + 8; i++) {
            int b = key[i] & 0xfe;
            key[i] = (byte) (b | ((Integer.bitCount(b) & 1) ^ 1));
        }
    }
}
