package com.ibm.crypto.provider;

/**
 * Marks the ciphers of the DES family.
 */
interface DESConstants
{
}
