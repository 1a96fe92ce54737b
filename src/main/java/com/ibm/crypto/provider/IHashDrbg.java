package com.ibm.crypto.provider;

import java.nio.ByteBuffer;

/**
 * A Hash_DRBG (NIST SP 800-90A): choose the digest and strength, instantiate,
 * generate and reseed.
 */
public interface IHashDrbg {

    /**
     * Chooses the digest and the security strength and takes the entropy input.
     *
     * @return the security strength used, in bits
     */
    public int init(String hashAlgorithm, int securityStrengthRequested, ByteBuffer secrets, boolean supportsReseeding);

    /** Builds the internal state from the entropy input, a nonce and a personalization string. */
    public void instantiate(byte[] nonce, byte[] personalizationString);

    /** Returns the requested number of pseudo-random bytes. */
    public byte[] generate(int byteCount, boolean predictionResistantRequest, byte[] additionalInput);

    /** Mixes new entropy input and the additional input into the internal state. */
    public void reseed(byte[] additionalInput);
}
