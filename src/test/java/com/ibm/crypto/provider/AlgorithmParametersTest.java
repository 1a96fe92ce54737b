/*
 * Checks this provider's AlgorithmParameters against the JDK's for Blowfish, DESede, DSA and PBE.
 * Each spec is encoded by both implementations and the bytes must match; the JDK's encoding is
 * then decoded by this provider and encoded again, which must give back the same bytes. A second
 * test feeds malformed encodings and expects init to throw IOException.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.util.HexFormat;
import java.util.stream.Stream;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.MethodSource;

class AlgorithmParametersTest {

    /**
     * The provider object is created directly and passed to getInstance, so the tests do not
     * depend on it being registered.
     */
    private final Provider provider = new IBMJCE();

    static Stream<Arguments> parameters() {
        // One eight-byte array serves as the IV for Blowfish and DESede and as the PBE salt.
        byte[] eight = HexFormat.of().parseHex("0102030405060708");
        // In the DSA values, 47 divides 282, so q divides p minus 1; PBE uses an iteration count
        // of 2048.
        return Stream.of(Arguments.of("Blowfish", new IvParameterSpec(eight)),
            Arguments.of("DESede", new IvParameterSpec(eight)),
            Arguments.of("DSA", new DSAParameterSpec(BigInteger.valueOf(283), BigInteger.valueOf(47), BigInteger.valueOf(60))),
            Arguments.of("PBE", new PBEParameterSpec(eight, 2048)));
    }

    // same encoding as the JDK's, and the JDK's encoding decodes to the same parameters
    @ParameterizedTest
    @MethodSource("parameters")
    void encodeAndDecodeAsTheJdk(String name, AlgorithmParameterSpec spec) throws Exception {
        // Without a provider argument, getInstance picks the JDK's implementation, which is the
        // reference.
        AlgorithmParameters jdk = AlgorithmParameters.getInstance(name);
        jdk.init(spec);
        AlgorithmParameters encoder = AlgorithmParameters.getInstance(name, provider);
        encoder.init(spec);
        assertArrayEquals(jdk.getEncoded(), encoder.getEncoded());

        AlgorithmParameters decoder = AlgorithmParameters.getInstance(name, provider);
        // Decoding is checked by re-encoding: if any field were misread, this provider's encoding
        // would differ from the JDK's bytes.
        decoder.init(jdk.getEncoded());
        assertArrayEquals(jdk.getEncoded(), decoder.getEncoded());
    }

    @ParameterizedTest
    @CsvSource({ "Blowfish, 040401020304", "DESede, 02020102", "DESede, 0408010203040506070800",
        "DSA, 3006020101020102", "DSA, 0409020101020102020103", "PBE, 0406040100020101", "PBE, 30080401000201010500" })
    void malformedEncodingsAreRefused(String name, String hex) throws Exception {
        AlgorithmParameters params = AlgorithmParameters.getInstance(name, provider);
        // Each encoding must fail in init with IOException; a different exception type, or
        // acceptance, fails the test.
        assertThrows(IOException.class, () -> params.init(HexFormat.of().parseHex(hex)));
    }
}
