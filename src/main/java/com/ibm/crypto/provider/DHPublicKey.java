/*
 * Holds a Diffie-Hellman public value y with p, g and l, encoded as X.509 SubjectPublicKeyInfo.
 * Built from numbers, it sets algid and key and then encodes them. Built from bytes, it leaves
 * decoding to X509Key, and parseKeyBits reads both y and the parameters.
 */
package com.ibm.crypto.provider;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.DHParameterSpec;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.X509Key;

/**
 * A Diffie-Hellman public key, encoded as X.509 SubjectPublicKeyInfo: the
 * PKCS #3 parameters in the algorithm identifier and y as an INTEGER.
 */
final class DHPublicKey extends X509Key implements javax.crypto.interfaces.DHPublicKey
{
    private static final long serialVersionUID = 1L;

    static final String OID = "1.2.840.113549.1.3.1";

    private BigInteger y;
    private DHParameterSpec params;

    DHPublicKey(BigInteger y, BigInteger p, BigInteger g) throws InvalidKeyException
    {
        // An l of 0 records no private value length.
        this(y, p, g, 0);
    }

    DHPublicKey(BigInteger y, BigInteger p, BigInteger g, int l) throws InvalidKeyException
    {
        this.y = y;
        this.params = new DHParameterSpec(p, g, l);
        try {
            algid = KeyUtil.algorithmId(OID, "DH", params);
            // The public key bits are y as a DER INTEGER.
            key = new DerValue(DerValue.tag_Integer, y.toByteArray()).toByteArray();
            encode();
        } catch (InvalidParameterSpecException | IOException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }

    DHPublicKey(byte[] encoded) throws InvalidKeyException
    {
        decode(encoded);
    }

    @Override
    protected void parseKeyBits() throws InvalidKeyException
    {
        try {
            // Parse failures come out as InvalidKeyException, the only checked exception this
            // override declares.
            y = new DerInputStream(key).getInteger();
        } catch (IOException e) {
            throw new InvalidKeyException(e.getMessage());
        }
        // The parameters are taken here, since this constructor does no work after decode.
        params = KeyUtil.parameters(algid, DHParameterSpec.class);
    }

    public BigInteger getY()
    {
        return y;
    }

    public DHParameterSpec getParams()
    {
        return params;
    }
}
