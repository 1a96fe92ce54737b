/*
 * Holds an elliptic curve public point W with its curve parameters, encoded as X.509
 * SubjectPublicKeyInfo. The key bits are 0x04 followed by X and Y, each padded to the field's byte
 * length. parseKeyBits takes the parameters from algid first, since the field size sets where X
 * ends and Y begins.
 */
package com.ibm.crypto.provider;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.InvalidParameterSpecException;

import com.ibm.security.x509.X509Key;

/**
 * An elliptic curve public key, encoded as X.509 SubjectPublicKeyInfo: the
 * named curve in the algorithm identifier and the point W uncompressed.
 */
final class ECPublicKey extends X509Key implements java.security.interfaces.ECPublicKey
{
    private static final long serialVersionUID = 1L;

    static final String OID = "1.2.840.10045.2.1";

    private ECPoint w;
    private ECParameterSpec params;

    ECPublicKey(byte[] encoded) throws InvalidKeyException
    {
        decode(encoded);
    }

    ECPublicKey(ECPoint w, ECParameterSpec params) throws InvalidKeyException, InvalidParameterSpecException
    {
        this.w = w;
        this.params = params;
        algid = KeyUtil.algorithmId(OID, "EC", params);
        int size = fieldBytes(params);
        // A 256-bit field gives size 32, so the encoding is 1 + 64 = 65 bytes.
        key = new byte[1 + 2 * size];
        key[0] = 4;
        putUnsigned(w.getAffineX(), key, 1, size);
        putUnsigned(w.getAffineY(), key, 1 + size, size);
        try {
            encode();
        } catch (IOException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }

    @Override
    protected void parseKeyBits() throws InvalidKeyException
    {
        params = KeyUtil.parameters(algid, ECParameterSpec.class);
        int size = fieldBytes(params);
        // Compressed or hybrid encodings have another first byte or length, so they are refused.
        if (key.length != 1 + 2 * size || key[0] != 4)
            throw new InvalidKeyException("Only uncompressed points are supported");
        w = new ECPoint(new BigInteger(1, BigIntegerUtil.subBytes(key, 1, size)),
            new BigInteger(1, BigIntegerUtil.subBytes(key, 1 + size, size)));
    }

    static int fieldBytes(ECParameterSpec params)
    {
        // Rounds bits up to bytes: a 521-bit field needs 66 bytes.
        return (params.getCurve().getField().getFieldSize() + 7) / 8;
    }

    /**
     * Writes a non-negative value into size bytes at off, big-endian.
     */
    static void putUnsigned(BigInteger value, byte[] out, int off, int size)
    {
        byte[] bytes = BigIntegerUtil.toUnsignedBytes(value);
        // Right-aligns the value; it must fit in size bytes, and the leading bytes keep whatever
        // out held, which is zero in a new array. For example, 0x01FF in 4 bytes is written to the
        // last 2 of them.
        System.arraycopy(bytes, 0, out, off + size - bytes.length, bytes.length);
    }

    public ECPoint getW()
    {
        return w;
    }

    public ECParameterSpec getParams()
    {
        return params;
    }
}
