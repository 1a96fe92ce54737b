/*
 * Builds and reads an X.509 RSA public key. One constructor checks the modulus size together with
 * the public exponent, writes the PKCS #1 SEQUENCE of modulus and exponent as the key bits, and
 * encodes. The other decodes an encoding and then runs the same check. parseKeyBits reads the two
 * integers back and refuses any bytes after them.
 */
package com.ibm.crypto.provider;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdRSA;
import com.ibm.security.x509.X509Key;

/**
 * An RSA public key, encoded as X.509 SubjectPublicKeyInfo with the PKCS #1
 * RSAPublicKey structure.
 */
final class RSAPublicKey extends X509Key implements java.security.interfaces.RSAPublicKey
{
    private static final long serialVersionUID = 1L;

    private BigInteger modulus;
    private BigInteger publicExponent;

    RSAPublicKey(BigInteger modulus, BigInteger publicExponent) throws InvalidKeyException
    {
        this.modulus = modulus;
        this.publicExponent = publicExponent;
        RSAKeyFactory.checkModulusBits(modulus.bitLength(), publicExponent);
        algid = new AlgIdRSA();
        DerOutputStream body = new DerOutputStream();
        body.putInteger(modulus);
        body.putInteger(publicExponent);
        try {
            // The two integers become the key bits wrapped in one SEQUENCE; algid is set before
            // encode() is called.
            key = new DerValue(DerValue.tag_Sequence, body.toByteArray()).toByteArray();
            encode();
        } catch (IOException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }

    RSAPublicKey(byte[] encoded) throws InvalidKeyException
    {
        // No try block here, unlike the private key class, because this parseKeyBits reports every
        // failure as InvalidKeyException itself.
        decode(encoded);
        RSAKeyFactory.checkModulusBits(modulus.bitLength(), publicExponent);
    }

    @Override
    protected void parseKeyBits() throws InvalidKeyException
    {
        try {
            DerInputStream in = new DerValue(key).getData();
            modulus = in.getInteger();
            publicExponent = in.getInteger();
            // A SEQUENCE holding a third integer or other trailing bytes is refused here rather
            // than silently ignored.
            if (in.available() != 0)
                throw new InvalidKeyException("Data after the RSA public key");
        } catch (IOException e) {
            // Malformed DER surfaces as the same exception type as trailing data.
            throw new InvalidKeyException(e.getMessage());
        }
    }

    public BigInteger getModulus()
    {
        return modulus;
    }

    public BigInteger getPublicExponent()
    {
        return publicExponent;
    }
}
