/*
 * Checks RSACore.rsa against plain BigInteger arithmetic, using a fresh 2048-bit key pair from the
 * default provider. The public operation must equal m^e mod n. The private operation must give m
 * back both with the CRT key and with a key built from only the modulus and private exponent.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyPair;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateKeySpec;

import org.junit.jupiter.api.Test;

class RSACoreTest {

    @Test
    void rawRsaWithAndWithoutCrtMatchesModPow() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
        RSAPrivateCrtKey crt = (RSAPrivateCrtKey) pair.getPrivate();
        // A key built from only the modulus and private exponent has no CRT values, so RSACore is
        // run on a second kind of private key besides the CRT one.
        RSAPrivateKey plain = (RSAPrivateKey) KeyFactory.getInstance("RSA")
            .generatePrivate(new RSAPrivateKeySpec(crt.getModulus(), crt.getPrivateExponent()));
        BigInteger n = pub.getModulus();
        // m has 32 hex digits, or 128 bits, far below the 2048-bit modulus. Its top byte is 0x12,
        // so toByteArray gives exactly 16 bytes with no extra sign byte.
        BigInteger m = new BigInteger("1234567890abcdef1234567890abcdef", 16);
        byte[] msg = m.toByteArray();

        // The result is read as unsigned so that a high first byte cannot turn it negative before
        // the comparison with modPow.
        BigInteger c = new BigInteger(1, RSACore.rsa(msg, pub));
        assertEquals(m.modPow(pub.getPublicExponent(), n), c);
        for (int i = 0; i < 2; i++) {
            // twice, so that the cached blinding factors are used again
            assertEquals(m, new BigInteger(1, RSACore.rsa(c.toByteArray(), crt)));
            assertEquals(m, new BigInteger(1, RSACore.rsa(c.toByteArray(), plain)));
        }
    }
}
