package com.ibm.crypto.provider;

/**
 * Marks a symmetric cipher.
 */
interface SymmetricCipher
{
}
