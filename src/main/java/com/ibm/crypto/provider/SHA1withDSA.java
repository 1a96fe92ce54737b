/*
 * Produces and checks DSA signatures over data streamed through the engineUpdate methods into a
 * MessageDigest. One of the two init methods must run first. It takes p, q and g from the key's
 * parameters, keeps the private x or the public y, caches the byte length of q and resets the
 * digest. engineSign and engineVerify then finish the digest and cut it to the byte length of q.
 * Signing computes (r, s) and DER-encodes it as a two-integer SEQUENCE, and verifying parses such
 * a SEQUENCE and checks it. Message texts, the provider name, the default digest name and the
 * state labels come from string tables filled once in the static initializer.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;

public class SHA1withDSA
        extends SignatureSpi
{
    /**
     * State codes double as indexes into modeNames in toString; each init method sets the matching
     * one.
     */
    private static final int STATE_UNINITIALIZED = 0;
    private static final int STATE_SIGN = 1;
    private static final int STATE_VERIFY = 2;

    /**
     * The digest object associated with this signature object
     */
    protected MessageDigest digest;
    /**
     * Default digest name, set by the static initializer and read by the no-arg constructor.
     * Because it is static and non-final, any assignment changes what every later no-arg
     * construction uses.
     */
    protected static String digestAlgorithm;
    /**
     * Only toString reads this, to pick a label and to decide whether p, q and g are set.
     */
    private int state = STATE_UNINITIALIZED;

    private DSAParams params;
    private BigInteger prime;
    private BigInteger subprime;
    private BigInteger generator;
    private BigInteger privateValue;
    private BigInteger publicValue;
    /**
     * Byte length of q, rounded up; sign and verify keep at most this many leading digest bytes.
     */
    private int qByteLength;

    public SHA1withDSA()
            throws NoSuchAlgorithmException, NoSuchProviderException
    {
        // decodedStrings[10] is passed as the provider name. Creation therefore fails with
        // NoSuchProviderException if that provider is not installed, and with
        // NoSuchAlgorithmException if the provider lacks the algorithm.
        digest = MessageDigest.getInstance(digestAlgorithm, decodedStrings[10]);
    }

    /**
     * Lets a subclass choose another digest algorithm while keeping the same provider and signing
     * logic.
     */
    protected SHA1withDSA(String digAlg)
            throws NoSuchAlgorithmException, NoSuchProviderException
    {
        digest = MessageDigest.getInstance(digAlg, decodedStrings[10]);
    }

    /**
     * Gets this engine's implementation-specific algorithm parameters.
     *
     * @param param this algorithm parameter.
     */
    @SuppressWarnings("deprecation")
    protected Object engineGetParameter(String param) throws InvalidParameterException
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Initializes this signature engine with the specified private signing key.
     *
     * @param privateKey / key.
     */
    @SuppressWarnings("deprecation")
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException
    {
        if (!(privateKey instanceof DSAPrivateKey))
            throw new InvalidKeyException(decodedStrings[4] + privateKey);

        state = STATE_SIGN;

        DSAPrivateKey key = (DSAPrivateKey) privateKey;

        privateValue = key.getX();
        params = key.getParams();
        if (params == null)
            throw new InvalidKeyException(decodedStrings[0]);

        prime = params.getP();
        subprime = params.getQ();
        generator = params.getG();

        // Rounds the bit length of q up to whole bytes: a 160-bit q gives 160/8 = 20.0 and so 20,
        // while a 161-bit q gives ceil(20.125) = 21.
        qByteLength = new Double(Math.ceil(((float) subprime.bitLength()) / 8.0F)).intValue();

        // Drops any data fed before this init, so the signature covers only data given after it.
        digest.reset();
    }

    /**
     * Initializes this signature engine with the specified public verification key.
     *
     * @param publicKey verification key.
     */
    @SuppressWarnings("deprecation")
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException
    {
        if (!(publicKey instanceof DSAPublicKey))
            throw new InvalidKeyException(decodedStrings[1] + publicKey);

        state = STATE_VERIFY;

        DSAPublicKey key = (DSAPublicKey) publicKey;
        publicValue = key.getY();
        params = key.getParams();
        if (params == null)
            throw new InvalidKeyException(decodedStrings[0]);

        prime = params.getP();
        subprime = params.getQ();
        generator = params.getG();

        // Same rounding as in engineInitSign; verification truncates the digest by the same rule
        // as signing, so both sides must use the same q.
        qByteLength = new Double(Math.ceil(((float) subprime.bitLength()) / 8.0F)).intValue();

        digest.reset();
    }

    /**
     * Sets this engine's implementation-specific algorithm parameter to the
     * specified value
     *
     * @param param the name of the parameter
     * @param value the parameter value
     */
    @SuppressWarnings("deprecation")
    protected void engineSetParameter(String param, Object value) throws InvalidParameterException
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Extended Euclid that tracks only the coefficient of number. Each pass replaces (v, u) with
     * (u, v mod u) and carries the coefficients along until the remainder hits zero. For 3 mod 7,
     * (7,3) gives q=2, u=1, a=1, then q=3, u=0, a=-2, and -2 mod 7 = 5; check: 3*5 = 15 = 1 mod 7.
     * The result is an inverse only when number is positive and gcd(number, modulus) is 1.
     */
    private BigInteger inverseMod(BigInteger number, BigInteger modulus)
    {
        BigInteger v = modulus;
        BigInteger u = number;
        BigInteger a = BigInteger.ZERO;
        BigInteger s = BigInteger.ONE;
        do
        {
            BigInteger q = v.divide(u);
            BigInteger t;
            t = u;
            u = v.subtract(q.multiply(t));
            v = t;
            t = s;
            s = a.subtract(q.multiply(t));
            a = t;
        }
        while (u.compareTo(BigInteger.ZERO) > 0);

        return a.mod(modulus);
    }

    /**
     * Generates the encoded signature.
     */
    @SuppressWarnings("deprecation")
    protected byte[] engineSign() throws SignatureException
    {
        // A fresh SecureRandom per signature supplies k; signWithRandom can also be called
        // directly with a chosen source.
        return signWithRandom(new java.security.SecureRandom());
    }

    protected byte[] signWithRandom(SecureRandom random) throws SignatureException
    {
        // MessageDigest.digest() also resets the digest, so the engine can take a new message
        // right after signing.
        byte[] digestBytes = digest.digest();

        // Keeps the leftmost qByteLength bytes when the digest is longer than q: with a 160-bit q,
        // a 32-byte digest is cut to its first 20 bytes. A shorter digest is used whole.
        if (qByteLength < digestBytes.length)
        {
            byte[] tmp = new byte[qByteLength];
            System.arraycopy(digestBytes, 0, tmp, 0, tmp.length);
            digestBytes = tmp;
        }

        // Draws k with as many bits as q and retries until 1 < k < q, so k is never 0 or 1 and
        // always has an inverse when q is prime.
        BigInteger k;
        do
        {
            int qBitLength = subprime.bitLength();
            k = new BigInteger(qBitLength, random);
        }
        while (!(k.compareTo(subprime) < 0 && k.compareTo(BigInteger.ONE) > 0));
        BigInteger kInverse = inverseMod(k, subprime);
        // r = (g^k mod p) mod q.
        BigInteger r = ((generator.modPow(k, prime))).mod(subprime);

        // Signum 1 reads the digest bytes as an unsigned big-endian number, so a leading byte of
        // 0x80 or above does not make m negative.
        BigInteger m = new BigInteger(1, digestBytes);
        BigInteger u = (privateValue.multiply(r)).add(m);

        // s = k^-1 * (x*r + m) mod q.
        BigInteger s = (u.multiply(kInverse)).mod(subprime);

        BigInteger[] n = new BigInteger[2];
        n[0] = r;
        n[1] = s;

        // pack seq as a DerValue with type = seq, tag = seq
        try
        {
            // r then s are written as DER INTEGERs and wrapped in a SEQUENCE, the layout that
            // engineVerify reads back.
            DerOutputStream dos1 = new DerOutputStream(100);
            dos1.putInteger(n[0]);
            dos1.putInteger(n[1]);
            DerValue der = new DerValue(DerValue.tag_Sequence, dos1.toByteArray());
            return der.toByteArray();
        }
        catch (IOException e)
        {
            throw new SignatureException(decodedStrings[2]);
        }
    }

    /**
     * Updates the data to be signed or verified, using the specified
     * byte.
     * <p>
     * This implementation only updates underlying <code>MessageDigest</code>
     * state.
     * </p>
     *
     * @param b the byte to use for the update.
     */
    @SuppressWarnings("deprecation")
    protected void engineUpdate(byte b) throws SignatureException
    {
        digest.update(b);
    }

    /**
     * Updates the data to be signed or verified, using the specified
     * array of bytes.
     * <p>
     * This implementation only updates underlying <code>MessageDigest</code>
     * state.
     * </p>
     *
     * @param b        the array of bytes.
     * @param off      the offset to start from in the array of bytes.
     * @param len      the number of bytes to use for the update.
     */
    @SuppressWarnings("deprecation")
    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException
    {
        digest.update(b, off, len);
    }

    /**
     * Verifies the passed-in signature.
     *
     * @param sigBytes the signature bytes to be verified.
     */
    @SuppressWarnings("deprecation")
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException
    {
        BigInteger s, r;
        // The digest is finished before parsing, so the MessageDigest is reset even when the
        // signature bytes turn out to be malformed.
        byte[] digestBytes = digest.digest();

        try
        {
            DerInputStream derin = new DerInputStream(sigBytes);
            // values[0] is r and values[1] is s, in the order signWithRandom writes them. A DER
            // parse failure becomes a SignatureException, while an out-of-range value makes the
            // method return false.
            DerValue[] values = derin.getSequence(2);
            r = values[0].getInteger();
            s = values[1].getInteger();
        }
        catch (IOException e)
        {
            throw new SignatureException(decodedStrings[3] + e);
        }

        // r and s must both lie in 1..q-1. Anything else is rejected before any arithmetic, which
        // also keeps modInverse from seeing a zero s.
        if (r.compareTo(BigInteger.ZERO) <= 0)
            return false;

        if (s.compareTo(BigInteger.ZERO) <= 0)
            return false;

        if (r.compareTo(subprime) >= 0)
            return false;

        if (s.compareTo(subprime) >= 0)
            return false;

        // Same truncation as signing, so both sides compute the same m.
        if (qByteLength < digestBytes.length)
        {
            byte[] tmp = new byte[qByteLength];
            System.arraycopy(digestBytes, 0, tmp, 0, tmp.length);
            digestBytes = tmp;
        }

        BigInteger m2 = new BigInteger(1, digestBytes);

        // w = s^-1 mod q, u1 = m*w mod q and u2 = r*w mod q.
        BigInteger w = s.modInverse(subprime);
        BigInteger u1 = (m2.multiply(w)).mod(subprime);
        BigInteger u2 = (r.multiply(w)).mod(subprime);

        // v = ((g^u1 * y^u2) mod p) mod q; the signature holds exactly when v equals r.
        BigInteger v = (generator.modPow(u1, prime)).multiply(publicValue.modPow(u2, prime)).mod(prime).mod(subprime);

        if (v.compareTo(r) == 0)
            return true;
        else
            return false;
    }

    /**
     * Returns a header with the state label; once initialized, it adds p, q and g in hexadecimal,
     * each preceded by separator and label strings.
     */
    public String toString()
    {
        StringBuffer b = new StringBuffer(128);
        b.append(decodedStrings[6]);
        b.append(modeNames[state]);
        b.append(')');

        // Before any init, p, q and g are still null, so stopping here keeps toString(16) from
        // being called on null.
        if (state == STATE_UNINITIALIZED)
            return b.toString();
        b.append(decodedStrings[5]);
        b.append(decodedStrings[9]);
        b.append(prime.toString(16));
        b.append(decodedStrings[5]);
        b.append(decodedStrings[8]);
        b.append(subprime.toString(16));
        b.append(decodedStrings[5]);
        b.append(decodedStrings[7]);
        b.append(generator.toString(16));
        b.append("\n");

        return b.toString();
    }

    private static final String[] decodedStrings;
    private static final String[] modeNames;

    /**
     * Returns the characters of str; when str is shorter than two characters, its first character
     * is also XORed with 0x1d.
     */
    private static char[] toObfuscatedChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x1d;
        }
        return chars;
    }

    /**
     * XORs each character in place with one of five fixed values chosen by its index mod 5, then
     * returns the interned string.
     */
    private static String decodeString(char[] chars) {
        for (int i = 0, length = chars.length; i < length; i++) {
            chars[i] ^= i % 5 == 0 ? 92
                : i % 5 == 1 ? 15
                : i % 5 == 2 ? 38
                : i % 5 == 3 ? 46
                : 29;
        }
        return new String(chars).intern();
    }

    // Decodes the messages, the default digest algorithm and the state names
    static {
        // Eleven slots, by use: index 0 holds the missing-parameters message, 1 and 4 the
        // wrong-key-type messages, and 2 and 3 the encoding and parsing failures. Indexes 5 to 9
        // hold the toString pieces, and index 10 holds the provider name.
        decodedStrings = new String[11];
        decodedStrings[0] = decodeString(toObfuscatedChars(""));
        decodedStrings[1] = decodeString(toObfuscatedChars(""));
        decodedStrings[2] = decodeString(toObfuscatedChars(""));
        decodedStrings[3] = decodeString(toObfuscatedChars(""));
        decodedStrings[4] = decodeString(toObfuscatedChars(""));
        decodedStrings[5] = decodeString(toObfuscatedChars(""));
        decodedStrings[6] = decodeString(toObfuscatedChars(""));
        decodedStrings[7] = decodeString(toObfuscatedChars(""));
        decodedStrings[8] = decodeString(toObfuscatedChars(""));
        decodedStrings[9] = decodeString(toObfuscatedChars(""));
        decodedStrings[10] = decodeString(toObfuscatedChars(""));
        digestAlgorithm = decodeString(toObfuscatedChars(""));
        // Three labels indexed by the STATE_ codes, read by toString.
        modeNames = new String[3];
        modeNames[0] = decodeString(toObfuscatedChars(""));
        modeNames[1] = decodeString(toObfuscatedChars(""));
        modeNames[2] = decodeString(toObfuscatedChars(""));
    }
}
