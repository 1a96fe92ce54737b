/*
 * Builds and reads a PKCS #8 RSA private key that carries only the modulus and private exponent.
 * The first constructor checks the modulus size, then writes the nine PKCS #1 integers with zero
 * in every slot but modulus and private exponent, and encodes. The second constructor decodes an
 * encoding and checks the modulus size afterwards. parseKeyBits reads the two values back by
 * position.
 */
package com.ibm.crypto.provider;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdRSA;

/**
 * An RSA private key of modulus and private exponent only, encoded as PKCS #8
 * with the PKCS #1 RSAPrivateKey structure, its other fields zero.
 */
final class RSAPrivateKey extends PrivateKeyInfo implements java.security.interfaces.RSAPrivateKey
{
    private static final long serialVersionUID = 1L;

    private BigInteger modulus;
    private BigInteger privateExponent;

    RSAPrivateKey(BigInteger modulus, BigInteger privateExponent) throws InvalidKeyException
    {
        this.modulus = modulus;
        this.privateExponent = privateExponent;
        // The check runs before any encoding is built, and it passes null where the public key
        // class passes its exponent, since this key has none.
        RSAKeyFactory.checkModulusBits(modulus.bitLength(), null);
        algid = new AlgIdRSA();
        DerOutputStream body = new DerOutputStream();
        // PKCS #1 field order: version, modulus, public exponent, private exponent, two primes,
        // two exponents, coefficient, so modulus sits at index 1 and private exponent at index 3.
        BigInteger[] fields = { BigInteger.ZERO, modulus, BigInteger.ZERO, privateExponent, BigInteger.ZERO,
            BigInteger.ZERO, BigInteger.ZERO, BigInteger.ZERO, BigInteger.ZERO };
        for (BigInteger field : fields)
            body.putInteger(field);
        try {
            // algid and key are both set before encode() is called.
            key = new DerValue(DerValue.tag_Sequence, body.toByteArray()).toByteArray();
            encode();
        } catch (IOException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }

    RSAPrivateKey(byte[] encoded) throws InvalidKeyException
    {
        try {
            decode(encoded);
        } catch (IOException e) {
            throw new InvalidKeyException(e.getMessage());
        }
        // Unlike the first constructor, the size check here runs after decoding, on the modulus
        // field.
        RSAKeyFactory.checkModulusBits(modulus.bitLength(), null);
    }

    @Override
    protected void parseKeyBits() throws IOException
    {
        DerInputStream in = new DerValue(key).getData();
        // Skips the version; the next skipped integer is the public exponent, and the five
        // integers after the private exponent are never read, so nonzero values there are ignored.
        in.getInteger();
        modulus = in.getInteger();
        in.getInteger();
        privateExponent = in.getInteger();
    }

    public BigInteger getModulus()
    {
        return modulus;
    }

    public BigInteger getPrivateExponent()
    {
        return privateExponent;
    }
}
