/*
 * Checks the key lengths that IBMJCE key generators produce, both the default for each named
 * algorithm and the length after init with a bit count.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.Provider;

import javax.crypto.KeyGenerator;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class KeyGeneratorTest {

    private final Provider provider = new IBMJCE();

    @ParameterizedTest
    @CsvSource({ "HmacMD2, 16", "HmacMD5, 64", "HmacSHA1, 64", "HmacSHA224, 64", "HmacSHA256, 64",
        "HmacSHA384, 128", "Blowfish, 16",
        "DESede, 24", "SEAL, 20", "ARCFOUR, 16", "RC4, 16" })
    void defaultKeyLength(String name, int bytes) throws Exception {
        // There is no init call, so the length comes from each generator's own default. The
        // expected values vary by algorithm, from 16 bytes for HmacMD2 up to 128 bytes for
        // HmacSHA384.
        assertEquals(bytes, KeyGenerator.getInstance(name, provider).generateKey().getEncoded().length);
    }

    @ParameterizedTest
    @CsvSource({ "HmacSHA1, 256", "HmacSHA256, 128", "Blowfish, 448", "RC4, 40" })
    void requestedKeyLength(String name, int bits) throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance(name, provider);
        generator.init(bits);
        // Every requested size is a multiple of 8, so bits / 8 is exact. For example, RC4 with 40
        // bits must give a 5-byte key.
        assertEquals(bits / 8, generator.generateKey().getEncoded().length);
    }
}
