package com.ibm.crypto.provider;

import java.security.InvalidKeyException;

import javax.crypto.SecretKey;

/**
 * This class implements a ARCFOUR secret key.
 *
 */
final class ARCFOURSecretKey implements SecretKey 
{
    
    private byte[] key;
    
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
                    byte0 = 54;
                    break;

                case 1:
                    byte0 = 98;
                    break;

                case 2:
                    byte0 = 29;
                    break;

                case 3:
                    byte0 = 111;
                    break;

                default:
                    byte0 = 89;
                    break;
                }
                ac[k] = (char)(byte0 ^ c);
            }
            sa[i] = (new String(ac)).intern();
        }
        strings = sa;
    }


    /**
     * Creates a key that uses the given array directly.
     * @param rawkey raw key bytes (must be nonnull).
     * @throws InvalidKeyException if the key is null.
     */
    public ARCFOURSecretKey(byte[] rawkey) throws InvalidKeyException
    {
        if(rawkey == null)
            throw new InvalidKeyException(strings[4]);
        this.key = rawkey;
    }

    /**
     * Constructor may be called with arguments that are not known to be
     * valid (for example, when a key is being unwrapped). To ensure that the
     * arguments are valid, the constructor must validate the parameters, and
     * throw an InvalidKeyException if necessary.
     * @param rawkey raw key bytes (must be nonnull).
     * @param offset into the array at which the key value starts.
     * @throws InvalidKeyException if the key is null, empty or longer than 256 bytes.
     */
    public ARCFOURSecretKey(byte[] rawkey, int offset) throws InvalidKeyException
    {
        if(rawkey == null || rawkey.length-offset < 1)
            throw new InvalidKeyException(strings[3]);
        if(rawkey.length - offset > 256)
            throw new InvalidKeyException(strings[2]);
        int n = rawkey.length-offset;
        key = new byte[n];
        System.arraycopy(rawkey, offset, key, 0, n);
    }


    /**
     * Returns the key algorithm.
     * @return the key algorithm.
     */
    public String getAlgorithm() 
    {
        return new String(strings[0]);

    }


    /**
     * Returns the encoding format.
     * @return the encoding format.
     */
    public String getFormat() 
    {
        return new String(strings[1]);
    }

    /**
     * Returns the key material.
     * @return the key material.
     */
    public byte[] getEncoded() 
    {
        return key.clone();
    }

    static final long serialVersionUID = -5823718662294584643L;
}
