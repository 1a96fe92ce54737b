package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ibm.security.internal.spec.TlsRsaPremasterSecretParameterSpec;

import java.security.InvalidParameterException;
import java.security.Provider;

import javax.crypto.KeyGenerator;

import org.junit.jupiter.api.Test;

class TlsKeyGeneratorTest {

    private final Provider provider = new IBMJCE();

    @Test
    void rsaPremasterSecretIs48BytesWithTheVersion() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("TlsRsaPremasterSecretGenerator", provider);
        generator.init(new TlsRsaPremasterSecretParameterSpec(3, 3, null));
        byte[] secret = generator.generateKey().getEncoded();
        assertEquals(48, secret.length);
        assertEquals(3, secret[0]);
        assertEquals(3, secret[1]);
    }

    @Test
    void rsaPremasterSecretGivenIsKept() throws Exception {
        byte[] given = new byte[48];
        given[0] = 3;
        given[1] = 1;
        KeyGenerator generator = KeyGenerator.getInstance("TlsRsaPremasterSecretGenerator", provider);
        generator.init(new TlsRsaPremasterSecretParameterSpec(3, 3, given));
        assertArrayEquals(given, generator.generateKey().getEncoded());
    }

    @Test
    void rsaPremasterSecretNeedsItsSpec() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("TlsRsaPremasterSecretGenerator", provider);
        assertThrows(IllegalStateException.class, generator::generateKey);
        assertThrows(InvalidParameterException.class, () -> generator.init(128));
    }
}
