/*
 * Implements the MARS block cipher on 16-byte blocks of four little-endian 32-bit words. A
 * class-wide table of 512 words is filled once from SHA-1 digests and then adjusted; init expands
 * a key of 16 to 56 bytes into 40 round-key words held per instance, and encrypt and decrypt both
 * read that table and those words. Encryption runs unkeyed forward mixing, a 16-round keyed core
 * and unkeyed backward mixing; decryption runs the three phases in reverse order with each step
 * inverted. init must come before either, since the round keys start out null.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

/**
 * The MARS block cipher: one 16-byte block at a time.
 */
final class MarsEngine extends CipherEngine {

    /** The 512-word S-box; S0 is S[0..255], S1 is S[256..511]. */
    private static final int[] S = new int[512];

    /** The 40 expanded key words. */
    private int[] K = null;

    static {
        // Builds the table five words at a time from 103 digests of a 16-byte block whose first
        // word is five times the loop count and whose other three words are fixed; the last digest
        // adds only two words, since 103 × 5 = 515 exceeds 512.
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            int[] in = { 0, 0xb7e15162, 0x243f6a88, 0x02917d59 };
            byte[] block = new byte[16];
            for (int i = 0; i < 103; i++) {
                in[0] = 5 * i;
                for (int w = 0; w < 4; w++) {
                    putWord(in[w], block, 4 * w);
                }
                byte[] digest = sha.digest(block);
                for (int k = 0; k < 5 && 5 * i + k < 512; k++) {
                    S[5 * i + k] = getWord(digest, 4 * k);
                }
            }
        } catch (NoSuchAlgorithmException e) {
            // Without SHA-1 the table cannot be built, so loading the class fails.
            throw new ExceptionInInitializerError(e);
        }
        // Fixed corrections XORed into nine table entries after generation; encryption and
        // decryption both depend on these exact values.
        S[17] ^= 0x09094a84;
        S[67] ^= 0x55254252;
        S[76] ^= 0x92929548;
        S[131] ^= 0x15215522;
        S[147] ^= 0x40a254a2;
        S[210] ^= 0x95509222;
        S[297] ^= 0x49049424;
        S[351] ^= 0x048aa284;
        S[420] ^= 0x09110902;
    }

    @Override
    int getBlockSize() {
        return 16;
    }

    @Override
    void init(Key key) throws InvalidKeyException {
        // A null key and a key with no encoding are refused the same way.
        byte[] raw = (key == null) ? null : key.getEncoded();
        if (raw == null) {
            throw new InvalidKeyException("No key given");
        }
        // Accepted lengths are 16, 20, ... 56 bytes, that is 4 to 14 words; t has 15 slots so that
        // the word count can follow the key words.
        if (raw.length < 16 || raw.length > 56 || raw.length % 4 != 0) {
            throw new InvalidKeyException("Invalid MARS key length: " + raw.length + " bytes");
        }
        int n = raw.length / 4;
        int[] t = new int[15];
        for (int i = 0; i < n; i++) {
            t[i] = getWord(raw, 4 * i);
        }
        // Slot n holds the word count, e.g. 4 for a 16-byte key; the remaining slots stay zero.
        t[n] = n;
        int[] k = new int[40];
        // Four passes each yield 10 round-key words, 40 in all; the pass number j enters the
        // linear step, so each pass differs.
        for (int j = 0; j < 4; j++) {
            for (int i = 0; i < 15; i++) {
                t[i] ^= Integer.rotateLeft(t[(i + 8) % 15] ^ t[(i + 13) % 15], 3) ^ (4 * i + j);
            }
            for (int r = 0; r < 4; r++) {
                for (int i = 0; i < 15; i++) {
                    // Four stirring rounds through the 512-entry table, indexed by the low nine
                    // bits of the preceding word.
                    t[i] = Integer.rotateLeft(t[i] + S[t[(i + 14) % 15] & 0x1ff], 9);
                }
            }
            for (int i = 0; i < 10; i++) {
                // Takes every fourth slot modulo 15: slots 0, 4, 8, 12, 1, 5, 9, 13, 2 and 6.
                k[10 * j + i] = t[(4 * i) % 15];
            }
        }
        // Fix the multiplication keys: no long runs of equal bits.
        for (int i = 5; i <= 35; i += 2) {
            // The words used as multipliers in the core, the odd indices 5 to 35, get their two
            // low bits forced on.
            int w = k[i] | 3;
            int m = runMask(w);
            // p picks one of the entries 265 to 268 by the original low two bits and is rotated by
            // the previous key word; only the bits marked by runMask are flipped.
            int p = Integer.rotateLeft(S[265 + (k[i] & 3)], k[i - 1]);
            k[i] = w ^ (p & m);
        }
        // Set only after all 40 words are ready, so a failed length check leaves any earlier key
        // in place.
        K = k;
    }

    @Override
    void init(Key key, AlgorithmParameterSpec spec) throws InvalidKeyException {
        // The parameter spec is ignored; only the key is used.
        init(key);
    }

    @Override
    void encrypt(byte[] in, int inOffset, int inLength, byte[] out, int outOffset)
            throws IllegalBlockSizeException {
        // Exactly one block per call; longer input has to be split by the caller.
        if (inLength != 16) {
            throw new IllegalBlockSizeException("MARS block must be 16 bytes, not " + inLength);
        }
        // Input whitening with K[0] to K[3]; K[36] to K[39] are subtracted at the end.
        int a = getWord(in, inOffset) + K[0];
        int b = getWord(in, inOffset + 4) + K[1];
        int c = getWord(in, inOffset + 8) + K[2];
        int d = getWord(in, inOffset + 12) + K[3];
        int t;
        // Eight unkeyed rounds driven by the bytes of a, with an extra addition of d in rounds 0
        // and 4 and of b in rounds 1 and 5; each round ends by rotating the four words one place.
        for (int i = 0; i < 8; i++) {               // forward mixing
            b = (b ^ S[a & 0xff]) + S[256 + ((a >>> 8) & 0xff)];
            c += S[(a >>> 16) & 0xff];
            d ^= S[256 + (a >>> 24)];
            a = Integer.rotateRight(a, 24);
            if (i == 0 || i == 4) {
                a += d;
            } else if (i == 1 || i == 5) {
                a += b;
            }
            t = a; a = b; b = c; c = d; d = t;
        }
        // Core round i uses the key pair K[2i+4] and K[2i+5], i.e. K[4] to K[35]; the first eight
        // rounds add E's first output to b and XOR its third into d, and the last eight swap those
        // targets.
        for (int i = 0; i < 16; i++) {              // keyed core
            int[] e = eFunction(a, K[2 * i + 4], K[2 * i + 5]);
            a = Integer.rotateLeft(a, 13);
            c += e[1];
            if (i < 8) {
                b += e[0];
                d ^= e[2];
            } else {
                d += e[0];
                b ^= e[2];
            }
            t = a; a = b; b = c; c = d; d = t;
        }
        // Eight unkeyed rounds again, subtracting d in rounds 2 and 6 and b in rounds 3 and 7
        // before the table steps.
        for (int i = 0; i < 8; i++) {               // backward mixing
            if (i == 2 || i == 6) {
                a -= d;
            } else if (i == 3 || i == 7) {
                a -= b;
            }
            b ^= S[256 + (a & 0xff)];
            c -= S[a >>> 24];
            d = (d - S[256 + ((a >>> 16) & 0xff)]) ^ S[(a >>> 8) & 0xff];
            a = Integer.rotateLeft(a, 24);
            t = a; a = b; b = c; c = d; d = t;
        }
        // Output whitening; decryption starts by adding these same four words back.
        putWord(a - K[36], out, outOffset);
        putWord(b - K[37], out, outOffset + 4);
        putWord(c - K[38], out, outOffset + 8);
        putWord(d - K[39], out, outOffset + 12);
    }

    @Override
    void decrypt(byte[] in, int inOffset, int inLength, byte[] out, int outOffset)
            throws IllegalBlockSizeException {
        if (inLength != 16) {
            throw new IllegalBlockSizeException("MARS block must be 16 bytes, not " + inLength);
        }
        // Adds back the output whitening, then walks each phase with the round index counting
        // down.
        int a = getWord(in, inOffset) + K[36];
        int b = getWord(in, inOffset + 4) + K[37];
        int c = getWord(in, inOffset + 8) + K[38];
        int d = getWord(in, inOffset + 12) + K[39];
        int t;
        for (int i = 7; i >= 0; i--) {              // undo backward mixing
            // Rotating the words the other way first restores the order they had before that
            // encryption round.
            t = d; d = c; c = b; b = a; a = t;
            a = Integer.rotateRight(a, 24);
            d = (d ^ S[(a >>> 8) & 0xff]) + S[256 + ((a >>> 16) & 0xff)];
            c += S[a >>> 24];
            b ^= S[256 + (a & 0xff)];
            if (i == 2 || i == 6) {
                a += d;
            } else if (i == 3 || i == 7) {
                a += b;
            }
        }
        for (int i = 15; i >= 0; i--) {             // undo keyed core
            t = d; d = c; c = b; b = a; a = t;
            a = Integer.rotateRight(a, 13);
            // After undoing the left rotation by 13, a is the same input E had during encryption,
            // so e matches exactly.
            int[] e = eFunction(a, K[2 * i + 4], K[2 * i + 5]);
            c -= e[1];
            if (i < 8) {
                b -= e[0];
                d ^= e[2];
            } else {
                d -= e[0];
                b ^= e[2];
            }
        }
        for (int i = 7; i >= 0; i--) {              // undo forward mixing
            t = d; d = c; c = b; b = a; a = t;
            if (i == 0 || i == 4) {
                a -= d;
            } else if (i == 1 || i == 5) {
                a -= b;
            }
            a = Integer.rotateLeft(a, 24);
            d ^= S[256 + (a >>> 24)];
            c -= S[(a >>> 16) & 0xff];
            b = (b - S[256 + ((a >>> 8) & 0xff)]) ^ S[a & 0xff];
        }
        // Undoes the input whitening from K[0] to K[3].
        putWord(a - K[0], out, outOffset);
        putWord(b - K[1], out, outOffset + 4);
        putWord(c - K[2], out, outOffset + 8);
        putWord(d - K[3], out, outOffset + 12);
    }

    /** The E-function: returns the three outputs L, M, R. */
    private static int[] eFunction(int in, int key1, int key2) {
        // m adds key1 and indexes the table by its low nine bits; r multiplies the input rotated
        // by 13 by key2 and rotates by 5, and the rotations by r use only its low five bits.
        int m = in + key1;
        int r = Integer.rotateLeft(Integer.rotateLeft(in, 13) * key2, 5);
        int l = S[m & 0x1ff] ^ r;
        m = Integer.rotateLeft(m, r);
        r = Integer.rotateLeft(r, 5);
        l = Integer.rotateLeft(l ^ r, r);
        return new int[] { l, m, r };
    }

    /**
     * Marks the inner bits (positions 2..30) of every run of ten or more
     * equal bits in w.
     */
    private static int runMask(int w) {
        // Scans maximal runs of equal bits from bit 0 upward; a run of ten or more bits (end -
        // start >= 9) sets the bits strictly inside it. Example: bits 0 to 11 equal and bit 12
        // different sets bits 1 to 10; the final mask then clears bits 0, 1 and 31.
        int mask = 0;
        for (int start = 0, end; start < 32; start = end + 1) {
            int bit = (w >>> start) & 1;
            // The inner loop stops at bit 31, so the last run always ends there.
            for (end = start; end < 31 && ((w >>> (end + 1)) & 1) == bit; end++) {
            }
            if (end - start >= 9) {
                for (int l = start + 1; l < end; l++) {
                    mask |= 1 << l;
                }
            }
        }
        return mask & 0x7ffffffc;
    }

    /**
     * Little-endian: b[off] is the low byte; the top byte needs no mask, since its sign bits are
     * shifted out.
     */
    private static int getWord(byte[] b, int off) {
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8
                | (b[off + 2] & 0xff) << 16 | b[off + 3] << 24;
    }

    private static void putWord(int w, byte[] b, int off) {
        // Writes the low byte first, the inverse of getWord.
        b[off] = (byte) w;
        b[off + 1] = (byte) (w >>> 8);
        b[off + 2] = (byte) (w >>> 16);
        b[off + 3] = (byte) (w >>> 24);
    }
}
