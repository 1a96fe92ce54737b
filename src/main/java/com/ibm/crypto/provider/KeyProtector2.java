/*
 * Wraps private keys under a password for the key stores and unwraps them again. Both encrypt
 * entry points go through one private routine: it draws a fresh random salt, runs the JDK's
 * password-based cipher over the key's PKCS #8 encoding and wraps the result together with its
 * algorithm identifier and parameters. Decryption reverses this and rebuilds the key through a
 * KeyFactory chosen by the algorithm found inside the decrypted key info. The password is copied
 * once in the constructor and shared by every call.
 */
package com.ibm.crypto.provider;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.AlgorithmId;

/**
 * Protects private keys with a password for the key stores: each key is
 * encrypted password-based into a PKCS #8 EncryptedPrivateKeyInfo, by the
 * JDK's own PBE ciphers.
 */
final class KeyProtector2
{
    /**
     * Object identifier written into the stored algorithm identifier by encryptPrivateKeyMd5.
     */
    private static final String PBE_MD5_DES_OID = "1.2.840.113549.1.5.3";
    /**
     * Iteration count used for every key this class encrypts; it is carried in the encoded
     * parameters written with each key.
     */
    private static final int ITERATIONS = 2048;

    private final char[] password;

    KeyProtector2(char[] password)
    {
        // A null password becomes an empty one, and because the array is cloned, later changes to
        // the caller's array do not reach this object.
        this.password = (password == null) ? new char[0] : password.clone();
    }

    /**
     * Encrypts the key with PKCS #12 password-based encryption, SHA-1 and
     * three-key triple DES.
     */
    byte[] encryptPrivateKeySha3Des(PrivateKey key) throws GeneralSecurityException, IOException
    {
        return encrypt(key, "PBEWithSHA1AndDESede", PKCSOID.PBEWITHSHAAND3KEYTRIPLEDESCBC_OID, 20);
    }

    /**
     * Encrypts the key with PKCS #5 password-based encryption, MD5 and DES.
     */
    byte[] encryptPrivateKeyMd5(PrivateKey key) throws GeneralSecurityException, IOException
    {
        return encrypt(key, "PBEWithMD5AndDES", new ObjectIdentifier(PBE_MD5_DES_OID), 8);
    }

    private byte[] encrypt(PrivateKey key, String algorithm, ObjectIdentifier oid, int saltLength)
        throws GeneralSecurityException, IOException
    {
        // A fresh salt for each key, so the same key and password give different output each time;
        // its length comes from the caller, 20 or 8 bytes.
        byte[] salt = new byte[saltLength];
        JCAUtil.getSecureRandom().nextBytes(salt);
        // The cipher and the key factory are both requested from SunJCE by name; if that provider
        // is absent, getInstance throws NoSuchProviderException, which is a
        // GeneralSecurityException.
        Cipher cipher = Cipher.getInstance(algorithm, "SunJCE");
        cipher.init(Cipher.ENCRYPT_MODE,
            SecretKeyFactory.getInstance(algorithm, "SunJCE").generateSecret(new PBEKeySpec(password)),
            new PBEParameterSpec(salt, ITERATIONS));
        byte[] encrypted = cipher.doFinal(key.getEncoded());
        // The parameters are read back from the initialized cipher, so the encoded salt and
        // iteration count are exactly the ones used for this key.
        AlgorithmId algid = new AlgorithmId(oid, cipher.getParameters().getEncoded());
        return new EncryptedPrivateKeyInfo(algid, encrypted).encode();
    }

    /**
     * Decrypts a key protected by any of the encrypt methods with this password.
     */
    Key decryptPrivateKey(EncryptedPrivateKeyInfo info) throws NoSuchAlgorithmException, UnrecoverableKeyException
    {
        byte[] encoded;
        String algorithm;
        try {
            // Any failure in this block, a wrong password as well as malformed data, is reported
            // the same way, as UnrecoverableKeyException.
            encoded = info.decrypt(password);
            algorithm = new PrivateKeyInfo(encoded).getAlgorithm();
        } catch (Exception e) {
            throw new UnrecoverableKeyException("Cannot recover the key: " + e.getMessage());
        }
        try {
            // The KeyFactory comes from whichever provider the JDK ranks first for the algorithm
            // named inside the decrypted data; if none offers it, NoSuchAlgorithmException passes
            // through unchanged.
            return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(encoded));
        } catch (InvalidKeySpecException e) {
            throw new UnrecoverableKeyException(e.getMessage());
        }
    }
}
