package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

/**
 * Base of the block cipher engines and of the modes that wrap them.
 */
abstract class BlockCipher
{
    /**
     * Returns the block size in bytes.
     */
    abstract int getBlockSize();

    abstract void init(Key key) throws InvalidKeyException;

    abstract void init(Key key, AlgorithmParameterSpec params)
        throws InvalidKeyException, InvalidAlgorithmParameterException;

    abstract void encrypt(byte[] in, int inOffset, int inLength, byte[] out, int outOffset)
        throws IllegalBlockSizeException;

    abstract void decrypt(byte[] in, int inOffset, int inLength, byte[] out, int outOffset)
        throws IllegalBlockSizeException;

    /**
     * Encrypts the last data of a message; ciphertext stealing overrides it.
     */
    void encryptFinal(byte[] in, int inOffset, int inLength, byte[] out, int outOffset)
        throws IllegalBlockSizeException
    {
        encrypt(in, inOffset, inLength, out, outOffset);
    }

    /**
     * Decrypts the last data of a message; ciphertext stealing overrides it.
     */
    void decryptFinal(byte[] in, int inOffset, int inLength, byte[] out, int outOffset)
        throws IllegalBlockSizeException
    {
        decrypt(in, inOffset, inLength, out, outOffset);
    }
}
