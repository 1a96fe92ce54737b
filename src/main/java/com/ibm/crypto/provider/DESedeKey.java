package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

/**
 * A triple DES (DESede) secret key: the first 24 bytes of the key material,
 * copied, with DES parity set.
 */
final class DESedeKey implements SecretKey
{
    private static final long serialVersionUID = 1L;

    private final byte[] key;

    DESedeKey(byte[] key) throws InvalidKeyException
    {
        if (key == null || key.length < 24)
            throw new InvalidKeyException("DESede keys need 24 bytes of key material");
        this.key = Arrays.copyOf(key, 24);
        DESKeyGenerator.setParityBit(this.key, 0);
        DESKeyGenerator.setParityBit(this.key, 8);
        DESKeyGenerator.setParityBit(this.key, 16);
    }

    public byte[] getEncoded()
    {
        return key.clone();
    }

    public String getAlgorithm()
    {
        return "DESede";
    }

    public String getFormat()
    {
        return "RAW";
    }
}
