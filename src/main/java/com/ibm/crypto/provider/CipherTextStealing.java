/*
 * Adds ciphertext stealing to the chained block mode it extends, so that a final input of one
 * block or more encrypts to output of the same length. encryptFinal and decryptFinal send
 * everything before the last two stretches through the inherited encrypt and decrypt. They then
 * handle the last full block and the short tail directly with the underlying cipher and the shared
 * register. An input that is a multiple of the block size is handled by swapping the last two
 * blocks, and an input shorter than one block is rejected.
 */
package com.ibm.crypto.provider;

import java.security.NoSuchAlgorithmException;

import javax.crypto.IllegalBlockSizeException;

final class CipherTextStealing extends CipherFeedbackMode {
    private static final String feedbackName;
    private static final String errorMessage;

    static {
        // Unmasks the error message first, then the feedback name
        String[] decoded = new String[2];
        String encoded = ""; //$NON-NLS-1$
        int step = -1;
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int index = 0;
            // Each character is XORed with a mask that repeats every five positions.
            while (length > index) {
                int mask;
                char c = chars[index];
                switch (index % 5) {
                    case 0: {
                        mask = 30;
                        break;
                    }
                    case 1: {
                        mask = 68;
                        break;
                    }
                    case 2: {
                        mask = 108;
                        break;
                    }
                    case 3: {
                        mask = 53;
                        break;
                    }
                    default: {
                        mask = 45;
                    }
                }
                chars[index] = (char)(c ^ mask);
                ++index;
            }
            String value = new String(chars).intern();
            if (step == 0) {
                decoded[1] = value;
                break;
            }
            decoded[0] = value;
            encoded = ""; //$NON-NLS-1$
            step = 0;
        }
        errorMessage = decoded[0];
        feedbackName = decoded[1];
    }

    CipherTextStealing(BlockCipher blockCipher) throws NoSuchAlgorithmException {
        this.setBlockCipher(blockCipher);
    }

    @Override
    public String getFeedback() {
        return feedbackName;
    }

    @Override
    void encryptFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws IllegalBlockSizeException {
        // An input shorter than one block leaves nothing to steal from, so it fails with
        // IllegalBlockSizeException.
        if (inputLen < this.blockSize) {
            throw new IllegalBlockSizeException(errorMessage);
        }
        // Exactly one block needs no stealing and is encrypted as a normal block.
        if (inputLen == this.blockSize) {
            this.encrypt(input, inputOffset, inputLen, output, outputOffset);
        } else {
            int remainder = inputLen % this.blockSize;
            if (remainder == 0) {
                // Whole blocks are encrypted normally first; the swap below gives the layout that
                // decryptFinal reverses by swapping back.
                this.encrypt(input, inputOffset, inputLen, output, outputOffset);
                // Swaps the last two ciphertext blocks
                int lastBlock = outputOffset + inputLen - this.blockSize;
                int previousBlock = lastBlock - this.blockSize;
                byte[] swap = new byte[this.blockSize];
                System.arraycopy(output, lastBlock, swap, 0, this.blockSize);
                System.arraycopy(output, previousBlock, output, lastBlock, this.blockSize);
                System.arraycopy(swap, 0, output, previousBlock, this.blockSize);
            } else {
                int i;
                // headLen leaves out the last full block and the short tail: for block size 16 and
                // 37 bytes, remainder is 5 and headLen 16, so bytes 0–15 go through encrypt and
                // bytes 16–36 are handled here.
                int headLen = inputLen - (this.blockSize + remainder);
                if (headLen > 0) {
                    this.encrypt(input, inputOffset, headLen, output, outputOffset);
                    inputOffset += headLen;
                    outputOffset += headLen;
                }
                byte[] xored = new byte[this.blockSize];
                // Chains the last full plaintext block with the current register value before
                // encrypting it.
                for (i = 0; i < this.blockSize; ++i) {
                    xored[i] = (byte)(input[inputOffset + i] ^ this.register[i]);
                }
                byte[] encrypted = new byte[this.blockSize];
                this.cipher.encrypt(xored, 0, this.blockSize, encrypted, 0);
                // The first remainder bytes of that encrypted block become the short final output
                // block, placed after the full-block position; in the example these are output
                // bytes 32–36.
                System.arraycopy(encrypted, 0, output, outputOffset + this.blockSize, remainder);
                // XORing the tail into the front of the encrypted block equals XORing it with the
                // zero-padded tail; the untouched end bytes carry the stolen ciphertext.
                for (i = 0; i < remainder; ++i) {
                    encrypted[i] = (byte)(input[inputOffset + this.blockSize + i] ^ encrypted[i]);
                }
                // Encrypting that mixed block gives the full block written at the earlier
                // position, bytes 16–31 in the example.
                this.cipher.encrypt(encrypted, 0, this.blockSize, output, outputOffset);
            }
        }
    }

    @Override
    void decryptFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws IllegalBlockSizeException {
        if (inputLen < this.blockSize) {
            throw new IllegalBlockSizeException(errorMessage);
        }
        if (inputLen == this.blockSize) {
            this.decrypt(input, inputOffset, inputLen, output, outputOffset);
        } else {
            int remainder = inputLen % this.blockSize;
            if (remainder == 0) {
                // Swaps the last two ciphertext blocks back before decrypting them
                int lastBlock = inputOffset + inputLen - this.blockSize;
                int previousBlock = inputOffset + inputLen - 2 * this.blockSize;
                byte[] reordered = new byte[2 * this.blockSize];
                System.arraycopy(input, lastBlock, reordered, 0, this.blockSize);
                System.arraycopy(input, previousBlock, reordered, this.blockSize, this.blockSize);
                // headLen is zero or more here, since inputLen exceeds one block and is a multiple
                // of it; the head is decrypted first so the reordered pair lands right after it in
                // output.
                int headLen = inputLen - 2 * this.blockSize;
                this.decrypt(input, inputOffset, headLen, output, outputOffset);
                this.decrypt(reordered, 0, 2 * this.blockSize, output, outputOffset + headLen);
            } else {
                byte[] decrypted;
                int i;
                int headLen = inputLen - (this.blockSize + remainder);
                if (headLen > 0) {
                    this.decrypt(input, inputOffset, headLen, output, outputOffset);
                    inputOffset += headLen;
                    outputOffset += headLen;
                }
                decrypted = new byte[this.blockSize];
                // Decrypting the full block recovers the mixed block built during encryption.
                this.cipher.decrypt(input, inputOffset, this.blockSize, decrypted, 0);
                // Its front bytes are XORed with the short ciphertext tail, which was the front of
                // the encrypted block, giving back the plaintext tail.
                for (i = 0; i < remainder; ++i) {
                    output[outputOffset + this.blockSize + i] = (byte)(input[inputOffset + this.blockSize + i] ^ decrypted[i]);
                }
                // Putting the tail bytes back restores the encrypted block whole; decrypting it
                // and XORing with the register yields the last full plaintext block.
                System.arraycopy(input, inputOffset + this.blockSize, decrypted, 0, remainder);
                this.cipher.decrypt(decrypted, 0, this.blockSize, output, outputOffset);
                for (i = 0; i < this.blockSize; ++i) {
                    output[outputOffset + i] = (byte)(output[outputOffset + i] ^ this.register[i]);
                }
            }
        }
    }
}
