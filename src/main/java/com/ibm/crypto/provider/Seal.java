package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

public final class Seal extends CipherSpi
{

    private int counter = 0;  /* position in keystream to be generated */
    private int pos = 1024;         /* position of next key byte to be output */
    private byte[] keyStream = null; /* buffer for key stream output */

    /* ROUND CONSTANTS FOR SHA */
    private static final int ROUND_CONST_1 = 0x5a827999;
    private static final int ROUND_CONST_2 = 0x6ed9eba1;
    private static final int ROUND_CONST_3 = 0x8f1bbcdc;
    private static final int ROUND_CONST_4 = 0xca62c1d6;

    private static final int INDEX_MASK = 0x7fc;

    /*
     * 5 x 4 byte words of the SHA base state, loaded from the key
     */
    private int[] state = null;  /* [5] */

    /*
     * Dynamically generated tables
     */
    private int[] tableT = null;  /* [256] */
    private int[] tableS = null;  /* [256] */
    private int[] tableL = null;  /* [512] */

    private static final int ch(int x, int y, int z)
    {
        return (x & y) | (~x & z);
    }

    private static final int parity(int x, int y, int z)
    {
        return x ^ y ^ z;
    }

    private static final int maj(int x, int y, int z)
    {
        return (x & y) | (x & z) | (y & z);
    }

    private final static int rotateLeft(int shift, int value)
    {
        return (value << shift) | (value >>> (32 - shift));
    }

    private final static int rotateRight(int value, int shift)
    {
        return (value >>> shift) | (value << (32 - shift));
    }


    static final String[] strings;
    static
    {
        /* messages are stored XOR-ed with a repeating five-value key */
        String[] encoded = { "", "", "", "", "", "", "", "", "", "" };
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
                    key = 15;
                    break;

                case 1: // '\001'
                    key = 76;
                    break;

                case 2: // '\002'
                    key = 59;
                    break;

                case 3: // '\003'
                    key = 73;
                    break;

                default:
                    key = 26;
                    break;
                }
                chars[i] = (char)(chars[i] ^ key);
            }
            s[j] = new String(chars).intern();
        }
        strings = s;
    }

    public Seal()
    {
        /*
         * Check to see if the Cipher is allowed to be instantiated.
         */
        if (!com.ibm.crypto.provider.IBMJCE.verifyClass(getClass()))
            throw new SecurityException(strings[8]);
    }

    /**
     * Sets the mode of this cipher.
     * @param mode, must be null
     */
    public void engineSetMode(String mode)
    throws NoSuchAlgorithmException
    {
        if (mode != null)
            throw new NoSuchAlgorithmException(strings[0]);
    }

    /**
     * Sets the padding mechanism of this cipher.
     * Stream ciphers will not support this.
     * @param pad The padding algorithm.
     */
    public void engineSetPadding(String pad)
    throws NoSuchPaddingException
    {
        throw new NoSuchPaddingException(strings[1]);
    }

    /**
     * Returns the block size (in bytes), never used in stream ciphers.
     */
    protected int engineGetBlockSize( )

    {
        return 0;
    }


    /**
     * Since this is a stream cipher, we just return inputLen.
     * @param inputLen The size of the input
     * @return inputLen
     */
    protected int engineGetOutputSize(int inputLen)
    {
        return inputLen;
    }

    /**
     * Returns null, stream ciphers do not support IV's.
     */
    protected byte[] engineGetIV()
    {
        return null;
    }


    /**
     * Returns null, currently not needed.
     */
    protected AlgorithmParameters engineGetParameters( )
    {
        return null;
    }


    /**
     * Initializes this cipher with a key and operating mode. This throws a
     * KeyException if the specified key is incompatible with this cipher
     * implementation.  This is used for keys not wrapped in Secret key spec and
     * need no other parameters.
     *
     * @param opmode - the operating mode of this cipher
     * @param key - the secret key
     * @param random - the source of randomness
     */
    protected void engineInit( int opmode, Key key, SecureRandom random )
    throws InvalidKeyException
    {
        counter = 0;
        pos = 1024;      /* cause key stream to be generated if necessary */
        keyStream = new byte[1024]; /* output buffer */

        if (key == null)
            throw new InvalidKeyException(strings[2]);

        if (!key.getAlgorithm().equals(strings[3]))
            throw new InvalidKeyException(strings[5]);

        byte bytes[] = key.getEncoded();
        if (bytes.length < 20)
            throw new InvalidKeyException(strings[4]);

        /* Load the SHA state from the first 20 key bytes */
        state = new int[5];

        int pos = 0;
        int i;
        for ( i=0; i<5; i++ )
        {
            state[i] = loadIntLE(bytes,pos);
            pos += 4;
        }

        /*
         * Now generate tables
         */
        tableT = new int[256];
        tableS = new int[256];
        tableL = new int[512];

        fillTable( tableT, 0x666 );
        fillTable( tableS, 0x333 );
        fillTable( tableL, 0x000 );

    }


    /**
     * Initializes this cipher with a key and operating mode. This throws a
     * KeyException if the specified key is incompatible with this cipher
     * implementation.
     *
     * @param opmode - the operating mode of this cipher
     * @param key - the secret key
     * @param params - the algorithm parameters
     * @param random - the source of randomness
     */
    protected void engineInit( int opmode, Key key,
                               java.security.spec.AlgorithmParameterSpec
                               params, SecureRandom random )
    throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        engineInit( opmode, key, random );
    }


    /**
     * Initializes this cipher with a key and operating mode. This throws a
     * KeyException if the specified key is incompatible with this cipher
     * implementation.
     *
     * @param opmode - the operating mode of this cipher
     * @param key - the secret key
     * @param params - the algorithm parameters
     * @param random - the source of randomness
     */
    protected void engineInit( int opmode, Key key,
                               AlgorithmParameters params, SecureRandom random )
    throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        engineInit( opmode, key, random );
    }

    /**
     * Cont. a multiple-part encryption or decryption operation, depending
     * on how this cipher is initialized.
     *
     * @param input - the input buffer
     * @param inputOffset - the offset in in where the input starts
     * @param inputLen - the input length
     *
     * @return the new buffer with the result
     */
    protected byte[] engineUpdate( byte input[], int inputOffset, int inputLen)
    {
        byte[] output = new byte[ inputLen ];

        try
        {
            engineUpdate( input, inputOffset, inputLen, output, 0);
        }
        catch ( ShortBufferException e )
        {}

        return output;
    }


    /**
     * Cont. a multiple-part encryption or decryption operation, depending
     * on how this cipher is initialized.
     *
     * @param input - the input buffer
     * @param inputOffset - the offset in input where the input starts
     * @param inputLen - the input length
     * @param output - the buffer for the result
     * @param outputOffset - the offset in output where the result is stored
     *
     * @return the number of bytes in output
     *
     */
    protected int engineUpdate( byte input[], int inputOffset, int inputLen,
                                byte output[], int outputOffset )

    throws ShortBufferException
    {
        if ( inputLen > output.length - outputOffset )
            throw new ShortBufferException(strings[6]);

        if (( input == output ) &&
            ( ( inputOffset == outputOffset ) ||
              ( ( inputOffset < outputOffset ) &&
                ( outputOffset < inputOffset + inputLen ) ) ||
              ( ( inputOffset > outputOffset ) &&
                ( inputOffset < outputOffset + engineGetOutputSize(inputLen) ) ) ))
        {
            byte tmpBuf[] = new byte[ input.length ];
            System.arraycopy( input, 0, tmpBuf, 0, input.length );
            input = tmpBuf;
        }

        int i;
        int amount;
        int inputLen2 = inputLen;

        for (i = inputOffset; inputLen2 > 0; )
        {       /* refill if you need to */
            if (pos >= 1024)
            {      /* generate 1024 bytes of key stream */
                pos = 0;
                counter = generateBlock(keyStream, counter); /* get 1024 bytes of key stream */
            }

            amount = Math.min(inputLen2, 1024-pos);
            inputLen2 -= amount;

            while (amount-- > 0)
            {
                output[ outputOffset++ ] = (byte)(keyStream[pos++]^input[i++]);
            }
        }
        return i - inputOffset;
    }


    /**
     * Finishes a multple-part ending and decrption operation, depending
     * on how this cipher is initialized.
     *
     * @param input - the input buffer
     * @param inputOffset - the offset in input where the input starts
     * @param inputLen - the input length
     *
     * @return the new buffer with the result
     *
     **/
    protected byte[] engineDoFinal( byte input[], int inputOffset, int inputLen )
    throws IllegalBlockSizeException, BadPaddingException
    {
        byte output[] = null;

        try
        {
            output = new byte[ inputLen ];
            engineDoFinal( input, inputOffset, inputLen, output, 0 );
        }

        catch ( ShortBufferException e ) {}

        return output;
    }


    /**
     * Finishes a multple-part ending and decrption operation, depending
     * on how this cipher is initialized.
     *
     * @param input - the input buffer
     * @param inputOffset - the offset in input where the input starts
     * @param inputLen - the input length
     * @param output - the buffer for the result
     * @param outputOffset - the offset in output where the result is stored
     *
     * @return the number of bytes in output
     *
     */
    protected int engineDoFinal( byte input[], int inputOffset,
                                 int inputLen, byte output[], int outputOffset )
    throws IllegalBlockSizeException, ShortBufferException, BadPaddingException
    {
        if ( input == null )
            inputLen = 0;

        if ( output.length - outputOffset < inputLen )
            throw new ShortBufferException(strings[7]);

        if (( input == output ) &&
            ( ( inputOffset == outputOffset ) ||
              ( ( inputOffset < outputOffset ) &&
                ( outputOffset < inputOffset + inputLen ) ) ||
              ( ( inputOffset > outputOffset ) &&
                ( inputOffset < outputOffset + engineGetOutputSize(inputLen) ) ) ))
        {
            byte tmpBuf[] = new byte[ input.length ];
            System.arraycopy( input, 0, tmpBuf, 0, input.length );
            input = tmpBuf;
        }

        int i;
        int amount;
        int inputLen2 = inputLen;

        for (i = inputOffset; inputLen2 > 0; )
        {       /* refill if you need to */
            if (pos >= 1024)
            {      /* generate 1024 bytes of key stream */
                pos = 0;
                counter = generateBlock(keyStream, counter); /* get 1024 bytes of key stream */
            }

            amount = Math.min(inputLen2, 1024-pos);
            inputLen2 -= amount;

            while (amount-- > 0)
            {
                output[ outputOffset++ ] = (byte)(keyStream[pos++]^input[i++]);
            }
        }

        counter = 0;
        pos = 1024;        /* set flag to generate new key stream */
        return i - inputOffset;
    }

    /**
     * Store int into byte[] in little-endian order
     */
    private static void storeIntLE(int n, byte[] b, int pos)
    {
        int icopy = n;
        b[pos++] = (byte) icopy;
        icopy = icopy >> 8;
        b[pos++] = (byte) icopy;
        icopy = icopy >> 8;
        b[pos++] = (byte) icopy;
        icopy = icopy >> 8;
        b[pos++] = (byte) icopy;
    }

    /**
     * Load int from byte[] in little-endian order
     */
    private static int loadIntLE(byte[] b, int pos)
    {
        int r;

        r = (int) b[pos] & 0xFF;
        r |= ((int) b[pos + 1] & 0xFF) << 8;
        r |= ((int) b[pos + 2] & 0xFF) << 16;
        r |=  (int) b[pos + 3] << 24;

        return r;
    }

    /**
     * Fill a table of size table.length; <i>seed</i> is used as
     * a source of input for running a pseudo-SHA algorithm
     */
    private void fillTable(int[] table, int seed)
    {
        /*
         * Run the SHA compression function on successive seeds and add
         * its five output words to the table until it is full.
         */

        int[] w = new int[80]; /* SHA message schedule of 80 ints */
        int t = 0; /* round index */
        int a;
        int b;
        int c;
        int d;
        int e; /* working temporaries for the algorithm */
        int temp; /* another working temporary for the algorithm */

        int index = 0;

        try
        {
            for ( ;;)
            {
                w[0] = seed++;
                for (t=1; t<16; ++t)
                {
                    w[t] = 0;
                }

                /* SHA expand */
                for (t=16; t<80; ++t)
                {
                    temp = w[t-3] ^ w[t-8] ^ w[t-14] ^ w[t-16];
                    temp = rotateLeft(1,temp);
                    w[t] = /*S1*/ temp;
                }

                a = state[0];
                b = state[1];
                c = state[2];
                d = state[3];
                e = state[4];

                for (t=0; t<20; ++t)
                {
                    /* 'temp = S<5>(a) + F<t>(b,c,d) + e + W<t> + K<t>' */
                    temp = rotateLeft(5,a) + ch(b,c,d) + e + w[t] + ROUND_CONST_1;
                    e = d;
                    d = c;
                    c = rotateLeft(30,b); /* S<30>(b) == S<-2>(b) */
                    b = a;
                    a = temp;
                }

                for (; t<40; ++t)
                {
                    temp = rotateLeft(5,a) + parity(b,c,d) + e + w[t] + ROUND_CONST_2;
                    e = d;
                    d = c;
                    c = rotateLeft(30,b); /* S<30>(b) == S<-2>(b) */
                    b = a;
                    a = temp;
                }

                for (; t<60; ++t)
                {
                    temp = rotateLeft(5,a) + maj(b,c,d) + e + w[t] + ROUND_CONST_3;
                    e = d;
                    d = c;
                    c = rotateLeft(30,b); /* S<30>(b) == S<-2>(b) */
                    b = a;
                    a = temp;
                }

                for (; t<80; ++t)
                {
                    temp = rotateLeft(5,a) + parity(b,c,d) + e + w[t] + ROUND_CONST_4;
                    e = d;
                    d = c;
                    c = rotateLeft(30,b); /* S<30>(b) == S<-2>(b) */
                    b = a;
                    a = temp;
                }

                table[index++] = state[0] + a; /* h0 */
                table[index++] = state[1] + b; /* h1 */
                table[index++] = state[2] + c; /* h2 */
                table[index++] = state[3] + d; /* h3 */
                table[index++] = state[4] + e; /* h4 */
            }
        }
        catch ( IndexOutOfBoundsException ignoreme ) {} /* table is full */
    }

    /**
     * Generate 1024 bytes of key stream into out for counter n;
     * returns the next counter
     */
    protected int generateBlock(byte[] out, int n)
    {
        int w0 = 0, w1 = 0, w2 = 0, w3 = 0, save1 = 0, save2 = 0, save3 = 0, save4 = 0;

        int n1 = n / 256;
        int n2 = n % 256;

        w0 = tableT[n2]  ^ n1;
        n2++;
        w1 = tableT[n2]  ^ Seal.rotateRight(n1, 8);
        n2++;
        w2 = tableT[n2]  ^ Seal.rotateRight(n1, 16);
        n2++;
        w3 = tableT[n2]  ^ Seal.rotateRight(n1, 24);
        int r = 0;                          /* run-in the key mills */
        int t = 0;
        int p;
        int q;

        while (r < 4)
        {
            if (r == 2)
            {
                save1 = w3;
                save2 = w1;
                save3 = w0;
                save4 = w2;
            }
            else
            {
                w1     += tableL[(w0&INDEX_MASK)/4];
                w0      = Seal.rotateRight(w0,9);
                w2     += tableL[(w1&INDEX_MASK)/4];
                w1      = Seal.rotateRight(w1,9);
                w3     += tableL[(w2&INDEX_MASK)/4];
                w2      = Seal.rotateRight(w2,9);
                w0     += tableL[(w3&INDEX_MASK)/4];
                w3      = Seal.rotateRight(w3,9);
            }
            r++;
        }

        int outPos = 0;                     /* put out bytes */
        t = 0;
        for (r = 0; r < 32; r++)
        {
            for (int half = 0; half < 2; half++)
            {
                /* generate and output 128 bits */
                p = w0 & INDEX_MASK;
                w1 += tableL[p/4];
                w0 = Seal.rotateRight(w0,9);
                w1 ^= w0;
                q = w1 & INDEX_MASK;
                w2 ^= tableL[q/4];
                w1 = Seal.rotateRight(w1,9);
                w2 += w1;
                p = (p + w2) & INDEX_MASK;
                w3 += tableL[p/4];
                w2 = Seal.rotateRight(w2,9);
                w3 ^= w2;
                q = (q + w3) & INDEX_MASK;
                w0 ^= tableL[q/4];
                w3 = Seal.rotateRight(w3,9);
                w0 += w3;
                p = (p + w0) & INDEX_MASK;
                w1 ^= tableL[p/4];
                w0 = Seal.rotateRight(w0,9);
                q = (q + w1) & INDEX_MASK;
                w2 += tableL[q/4];
                w1 = Seal.rotateRight(w1,9);
                p = (p + w2) & INDEX_MASK;
                w3 ^= tableL[p/4];
                w2 = Seal.rotateRight(w2,9);
                q = (q + w3) & INDEX_MASK;
                w0 += tableL[q/4];
                w3 = Seal.rotateRight(w3,9);

                storeIntLE(w1 + tableS[t++], out, outPos); outPos+=4; /* storeIntLE into out[outPos..outPos+3] */
                storeIntLE(w2 ^ tableS[t++], out, outPos); outPos+=4;
                storeIntLE(w3 + tableS[t++], out, outPos); outPos+=4;
                storeIntLE(w0 ^ tableS[t++], out, outPos); outPos+=4;

                if (half == 0)
                {
                    w0 = w0 + save1;
                    w1 = w1 + save2;
                    w2 = w2 ^ save1;
                    w3 = w3 ^ save2;
                }
                else
                {
                    w0 = w0 + save3;
                    w1 = w1 + save4;
                    w2 = w2 ^ save3;
                    w3 = w3 ^ save4;
                }
            }
        }   /* next r */

        return n+4;                        /* return new counter */
    }


    /**
     * Returns the size of the key in bits.
     * @param key - the secret key
     * @return the key size in bits
     */
    protected int engineGetKeySize( Key key )
    throws InvalidKeyException
    {
        return key.getEncoded().length * 8;
    }

    /**
     * Wrap a key.
     * @param key - the secret key
     * @exception InvalidKeyException,
     *            IllegalBlockSizeException
     */
    protected byte[] engineWrap( Key key )
    throws IllegalBlockSizeException, InvalidKeyException
    {
        byte encoding[] = null;
        byte[] output = null;

        try
        {
            encoding = key.getEncoded();

            if ( encoding != null && encoding.length != 0 )
            {
                output = engineDoFinal( encoding, 0, encoding.length );
            }
            else
            {
                throw new InvalidKeyException( strings[9] );
            }
        }

        catch ( BadPaddingException e ) {}

        return output;
    }


    /**
     * Unwrap a previously wrapped key.
     * @param wrappedKey - the wrapped key
     * @param wrappedKeyAlgorithm - the algorithm associated with the
     *                              wrapped key
     * @param wrappedKeyType - the type of the wrapped key
     * @exception NoSuchAlgorithmException,
     *            InvalidKeyException.
     */
    protected Key engineUnwrap( byte[] wrappedKey,
                                String wrappedKeyAlgorithm,
                                int wrappedKeyType )
    throws InvalidKeyException, NoSuchAlgorithmException
    {
        Key wrappedKeyObj = null;
        byte[] plain = null;

        try
        {
            plain = engineDoFinal( wrappedKey, 0, wrappedKey.length );
        }

        catch ( BadPaddingException e )
        {
            throw new InvalidKeyException();
        }
        catch ( IllegalBlockSizeException e )
        {
            throw new InvalidKeyException();
        }

        switch ( wrappedKeyType )
        {
        case Cipher.PUBLIC_KEY:
            wrappedKeyObj = ConstructKeys.loadPublicKey( plain, wrappedKeyAlgorithm );
            break;
        case Cipher.PRIVATE_KEY:
            wrappedKeyObj = ConstructKeys.loadPrivateKey( plain, wrappedKeyAlgorithm );
            break;
        case Cipher.SECRET_KEY:
            wrappedKeyObj = ConstructKeys.createSecretKey( plain, wrappedKeyAlgorithm );
            break;
        }

        return wrappedKeyObj;
    }


} // class Seal
