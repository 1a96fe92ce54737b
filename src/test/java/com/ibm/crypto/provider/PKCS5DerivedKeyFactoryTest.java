/*
 * Tests the PKCS5DerivedKeyFactory secret key factory of IBMJCE. One test checks a known-answer
 * PBKDF2 derivation from a PKCS5DerivedKeySpec. The other checks the InvalidKeySpecException
 * thrown for a spec of another class and for an unknown MAC name.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.security.spec.InvalidKeySpecException;
import java.util.HexFormat;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.junit.jupiter.api.Test;

class PKCS5DerivedKeyFactoryTest {

    private final Provider provider = new IBMJCE();

    // RFC 6070, PBKDF2-HMAC-SHA1, 4096 iterations, 25-byte key
    @Test
    void derivesThePbkdf2Key() throws Exception {
        // The fourth argument is the key length in bits, so 200 / 8 = 25 bytes, which matches the
        // 50 hex digits expected below.
        PKCS5DerivedKeySpec spec = new PKCS5DerivedKeySpec("passwordPASSWORDpassword".toCharArray(),
            "saltSALTsaltSALTsaltSALTsaltSALTsalt".getBytes(StandardCharsets.US_ASCII), 4096, 200, "HmacSHA1");
        byte[] key = SecretKeyFactory.getInstance("PKCS5DerivedKeyFactory", provider).generateSecret(spec).getEncoded();
        assertArrayEquals(HexFormat.of().parseHex("3d2eec4fe41c849b80c8d83662c0e44a8b291a964cf2f07038"), key);
    }

    @Test
    void refusesOtherSpecsAndUnknownFunctions() throws Exception {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PKCS5DerivedKeyFactory", provider);
        byte[] salt = new byte[8];
        // A plain PBEKeySpec carries the same password, salt, count and length fields, yet the
        // factory must refuse it because only its own spec class is accepted.
        assertThrows(InvalidKeySpecException.class,
            () -> factory.generateSecret(new PBEKeySpec("pw".toCharArray(), salt, 1000, 128)));
        // This spec is of the right class, but its function name is not known to the provider, so
        // derivation must fail here rather than later.
        assertThrows(InvalidKeySpecException.class,
            () -> factory.generateSecret(new PKCS5DerivedKeySpec("pw".toCharArray(), salt, 1000, 128, "NoSuchMac")));
    }
}
