package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Implements construction of a Blowfish key.
 *
 */
public final class BlowfishKeyGenerator extends KeyGeneratorSpi 
{

    /** Private <code>SecureRandom</code> field. */
    private java.security.SecureRandom random = null;

    /** Size of key to generate in bytes. */
    private int keySize = 16;


    private static final String strings[];
    static 
    { 
        // messages are stored XOR-masked and unmasked at class load
        String sa[] = new String[5];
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
                    byte0 = 43;
                    break;

                case 1:
                    byte0 = 36;
                    break;

                case 2:
                    byte0 = 53;
                    break;

                case 3:
                    byte0 = 31;
                    break;

                default:
                    byte0 = 80;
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
    public BlowfishKeyGenerator()
    { 
        if (IBMJCE.verifyClass(getClass()) == false)
            throw new SecurityException(strings[4]);
    }

    //********************************   initialization methods   *******************  

    /**
     * Initialize this KeyGenerator.
     * @param random to use as the source of randomness.
     */
    protected void engineInit(java.security.SecureRandom random) 
    {
        this.random = random;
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
        throw new InvalidAlgorithmParameterException(strings[1]);
    }


    /**
     * Initializes the KeyGenerator with a keysize.
     * @param keysize can be anything in the range 32 to 448, but must be a multiple of 8.
     * @param random is the source of randomness to derive the target key.
     */
    protected void engineInit(int keysize, java.security.SecureRandom random) 
    {
        if ((keysize % 8 == 0) && (keysize >= 32) && (keysize <= 448))            
            keySize = keysize/8;
        else
            throw new InvalidParameterException(strings[0]);
        
        engineInit(random);
    }


    //********************************   key generation methods   *******************

    /**
     * Generates a Blowfish key. 
     * If a call to <code>engineInit</code> with a source of randomness was not
     * performed previously, the function will create a default source of 
     * randomness from a named algorithm. If it is not available,
     * a default SecureRandom is used.
     */
    protected SecretKey engineGenerateKey() 
    {
        if (random == null) 
        {
            try {
                random = java.security.SecureRandom.getInstance(strings[3]);
            } catch (NoSuchAlgorithmException e) {
                random = new java.security.SecureRandom();
            }
        }
        byte[] key = new byte[keySize];
        random.nextBytes(key);
        return new SecretKeySpec(key, strings[2]);
    }
}
