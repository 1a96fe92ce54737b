/*
 * Runs a block cipher as a segment-based stream mode. Each step encrypts the feedback register,
 * XORs that keystream with a segment of input, and shifts the resulting ciphertext segment into
 * the register, so both directions call the cipher's encrypt. setBlockCipher must come first,
 * since it sets the block size and allocates keystream and feedbackRegister. An init then loads
 * the IV into the register, and reset restores it. Segments are segmentSize bytes, at most one
 * block, and a short final segment uses only the front of the keystream.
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

class OutputFeedbackMode extends BlockCipher implements FeedbackCipher {
    private static final String feedbackName;
    /**
     * Holds one encrypted register block per step; only its first segmentSize bytes, or fewer for
     * a short tail, are used.
     */
    private byte[] keystream;
    /**
     * Null until setBlockCipher runs; it starts each message as a copy of the IV and then takes in
     * ciphertext.
     */
    private byte[] feedbackRegister = null;
    private BlockCipher cipher;
    private byte[] iv = null;
    /**
     * Stays -1 until setBlockCipher reads the cipher's block size.
     */
    private int blockSize = -1;
    /**
     * Segment length in bytes, eight by default; getSegmentBits reports it times eight, and
     * setBlockCipher clamps it to the block size. A value of zero makes encrypt and decrypt throw
     * ArithmeticException when they divide by it.
     */
    private int segmentSize = 8;
    private static final String[] strings;

    static {
        // Unmasks the feedback name first, then the message table
        String name = null;
        String[] decoded = new String[4];
        String[] target = decoded;
        int index = 0;
        // Step 3 runs first and fills name, then sets step -1, whose default case fills slot 0;
        // steps 0 to 2 then fill slots 1 to 3 before the loop ends.
        int step = 3;
        String encoded = ""; //$NON-NLS-1$
        decoding: while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            // Each character is XORed with a mask that repeats every five positions.
            while (length > position) {
                int mask;
                char c = chars[position];
                switch (position % 5) {
                    case 0: {
                        mask = 88;
                        break;
                    }
                    case 1: {
                        mask = 46;
                        break;
                    }
                    case 2: {
                        mask = 26;
                        break;
                    }
                    case 3: {
                        mask = 110;
                        break;
                    }
                    default: {
                        mask = 81;
                    }
                }
                chars[position] = (char)(c ^ mask);
                ++position;
            }
            String value = new String(chars).intern();
            switch (step) {
                case 0: {
                    target[index] = value;
                    target = decoded;
                    index = 2;
                    encoded = ""; //$NON-NLS-1$
                    step = 1;
                    continue decoding;
                }
                case 1: {
                    target[index] = value;
                    target = decoded;
                    index = 3;
                    encoded = ""; //$NON-NLS-1$
                    step = 2;
                    continue decoding;
                }
                case 2: {
                    target[index] = value;
                    break;
                }
                case 3: {
                    name = value;
                    encoded = ""; //$NON-NLS-1$
                    step = -1;
                    continue decoding;
                }
                default: {
                    target[index] = value;
                    target = decoded;
                    index = 1;
                    encoded = ""; //$NON-NLS-1$
                    step = 0;
                    continue decoding;
                }
            }
            break;
        }
        feedbackName = name;
        strings = decoded;
    }

    OutputFeedbackMode() {
    }

    /**
     * The value is in bytes; one above the block size is cut down once setBlockCipher runs.
     */
    OutputFeedbackMode(int segmentSize) {
        this.segmentSize = segmentSize;
    }

    @Override
    public String getFeedback() {
        return feedbackName;
    }

    @Override
    public byte[] getIV() {
        // Returns the field array itself, so changes made by the caller reach the IV that reset
        // reloads.
        return this.iv;
    }

    void setBlockCipher(BlockCipher blockCipher) throws NoSuchAlgorithmException {
        // blockSize is set inside the condition, so a cipher reporting zero or less leaves that
        // value stored when the exception is thrown.
        if (blockCipher == null || (this.blockSize = blockCipher.getBlockSize()) <= 0) {
            throw new NoSuchAlgorithmException(strings[1]);
        }
        this.cipher = blockCipher;
        this.keystream = new byte[this.blockSize];
        this.feedbackRegister = new byte[this.blockSize];
        // Clamping keeps shift = blockSize − segmentSize at zero or above in encrypt and decrypt.
        if (this.segmentSize > this.blockSize) {
            this.segmentSize = this.blockSize;
        }
    }

    @Override
    int getBlockSize() {
        return this.blockSize;
    }

    int getSegmentBits() {
        return this.segmentSize * 8;
    }

    @Override
    void init(Key key) throws InvalidKeyException {
        // Asks for the SecureRandom algorithm named in slot 0 of the table and falls back to the
        // default generator if that one is not available.
        SecureRandom secureRandom = null;
        this.cipher.init(key);
        try {
            secureRandom = SecureRandom.getInstance(strings[0]);
        }
        catch (NoSuchAlgorithmException noSuchAlgorithmException) {
            secureRandom = new SecureRandom();
        }
        // Makes a fresh random one-block IV on each call; callers read it back with getIV in order
        // to decrypt.
        this.iv = new byte[this.blockSize];
        secureRandom.nextBytes(this.iv);
        System.arraycopy(this.iv, 0, this.feedbackRegister, 0, this.blockSize);
    }

    @Override
    void init(Key key, AlgorithmParameterSpec algorithmParameterSpec) throws InvalidKeyException, InvalidAlgorithmParameterException {
        this.cipher.init(key);
        // Only an IvParameterSpec is accepted, and its IV must be exactly one block long; either
        // failure throws InvalidAlgorithmParameterException.
        if (algorithmParameterSpec == null || !(algorithmParameterSpec instanceof IvParameterSpec)) {
            throw new InvalidAlgorithmParameterException(strings[3]);
        }
        this.iv = ((IvParameterSpec)algorithmParameterSpec).getIV();
        if (this.iv == null || this.iv.length != this.blockSize) {
            throw new InvalidAlgorithmParameterException(strings[2]);
        }
        // The IV is copied in, so encryption changes feedbackRegister and leaves iv intact for
        // reset.
        System.arraycopy(this.iv, 0, this.feedbackRegister, 0, this.blockSize);
    }

    @Override
    public void reset() {
        // Needs a prior init, since iv is null before one.
        System.arraycopy(this.iv, 0, this.feedbackRegister, 0, this.blockSize);
    }

    @Override
    void encrypt(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws IllegalBlockSizeException {
        int k;
        int j;
        // shift counts the old register bytes kept at each step: with block 16 and segment 8 it is
        // 8, so each step slides the register left by 8 and appends the new 8-byte segment. An
        // inputLen of 20 then gives 2 full segments and a remainder of 4.
        int shift = this.blockSize - this.segmentSize;
        int segments = inputLen / this.segmentSize;
        int remainder = inputLen % this.segmentSize;
        // With a full-block segment, each ciphertext block replaces the whole register; the loop
        // runs to blockSize, which equals segmentSize here.
        if (shift == 0) {
            while (segments > 0) {
                this.cipher.encrypt(this.feedbackRegister, 0, this.blockSize, this.keystream, 0);
                for (j = 0; j < this.blockSize; ++j) {
                    byte out = (byte)(this.keystream[j] ^ input[j + inputOffset]);
                    output[j + outputOffset] = out;
                    this.feedbackRegister[j] = out;
                }
                inputOffset += this.segmentSize;
                outputOffset += this.segmentSize;
                --segments;
            }
            // A short tail overwrites only the first remainder bytes of the register, and the rest
            // keep the previous ciphertext.
            if (remainder > 0) {
                this.cipher.encrypt(this.feedbackRegister, 0, this.blockSize, this.keystream, 0);
                for (k = 0; k < remainder; ++k) {
                    byte out = (byte)(this.keystream[k] ^ input[k + inputOffset]);
                    output[k + outputOffset] = out;
                    this.feedbackRegister[k] = out;
                }
            }
        } else {
            while (segments > 0) {
                this.cipher.encrypt(this.feedbackRegister, 0, this.blockSize, this.keystream, 0);
                // The slide comes after the keystream is taken, so this segment uses the register
                // as it was before the new bytes.
                System.arraycopy(this.feedbackRegister, this.segmentSize, this.feedbackRegister, 0, shift);
                for (int i = 0; i < this.segmentSize; ++i) {
                    byte out = (byte)(this.keystream[i] ^ input[i + inputOffset]);
                    output[i + outputOffset] = out;
                    this.feedbackRegister[i + shift] = out;
                }
                inputOffset += this.segmentSize;
                outputOffset += this.segmentSize;
                --segments;
            }
            // The tail still slides the register by a full segmentSize but writes only remainder
            // bytes, starting at position shift; in the 16/8/20 example bytes 8–11 get new
            // ciphertext and 12–15 keep their earlier values.
            if (remainder != 0) {
                this.cipher.encrypt(this.feedbackRegister, 0, this.blockSize, this.keystream, 0);
                System.arraycopy(this.feedbackRegister, this.segmentSize, this.feedbackRegister, 0, shift);
                for (k = 0; k < remainder; ++k) {
                    byte out = (byte)(this.keystream[k] ^ input[k + inputOffset]);
                    output[k + outputOffset] = out;
                    this.feedbackRegister[k + shift] = out;
                }
            }
        }
    }

    @Override
    void decrypt(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws IllegalBlockSizeException {
        int k;
        int j;
        int shift = this.blockSize - this.segmentSize;
        int segments = inputLen / this.segmentSize;
        int remainder = inputLen % this.segmentSize;
        if (shift == 0) {
            while (segments > 0) {
                // Decryption also encrypts the register, and the incoming ciphertext is what feeds
                // back, so both directions build the same register contents.
                this.cipher.encrypt(this.feedbackRegister, 0, this.blockSize, this.keystream, 0);
                for (j = 0; j < this.blockSize; ++j) {
                    // Each input byte goes into the register before the output byte is written, so
                    // decryption still works when input and output are the same array at the same
                    // offset.
                    this.feedbackRegister[j] = input[j + inputOffset];
                    output[j + outputOffset] = (byte)(input[j + inputOffset] ^ this.keystream[j]);
                }
                outputOffset += this.segmentSize;
                inputOffset += this.segmentSize;
                --segments;
            }
            if (remainder > 0) {
                this.cipher.encrypt(this.feedbackRegister, 0, this.blockSize, this.keystream, 0);
                for (k = 0; k < remainder; ++k) {
                    this.feedbackRegister[k] = input[k + inputOffset];
                    output[k + outputOffset] = (byte)(input[k + inputOffset] ^ this.keystream[k]);
                }
            }
        } else {
            while (segments > 0) {
                this.cipher.encrypt(this.feedbackRegister, 0, this.blockSize, this.keystream, 0);
                System.arraycopy(this.feedbackRegister, this.segmentSize, this.feedbackRegister, 0, shift);
                for (int i = 0; i < this.segmentSize; ++i) {
                    this.feedbackRegister[i + shift] = input[i + inputOffset];
                    output[i + outputOffset] = (byte)(input[i + inputOffset] ^ this.keystream[i]);
                }
                outputOffset += this.segmentSize;
                inputOffset += this.segmentSize;
                --segments;
            }
            if (remainder != 0) {
                this.cipher.encrypt(this.feedbackRegister, 0, this.blockSize, this.keystream, 0);
                System.arraycopy(this.feedbackRegister, this.segmentSize, this.feedbackRegister, 0, shift);
                for (k = 0; k < remainder; ++k) {
                    // The tail is handled as in encryption: slide by segmentSize, then fill
                    // remainder positions from shift onward with ciphertext.
                    this.feedbackRegister[k + shift] = input[k + inputOffset];
                    output[k + outputOffset] = (byte)(input[k + inputOffset] ^ this.keystream[k]);
                }
            }
        }
    }
}
