/*
 * Provides authenticated encryption with GCM over an AES block cipher. An init call sets the key,
 * IV and tag length and derives the hash key; AAD then gathers in a buffer until the next encrypt
 * or decrypt. Each of those builds J0 from the IV, runs counter mode from J0 + 1 and forms the tag
 * as GHASH of AAD, data and lengths XOR E(J0). A decrypt needs the tag handed in first through
 * setTag, and it checks that tag before any plaintext is produced.
 */
package com.ibm.crypto.provider;

import java.io.ByteArrayOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Galois/Counter Mode (NIST SP 800-38D) over the AES block cipher: counter
 * mode encryption and a GHASH authentication tag over the additional data
 * and the ciphertext.
 */
final class AESGCMCrypt
{
    private final AesCipher aes = new AesCipher();
    /**
     * H = E_K(0^128), the GHASH multiplier, set anew by each init.
     */
    private final byte[] hashKey = new byte[16];
    /**
     * AAD for the next message only; computeTag empties it.
     */
    private final ByteArrayOutputStream aad = new ByteArrayOutputStream();
    private byte[] iv;
    private byte[] tag;
    private int tagLength;

    /**
     * Sets the key with a random 16-byte IV and a 128-bit tag.
     */
    void init(Key key) throws InvalidKeyException
    {
        byte[] randomIv = new byte[16];
        // A 16-byte IV is not 12 bytes, so firstCounter takes the GHASH path for it.
        new SecureRandom().nextBytes(randomIv);
        try {
            init(key, new GCMParameterSpec(128, randomIv));
        } catch (InvalidAlgorithmParameterException e) {
            throw new InvalidKeyException(e);
        }
    }

    void init(Key key, GCMParameterSpec spec) throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        int tLen = spec.getTLen();
        // Only whole-byte tags of 96 to 128 bits are taken, so tagLength is 12 to 16.
        if (tLen < 96 || tLen > 128 || tLen % 8 != 0)
            throw new InvalidAlgorithmParameterException("Unsupported tag length: " + tLen);
        if (spec.getIV().length == 0)
            throw new InvalidAlgorithmParameterException("The IV must not be empty");
        aes.init(key);
        aes.expandKey();
        iv = spec.getIV();
        tagLength = tLen / 8;
        Arrays.fill(hashKey, (byte) 0);
        // Encrypts the zero block in place, giving H.
        block(hashKey, 0, hashKey, 0);
        aad.reset();
    }

    byte[] getIV()
    {
        return iv == null ? null : iv.clone();
    }

    int getTagLength()
    {
        return tagLength;
    }

    byte[] getTag()
    {
        return tag.clone();
    }

    void setTag(byte[] tag)
    {
        this.tag = tag.clone();
    }

    void updateAAD(byte[] data)
    {
        aad.write(data, 0, data.length);
    }

    /**
     * Encrypts <code>len</code> bytes and writes the tag after them.
     */
    void encrypt(byte[] in, int off, int len, byte[] out, int outOff)
    {
        byte[] counter = firstCounter();
        // Building the ciphertext in its own array lets out be the same array as in; out needs len
        // + tagLength bytes.
        byte[] result = new byte[len];
        ctr(counter, in, off, len, result);
        tag = computeTag(counter, result);
        System.arraycopy(result, 0, out, outOff, len);
        System.arraycopy(tag, 0, out, outOff + len, tagLength);
    }

    /**
     * Decrypts <code>len</code> bytes, the last tag-length of which are the tag
     * set before; no plaintext is written unless the tag matches.
     */
    void decrypt(byte[] in, int off, int len, byte[] out, int outOff) throws AEADBadTagException
    {
        // len must be at least tagLength, or the array size below is negative.
        int dataLen = len - tagLength;
        byte[] counter = firstCounter();
        byte[] data = new byte[dataLen];
        System.arraycopy(in, off, data, 0, dataLen);
        if (!MessageDigest.isEqual(computeTag(counter, data), tag))
            throw new AEADBadTagException("Tag mismatch");
        byte[] result = new byte[dataLen];
        ctr(counter, data, 0, dataLen, result);
        System.arraycopy(result, 0, out, outOff, dataLen);
    }

    // J0: the IV with a 32-bit counter of 1, or GHASH of a longer or shorter IV
    private byte[] firstCounter()
    {
        byte[] j0 = new byte[16];
        // With a 12-byte IV, J0 is IV || 00 00 00 01, with no hashing.
        if (iv.length == 12) {
            System.arraycopy(iv, 0, j0, 0, 12);
            j0[15] = 1;
        } else {
            ghash(j0, iv, iv.length);
            // Closes the IV hash with a block holding 0 and the IV length in bits.
            ghash(j0, lengthBlock(0, iv.length), 16);
        }
        return j0;
    }

    // Counter mode from inc32(J0)
    private void ctr(byte[] j0, byte[] in, int off, int len, byte[] out)
    {
        byte[] counter = j0.clone();
        byte[] stream = new byte[16];
        for (int n = 0; n < len; n += 16) {
            // Increments before the first block, so data starts at J0 + 1 and J0 stays reserved
            // for masking the tag.
            increment(counter);
            block(counter, 0, stream, 0);
            for (int i = 0; i < 16 && n + i < len; i++)
                out[n + i] = (byte) (in[off + n + i] ^ stream[i]);
        }
    }

    private byte[] computeTag(byte[] j0, byte[] ciphertext)
    {
        byte[] a = aad.toByteArray();
        // Clearing here means AAD given before one message is never applied to the next.
        aad.reset();
        byte[] s = new byte[16];
        ghash(s, a, a.length);
        ghash(s, ciphertext, ciphertext.length);
        ghash(s, lengthBlock(a.length, ciphertext.length), 16);
        byte[] t = new byte[16];
        block(j0, 0, t, 0);
        byte[] result = new byte[tagLength];
        for (int i = 0; i < tagLength; i++)
            result[i] = (byte) (t[i] ^ s[i]);
        return result;
    }

    private static byte[] lengthBlock(long aadBytes, long dataBytes)
    {
        byte[] b = new byte[16];
        for (int i = 0; i < 8; i++) {
            // Lengths go in as bits, big-endian: 20 bytes of AAD give 160 = 0xA0 in byte 7.
            b[7 - i] = (byte) ((aadBytes * 8) >>> (8 * i));
            b[15 - i] = (byte) ((dataBytes * 8) >>> (8 * i));
        }
        return b;
    }

    private static void increment(byte[] counter)
    {
        // inc32: only the last 4 bytes count, so 00 00 00 FF becomes 00 00 01 00 and FF FF FF FF
        // wraps to zero without touching byte 11.
        for (int i = 15; i >= 12; i--) {
            if (++counter[i] != 0)
                return;
        }
    }

    private void block(byte[] in, int inOff, byte[] out, int outOff)
    {
        try {
            aes.encrypt(in, inOff, 16, out, outOff);
        } catch (IllegalBlockSizeException e) {
            throw new IllegalStateException(e);
        }
    }

    // y = (y ^ x_i) * H over the data zero-padded to whole blocks
    private void ghash(byte[] y, byte[] data, int len)
    {
        for (int n = 0; n < len; n += 16) {
            for (int i = 0; i < 16 && n + i < len; i++)
                y[i] ^= data[n + i];
            multiply(y);
        }
    }

    // y = y * H in GF(2^128), bits taken most significant first
    private void multiply(byte[] y)
    {
        byte[] z = new byte[16];
        byte[] v = hashKey.clone();
        for (int i = 0; i < 128; i++) {
            // Bit i is bit (7 - i % 8) of byte i / 8, so bit 0 is the top bit of byte 0.
            if ((y[i >> 3] & (0x80 >> (i & 7))) != 0) {
                for (int k = 0; k < 16; k++)
                    z[k] ^= v[k];
            }
            boolean lsb = (v[15] & 1) != 0;
            for (int k = 15; k > 0; k--)
                v[k] = (byte) (((v[k] & 0xff) >>> 1) | ((v[k - 1] & 1) << 7));
            v[0] = (byte) ((v[0] & 0xff) >>> 1);
            // The bit shifted out of V is folded back by the reduction constant 0xe1 in the first
            // byte.
            if (lsb)
                v[0] ^= (byte) 0xe1;
        }
        System.arraycopy(z, 0, y, 0, 16);
    }
}
