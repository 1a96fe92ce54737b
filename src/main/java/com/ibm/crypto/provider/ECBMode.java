/*
 * Runs ECB on top of another BlockCipher. Each block of the input goes to that cipher alone, and
 * the key and parameters pass straight through to it. setBlockCipher has to be called before any
 * other method.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

/**
 * Electronic codebook mode: the underlying cipher enciphers each block on
 * its own. It takes no IV.
 */
class ECBMode extends CipherEngine
{
    private BlockCipher cipher;
    /**
     * Stays -1 until setBlockCipher has run.
     */
    private int blockSize = -1;

    void setBlockCipher(BlockCipher cipher) throws NoSuchAlgorithmException
    {
        // The assignment runs inside the test, so blockSize already holds the rejected size when
        // this throws.
        if (cipher == null || (blockSize = cipher.getBlockSize()) <= 0)
            throw new NoSuchAlgorithmException("No block cipher for ECB mode");
        this.cipher = cipher;
    }

    @Override
    int getBlockSize()
    {
        return blockSize;
    }

    @Override
    void init(Key key) throws InvalidKeyException
    {
        cipher.init(key);
    }

    @Override
    void init(Key key, AlgorithmParameterSpec params)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        cipher.init(key, params);
    }

    @Override
    void encrypt(byte[] in, int inOffset, int inLength, byte[] out, int outOffset)
        throws IllegalBlockSizeException
    {
        // Steps one block at a time, so inLength should be a whole number of blocks.
        for (int n = 0; n < inLength; n += blockSize)
            cipher.encrypt(in, inOffset + n, blockSize, out, outOffset + n);
    }

    @Override
    void decrypt(byte[] in, int inOffset, int inLength, byte[] out, int outOffset)
        throws IllegalBlockSizeException
    {
        for (int n = 0; n < inLength; n += blockSize)
            cipher.decrypt(in, inOffset + n, blockSize, out, outOffset + n);
    }
}
