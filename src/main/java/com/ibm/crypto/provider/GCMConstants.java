package com.ibm.crypto.provider;

/**
 * Marks the ciphers of Galois/Counter Mode.
 */
interface GCMConstants
{
}
