package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class SealKeyGenerator extends KeyGeneratorSpi
{

    private int keySizeBits = 160;      /* needed in engineGenerateKey()   */
    private SecureRandom random = null;   /* source of randomness used for
       key generation */


    private static final String[] strings;
    static
    {
        /* messages are stored XOR-ed with a repeating five-value key */
        String[] encoded = { "", "", "", "" };
        String[] s = new String[encoded.length];
        for (int j = 0; j < encoded.length; j++)
        {
            char[] chars = encoded[j].toCharArray();
            for (int i = 0; i < chars.length; i++)
            {
                int key;
                switch (i % 5)
                {
                case 0: // '\0'
                    key = 90;
                    break;

                case 1: // '\001'
                    key = 1;
                    break;

                case 2: // '\002'
                    key = 6;
                    break;

                case 3: // '\003'
                    key = 113;
                    break;

                default:
                    key = 60;
                    break;
                }
                chars[i] = (char)(chars[i] ^ key);
            }
            s[j] = new String(chars).intern();
        }
        strings = s;
    }

    public SealKeyGenerator()
    {
        /*
         * Check to see if the Engine is allowed to be instantiated.
         */
        if (!com.ibm.crypto.provider.IBMJCE.verifyClass(getClass()))
            throw new SecurityException(strings[1]);
    }

    /**
     * Initializes the key generator based on source of randomness
     *                     to use.
     * @param random - the source of randomness for this generator
     *
     *
     */
    protected void engineInit( SecureRandom random )
    {
        this.random = random;
    }


    /**
     * Initializes the key generator with the given AlgorithmParameterSpec and
     *                     source of randomness.
     * @param params - the parameter set used to generate the
     *                     keys.
     * @param random - the source of randomness for this generator
     *
     *
     */
    protected void engineInit( AlgorithmParameterSpec params,
                               SecureRandom random )
    throws InvalidAlgorithmParameterException
    {
        throw new InvalidAlgorithmParameterException( strings[2] );
    }


    /**
     * Initializes the key generator based on required key len and source of
     *                     randomness to use.
     * @param keysize - key size to be generated
     * @param random - the source of randomness for this generator
     *
     *
     */
    protected void engineInit( int keysize, SecureRandom random )
    {
        /*
         * Seal has only one key size: 160 bits.
         */
        if (keysize != 160)
            throw new InvalidParameterException( strings[0] );

        keySizeBits = keySizeBits;
        engineInit( random );
    }



    /**
     * Generates a secret key object according to the parameters set
     *                     specified in the init's
     * @return the new object with the generated key
     */
    protected SecretKey engineGenerateKey()
    {
        byte[] keyBits = null;
        SecretKey keyValue = null;

        if ( random == null )
        {
            try
            {
                random = SecureRandom.getInstance( strings[3] );
            }
            catch (NoSuchAlgorithmException e)
            {
                random = new SecureRandom();
            }
        }

        keyBits = new byte[ keySizeBits/8 ];
        random.nextBytes( keyBits );
        try
        {
            keyValue = new SealSecretKey( keyBits );
        }
        catch (InvalidKeyException e) {}

        return keyValue;
    }

} // class SealKeyGenerator
