package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;

/**
 * Padding of raw RSA blocks. Only type 5, no padding, is taken: unpadding
 * gives the block without its leading zero bytes.
 */
final class RSAPadding
{
    static final int PAD_NONE = 5;

    private final int paddedSize;

    private RSAPadding(int paddedSize)
    {
        this.paddedSize = paddedSize;
    }

    /**
     * Returns the padding of the given type for blocks of paddedSize bytes.
     */
    static RSAPadding getInstance(int type, int paddedSize, SecureRandom random)
        throws InvalidAlgorithmParameterException
    {
        if (type != PAD_NONE)
            throw new InvalidAlgorithmParameterException("Unsupported RSA padding type: " + type);
        if (paddedSize <= 0)
            throw new InvalidAlgorithmParameterException("Padded size must be positive");
        return new RSAPadding(paddedSize);
    }

    byte[] unpad(byte[] padded) throws BadPaddingException
    {
        if (padded.length > paddedSize)
            throw new BadPaddingException("Data must not be longer than " + paddedSize + " bytes");
        return KeyUtil.trimZeroes(padded);
    }
}
