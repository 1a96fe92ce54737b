package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * Implementation of the <code>Mac</code> interface that computes Hash-ing for Message Authentication Code (HMAC) with MD2 algorithm.
 */
public final class HmacMD2 extends javax.crypto.MacSpi implements Cloneable {
    // Underlying MessageDigest implementation
    private java.security.MessageDigest digest;
    // Precalculated padding for inner digest
    private byte innerPad[];
    // Precalculated padding for outer digest
    private byte outerPad[];
    // Inner pad must be computed before the first call to engineUpdate()
    private boolean innerPending = true;
    // The underlying message digest (MD2) block length.
    private static final int BLOCK_LENGTH = 16;
    // The HMAC inner/outer pad length.
    private static final int PAD_LENGTH = 16;

    private static final java.lang.String[] stringTable;

    static {
        String[] table = new String[6];
        table[0] = decode("");
        table[1] = decode("");
        table[2] = decode("");
        table[3] = decode("");
        table[4] = decode("");
        table[5] = decode("");
        stringTable = table;
    }

    /** Reverses the XOR masking of a stored string. */
    private static String decode(String targetString) {
        char targetChars[] = targetString.toCharArray();
        for (int index = 0; index < targetChars.length; index++) {
            int code = targetChars[index];
            switch (index % 5) {
            case 0:
                code ^= 0x2a;
                break;

            case 1:
                code ^= 0x69;
                break;

            case 2:
                code ^= 0xc;
                break;

            case 3:
                code ^= 0x39;
                break;

            default:
                code ^= 0xd;
                break;
            }
            targetChars[index] = (char) code;
        }
        return new String(targetChars).intern();
    }

    /*
     * Constructor.
     */
    public HmacMD2() {
        try {
            // Create the underlying message digest
            digest = MessageDigest.getInstance(stringTable[1], stringTable[0]);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e.getMessage());
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(e.getMessage());
        }
        innerPad = new byte[BLOCK_LENGTH];
        outerPad = new byte[BLOCK_LENGTH];
        if (!IBMJCE.verifyClass(getClass()))
            throw new SecurityException(stringTable[2]);
    }

    /**
     * Returns the length of the digest that the HMAC will produce.
     */
    @Override
    protected int engineGetMacLength() {
        return digest.getDigestLength();
    }

    /*
     * Initializes the HMAC with the given secret key. No algorithm parameters are accepted.
     */
    @Override
    protected void engineInit(java.security.Key key, java.security.spec.AlgorithmParameterSpec params) throws java.security.InvalidKeyException, java.security.InvalidAlgorithmParameterException {
        if (params != null)
            throw new InvalidAlgorithmParameterException(stringTable[4]);
        if (key == null || !(key instanceof javax.crypto.SecretKey))
            throw new InvalidKeyException(stringTable[5]);
        byte[] keyBytes = key.getEncoded();
        if (keyBytes != null && keyBytes.length != 0) {
            engineReset();
            // Hash the user key, if necessary
            if (keyBytes.length > BLOCK_LENGTH) {
                keyBytes = digest.digest(keyBytes);
            }

            byte[] paddedKey = null;
            if (keyBytes.length == BLOCK_LENGTH)
                // Key length equal to the block length
                paddedKey = keyBytes;
            else {
                // Add bytes to the key end
                paddedKey = new byte[BLOCK_LENGTH];
                System.arraycopy(keyBytes, 0, paddedKey, 0, keyBytes.length);
                for (int i = keyBytes.length; i < BLOCK_LENGTH; i++) {
                    paddedKey[i] = 0;
                }
            }
            // Ready inner and outer paddings
            for (int i = 0; i < BLOCK_LENGTH; i++) {
                innerPad[i] = (byte) (paddedKey[i] ^ 0x36);
                outerPad[i] = (byte) (paddedKey[i] ^ 0x5c);
            }
            for (int i = 0; i < keyBytes.length; i++) {
                keyBytes[i] = 0;
            }
            if (paddedKey != keyBytes) {
                for (int i = 0; i < paddedKey.length; i++) {
                    paddedKey[i] = 0;
                }
            }
            paddedKey = null;
            keyBytes = null;
        } else
            throw new InvalidKeyException(stringTable[3]);
    }

    /*
     * Hashes the specified byte to this HMAC.
     */
    @Override
    protected void engineUpdate(byte input) {
        if (innerPending) {
            digest.update(innerPad);
            innerPending = false;
        }
        digest.update(input);
    }

    /*
     * Hashes the specified byte array into this HMAC.
     */
    @Override
    protected void engineUpdate(byte[] input, int offset, int len) {
        // Compute inner digest
        if (innerPending) {
            digest.update(innerPad);
            innerPending = false;
        }
        // Update the original message
        digest.update(input, offset, len);
    }

    /*
     * Completes the HMAC computation and returns the HMAC value. Resets the HMAC for further use, maintaining the secret key that the
     * HMAC was initialized with.
     */
    @Override
    protected byte[] engineDoFinal() {
        // Process the inner padding if not yet
        if (innerPending) {
            digest.update(innerPad);
        } else {
            // Otherwise, set up for a new MAC
            innerPending = true;
        }
        // Compute the inner digest
        byte[] innerDigest = digest.digest();
        // Compute the final MAC digest
        digest.update(outerPad);
        return digest.digest(innerDigest);
    }

    /*
     * Resets the HMAC for further use, maintaining the secret key that the HMAC was initialized with.
     */
    @Override
    protected void engineReset() {
        digest.reset();
        innerPending = true;
    }

    /*
     * Returns a clone of this <code> HmacMD2 </code> implementation.
     */
    @Override
    public Object clone() {
        // Create the object
        HmacMD2 thatHmac = null;
        try {
            thatHmac = (HmacMD2) super.clone();
            // Set MD
            thatHmac.digest = (MessageDigest) digest.clone();
            // Set pads
            thatHmac.innerPad = innerPad.clone();
            thatHmac.outerPad = outerPad.clone();
            // Set pending flag
            thatHmac.innerPending = innerPending;
        } catch (CloneNotSupportedException ex) {
        }
        return thatHmac;
    }
}
