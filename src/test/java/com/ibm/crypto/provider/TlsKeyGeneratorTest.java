/*
 * Tests the TLS key generation code of IBMJCE. The RSA premaster secret generator must build a
 * 48-byte secret, keep a secret it is given, and refuse to work without its parameter spec. The
 * TLS 1.0 PRF is checked by calling TlsPrfKeyGenerator.tls10PHash directly and comparing it with
 * an HMAC-based P_hash that pHash computes here through the default Mac provider.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ibm.security.internal.spec.TlsRsaPremasterSecretParameterSpec;

import java.io.ByteArrayOutputStream;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.Provider;
import java.util.Arrays;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class TlsKeyGeneratorTest {

    private final Provider provider = new IBMJCE();

    @Test
    void rsaPremasterSecretIs48BytesWithTheVersion() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("TlsRsaPremasterSecretGenerator", provider);
        // The spec gives the version as 3 and 3 with no secret, so the generator has to create the
        // secret itself. The asserts check its length and that its first two bytes are those
        // version numbers.
        generator.init(new TlsRsaPremasterSecretParameterSpec(3, 3, null));
        byte[] secret = generator.generateKey().getEncoded();
        assertEquals(48, secret.length);
        assertEquals(3, secret[0]);
        assertEquals(3, secret[1]);
    }

    @Test
    void rsaPremasterSecretGivenIsKept() throws Exception {
        byte[] given = new byte[48];
        // These version bytes, 3 and 1, differ from the spec's 3 and 3, yet the test expects the
        // array back byte for byte, so a supplied secret is not rewritten.
        given[0] = 3;
        given[1] = 1;
        KeyGenerator generator = KeyGenerator.getInstance("TlsRsaPremasterSecretGenerator", provider);
        generator.init(new TlsRsaPremasterSecretParameterSpec(3, 3, given));
        assertArrayEquals(given, generator.generateKey().getEncoded());
    }

    @Test
    void rsaPremasterSecretNeedsItsSpec() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("TlsRsaPremasterSecretGenerator", provider);
        // With no init there is no spec, so generateKey must fail with IllegalStateException. A
        // bare key size is not accepted either.
        assertThrows(IllegalStateException.class, generator::generateKey);
        assertThrows(InvalidParameterException.class, () -> generator.init(128));
    }

    // RFC 2246: P_MD5 of the first half XOR P_SHA-1 of the second; a half over 64 bytes is a long HMAC key
    @Test
    void tls10PrfTakesASecretOver128Bytes() throws Exception {
        // A length of 257 is odd, so each half is 129 bytes and the two halves share byte 128,
        // which gives the ranges 0..129 and 128..257 used below.
        byte[] secret = new byte[257];
        for (int i = 0; i < secret.length; i++)
            secret[i] = (byte) i;
        byte[] label = "key expansion".getBytes();
        byte[] seed = new byte[32];
        byte[] expected = pHash("HmacMD5", Arrays.copyOfRange(secret, 0, 129), label, seed);
        byte[] sha = pHash("HmacSHA1", Arrays.copyOfRange(secret, 128, 257), label, seed);
        // pHash makes both arrays exactly 40 bytes, so the XOR covers every byte, and tls10PHash
        // is asked for that same length of 40.
        for (int i = 0; i < expected.length; i++)
            expected[i] ^= sha[i];
        assertArrayEquals(expected, TlsPrfKeyGenerator.tls10PHash(secret, label, seed, expected.length,
            MessageDigest.getInstance("MD5"), MessageDigest.getInstance("SHA-1")));
    }

    /**
     * Returns 40 bytes of P_hash. A(1) is the HMAC of label || seed, each output block is
     * HMAC(A(i) || label || seed), and A(i+1) = HMAC(A(i)).
     */
    private static byte[] pHash(String hmac, byte[] key, byte[] label, byte[] seed) throws Exception {
        Mac mac = Mac.getInstance(hmac);
        mac.init(new SecretKeySpec(key, hmac));
        byte[] labelSeed = Arrays.copyOf(label, label.length + seed.length);
        System.arraycopy(seed, 0, labelSeed, label.length, seed.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Mac.doFinal resets the Mac, so update(a) followed by doFinal(labelSeed) gives HMAC(a ||
        // labelSeed), and the next a is computed only after that block is written. HmacMD5 needs 3
        // rounds (48 bytes) and HmacSHA1 needs 2 rounds (40 bytes).
        for (byte[] a = mac.doFinal(labelSeed); out.size() < 40; a = mac.doFinal(a)) {
            mac.update(a);
            out.write(mac.doFinal(labelSeed));
        }
        // Cuts the MD5 output from 48 to 40 bytes; the SHA-1 output is already 40 bytes.
        return Arrays.copyOf(out.toByteArray(), 40);
    }
}
