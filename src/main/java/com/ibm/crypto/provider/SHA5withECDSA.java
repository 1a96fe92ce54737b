/*
 * Provides ECDSA signing and verification through the SignatureSpi contract over a digest fixed at
 * construction. engineInitSign or engineInitVerify loads the EC domain parameters and a private
 * scalar or public point, then resets the digest. Message bytes accumulate through engineUpdate.
 * Finishing the digest in signWithRandom or engineVerify yields e, which is combined with a nonce
 * or the received (r, s) through ECUtils scalar multiplication and point addition. A nonce given
 * through engineSetParameter replaces the random draw for exactly one signature.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public  class SHA5withECDSA extends java.security.SignatureSpi {
    public SHA5withECDSA () throws NoSuchAlgorithmException, NoSuchProviderException {
        // Entries 1 and 2 of the strings table give the digest algorithm and provider; an
        // unavailable algorithm or provider makes the constructor throw.
        digest = java.security.MessageDigest.getInstance (strings[1], strings[2]);
    }
    
    @SuppressWarnings("deprecation")
    @Override
    protected Object engineGetParameter (String param) throws java.security.InvalidParameterException {
        // Every parameter read is refused with UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }
    
    @Override
    protected void engineInitSign (java.security.PrivateKey key) throws java.security.InvalidKeyException {
        // A non-EC private key is rejected before mode or any key field changes.
        if (!(key instanceof java.security.interfaces.ECPrivateKey)) {
            throw new java.security.InvalidKeyException (strings[6] + key);
        }
        mode = STATE_SIGN;
        java.security.interfaces.ECPrivateKey k = (java.security.interfaces.ECPrivateKey) key;
        privateS = k.getS();
        params = k.getParams();
        // A missing parameter spec is rejected here, although privateS has already been
        // overwritten by then.
        if (params == null) {
            throw new java.security.InvalidKeyException (strings[4]);
        }
        curve = params.getCurve();
        generator = params.getGenerator();
        order = params.getOrder();
        cofactor = params.getCofactor();
        // The field bit length bounds both the nonce width and how many digest bits become e.
        fieldSize = curve.getField().getFieldSize();
        // Any bytes fed before this init are discarded so signing starts from an empty message.
        digest.reset();
    }
    
    @Override
    protected void engineInitVerify (java.security.PublicKey key) throws java.security.InvalidKeyException {
        if (!(key instanceof java.security.interfaces.ECPublicKey)) {
            throw new java.security.InvalidKeyException ( strings[5] + key);
        }
        mode = STATE_VERIFY;
        java.security.interfaces.ECPublicKey k = (java.security.interfaces.ECPublicKey) key;
        // Stores the point W used in the u2*W term of engineVerify.
        publicPoint = k.getW();
        params = k.getParams();
        if (params == null) {
            throw new java.security.InvalidKeyException (strings[4]);
        }
        curve = params.getCurve();
        generator = params.getGenerator();
        order = params.getOrder();
        cofactor = params.getCofactor();
        fieldSize = curve.getField().getFieldSize();
        digest.reset();
    }
    @SuppressWarnings("deprecation")
    @Override
    protected void engineSetParameter(String param, Object value)
    throws java.security.InvalidParameterException {
        // A null value cancels a pending nonce, and a String is read as a decimal integer used for
        // the next signature only.
        if ("".equals(param)){
            if (value == null){
                this.fixedNonce = null;
                return;
            }else if (value instanceof String){
                try {
                    this.fixedNonce = new BigInteger((String)value);
                }catch (Exception ex){
                    // A parse failure is rethrown as UnsupportedOperationException with the cause
                    // attached, and the previous nonce stays in place.
                    throw new UnsupportedOperationException(ex);
                }
                return;
            }
        }
        // Reached for unrecognised names and for values that are neither null nor a String.
        throw new UnsupportedOperationException();
    }
    @Override
    protected byte[] engineSign () throws java.security.SignatureException {
        // Delegates with a new SecureRandom; signWithRandom lets a caller pick the randomness
        // source.
        return signWithRandom(new java.security.SecureRandom());
    }
    
    protected byte[] signWithRandom(java.security.SecureRandom r) throws java.security.SignatureException {
        // Finishing the digest also resets it for the next message.
        byte[] d = digest.digest();
        BigInteger k;
        if (fixedNonce == null) {
            do {
                // Draws fieldSize random bits and repeats until the value is strictly between 1
                // and order.
                k = new BigInteger (fieldSize, r);
            }
            // k is a random integer in;  1 < k < order
            while (! (k.compareTo (order) < 0 && k.compareTo (BigInteger.ONE) > 0));
        } else {
            // The fixed nonce is consumed here, and clearing it makes the next signature random
            // again.
            k = fixedNonce;
            fixedNonce = null;
        }
        // query (x,y) = kG
        BigInteger x = ECUtils.scalarMultiply (k, generator, curve).getAffineX();
        // r = x mod n
        BigInteger be_r = x.mod (order);
        // Keeps the leftmost fieldSize>>3 bytes when the digest is wider than the field. For
        // example, a 48-byte (384-bit) digest on a 256-bit field becomes 32 bytes, and on a
        // 384-bit field it is kept whole.
        if (d.length << 3 > fieldSize) {
            int truncationSize = fieldSize >> 3; // keep no more than fieldSize bits
            byte[] truncatedD = new byte[truncationSize];
            System.arraycopy (d, 0, truncatedD, 0, truncationSize);
            d = truncatedD;
        }
        // e is the (possibly truncated) digest as a positive integer
        BigInteger e = new BigInteger (1, d);
        // s =  (e + (r * secret)) / k              [mod n]
        BigInteger be_s = modInverse (k, order).multiply (e.add (be_r.multiply (privateS))).mod (order);
        // The pair is ordered r then s, matching how engineVerify reads the sequence.
        BigInteger[] ret = new BigInteger[2];
        ret[0] = be_r;
        ret[1] = be_s;
        try {
            // r and s become two DER INTEGERs, and their concatenation is wrapped as the content
            // of a SEQUENCE.
            com.ibm.security.util.DerOutputStream der = new com.ibm.security.util.DerOutputStream (0x64);
            der.putInteger (ret[0]);
            der.putInteger (ret[1]);
            com.ibm.security.util.DerValue ds = new com.ibm.security.util.DerValue (com.ibm.security.util.DerValue.tag_Sequence, der.toByteArray ());
            return ds.toByteArray ();
        }
        catch (java.io.IOException ex) {
            // Encoding errors are reported with a fixed message, without the underlying
            // IOException.
            throw new java.security.SignatureException (strings[3]);
        }
    }
    
    @Override
    protected void engineUpdate (byte a) throws java.security.SignatureException {
        // Bytes are hashed immediately rather than buffered.
        digest.update (a);
    }
    
    @Override
    protected void engineUpdate (byte[] a, int offset, int length) throws java.security.SignatureException {
        digest.update (a, offset, length);
    }
    
    @Override
    protected boolean engineVerify (byte[] signature) throws java.security.SignatureException {
        BigInteger be_r = null;
        BigInteger be_s = null;
        // Hashing completes before the signature is parsed, so the digest is reset whatever the
        // parse result.
        byte[] d = digest.digest();
        try {
            // Parse failures turn into a SignatureException whose message ends with the
            // IOException text.
            com.ibm.security.util.DerValue[] der = new com.ibm.security.util.DerInputStream (signature).getSequence (2);
            be_r = der[0].getInteger();
            be_s = der[1].getInteger();
        }
        catch (java.io.IOException ex) {
            throw new java.security.SignatureException (strings[0] + ex);
        }
        // Each bound failure returns false: r and s must both be in 1 to order-1, which keeps
        // modInverse away from a zero argument.
        if (be_r.compareTo (BigInteger.ZERO) <= 0) {
            return false;
        } else if (be_s.compareTo (BigInteger.ZERO) <= 0) {
            return false;
        } else if (be_r.compareTo (order) >= 0) {
            return false;
        } else if (be_s.compareTo (order) >= 0) {
            return false;
        }
        // Must truncate exactly as signWithRandom does, so that e matches between signing and
        // verifying.
        if (d.length << 3 > fieldSize) {
            int truncationSize = fieldSize >> 3;
            byte[] truncatedD = new byte[truncationSize];
            System.arraycopy (d, 0, truncatedD, 0, truncationSize);
            d = truncatedD;
        }
        BigInteger e = new BigInteger (1, d);
        // u1 = e/s
        BigInteger u1 = e.multiply (modInverse (be_s, order)).mod (order);
        // u2 = r/s
        BigInteger u2 = be_r.multiply (modInverse (be_s, order)).mod (order);        
        ///  x = u1 * G + u2 * W
        BigInteger x = ECUtils.addPoints (ECUtils.scalarMultiply (u1, generator, curve), ECUtils.scalarMultiply(u2, publicPoint, curve), curve).getAffineX();
        // r = x mod n
        BigInteger r = x.mod (order);
        // Equality of the recomputed r with the received r is the whole verification result.
        return r.compareTo (be_r) == 0;
    }
    
    // Extended Euclidean algorithm: inverse of left modulo right
    private BigInteger modInverse (BigInteger left, BigInteger right) {
        // Extended Euclid tracks only the coefficient of left; when the remainder hits zero, B
        // times left is congruent to the gcd mod right. For example, inverting 2 mod 5: (V,W,B)
        // goes (5,2,0) → (2,1,1) → (1,0,-2), and -2 mod 5 = 3, with 2*3 = 6 ≡ 1.
        BigInteger V = right;
        BigInteger W = left;
        BigInteger B = BigInteger.ZERO;
        BigInteger C = BigInteger.ONE;
        do {
            BigInteger q = V.divide (W);
            BigInteger N = W;
            W = V.subtract (q.multiply (N));
            V = N;
            BigInteger Y = C;
            C = B.subtract (q.multiply (Y));
            B = Y;
        }
        while (W.compareTo (BigInteger.ZERO) > 0);
        // The final mod turns a negative coefficient such as -2 into its non-negative residue.
        return B.mod (right);
    }

    // Strings are stored XOR-masked with a repeating five-value key
    private static String decode (String encoded) {
        // XORs each char with a mask selected by index mod 5, then interns the resulting string.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 11;
                    break;
                case 1:
                    mask = 120;
                    break;
                case 2:
                    mask = 124;
                    break;
                case 3:
                    mask = 70;
                    break;
                default:
                    mask = 38;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }
    private static final int STATE_NONE = 0, STATE_SIGN = 1, STATE_VERIFY = 2;
    /**
     * Overwritten by each init from the key's parameter spec and read by both sign and verify.
     */
    private java.security.spec.ECParameterSpec params;
    private java.security.spec.EllipticCurve curve;
    private java.security.spec.ECPoint generator;
    private BigInteger order;
    private int cofactor;
    private int fieldSize;
    /**
     * Only engineInitSign assigns the private scalar.
     */
    private BigInteger privateS;
    /**
     * Only engineInitVerify assigns the public point.
     */
    private java.security.spec.ECPoint publicPoint;
    /**
     * One digest instance serves every operation; it is reset at init and again by each digest()
     * call.
     */
    private java.security.MessageDigest digest;
    @SuppressWarnings("unused")
    private int mode = STATE_NONE;
    /**
     * A one-shot nonce, cleared after use; null selects random sampling.
     */
    private BigInteger fixedNonce;
    /**
     * Decoded once when the class loads. Indexes 1 and 2 feed MessageDigest.getInstance, and 0 and
     * 3 to 6 prefix exception messages.
     */
    private static final String[] strings = new String[] {
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode("")
    };
}
