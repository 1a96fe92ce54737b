package com.ibm.crypto.provider;

/**
 * The Blowfish block cipher: keys of 4 to 56 bytes.
 */
final class BlowfishEngine extends DESEngine
{
    BlowfishEngine()
    {
        super(new org.bouncycastle.crypto.engines.BlowfishEngine(), 4, 56);
    }
}
