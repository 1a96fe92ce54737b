/*
 * Builds the provider's table of services. The constructor maps each type and algorithm name,
 * stored under the key "Type.Algorithm", to the fully qualified name of an implementing class in
 * this package, so the JDK's framework can find and load the engine when an application asks this
 * provider for that algorithm. Two static helpers serve the engine classes: one decides which
 * classes count as part of the provider, the other reads a system property that switches AES
 * hardware tracing on.
 */
package com.ibm.crypto.provider;

import java.security.Provider;

/**
 * The provider: registers the engine classes of this package with the
 * JDK's cryptography framework.
 */
public final class IBMJCE extends Provider
{
    /**
     * Provider is serializable through its Properties base, so a fixed value keeps the serialized
     * class version stable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Prefix joined to every short class name in add and to the tracing property name; it ends
     * with a dot so a short name can follow it directly.
     */
    private static final String PACKAGE = "com.ibm.crypto.provider.";

    public IBMJCE()
    {
        // Provider name, version string and the description shown to users; applications select
        // this provider by the name given first here.
        super("IBMJCE", "1.0", "Cryptography provider: ciphers, MACs, key generators, key factories, "
            + "signatures, key agreements, parameters, secure random and key stores");

        // Each add registers one entry; this one stores the key "Cipher.AES" with the value
        // "com.ibm.crypto.provider.AESCipher".
        add("Cipher", "AES", "AESCipher");
        // A key with a slash names an algorithm with a fixed mode; for a transformation naming
        // GCM, the framework tries such keys before the bare "Cipher.AES" entry.
        add("Cipher", "AES/GCM", "AESGCMCipher");
        add("Cipher", "AESCipherInHardware", "AESCipherInHardware");
        add("Cipher", "AESWrap", "AESWrapCipher");
        add("Cipher", "DES", "DESCipher");
        add("Cipher", "DESede", "DESedeCipher");
        add("Cipher", "DCNP", "DCNP");
        add("Cipher", "Blowfish", "BlowfishCipher");
        add("Cipher", "RC2", "RC2");
        add("Cipher", "MARS", "Mars");
        add("Cipher", "SEAL", "Seal");
        add("Cipher", "ElGamal", "ELGamalCipher");
        add("Cipher", "ARCFOUR", "ARCFOUR");
        add("Cipher", "RC4", "RC4");
        add("Cipher", "PBEWithMD2AndDES", "PBEWithMD2AndDESCipher");
        add("Cipher", "PBVFfttDF7OsjBG6", "PBVFfttDF7OsjBG6");
        add("Cipher", "PBEWithMD2AndTripleDES", "PBEWithMD2AndTripleDESCipher");
        add("Cipher", "PBEWithMD5AndDES", "PBEWithMD5AndDESCipher");
        add("Cipher", "PBLCznhYA3LepBW7", "PBLCznhYA3LepBW7");
        add("Cipher", "PBEWithSHA1AndDES", "PBEWithSHA1AndDESCipher");
        add("Cipher", "PBXIaaaIMZ1RvuNG1", "PBXIaaaIMZ1RvuNG1");
        add("Cipher", "PBEWithSHA1AndTripleDES", "PBEWithSHA1AndTripleDESCipher");
        add("Cipher", "PBEWithSHAAnd128BitRC2", "PBEWithSHAAnd128BitRC2");
        add("Cipher", "PBEWithSHAAnd128BitRC4", "PBEWithSHAAnd128BitRC4");
        add("Cipher", "PBEWithSHAAnd2KeyTripleDES", "PBEWithSHAAnd2KeyTripleDESCipher");
        add("Cipher", "PBEWithSHAAnd3KeyTripleDES", "PBEWithSHAAnd3KeyTripleDESCipher");
        add("Cipher", "PBEWithSHAAnd40BitRC2", "PBEWithSHAAnd40BitRC2");
        add("Cipher", "PBEWithSHAAnd40BitRC4", "PBEWithSHAAnd40BitRC4");

        // The values are only class names, so a named class has to exist in this package; it is
        // resolved when the service is first requested, not here.
        add("Mac", "HmacMD2", "HmacMD2");
        add("Mac", "HmacSHA1", "HmacSHA1");
        add("Mac", "HmacSHA224", "HmacSHA224");
        add("Mac", "HmacSHA256", "HmacSHA256");
        add("Mac", "HmacSHA384", "HmacSHA384");

        add("KeyGenerator", "DESede", "DESedeKeyGenerator");
        add("KeyGenerator", "Blowfish", "BlowfishKeyGenerator");
        add("KeyGenerator", "SEAL", "SealKeyGenerator");
        add("KeyGenerator", "ARCFOUR", "ARCFOURKeyGenerator");
        add("KeyGenerator", "RC4", "RC4KeyGenerator");
        add("KeyGenerator", "HmacMD2", "HmacMD2KeyGenerator");
        add("KeyGenerator", "HmacMD5", "HmacMD5KeyGenerator");
        add("KeyGenerator", "HmacSHA1", "HmacSHA1KeyGenerator");
        add("KeyGenerator", "HmacSHA224", "HmacSHA224KeyGenerator");
        add("KeyGenerator", "HmacSHA256", "HmacSHA256KeyGenerator");
        add("KeyGenerator", "HmacSHA384", "HmacSHA384KeyGenerator");
        add("KeyGenerator", "TlsRsaPremasterSecretGenerator", "TlsRsaPremasterSecretGenerator");
        add("KeyGenerator", "TlsMasterSecretGenerator", "TlsMasterSecretGenerator");
        // A '$' in the value is the binary name of a nested class, the form the class loader
        // expects, so these resolve to classes inside TlsPrfKeyGenerator.
        add("KeyGenerator", "TlsPrf", "TlsPrfKeyGenerator$TlsPrf");
        add("KeyGenerator", "Tls12Prf", "TlsPrfKeyGenerator$Tls12Prf");

        add("KeyFactory", "DH", "DHKeyFactory");
        add("KeyFactory", "DSA", "DSAKeyFactory");
        add("KeyFactory", "EC", "ECKeyFactory");
        add("KeyFactory", "RSA", "RSAKeyFactory");

        add("KeyPairGenerator", "DH", "DHKeyPairGenerator");
        add("KeyPairGenerator", "DSA", "DSAKeyPairGenerator");

        add("KeyAgreement", "DH", "DHKeyAgreement");
        add("KeyAgreement", "ECDH", "ECDHKeyAgreement");

        add("Signature", "SHA1withDSA", "SHA1withDSA");
        add("Signature", "DatawithDSA", "DatawithDSA");
        add("Signature", "SHA1withECDSA", "SHA1withECDSA");
        add("Signature", "SHA3withECDSA", "SHA3withECDSA");
        add("Signature", "SHA5withECDSA", "SHA5withECDSA");
        add("Signature", "RSASSA-PSS", "RSAPSSSignature");

        add("AlgorithmParameters", "Blowfish", "BlowfishParameters");
        add("AlgorithmParameters", "DESede", "DESedeParameters");
        add("AlgorithmParameters", "DSA", "DSAParameters");
        add("AlgorithmParameters", "PBE", "PBEParameters");

        add("SecretKeyFactory", "RC4", "RC4SecretKeyFactory");
        // Each password-based key factory is a nested class of PBEKeyFactory, one per algorithm
        // name, named the same way as the TLS PRF entries above.
        add("SecretKeyFactory", "PBEWithMD2AndDES", "PBEKeyFactory$PBEWithMD2AndDES");
        add("SecretKeyFactory", "PBVFfttDF7OsjBG6", "PBEKeyFactory$PBVFfttDF7OsjBG6");
        add("SecretKeyFactory", "PBEWithMD2AndTripleDES", "PBEKeyFactory$PBEWithMD2AndTripleDES");
        add("SecretKeyFactory", "PBEWithMD5AndDES", "PBEKeyFactory$PBEWithMD5AndDES");
        add("SecretKeyFactory", "PBLCznhYA3LepBW7", "PBEKeyFactory$PBLCznhYA3LepBW7");
        add("SecretKeyFactory", "PBEWithSHA1AndDES", "PBEKeyFactory$PBEWithSHA1AndDES");
        add("SecretKeyFactory", "PBXIaaaIMZ1RvuNG1", "PBEKeyFactory$PBXIaaaIMZ1RvuNG1");
        add("SecretKeyFactory", "PBEWithSHA1AndTripleDES", "PBEKeyFactory$PBEWithSHA1AndTripleDES");
        add("SecretKeyFactory", "PBEWithSHAAnd128BitRC2", "PBEKeyFactory$PBEWithSHAAnd128BitRC2");
        add("SecretKeyFactory", "PBEWithSHAAnd128BitRC4", "PBEKeyFactory$PBEWithSHAAnd128BitRC4");
        add("SecretKeyFactory", "PBEWithSHAAnd2KeyTripleDES", "PBEKeyFactory$PBEWithSHAAnd2KeyTripleDES");
        add("SecretKeyFactory", "PBEWithSHAAnd3KeyTripleDES", "PBEKeyFactory$PBEWithSHAAnd3KeyTripleDES");
        add("SecretKeyFactory", "PBEWithSHAAnd40BitRC2", "PBEKeyFactory$PBEWithSHAAnd40BitRC2");
        add("SecretKeyFactory", "PBEWithSHAAnd40BitRC4", "PBEKeyFactory$PBEWithSHAAnd40BitRC4");
        add("SecretKeyFactory", "PKCS5DerivedKeyFactory", "PKCS5DerivedKeyFactory");

        add("KeyStore", "PKCS12", "PKCS12KeyStore");
        add("KeyStore", "PKCS12KeyStoreS", "PKCS12KeyStoreS");
        add("KeyStore", "PKVW15CzrYynwvR1", "PKVW15CzrYynwvR1");
        add("KeyStore", "JceRACFKeyStore", "JceRACFKeyStore");

        add("SecureRandom", "HASHDRBG", "HASHDRBG");
        add("SecureRandom", "SHA5DRBG", "SHA5DRBG");

        add("AlgorithmParameterGenerator", "DH", "DHParameterGenerator");
        add("AlgorithmParameterGenerator", "DSA", "DSAParameterGenerator");
    }

    /**
     * Writes a single property entry into the Provider's own map; a second add with the same type
     * and algorithm replaces the earlier class name rather than adding another.
     */
    private void add(String type, String algorithm, String className)
    {
        put(type + "." + algorithm, PACKAGE + className);
    }

    /**
     * Answers whether a class may be instantiated as part of this provider:
     * true only for a class of this provider's own package loaded by the
     * provider's own class loader.
     */
    static boolean verifyClass(Class<?> c)
    {
        // The loader is compared by identity as well as the package name, so a class of the same
        // package name defined by another loader is refused; null returns false before either
        // call.
        return c != null && c.getClassLoader() == IBMJCE.class.getClassLoader()
            && c.getPackageName().equals(IBMJCE.class.getPackageName());
    }

    /**
     * Answers whether the AES hardware tracing is switched on by the
     * system property <code>com.ibm.crypto.provider.AESNITrace</code>.
     */
    static boolean isAESNITracingOn()
    {
        // Boolean.getBoolean is true only when the property exists and equals "true" ignoring
        // case; unset, empty or any other value gives false, and the property is read on every
        // call, so a change takes effect at once.
        return Boolean.getBoolean(PACKAGE + "AESNITrace");
    }
}
