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
import javax.crypto.spec.RC5ParameterSpec;

/**
 * Feedback mode that encrypts a counter register, starting at the IV,
 * and XORs the result with the data. The counter is incremented after
 * every block.
 *
 * <p>This mode is implemented independently of a particular cipher.
 */

class PCBCMode extends BlockCipher implements FeedbackCipher {

    /*
     * Counter block, starting at the IV.
     */
    private byte[] register = null;

    /* Encrypted counter block K[i]. */
    private byte[] keystream = null;

    /* Index of next byte to be operated on in encrypt/decrypt. */
    private int    position;

    /* Initialization vector */
    private byte[] iv         = null;

    /* Underlying cipher */
    private BlockCipher cipher;

    /* Size of one block in bytes */
    private int blockSize = -1;

    private static final String feedbackName = decode("");

    @Override
    public String getFeedback() {
        return feedbackName;
    }

    /**
     * Sets the underlying block cipher.
     */
    void setBlockCipher(BlockCipher cipher)
                            throws NoSuchAlgorithmException
    {
        // verify a usable cipher was given, ie, one with a block size

        if (cipher != null
            && (blockSize = cipher.getBlockSize()) > 0) {

            this.cipher = cipher;
            this.register = new byte[blockSize];
            this.keystream  = new byte[blockSize];

        } else {

            throw new NoSuchAlgorithmException(strings[5]);

        }
    }

    @Override
    int getBlockSize() {
        return this.blockSize;
    }

    @Override
    public byte[] getIV() {
        return this.iv;
    }



    /*
     * Initializes the underlying cipher and generates a random IV.
    */
    @Override
    void init(Key key)
        throws InvalidKeyException
    {
        cipher.init(key);

        SecureRandom ivRandom = null;
        try {
            ivRandom = SecureRandom.getInstance(strings[0]);
        } catch(NoSuchAlgorithmException e) {
            ivRandom = new SecureRandom();
        }

        iv = new byte[blockSize];

        ivRandom.nextBytes(iv);

        // Initialize state
        reset();
    }

    /*
     * Initializes the underlying cipher and takes the IV from the
     * given parameters.
    */
    @Override
    void init(Key key, AlgorithmParameterSpec params)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        if (params != null && params instanceof IvParameterSpec) {

            iv = ((IvParameterSpec)params).getIV();

            if (iv == null || iv.length != blockSize) {

                throw new InvalidAlgorithmParameterException
                        (strings[4]
                                    + blockSize
                                    +strings[3]);
            }

            // Initialize the underlying cipher with the key only
            cipher.init(key);

        } else if (params != null && params instanceof RC5ParameterSpec) {

            iv = ((RC5ParameterSpec)params).getIV();

            if (iv == null || iv.length != 8) {
                throw new InvalidAlgorithmParameterException(strings[2]);
            }

            // The underlying cipher also needs the RC5 parameters
            cipher.init(key, params);

        } else if (params != null && params instanceof RC2ParameterSpec) {

            iv = ((RC2ParameterSpec)params).getIV();

            if (iv == null || iv.length != 8) {
                throw new InvalidAlgorithmParameterException(strings[2]);
            }

            // The underlying cipher also needs the RC2 parameters
            cipher.init(key, params);

        } else {
             throw new InvalidAlgorithmParameterException(strings[1]);
        }

        reset();
    }



    /*
     * Puts the IV back into the register and sets position to blockSize,
     * so that the next byte starts a new keystream block.
     */
    @Override
    public void reset() {
        System.arraycopy(iv, 0, register, 0, blockSize);
        position = blockSize;
    }

    /**
     * Encryption and decryption are the same operation in this mode.
     */
    @Override
    void encrypt(byte[] in, int inOfs, int inLen,
                 byte[] out, int outOfs)
                throws IllegalBlockSizeException
    {
        crypt(in, inOfs, inLen, out, outOfs);
    }

    /**
     * Encryption and decryption are the same operation in this mode.
     */
    @Override
    void decrypt(byte[] cipher, int cipherOfs, int cipherLen,
                 byte[] plain, int plainOfs)
                throws IllegalBlockSizeException
    {
        crypt(cipher, cipherOfs, cipherLen, plain, plainOfs);
    }

    /**
     * Increments the given array as a big-endian counter.
     */
  private static void increment(byte [] ba)
  {
    final int blockSize = ba.length;
    for (int x = blockSize - 1; x >= 0; x--)
    {
      if (++ba[x] != 0)
        return;
    }
  }

    /**
     * XORs the input with the keystream, producing a new keystream
     * block whenever the current one is used up.
     */
  private void crypt(byte[] in, int inOfs, int inLen,
                       byte[] out, int outOfs)
      throws IllegalBlockSizeException
    {
    for(; inLen-- > 0; position++) {

            // if end of keystream block
            if (position >= blockSize) {

                // encrypt the counter to get the next keystream block
                cipher.encrypt(register, 0, blockSize,
                               keystream, 0);

                // advance the counter
                increment(register);

                // start at the beginning of the new block
                position =  0;
            }
            //xor with cipherblock K[i]
            out[outOfs++] = (byte) (in[inOfs++] ^ keystream[position]);
        }
    }

    /*
     * Reverses the XOR obfuscation of the string literals.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 25;
                    break;
                case 1:
                    key = 112;
                    break;
                case 2:
                    key = 102;
                    break;
                case 3:
                    key = 126;
                    break;
                default:
                    key = 69;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

private static final String[] strings = {/* 0 */ decode(""),
/* 1 */ decode(""),
/* 2 */ decode(""),
/* 3 */ decode(""),
/* 4 */ decode(""),
/* 5 */ decode(""),

};
}
