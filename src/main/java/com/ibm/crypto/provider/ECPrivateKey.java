/*
 * Holds an elliptic curve private scalar s with its curve parameters and encodes it as PKCS #8.
 * The curve goes into the algorithm identifier, and the key field holds a SEQUENCE of version 1
 * and s as an OCTET STRING. Decoding reads the version and s in parseKeyBits, and the constructor
 * then takes the parameters from algid.
 */
package com.ibm.crypto.provider;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.spec.ECParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

/**
 * An elliptic curve private key, encoded as PKCS #8: the named curve in the
 * algorithm identifier and the RFC 5915 ECPrivateKey structure with s.
 */
final class ECPrivateKey extends PrivateKeyInfo implements java.security.interfaces.ECPrivateKey
{
    private static final long serialVersionUID = 1L;

    private BigInteger s;
    private ECParameterSpec params;

    ECPrivateKey(byte[] encoded) throws InvalidKeyException
    {
        try {
            decode(encoded);
            params = KeyUtil.parameters(algid, ECParameterSpec.class);
        } catch (IOException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }

    ECPrivateKey(BigInteger s, ECParameterSpec params) throws InvalidKeyException, InvalidParameterSpecException
    {
        this.s = s;
        this.params = params;
        algid = KeyUtil.algorithmId(ECPublicKey.OID, "EC", params);
        // s is padded to the byte length of the group order: a 256-bit order gives 32 octets, so
        // small values of s keep a fixed width.
        byte[] octets = new byte[(params.getOrder().bitLength() + 7) / 8];
        // The array starts zeroed, so the bytes that putUnsigned does not write become leading
        // zeros.
        ECPublicKey.putUnsigned(s, octets, 0, octets.length);
        DerOutputStream body = new DerOutputStream();
        body.putInteger(BigInteger.ONE);
        body.putOctetString(octets);
        try {
            key = new DerValue(DerValue.tag_Sequence, body.toByteArray()).toByteArray();
            encode();
        } catch (IOException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }

    @Override
    protected void parseKeyBits() throws IOException
    {
        // Only the version and the private key octets are read; anything after them in the
        // SEQUENCE is left unread.
        DerInputStream in = new DerValue(key).getData();
        if (!in.getInteger().equals(BigInteger.ONE))
            throw new IOException("Unknown EC private key version");
        // Reads the octets as unsigned, so a leading high bit does not make s negative.
        s = new BigInteger(1, in.getOctetString());
    }

    public BigInteger getS()
    {
        return s;
    }

    public ECParameterSpec getParams()
    {
        return params;
    }
}
