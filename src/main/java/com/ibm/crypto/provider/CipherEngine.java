package com.ibm.crypto.provider;

/**
 * Base of the engines that run a block cipher algorithm itself.
 */
abstract class CipherEngine extends BlockCipher
{
}
