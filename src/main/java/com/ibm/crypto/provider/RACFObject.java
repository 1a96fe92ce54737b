package com.ibm.crypto.provider;

/**
 * One record of a RACF key ring, as the key ring's native library hands it
 * back in RACF's table of records: the certificate, its usage (2 certificate
 * authority, 8 personal), the key type (RACF.RACF_* codes) and length, the
 * certificate's owner and the PKCS #8 private key.
 */
final class RACFObject
{
    private byte[] cert;
    private int usage;
    private int keyLength;
    private int keyType;
    private String certOwner;
    private byte[] key;

    byte[] getCert()
    {
        return cert;
    }

    int getUsage()
    {
        return usage;
    }

    int getKeyLength()
    {
        return keyLength;
    }

    int getKeyType()
    {
        return keyType;
    }

    String getCertOwner()
    {
        return certOwner;
    }

    byte[] getKey()
    {
        return key;
    }
}
