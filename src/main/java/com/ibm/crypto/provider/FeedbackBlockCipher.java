/*
 * Wraps a block cipher in cipher block chaining: each plaintext block is xored with a register
 * holding the IV or the previous ciphertext block before it is encrypted, and decryption reverses
 * this. setBlockCipher must run first, since it fixes blockSize and sizes the register and scratch
 * buffer that every later call uses. An init call then sets the IV and copies it into the
 * register, and reset copies it back so a new message starts from the same IV. encrypt and decrypt
 * carry the register across calls, so one message may be split over several calls. A DESEngine
 * cipher is handed the register through processCbc in place of the per-block loop.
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

/**
 * This class implements a feedback wrapper for traditional 
 * block ciphers.
 */

class FeedbackBlockCipher extends BlockCipher implements FeedbackCipher
{

    protected BlockCipher cipher;
    /**
     * Chaining value: the IV after init or reset, then the last ciphertext block handled; encrypt
     * and decrypt update it in place.
     */
    protected byte[] register;
    /**
     * Scratch block for the xored plaintext in encrypt and the raw decrypted block in decrypt.
     */
    protected byte[] buffer;
    /**
     * Stays -1 until setBlockCipher accepts a cipher; the init methods size the IV from it.
     */
    protected int blockSize = -1;
    private byte[] iv = null;
    private static final String feedbackName;
    static
    {
        feedbackName = unmask("");
    }

    @Override
    public String getFeedback()
    {
        return feedbackName;
    }

    void setBlockCipher(BlockCipher cipher) throws NoSuchAlgorithmException
    {
        // Rejects a null cipher and any cipher reporting a block size of zero or less.
        if (cipher != null && (blockSize = cipher.getBlockSize()) > 0)
        {
            this.cipher = cipher;
            buffer = new byte[blockSize];
            register = new byte[blockSize];
        }
        else throw new NoSuchAlgorithmException(strings[3]);
    }

    // javadoc inherited
    @Override
    int getBlockSize()
    {
        return blockSize;
    }

    // javadoc inherited
    @Override
    public byte[] getIV()
    {
        return iv;
    }

    // javadoc inherited
    @Override
    void init(Key key) throws InvalidKeyException
    {
        cipher.init(key);

        SecureRandom random = null;
        try {
            // The named generator is tried first, and the platform default is the fallback, so
            // generating an IV does not fail for lack of an algorithm.
            random = SecureRandom.getInstance(strings[2]);
        } catch (NoSuchAlgorithmException e) {
            random = new SecureRandom();
        } 

        // A fresh random one-block IV on every call; getIV exposes it so the same chain can be
        // started again for decryption.
        iv = new byte[blockSize];
        random.nextBytes(iv);

        System.arraycopy(iv, 0, register, 0, blockSize);
    }

    // javadoc inherited
    @Override
    void init(Key key, AlgorithmParameterSpec spec) throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        cipher.init(key);

        // Only an IvParameterSpec with exactly one block of IV is accepted, for example 8 bytes
        // for an 8-byte cipher; a null spec fails with the second message.
        if (spec != null && spec instanceof IvParameterSpec)
        {
            iv = ((IvParameterSpec) spec).getIV();
            if (iv != null && iv.length == blockSize)
            {
                System.arraycopy(iv, 0, register, 0, blockSize);
            }
            else throw new InvalidAlgorithmParameterException(strings[0]);
        }
        else throw new InvalidAlgorithmParameterException(strings[1]);
    }


    // javadoc inherited
    @Override
    public void reset()
    {
        // Requires a prior init, because iv is null until then.
        System.arraycopy(iv, 0, register, 0, blockSize);
    }

    // javadoc inherited
    @Override
    void encrypt(byte[] in, int op, int len, byte[] out, int oo) throws IllegalBlockSizeException
    {
        int oe = op + len;

        if (cipher instanceof DESEngine)
        {
            ((DESEngine) cipher).processCbc(true, in, op, len, out, oo, register);
        }
        else
        {
            // Steps whole blocks, so len should be a multiple of blockSize.
            while (op < oe)
            {
                for (int i = 0; i < blockSize; i++)
                    buffer[i] = (byte) (in[i + op] ^ register[i]);
                cipher.encrypt(buffer, 0, blockSize, out, oo);
                // The ciphertext just written becomes the next register; the input block was
                // already copied into buffer, so in and out may be the same array.
                System.arraycopy(out, oo, register, 0, blockSize);

                op += blockSize;
                oo += blockSize;
            }
        }
    }

    // javadoc inherited
    @Override
    void decrypt(byte[] in, int op, int len, byte[] out, int oo) throws IllegalBlockSizeException
    {
        int oe = op + len;

        byte[] overlap = null;
        // When output sits in the same array at or before the input, within less than one block,
        // writing a plaintext block overwrites ciphertext that must later be saved as the
        // register. With an 8-byte block, op 4 and oo 0, bytes 4 to 7 of the current ciphertext
        // block are overwritten first, so a copy taken beforehand is read in their place.
        if (in == out && op >= oo && op - oo < blockSize)
        {
            overlap = in.clone();
        }

        if (cipher instanceof DESEngine)
        {
            ((DESEngine) cipher).processCbc(false, in, op, len, out, oo, register);
        }
        else
        {
            while (op < oe)
            {
                cipher.decrypt(in, op, blockSize, buffer, 0);
                for (int i = 0; i < blockSize; i++)
                    out[i + oo] = (byte) (buffer[i] ^ register[i]);

                if (overlap == null)
                {
                    // The ciphertext block, not the plaintext, feeds the next block's xor.
                    System.arraycopy(in, op, register, 0, blockSize);
                }
                else
                {
                    System.arraycopy(overlap, op, register, 0, blockSize);
                }

                op += blockSize;
                oo += blockSize;
            }
        }
    }

    // Encoded strings...

    private static final String[] strings = new String[4];
    static
    {
        String[] elementStrings = {
	    "",
	    "",
	    "",
	    ""
        };

	for (int i = 0; i < elementStrings.length; i++) {
	    strings[i] = unmask(elementStrings[i]);
	}
    }

    // Decodes a string by xoring each character with a rotating mask.
    private static String unmask(String s)
    {
        char c[] = s.toCharArray();
        for (int j = 0; j < c.length; j++) {
            int mask;
            // The mask cycles with period five: index 6 gives 6 % 5 = 1, so mask 8.
            switch (j % 5) {
                case 0:
                    mask = 119;
                    break;
                case 1:
                    mask = 8;
                    break;
                case 2:
                    mask = 50;
                    break;
                case 3:
                    mask = 6;
                    break;
                default:
                    mask = 7;
                    break;
            }
            // Xor is its own inverse, so applying the same masks again restores the input.
            c[j] = (char) (c[j] ^ mask);
        }
        return new String(c).intern();
    }
}
