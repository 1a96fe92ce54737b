package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;

/**
 * Base of the block cipher engines and of the modes that wrap them.
 *
 * <p>The engines and modes name the same step differently: a key is set by
 * <code>init</code>, <code>setKey</code> or <code>initWithKey</code>, a key with
 * parameters by <code>init</code>, <code>setKey</code> or <code>initWithParams</code>,
 * and the underlying cipher of a mode by <code>setBlockCipher</code>,
 * <code>setCipher</code>, <code>initCipher</code> or <code>setUnderlying</code>.
 * Each class overrides one name of each step; the defaults below pass the call
 * round the other names until it reaches that override.
 */
abstract class BlockCipher
{
    /**
     * Returns the block size in bytes.
     */
    abstract int getBlockSize();

    void init(Key key) throws InvalidKeyException
    {
        setKey(key);
    }

    void setKey(Key key) throws InvalidKeyException
    {
        initWithKey(key);
    }

    void initWithKey(Key key) throws InvalidKeyException
    {
        init(key);
    }

    void init(Key key, AlgorithmParameterSpec params)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        setKey(key, params);
    }

    void setKey(Key key, AlgorithmParameterSpec params)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        initWithParams(key, params);
    }

    void initWithParams(Key key, AlgorithmParameterSpec params)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        init(key, params);
    }

    void initWithIv(Key key, IvParameterSpec iv)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        init(key, iv);
    }

    void setBlockCipher(BlockCipher cipher) throws NoSuchAlgorithmException
    {
        setCipher(cipher);
    }

    void setCipher(BlockCipher cipher) throws NoSuchAlgorithmException
    {
        initCipher(cipher);
    }

    void initCipher(BlockCipher cipher) throws NoSuchAlgorithmException
    {
        setUnderlying(cipher);
    }

    void setUnderlying(BlockCipher cipher) throws NoSuchAlgorithmException
    {
        setBlockCipher(cipher);
    }

    abstract void encrypt(byte[] in, int inOffset, int inLength, byte[] out, int outOffset)
        throws IllegalBlockSizeException;

    abstract void decrypt(byte[] in, int inOffset, int inLength, byte[] out, int outOffset)
        throws IllegalBlockSizeException;

    /**
     * Encrypts the last data of a message.
     */
    void encryptFinal(byte[] in, int inOffset, int inLength, byte[] out, int outOffset)
        throws IllegalBlockSizeException
    {
        encryptWithStealing(in, inOffset, inLength, out, outOffset);
    }

    /**
     * Decrypts the last data of a message.
     */
    void decryptFinal(byte[] in, int inOffset, int inLength, byte[] out, int outOffset)
        throws IllegalBlockSizeException
    {
        decryptWithStealing(in, inOffset, inLength, out, outOffset);
    }

    /**
     * Encrypts the last data of a message; ciphertext stealing overrides it.
     */
    void encryptWithStealing(byte[] in, int inOffset, int inLength, byte[] out, int outOffset)
        throws IllegalBlockSizeException
    {
        encrypt(in, inOffset, inLength, out, outOffset);
    }

    /**
     * Decrypts the last data of a message; ciphertext stealing overrides it.
     */
    void decryptWithStealing(byte[] in, int inOffset, int inLength, byte[] out, int outOffset)
        throws IllegalBlockSizeException
    {
        decrypt(in, inOffset, inLength, out, outOffset);
    }
}
