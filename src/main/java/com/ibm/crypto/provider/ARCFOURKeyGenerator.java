package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Implements the <i>ARCFOUR</i> KeyGenerator engine.
 *
 */

public final class ARCFOURKeyGenerator extends KeyGeneratorSpi {

    /** Private AESKeyGenerator instance; all methods are delegated to it */
    private AESKeyGenerator generator;
    
    private static final String strings[];
    static 
    { 
        // messages are stored XOR-masked and unmasked at class load
        String sa[] = new String[3];
        for (int i = 0; i < sa.length; i++)
        {
            char ac[] = "".toCharArray();
            for (int k = 0; k < ac.length; k++)
            { 
                char c = ac[k];
                byte byte0;
                switch(k % 5)
                { 
                case 0:
                    byte0 = 4;
                    break;

                case 1:
                    byte0 = 18;
                    break;

                case 2:
                    byte0 = 24;
                    break;

                case 3:
                    byte0 = 79;
                    break;

                default:
                    byte0 = 40;
                    break;
                }
                ac[k] = (char)(byte0 ^ c);
            }
            sa[i] = (new String(ac)).intern();
        }
        strings = sa;
    }


    //********************************   constructors   *****************************

    /**
     * Constructor validates caller's credentials.
     */
    public ARCFOURKeyGenerator() 
    { 
        if (IBMJCE.verifyClass(getClass()) == false)
            throw new SecurityException(strings[0]);
        generator = new AESKeyGenerator(strings[1], 16);
    }


    //********************************   initialization methods   *******************

    /**
     * Initialize this KeyGenerator.
     * @param random to use as the source of randomness.
     */
    protected void engineInit(java.security.SecureRandom random) 
    {
       generator.engineInit(random);
    }

    /**
     * Initialization with parameters is not supported.
     * @param params ignored.
     * @param random ignored.
     * @throws InvalidAlgorithmParameterException always.
     */
    protected void engineInit(java.security.spec.AlgorithmParameterSpec params, 
                              java.security.SecureRandom random)
        throws InvalidAlgorithmParameterException 
    {
        throw new InvalidAlgorithmParameterException(strings[2]);
    }


    /**
     * Initializes the KeyGenerator with a keysize.
     * @param keysize is the key size expressed in number of bits.
     * @param random is the source of randomness to derive the target key.
     */
    protected void engineInit(int keysize, java.security.SecureRandom random) 
    {
        generator.engineInit(keysize, random);
    }


    //********************************   key generation methods   *******************

    /**
     * Generates a secret key.
     */
    protected SecretKey engineGenerateKey() 
    {
        return generator.engineGenerateKey();
    }

}
