package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * The DES block cipher, handed on to BouncyCastle's lightweight engine.
 * The engines of the other 64-bit block ciphers extend it with their own
 * lightweight engine and key lengths.
 *
 * <p><code>setEncryptMode</code> prepares the key schedule of one direction;
 * <code>encrypt</code> and <code>decrypt</code> prepare theirs when it is
 * not the one prepared.
 */
class DESEngine extends CipherEngine
{
    private final org.bouncycastle.crypto.BlockCipher engine;
    private final int minKeyLength;
    private final int maxKeyLength;
    private CipherParameters keyParameters;
    private boolean prepared;
    private boolean encrypting;

    DESEngine()
    {
        this(new org.bouncycastle.crypto.engines.DESEngine(), 8, 8);
    }

    DESEngine(org.bouncycastle.crypto.BlockCipher engine, int minKeyLength, int maxKeyLength)
    {
        this.engine = engine;
        this.minKeyLength = minKeyLength;
        this.maxKeyLength = maxKeyLength;
    }

    @Override
    int getBlockSize()
    {
        return engine.getBlockSize();
    }

    @Override
    void init(Key key) throws InvalidKeyException
    {
        setKeyParameters(new KeyParameter(keyBytes(key)));
    }

    @Override
    void init(Key key, AlgorithmParameterSpec params) throws InvalidKeyException
    {
        init(key);
    }

    /**
     * Returns the encoding of the key, refusing a key of a length the cipher does not take.
     */
    byte[] keyBytes(Key key) throws InvalidKeyException
    {
        byte[] bytes = (key == null) ? null : key.getEncoded();
        if (bytes == null || bytes.length < minKeyLength || bytes.length > maxKeyLength)
            throw new InvalidKeyException("Invalid key length: " + (bytes == null ? 0 : bytes.length) + " bytes");
        return bytes;
    }

    void setKeyParameters(CipherParameters keyParameters)
    {
        this.keyParameters = keyParameters;
        prepared = false;
    }

    /**
     * Prepares the key schedule for encryption or decryption.
     */
    void setEncryptMode(boolean encrypt)
    {
        engine.init(encrypt, keyParameters);
        encrypting = encrypt;
        prepared = true;
    }

    @Override
    void encrypt(byte[] in, int inOffset, int inLength, byte[] out, int outOffset)
        throws IllegalBlockSizeException
    {
        crypt(true, in, inOffset, inLength, out, outOffset);
    }

    @Override
    void decrypt(byte[] in, int inOffset, int inLength, byte[] out, int outOffset)
        throws IllegalBlockSizeException
    {
        crypt(false, in, inOffset, inLength, out, outOffset);
    }

    private void crypt(boolean encrypt, byte[] in, int inOffset, int inLength, byte[] out, int outOffset)
    {
        if (!prepared || encrypting != encrypt)
            setEncryptMode(encrypt);
        for (int n = 0; n < inLength; n += engine.getBlockSize())
            engine.processBlock(in, inOffset + n, out, outOffset + n);
    }

    /**
     * Cipher block chaining over whole blocks; <code>register</code> holds the
     * IV or the last ciphertext block and is left holding the last one.
     */
    void processCbc(boolean encrypt, byte[] in, int inOffset, int inLength, byte[] out, int outOffset, byte[] register)
    {
        int blockSize = engine.getBlockSize();
        byte[] block = new byte[blockSize];
        for (int n = 0; n < inLength; n += blockSize) {
            System.arraycopy(in, inOffset + n, block, 0, blockSize);
            if (encrypt) {
                for (int i = 0; i < blockSize; i++)
                    register[i] ^= block[i];
                crypt(true, register, 0, blockSize, register, 0);
                System.arraycopy(register, 0, out, outOffset + n, blockSize);
            } else {
                crypt(false, block, 0, blockSize, out, outOffset + n);
                for (int i = 0; i < blockSize; i++)
                    out[outOffset + n + i] ^= register[i];
                System.arraycopy(block, 0, register, 0, blockSize);
            }
        }
    }
}
