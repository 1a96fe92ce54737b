/*
 * Holds an RC2 key of 1 to 128 bytes. The bytes are checked and copied in, and getEncoded hands
 * out a fresh copy, so no caller shares the stored array.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;

import javax.crypto.SecretKey;

/**
 * An RC2 secret key of 1 to 128 bytes; the key bytes are copied.
 */
final class RC2SecretKey implements SecretKey
{
    private static final long serialVersionUID = 1L;

    private final byte[] key;

    RC2SecretKey(byte[] key) throws InvalidKeyException
    {
        // Null is tested first, so a null key ends here with InvalidKeyException rather than
        // failing on the length read.
        if (key == null || key.length < 1 || key.length > 128)
            throw new InvalidKeyException("RC2 keys are 1 to 128 bytes long");
        this.key = key.clone();
    }

    public byte[] getEncoded()
    {
        return key.clone();
    }

    public String getAlgorithm()
    {
        return "RC2";
    }

    public String getFormat()
    {
        return "RAW";
    }
}
