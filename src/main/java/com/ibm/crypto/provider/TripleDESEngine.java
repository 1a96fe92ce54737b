package com.ibm.crypto.provider;

/**
 * The triple DES (DESede) block cipher: 24-byte keys.
 */
final class TripleDESEngine extends DESEngine
{
    TripleDESEngine()
    {
        super(new org.bouncycastle.crypto.engines.DESedeEngine(), 24, 24);
    }
}
