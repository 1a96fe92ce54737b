/*
 * Runs a block cipher in output feedback mode. setBlockCipher must come first: it fixes the block
 * size and sizes the shift register and the keystream buffer. init then keys the inner cipher and
 * loads the register from the IV, and each encrypt call advances the register once per segment.
 * The register carries over between calls, so the keystream continues until reset or a new init
 * reloads the IV.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;

/**
 * Output feedback mode: the underlying cipher enciphers the register, the
 * first segment bytes of the result are XORed with the data and shifted
 * into the register. Encryption and decryption are the same operation.
 */
class OFBMode extends BlockCipher implements FeedbackCipher
{
    private BlockCipher cipher;
    private byte[] iv;
    private byte[] register;
    private byte[] keystream;
    /**
     * Stays -1 until setBlockCipher has read a size.
     */
    private int blockSize = -1;
    private int segmentSize;

    /**
     * Creates the mode for segments of the given number of bytes.
     */
    OFBMode(int segmentSize)
    {
        this.segmentSize = segmentSize;
    }

    public String getFeedback()
    {
        return "OFB";
    }

    void setBlockCipher(BlockCipher cipher) throws NoSuchAlgorithmException
    {
        // The size is read and stored in one step; zero or negative means there is no usable
        // cipher.
        if (cipher == null || (blockSize = cipher.getBlockSize()) <= 0)
            throw new NoSuchAlgorithmException("No block cipher for OFB mode");
        this.cipher = cipher;
        register = new byte[blockSize];
        keystream = new byte[blockSize];
        // A segment size of zero, negative or above the block size falls back to whole blocks;
        // e.g. for a 16-byte block, 8 stays 8 and 0 becomes 16.
        if (segmentSize <= 0 || segmentSize > blockSize)
            segmentSize = blockSize;
    }

    @Override
    int getBlockSize()
    {
        return blockSize;
    }

    public byte[] getIV()
    {
        return iv;
    }

    /**
     * Sets the key and a random IV.
     */
    @Override
    void init(Key key) throws InvalidKeyException
    {
        cipher.init(key);
        iv = new byte[blockSize];
        // A fresh random IV; it has to be read with getIV to decrypt later.
        new SecureRandom().nextBytes(iv);
        reset();
    }

    /**
     * Sets the key and the IV of an IvParameterSpec or RC2ParameterSpec.
     */
    @Override
    void init(Key key, AlgorithmParameterSpec params)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        if (params instanceof IvParameterSpec) {
            // Either spec type supplies the IV; any other spec, or none, is refused.
            iv = ((IvParameterSpec) params).getIV();
        } else if (params instanceof RC2ParameterSpec) {
            iv = ((RC2ParameterSpec) params).getIV();
        } else {
            throw new InvalidAlgorithmParameterException("OFB mode needs an IV");
        }
        if (iv == null || iv.length != blockSize)
            throw new InvalidAlgorithmParameterException("The IV must be " + blockSize + " bytes long");
        // Only an RC2 spec is handed on, so the inner cipher sees the RC2 parameters; otherwise it
        // is keyed alone.
        if (params instanceof RC2ParameterSpec)
            cipher.init(key, params);
        else
            cipher.init(key);
        reset();
    }

    public void reset()
    {
        // Restores the register to the IV, the state right after init; it needs an earlier init,
        // since iv is null before one.
        System.arraycopy(iv, 0, register, 0, blockSize);
    }

    @Override
    void encrypt(byte[] in, int inOffset, int inLength, byte[] out, int outOffset)
        throws IllegalBlockSizeException
    {
        // Each segment enciphers the whole register, shifts it left by segmentSize bytes, appends
        // the first segmentSize keystream bytes, then XORs that many data bytes. Example: block
        // 16, segment 8 and 20 bytes of input take three register steps, the last XORing only 4
        // bytes; the unused keystream of a partial segment is dropped, so the next call starts a
        // new segment.
        for (int n = 0; n < inLength; n += segmentSize) {
            cipher.encrypt(register, 0, blockSize, keystream, 0);
            System.arraycopy(register, segmentSize, register, 0, blockSize - segmentSize);
            System.arraycopy(keystream, 0, register, blockSize - segmentSize, segmentSize);
            for (int i = 0; i < segmentSize && n + i < inLength; i++)
                out[outOffset + n + i] = (byte) (in[inOffset + n + i] ^ keystream[i]);
        }
    }

    @Override
    void decrypt(byte[] in, int inOffset, int inLength, byte[] out, int outOffset)
        throws IllegalBlockSizeException
    {
        // The keystream does not depend on the data, so decrypting is the same XOR.
        encrypt(in, inOffset, inLength, out, outOffset);
    }
}
