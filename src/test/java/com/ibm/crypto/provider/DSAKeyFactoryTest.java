/*
 * Checks this provider's DSA key factory against the JDK's. One JDK 2048-bit pair is made once and
 * shared by the tests. Keys built from the JDK's specs must survive a trip through their own X.509
 * and PKCS#8 encodings with equal values and identical bytes. The JDK must read those encodings
 * back as keys equal to its originals. Malformed encodings must be refused.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HexFormat;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class DSAKeyFactoryTest {

    private static KeyPair jdkPair;
    private final Provider provider = new IBMJCE();

    /**
     * The key pair is generated once for the class and shared by every test.
     */
    @BeforeAll
    static void generate() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
        generator.initialize(2048);
        jdkPair = generator.generateKeyPair();
    }

    @Test
    void keysFromSpecsAndFromTheirEncodingsAgree() throws Exception {
        KeyFactory jdk = KeyFactory.getInstance("DSA");
        // Specs come from the JDK's factory, so the values fed in match a known-good key pair.
        DSAPublicKeySpec pubSpec = jdk.getKeySpec(jdkPair.getPublic(), DSAPublicKeySpec.class);
        DSAPrivateKeySpec privSpec = jdk.getKeySpec(jdkPair.getPrivate(), DSAPrivateKeySpec.class);
        KeyFactory factory = KeyFactory.getInstance("DSA", provider);

        DSAPublicKey pub = (DSAPublicKey) factory.generatePublic(pubSpec);
        DSAPrivateKey priv = (DSAPrivateKey) factory.generatePrivate(privSpec);
        assertEquals("DSA", pub.getAlgorithm());
        assertEquals("X.509", pub.getFormat());
        assertEquals("PKCS#8", priv.getFormat());

        // Decoding the provider's own encodings must give back the spec values and re-encode to
        // the same bytes.
        DSAPublicKey pubAgain = (DSAPublicKey) factory.generatePublic(new X509EncodedKeySpec(pub.getEncoded()));
        DSAPrivateKey privAgain = (DSAPrivateKey) factory.generatePrivate(new PKCS8EncodedKeySpec(priv.getEncoded()));
        assertEquals(pubSpec.getY(), pubAgain.getY());
        assertEquals(pubSpec.getP(), pubAgain.getParams().getP());
        assertEquals(privSpec.getX(), privAgain.getX());
        assertEquals(privSpec.getG(), privAgain.getParams().getG());
        assertArrayEquals(pub.getEncoded(), pubAgain.getEncoded());
        assertArrayEquals(priv.getEncoded(), privAgain.getEncoded());
    }

    @Test
    void encodingsAreReadByTheJdk() throws Exception {
        KeyFactory jdk = KeyFactory.getInstance("DSA");
        KeyFactory factory = KeyFactory.getInstance("DSA", provider);
        byte[] pub = factory.generatePublic(jdk.getKeySpec(jdkPair.getPublic(), DSAPublicKeySpec.class)).getEncoded();
        byte[] priv = factory.generatePrivate(jdk.getKeySpec(jdkPair.getPrivate(), DSAPrivateKeySpec.class)).getEncoded();

        // Equality with the original JDK keys shows the encodings carry the same values the JDK
        // generated.
        assertEquals(jdkPair.getPublic(), jdk.generatePublic(new X509EncodedKeySpec(pub)));
        assertEquals(jdkPair.getPrivate(), jdk.generatePrivate(new PKCS8EncodedKeySpec(priv)));
    }

    // truncated, not a SEQUENCE, empty SEQUENCE, DSA key with empty key bits
    @ParameterizedTest
    @ValueSource(strings = { "3005020101", "020100", "3000", "300e300906072a8648ce380401030100" })
    void malformedEncodingsAreRefused(String hex) throws Exception {
        KeyFactory factory = KeyFactory.getInstance("DSA", provider);
        byte[] encoded = HexFormat.of().parseHex(hex);
        // Each input must fail both as a public and as a private encoding, and as
        // InvalidKeySpecException rather than some other exception.
        assertThrows(InvalidKeySpecException.class, () -> factory.generatePublic(new X509EncodedKeySpec(encoded)));
        assertThrows(InvalidKeySpecException.class, () -> factory.generatePrivate(new PKCS8EncodedKeySpec(encoded)));
    }
}
