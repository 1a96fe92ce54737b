/*
 * Tests this provider's block and stream ciphers. DES, DESede, Blowfish and RC2 are compared
 * against SunJCE and round-tripped. MARS and RC2 are checked against known answers. DCNP must
 * match DES, SEAL must round-trip and restart its key stream, and its table must match SHA-1
 * compressions read through reflection. Bad key lengths must be refused, and the tests also cover
 * key wrapping and DESede parity.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.SHA1Digest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class BlockCipherTest {

    private final Provider provider = new IBMJCE();

    /**
     * Byte i is the low eight bits of i*37+11: index 0 gives 11, and index 7 gives 270, which
     * becomes 14.
     */
    private static byte[] bytes(int length) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++)
            b[i] = (byte) (i * 37 + 11);
        return b;
    }

    // Several blocks and a final block that is not whole: the default padding fills it as the JDK's does
    @ParameterizedTest
    @CsvSource({ "DES, 8, 21", "DES, 8, 16", "DESede, 24, 21", "Blowfish, 16, 21", "RC2, 16, 21" })
    void matchesTheJdkAndRoundTrips(String name, int keyLength, int inputLength) throws Exception {
        // The same SecretKeySpec keys both providers, so any difference in output comes from the
        // ciphers.
        SecretKey key = new SecretKeySpec(bytes(keyLength), name);
        byte[] input = bytes(inputLength);

        Cipher cipher = Cipher.getInstance(name, provider);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = cipher.doFinal(input);
        Cipher jdk = Cipher.getInstance(name, "SunJCE");
        jdk.init(Cipher.ENCRYPT_MODE, key);
        // With "DES, 8, 16" the input is two whole blocks, so under the JDK's default PKCS5
        // padding a full extra block is added and both outputs must be 24 bytes.
        assertArrayEquals(jdk.doFinal(input), encrypted);

        // Reinitialising the same Cipher to decrypt also checks that the earlier encryption leaves
        // no state behind.
        cipher.init(Cipher.DECRYPT_MODE, key);
        assertArrayEquals(input, cipher.doFinal(encrypted));
    }

    // MARS known answer: zero key and block
    @Test
    void marsKnownAnswerAndRoundTrip() throws Exception {
        SecretKey key = new SecretKeySpec(new byte[16], "MARS");
        Cipher cipher = Cipher.getInstance("MARS", provider);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = cipher.doFinal(new byte[16]);
        // Only the first 16 bytes are compared, so any padding block after them does not affect
        // the known answer.
        assertEquals("dcc07b8dfb0738d6e30a22dfcf27e886", HexFormat.of().formatHex(encrypted, 0, 16));

        byte[] input = bytes(48);
        // doFinal returns the Cipher to its initialised state, so the same object encrypts again
        // without a new init.
        encrypted = cipher.doFinal(input);
        cipher.init(Cipher.DECRYPT_MODE, key);
        assertArrayEquals(input, cipher.doFinal(encrypted));
    }

    // MARS's CFB slot takes a 16-byte IV: built and keyed as Mars builds it; first block is E(IV) xor data
    @Test
    void marsFeedbackModeTakesBlockSizeIv() throws Exception {
        // With a zero IV and zero data, the output is E(0), so it must equal the ECB known answer
        // of the previous test.
        OutputFeedbackMode cfb = new OutputFeedbackMode(16);
        cfb.setBlockCipher(new MarsEngine());
        cfb.init(new SecretKeySpec(new byte[16], "MARS"), new IvParameterSpec(new byte[16]));
        byte[] out = new byte[16];
        cfb.encryptFinal(new byte[16], 0, 16, out, 0);
        assertEquals("dcc07b8dfb0738d6e30a22dfcf27e886", HexFormat.of().formatHex(out));
    }

    // RFC 2268: 8 zero key bytes, 63 effective key bits
    @Test
    void rc2EffectiveKeyBits() throws Exception {
        Cipher cipher = Cipher.getInstance("RC2", provider);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[8], "RC2"), new RC2ParameterSpec(63));
        // Only the first eight bytes are compared, leaving out anything the padding adds.
        assertEquals("ebb773f993278eff", HexFormat.of().formatHex(cipher.doFinal(new byte[8]), 0, 8));
    }

    @Test
    void dcnpIsDes() throws Exception {
        SecretKey key = new SecretKeySpec(bytes(8), "DES");
        Cipher des = Cipher.getInstance("DES", provider);
        Cipher dcnp = Cipher.getInstance("DCNP", provider);
        des.init(Cipher.ENCRYPT_MODE, key);
        dcnp.init(Cipher.ENCRYPT_MODE, key);
        // Same key and the same 20-byte input, so equal outputs show DCNP runs DES with the same
        // defaults.
        assertArrayEquals(des.doFinal(bytes(20)), dcnp.doFinal(bytes(20)));
    }

    @Test
    void sealRoundTripWithItsOwnKey() throws Exception {
        // The key comes from the provider's own generator, which gives the 20-byte SEAL key.
        SecretKey key = KeyGenerator.getInstance("SEAL", provider).generateKey();
        Cipher cipher = Cipher.getInstance("SEAL", provider);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = cipher.doFinal(bytes(100));
        // a doFinal with no input also starts the key stream over
        cipher.update(bytes(100));
        cipher.doFinal();
        // The third run equals the first only if the empty doFinal restarted the key stream.
        assertArrayEquals(encrypted, cipher.doFinal(bytes(100)));
        cipher.init(Cipher.DECRYPT_MODE, key);
        assertArrayEquals(bytes(100), cipher.doFinal(encrypted));
    }

    // SEAL table words are SHA-1 compressions chained from the key words: the first five are
    // the compression of the all-zero block
    @Test
    void sealTableIsSha1Compression() throws Exception {
        SecretKey key = KeyGenerator.getInstance("SEAL", provider).generateKey();
        // The Seal object is made through its service so engineInit can be called on it directly
        // and its private table read.
        Seal seal = (Seal) provider.getService("Cipher", "SEAL").newInstance(null);
        seal.engineInit(Cipher.ENCRYPT_MODE, key, (SecureRandom) null);
        Field field = Seal.class.getDeclaredField("tableL");
        field.setAccessible(true);
        // Reflection reads the private tableL array after engineInit has filled it.
        int[] table = (int[]) field.get(seal);

        // BouncyCastle's SHA-1 state: chaining words big-endian from byte 16
        byte[] state = new SHA1Digest().getEncodedState();
        ByteBuffer.wrap(state, 16, 20).asIntBuffer()
            .put(ByteBuffer.wrap(key.getEncoded()).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer());
        SHA1Digest sha1 = new SHA1Digest(state);
        // One compression of a 64-byte zero block from the key-seeded state gives the words to
        // compare.
        sha1.update(new byte[64], 0, 64);
        IntBuffer h = ByteBuffer.wrap(sha1.getEncodedState(), 16, 20).asIntBuffer();
        // Only the first five table words are checked, the output of that single compression.
        for (int i = 0; i < 5; i++)
            assertEquals(h.get(i), table[i]);
    }

    @ParameterizedTest
    @CsvSource({ "DES, 7", "DESede, 16", "Blowfish, 3", "RC2, 129", "MARS, 12" })
    void wrongKeyLengthRefused(String name, int keyLength) throws Exception {
        Cipher cipher = Cipher.getInstance(name, provider);
        Key key = new SecretKeySpec(bytes(keyLength), name);
        assertThrows(InvalidKeyException.class, () -> cipher.init(Cipher.ENCRYPT_MODE, key));
    }

    @Test
    void wrapAndUnwrapSecretKey() throws Exception {
        SecretKey kek = new SecretKeySpec(bytes(24), "DESede");
        SecretKey key = new SecretKeySpec(bytes(16), "AES");
        Cipher cipher = Cipher.getInstance("DESede", provider);
        cipher.init(Cipher.WRAP_MODE, kek);
        byte[] wrapped = cipher.wrap(key);
        cipher.init(Cipher.UNWRAP_MODE, kek);
        // SecretKeySpec equality compares algorithm and key bytes, so unwrap must return the 16
        // bytes under the name "AES".
        assertEquals(key, cipher.unwrap(wrapped, "AES", Cipher.SECRET_KEY));
    }

    @Test
    void desedeKeysHaveDesParity() throws Exception {
        byte[] key = KeyGenerator.getInstance("DESede", provider).generateKey().getEncoded();
        assertEquals(24, key.length);
        for (byte b : key)
            assertEquals(1, Integer.bitCount(b & 0xff) % 2, Arrays.toString(key));
    }
}
