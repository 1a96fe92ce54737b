/*
 * Holds a Diffie-Hellman private value x with its p, g and l, and encodes it as PKCS #8. Built
 * from numbers, it fills algid and key and then encodes them; built from bytes, it decodes them,
 * reads x in parseKeyBits and takes the parameters from algid.
 */
package com.ibm.crypto.provider;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.DHParameterSpec;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

/**
 * A Diffie-Hellman private key, encoded as PKCS #8: the PKCS #3 parameters in
 * the algorithm identifier and x as an INTEGER.
 */
final class DHPrivateKey extends PrivateKeyInfo implements javax.crypto.interfaces.DHPrivateKey
{
    private static final long serialVersionUID = 1L;

    private BigInteger x;
    private DHParameterSpec params;

    DHPrivateKey(BigInteger x, BigInteger p, BigInteger g) throws InvalidKeyException
    {
        // An l of 0 records no private value length.
        this(x, p, g, 0);
    }

    DHPrivateKey(BigInteger x, BigInteger p, BigInteger g, int l) throws InvalidKeyException
    {
        this.x = x;
        this.params = new DHParameterSpec(p, g, l);
        try {
            algid = KeyUtil.algorithmId(DHPublicKey.OID, "DH", params);
            // The private key field holds x wrapped as a DER INTEGER.
            key = new DerValue(DerValue.tag_Integer, x.toByteArray()).toByteArray();
            encode();
        } catch (InvalidParameterSpecException | IOException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }

    DHPrivateKey(byte[] encoded) throws InvalidKeyException
    {
        try {
            decode(encoded);
            // The parameters are read from algid only after decode has filled it.
            params = KeyUtil.parameters(algid, DHParameterSpec.class);
        } catch (IOException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }

    @Override
    protected void parseKeyBits() throws IOException
    {
        x = new DerInputStream(key).getInteger();
    }

    public BigInteger getX()
    {
        return x;
    }

    public DHParameterSpec getParams()
    {
        return params;
    }
}
