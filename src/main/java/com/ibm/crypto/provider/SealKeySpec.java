/*
 * Validates a caller's key array, copies exactly 20 bytes from a chosen offset into a private
 * buffer, and hands out copies of that buffer. Exception messages come from a static table built
 * at class load by XOR-ing each stored character with a key that repeats every five characters.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

public class SealKeySpec implements KeySpec
{

    /**
     * Holds exactly 20 bytes once a constructor returns; it is never handed out directly.
     */
    private byte[] keyBytes;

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
                    key = 50;
                    break;

                case 1: // '\001'
                    key = 76;
                    break;

                case 2: // '\002'
                    key = 55;
                    break;

                case 3: // '\003'
                    key = 77;
                    break;

                default:
                    key = 103;
                    break;
                }
                chars[i] = (char)(chars[i] ^ key);
            }
            s[j] = new String(chars).intern();
        }
        strings = s;
    }


    public SealKeySpec( byte key[] )
    throws InvalidKeyException
    {
        // Starts reading at the first byte of the array.
        this( key, 0 );
    }


    public SealKeySpec( byte key[], int offset )
    throws InvalidKeyException
    {

        if ( key == null )
            throw new InvalidKeyException( strings[2] );

        if ( key.length  == 0 )
            throw new InvalidKeyException( strings[1] );

        // Rejects an offset at or past the end of the array, such as offset 20 on a 20-byte array.
        if ( key.length - offset < 1 )
            throw new InvalidKeyException( strings[3] );

        // A 25-byte array at offset 5 leaves 20 bytes and is accepted; at offset 6 it leaves 19
        // and is rejected. Bytes after the twentieth are ignored.
        if ( key.length - offset < 20 )
            throw new InvalidKeyException( strings[0] );

        keyBytes = new byte[ 20 ]; /* SEAL_KEY_LEN */
        System.arraycopy( key, offset, keyBytes, 0, 20 ); /* SEAL_KEY_LEN */
    }


    public byte[] getKey()
    {
        // Returns a copy so callers cannot change the stored key.
        return keyBytes.clone();
    }

}
