package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.util.Objects;

/**
 * The RSA blinding factors of one key. A random r gives the first pair:
 * r^e and r^-1 where the public exponent e is known, else r and r^-d; each
 * pair handed out is replaced by its square.
 */
final class BlindingParamsCache
{
    private final BigInteger e;
    private final BigInteger d;
    private final BigInteger n;
    private BigInteger blindingFactor;
    private BigInteger unblindingFactor;

    /**
     * e may be null.
     */
    BlindingParamsCache(BigInteger e, BigInteger d, BigInteger n)
    {
        this.e = e;
        this.d = d;
        this.n = n;
        BigInteger r;
        do {
            r = new BigInteger(n.bitLength(), JCAUtil.getSecureRandom()).mod(n);
        } while (r.signum() == 0 || !r.gcd(n).equals(BigInteger.ONE));
        if (e != null) {
            blindingFactor = r.modPow(e, n);
            unblindingFactor = r.modInverse(n);
        } else {
            blindingFactor = r;
            unblindingFactor = r.modPow(d, n).modInverse(n);
        }
    }

    /**
     * Returns the next pair of blinding factors, or null if the key is not this cache's.
     */
    synchronized BlindingParams getBlindingParams(BigInteger e, BigInteger d, BigInteger n)
    {
        if (!Objects.equals(this.e, e) || !this.d.equals(d) || !this.n.equals(n))
            return null;
        BlindingParams params = new BlindingParams(blindingFactor, unblindingFactor);
        blindingFactor = blindingFactor.multiply(blindingFactor).mod(n);
        unblindingFactor = unblindingFactor.multiply(unblindingFactor).mod(n);
        return params;
    }
}
