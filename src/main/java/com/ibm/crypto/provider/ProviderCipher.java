package com.ibm.crypto.provider;

/**
 * Marks a cipher of this provider.
 */
interface ProviderCipher
{
}
