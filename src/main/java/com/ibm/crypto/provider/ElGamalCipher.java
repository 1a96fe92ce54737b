package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * ElGamal encryption of blocks under a public value y = g^x mod p: each
 * message takes a fresh random k; A = g^k mod p goes ahead of the blocks and
 * each block M becomes M * y^k mod p. BlindedRsaCipher decrypts.
 */
final class ElGamalCipher
{
    private final BigInteger y;
    private final BigInteger p;
    private final BigInteger g;
    private final int blockSize;
    private final SecureRandom random;
    private BigInteger k;

    ElGamalCipher(BigInteger y, BigInteger p, BigInteger g, int blockSize, SecureRandom random)
    {
        this.y = y;
        this.p = p;
        this.g = g;
        this.blockSize = blockSize;
        this.random = (random == null) ? JCAUtil.getSecureRandom() : random;
    }

    /**
     * Picks a new random k in [1, p - 2] and returns g^k mod p.
     */
    byte[] calculateA()
    {
        do {
            k = new BigInteger(p.bitLength(), random);
        } while (k.signum() == 0 || k.compareTo(p.subtract(BigInteger.TWO)) > 0);
        return BigIntegerUtil.toUnsignedBytes(g.modPow(k, p));
    }

    /**
     * Returns M * y^k mod p for the k of the last calculateA, in blockSize bytes.
     */
    byte[] encrypt(byte[] block)
    {
        BigInteger b = BigIntegerUtil.fromUnsignedBytes(block).multiply(y.modPow(k, p)).mod(p);
        byte[] bytes = BigIntegerUtil.toUnsignedBytes(b);
        byte[] result = new byte[blockSize];
        System.arraycopy(bytes, 0, result, blockSize - bytes.length, bytes.length);
        return result;
    }
}
