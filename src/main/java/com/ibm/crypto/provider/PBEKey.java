package com.ibm.crypto.provider;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A password-based encryption key: the password, one byte per char, under
 * the name of the PBE algorithm it is for.
 */
final class PBEKey implements SecretKey
{
    private static final long serialVersionUID = 1L;

    private final byte[] key;
    private final String algorithm;

    /**
     * Takes the password of a PBEKeySpec or PKCS5DerivedKeySpec, or the bytes of a SecretKeySpec.
     */
    PBEKey(KeySpec spec, String algorithm) throws InvalidKeySpecException
    {
        this.algorithm = algorithm;
        if (spec instanceof SecretKeySpec) {
            key = ((SecretKeySpec) spec).getEncoded();
            return;
        }
        char[] password;
        if (spec instanceof PBEKeySpec)
            password = ((PBEKeySpec) spec).getPassword();
        else if (spec instanceof PKCS5DerivedKeySpec)
            password = ((PKCS5DerivedKeySpec) spec).getPassword();
        else
            throw new InvalidKeySpecException("No password in the key spec");
        key = new byte[password.length];
        for (int i = 0; i < password.length; i++)
            key[i] = (byte) password[i];
        Arrays.fill(password, ' ');
    }

    public byte[] getEncoded()
    {
        return key.clone();
    }

    public String getAlgorithm()
    {
        return algorithm;
    }

    public String getFormat()
    {
        return PBEKeyFactoryBase.strings[4];
    }
}
