/*
 * Tests this provider's DH and ECDH key agreement and its DH and EC key factories. The shared
 * inputs come from the JDK: DH parameters from a 2048-bit SunJCE pair and two secp256r1 pairs from
 * SunEC, made once. Secrets must match in both directions and match the JDK's. A DH public value
 * of 1 and an EC point off the curve are both accepted by the key factory but must be refused by
 * doPhase. Keys must also round-trip through the JDK's factories by their encodings.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KeyAgreementTest {

    private static DHParameterSpec dhParams;
    private static KeyPair ecA;
    private static KeyPair ecB;
    private final Provider provider = new IBMJCE();

    @BeforeAll
    static void parameters() throws Exception {
        KeyPairGenerator dh = KeyPairGenerator.getInstance("DH", "SunJCE");
        dh.initialize(2048);
        // Only the group parameters are kept; this provider's generator makes its own pairs from
        // them.
        dhParams = ((DHPublicKey) dh.generateKeyPair().getPublic()).getParams();
        KeyPairGenerator ec = KeyPairGenerator.getInstance("EC", "SunEC");
        ec.initialize(new ECGenParameterSpec("secp256r1"));
        ecA = ec.generateKeyPair();
        ecB = ec.generateKeyPair();
    }

    /**
     * One doPhase marked last, then generateSecret; init is called on every use, so one
     * KeyAgreement can serve both parties in turn.
     */
    private static byte[] agree(KeyAgreement agreement, Key mine, Key theirs) throws Exception {
        agreement.init(mine);
        agreement.doPhase(theirs, true);
        return agreement.generateSecret();
    }

    @Test
    void dhPartiesAgreeWithEachOtherAndTheJdk() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DH", provider);
        generator.initialize(dhParams);
        KeyPair a = generator.generateKeyPair();
        KeyPair b = generator.generateKeyPair();
        KeyAgreement agreement = KeyAgreement.getInstance("DH", provider);

        byte[] secret = agree(agreement, a.getPrivate(), b.getPublic());
        // Swapping which private key and which public key are used must give the same secret, the
        // basic DH property.
        assertArrayEquals(secret, agree(agreement, b.getPrivate(), a.getPublic()));
        assertArrayEquals(secret, agree(KeyAgreement.getInstance("DH", "SunJCE"), a.getPrivate(), b.getPublic()));
    }

    @Test
    void ecdhMatchesTheJdkOnSecp256r1() throws Exception {
        KeyFactory factory = KeyFactory.getInstance("EC", provider);
        // The JDK keys pass through this provider's EC factory, so the agreement runs on keys of
        // this provider's own classes.
        PrivateKey a = factory.generatePrivate(new PKCS8EncodedKeySpec(ecA.getPrivate().getEncoded()));
        PublicKey b = factory.generatePublic(new X509EncodedKeySpec(ecB.getPublic().getEncoded()));

        byte[] secret = agree(KeyAgreement.getInstance("ECDH", provider), a, b);
        assertArrayEquals(agree(KeyAgreement.getInstance("ECDH", "SunEC"), ecA.getPrivate(), ecB.getPublic()), secret);
    }

    @Test
    void dhPublicValueOutOfRangeRefused() throws Exception {
        KeyFactory factory = KeyFactory.getInstance("DH", provider);
        // The factory accepts y = 1; with that value every private exponent, here 10, would give
        // the secret 1, so the refusal is expected at doPhase.
        PublicKey one = factory.generatePublic(new DHPublicKeySpec(BigInteger.ONE, dhParams.getP(), dhParams.getG()));
        PrivateKey x = factory.generatePrivate(new DHPrivateKeySpec(BigInteger.TEN, dhParams.getP(), dhParams.getG()));
        KeyAgreement agreement = KeyAgreement.getInstance("DH", provider);
        agreement.init(x);
        assertThrows(InvalidKeyException.class, () -> agreement.doPhase(one, true));
    }

    @Test
    void pointNotOnTheCurveRefused() throws Exception {
        ECParameterSpec params = ((ECPublicKey) ecA.getPublic()).getParams();
        // The point (1, 1) does not satisfy the secp256r1 equation, but the factory still builds
        // the key; the check must happen in doPhase.
        PublicKey off = KeyFactory.getInstance("EC", provider)
            .generatePublic(new ECPublicKeySpec(new ECPoint(BigInteger.ONE, BigInteger.ONE), params));
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH", provider);
        // init takes the JDK's private key directly, so this agreement also accepts a key of
        // another provider.
        agreement.init(ecA.getPrivate());
        assertThrows(InvalidKeyException.class, () -> agreement.doPhase(off, true));
    }

    // Keys made from specs and from encodings; the JDK's factories read the encodings back
    @Test
    void dhAndEcKeyFactoriesInteroperateWithTheJdk() throws Exception {
        KeyFactory dh = KeyFactory.getInstance("DH", provider);
        DHPublicKey dhPublic = (DHPublicKey) dh.generatePublic(new DHPublicKeySpec(BigInteger.valueOf(12345), dhParams.getP(), dhParams.getG()));
        DHPrivateKey dhPrivate = (DHPrivateKey) dh.generatePrivate(new DHPrivateKeySpec(BigInteger.valueOf(6789), dhParams.getP(), dhParams.getG()));
        assertEquals(dhPublic.getY(), ((DHPublicKey) readBack("DH", dh, dhPublic)).getY());
        assertEquals(dhPrivate.getX(), ((DHPrivateKey) readBack("DH", dh, dhPrivate)).getX());
        // The group prime must survive the round trip along with the private value.
        assertEquals(dhParams.getP(), ((DHPrivateKey) readBack("DH", dh, dhPrivate)).getParams().getP());

        KeyFactory ec = KeyFactory.getInstance("EC", provider);
        ECPublicKey ecPublic = (ECPublicKey) ecA.getPublic();
        ECPrivateKey ecPrivate = (ECPrivateKey) ecA.getPrivate();
        PublicKey ours = ec.generatePublic(new ECPublicKeySpec(ecPublic.getW(), ecPublic.getParams()));
        PrivateKey oursPrivate = ec.generatePrivate(new ECPrivateKeySpec(ecPrivate.getS(), ecPrivate.getParams()));
        assertEquals(ecPublic.getW(), ((ECPublicKey) readBack("EC", ec, ours)).getW());
        assertEquals(ecPrivate.getS(), ((ECPrivateKey) readBack("EC", ec, oursPrivate)).getS());
    }

    // The JDK's factory reads our encoding; ours reads the JDK's encoding of the result
    private static Key readBack(String algorithm, KeyFactory ours, Key key) throws Exception {
        // SunJCE holds the JDK's DH factory and SunEC its EC factory.
        KeyFactory jdk = KeyFactory.getInstance(algorithm, "DH".equals(algorithm) ? "SunJCE" : "SunEC");
        if (key instanceof PublicKey) {
            // The JDK decodes this provider's encoding and encodes it again; this provider must
            // then decode the JDK's bytes.
            KeySpec spec = new X509EncodedKeySpec(jdk.generatePublic(new X509EncodedKeySpec(key.getEncoded())).getEncoded());
            return ours.generatePublic(spec);
        }
        KeySpec spec = new PKCS8EncodedKeySpec(jdk.generatePrivate(new PKCS8EncodedKeySpec(key.getEncoded())).getEncoded());
        return ours.generatePrivate(spec);
    }
}
