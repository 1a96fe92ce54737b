package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
  * This class generates secret keys for the HmacSHA1
  * message authentication code algorithm.
  */
public final class HmacSHA1KeyGenerator extends KeyGeneratorSpi {

    private java.security.SecureRandom random = null;

    // default keysize is 512 bits
    private int keyLength = 64;

    /**
      * Basic constructor.
      */
    public HmacSHA1KeyGenerator() {

        if (!IBMJCE.verifyClass(getClass()))
            throw new SecurityException(strings[3]);

    }

    /**
      * Initializes the key generator with a random number source.
      * <p>
      * @param random            a random number source.
      */
    protected void engineInit(java.security.SecureRandom random) {
        this.random = random;
    }

    /**
      * Initializes the key generator with an algorithm parameters
      * set and a random number source.
      * <p>
      * This method always throws an InvalidAlgorithmParameterException
      * since no parameterSpec currently exists for a HmacSHA1
      * key generator.
      * <p>
      * @param params             the algorithm parameter set.
      * @param random             the random number source.
      *
      * @exception InvalidAlgorithmParameterException 
      *            if the parameter set is inappropriate.
      */
    protected void engineInit(AlgorithmParameterSpec params, 
                              java.security.SecureRandom random)
        throws InvalidAlgorithmParameterException {

        throw new InvalidAlgorithmParameterException(strings[2]);
    }

    /**
      * Initializes the key generator for a determined keysize and
      * with a random number source.
      * <p>
      * @param keysize            the keysize (in bits).
      * @param random             the random number source.
      */
    protected void engineInit(int keysize, 
                              java.security.SecureRandom random) {
        keyLength = (keysize + 7) / 8;
        engineInit(random);
    }

    /**
      * Creates the key.
      * <p>
      * @return the new key.
      */
    protected SecretKey engineGenerateKey() {

        if (random == null) {

            try {
                random = java.security.SecureRandom.getInstance(strings[1]);
            } catch (NoSuchAlgorithmException e) {
                random = new java.security.SecureRandom();
            }

        }

        byte[] kInfo = new byte[keyLength];
        random.nextBytes(kInfo);

        return new SecretKeySpec(kInfo, strings[0]);

    }


    private static final String[] strings;

    static {
        String[] s = new String[4];
        s[0]=decode("");
        s[1]=decode("");
        s[2]=decode("");
        s[3]=decode("");
        strings = s;
    }

    // Decodes an obfuscated string literal.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 70;
                    break;
                case 1:
                    key = 115;
                    break;
                case 2:
                    key = 60;
                    break;
                case 3:
                    key = 57;
                    break;
                default:
                    key = 104;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return (new String(chars)).intern();
    }
}
