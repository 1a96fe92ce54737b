package com.ibm.crypto.provider;

/**
 * Marks the classes that run the AES block cipher.
 */
interface BlockCipherEngine extends AESConstants
{
}
