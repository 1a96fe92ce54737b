package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.InvalidKeyException;
import java.security.Provider;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class StreamCipherTest {

    private final Provider provider = new IBMJCE();

    // RFC 6229, 40-bit key 0102030405, key stream bytes 0..15
    @ParameterizedTest
    @ValueSource(strings = { "RC4", "ARCFOUR" })
    void knownAnswerRoundTripAndReuse(String name) throws Exception {
        SecretKey key = SecretKeyFactory.getInstance("RC4", provider)
            .generateSecret(new RC4KeySpec(HexFormat.of().parseHex("0102030405")));
        byte[] expected = HexFormat.of().parseHex("b2396305f03dc027ccc3524a0a1118a8");

        Cipher cipher = Cipher.getInstance(name, provider);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        assertArrayEquals(expected, cipher.doFinal(new byte[16]));
        // after doFinal the cipher is back in its state right after init
        assertArrayEquals(expected, cipher.doFinal(new byte[16]));
        // and so after a doFinal with no input
        cipher.update(new byte[16]);
        cipher.doFinal();
        assertArrayEquals(expected, cipher.doFinal(new byte[16]));

        cipher.init(Cipher.DECRYPT_MODE, key);
        assertArrayEquals(new byte[16], cipher.doFinal(expected));
    }

    // an empty key would divide by zero in the key schedule
    @Test
    void emptyKeyRefused() {
        assertThrows(InvalidKeyException.class, () -> new RC4KeySpec(new byte[5], 5));
    }
}
