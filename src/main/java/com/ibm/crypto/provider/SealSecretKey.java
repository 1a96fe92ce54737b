package com.ibm.crypto.provider;

import java.security.InvalidKeyException;

import javax.crypto.SecretKey;

/**
 * A SEAL secret key of 20 bytes; the key bytes are copied. Its algorithm is
 * the name the SEAL cipher takes keys under.
 */
final class SealSecretKey implements SecretKey
{
    private static final long serialVersionUID = 1L;

    private final byte[] key;

    SealSecretKey(byte[] key) throws InvalidKeyException
    {
        if (key == null || key.length != 20)
            throw new InvalidKeyException("SEAL keys are 20 bytes long");
        this.key = key.clone();
    }

    public byte[] getEncoded()
    {
        return key.clone();
    }

    public String getAlgorithm()
    {
        return Seal.strings[3];
    }

    public String getFormat()
    {
        return "RAW";
    }
}
