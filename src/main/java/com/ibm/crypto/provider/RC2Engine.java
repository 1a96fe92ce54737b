package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.RC2ParameterSpec;

import org.bouncycastle.crypto.params.RC2Parameters;

/**
 * The RC2 block cipher: keys of 1 to 128 bytes; the effective key bits come
 * from an RC2ParameterSpec, else they are the bits of the key.
 */
final class RC2Engine extends DESEngine
{
    private int effectiveKeyBits;

    RC2Engine()
    {
        super(new org.bouncycastle.crypto.engines.RC2Engine(), 1, 128);
    }

    @Override
    void init(Key key) throws InvalidKeyException
    {
        byte[] bytes = keyBytes(key);
        setKey(bytes, bytes.length * 8);
    }

    @Override
    void init(Key key, AlgorithmParameterSpec params) throws InvalidKeyException
    {
        if (params instanceof RC2ParameterSpec)
            setKey(keyBytes(key), ((RC2ParameterSpec) params).getEffectiveKeyBits());
        else
            init(key);
    }

    private void setKey(byte[] key, int effectiveKeyBits)
    {
        this.effectiveKeyBits = effectiveKeyBits;
        setKeyParameters(new RC2Parameters(key, effectiveKeyBits));
    }

    int getEffectiveKeyBits()
    {
        return effectiveKeyBits;
    }
}
