package com.ibm.crypto.provider;

import java.math.BigInteger;

/**
 * A pair of RSA blinding factors for one private exponent d and modulus n:
 * for any c, ((c * blindingFactor)^d mod n) * unblindingFactor mod n = c^d mod n.
 */
final class BlindingParams
{
    final BigInteger blindingFactor;
    final BigInteger unblindingFactor;

    BlindingParams(BigInteger blindingFactor, BigInteger unblindingFactor)
    {
        this.blindingFactor = blindingFactor;
        this.unblindingFactor = unblindingFactor;
    }
}
