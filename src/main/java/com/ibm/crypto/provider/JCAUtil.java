package com.ibm.crypto.provider;

import java.security.SecureRandom;

/**
 * The provider's shared default source of randomness.
 */
final class JCAUtil
{
    private static final SecureRandom random = new SecureRandom();

    private JCAUtil()
    {
    }

    static SecureRandom getSecureRandom()
    {
        return random;
    }
}
