package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * Implements the <i>ARCFOUR</i> algorithm.
 */

public final class ARCFOUR
    extends CipherSpi
{

    /**
     * Private array of state information.
     */
    private int[] sBox;

    /**
     * The state right after init, restored by doFinal.
     */
    private int[] initialSBox;

    /**
     * Private short to index sBox.
     */
    private short iIndex;

    /**
     * Private short to index sBox.
     */
    private short jIndex;

    private static final String strings[];
    static 
    { 
        // messages are stored XOR-masked and unmasked at class load
        String sa[] = new String[9];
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
                    byte0 = 67;
                    break;

                  case 1:
                    byte0 = 100;
                    break;

                  case 2:
                    byte0 = 87;
                    break;

                  case 3:
                    byte0 = 124;
                    break;

                  default:
                    byte0 = 27;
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
    public ARCFOUR() 
    {
        if (IBMJCE.verifyClass(getClass()) == false)
            throw new SecurityException(strings[3]);
    }




    //***************************   initialization methods   ************************

     /**
     * Sets the mode of this cipher.
     * @param mode cipher mode
     * @exception NoSuchAlgorithmException if cipher mode is not supported
     */
    public void engineSetMode(String mode) 
        throws NoSuchAlgorithmException
    {
        if(mode != null)
            throw new NoSuchAlgorithmException(strings[1]);
    }


    /** 
     * Sets the padding mechanism of this cipher. 
     * @param padding   padding mechanism
     * @exception NoSuchPaddingException always, padding is not supported
     */
    public void engineSetPadding(String padding) 
        throws NoSuchPaddingException
    {
        throw new NoSuchPaddingException(strings[7]);
    }



    /**
     * Returns the block size (in bytes). 
     * @return block size (in bytes), or 0 if the underlying algorithm is not a block cipher
     */
    protected int engineGetBlockSize() 
    {
        return 0; // not a block cipher
    }


    /** 
     * Returns the length in bytes that an output buffer would need to be given the specified input 
     * length. 
     * @param inputLen   the input length (in bytes)
     * @return  the required output buffer size (in bytes)
     */
    protected int engineGetOutputSize(int inputLen) 
    {
        return inputLen;
    }



    /**
     * Returns the initialization vector (IV) in a new buffer. 
     * @return  the initialization vector (IV) or null if the underlying algorithm does not use an IV
     */
    protected byte[] engineGetIV() 
    {
        return null;
    }


    /**
     * Returns the parameters used with this cipher. 
     * @return  parameters used with this cipher, or null if this cipher does not use any
     * parameters.
     */
    protected java.security.AlgorithmParameters engineGetParameters() 
    {
        return null;
    }



    /**
     * Initializes this cipher with a key and a source of randomness.
     * @param opmode operation mode of this cipher
     * (this is one of these: ENCRYPT_MODE, DECRYPT_MODE, WRAP_MODE or UNWRAP_MODE)
     * @param key key for the cipher
     */
    protected void engineInit(int opmode, Key key, java.security.SecureRandom random)
        throws InvalidKeyException
    {

        byte[] s = new byte[256];
        short j = 0;

        if (key == null)
            throw new InvalidKeyException(strings[6]);

        // verify key algorithm
               
        if (!key.getAlgorithm().equals(strings[4]))
            throw new InvalidKeyException(strings[5]);


        byte[] k = key.getEncoded();
        int keylen = k.length;

        sBox = new int[s.length];

        // construct array or RC4 state info based on the number of encoded key bytes
          
        for (int i=0; i<256; i++) {
            sBox[i] = i;
            s[i] = k[i%keylen];
        }

        for (int i=0; i<256; i++) {
            j = (short) (modulo((int)(j + sBox[i] + s[i]), (int)256));
        
            swap(sBox, i, j);
        }
        initialSBox = sBox.clone();
        iIndex = 0;
        jIndex = 0;
    }


    /** 
     * Initializes this cipher with a key; the algorithm parameters are ignored.
     * @param opmode operation mode of this cipher
     * (this is one of these: ENCRYPT_MODE, DECRYPT_MODE, WRAP_MODE or UNWRAP_MODE)
     * @param key key for the cipher
     */
    protected void engineInit(int opmode, Key key, 
                                    java.security.spec.AlgorithmParameterSpec params,
                                    java.security.SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        engineInit(opmode, key, random);
    } 


    /** 
     * Initializes this cipher with a key; the algorithm parameters are ignored.
     * @param opmode operation mode of this cipher
     * (this is one of these: ENCRYPT_MODE, DECRYPT_MODE, WRAP_MODE or UNWRAP_MODE)
     * @param key key for the cipher
     */
    protected void engineInit(int opmode, Key key, 
                              java.security.AlgorithmParameters params,
                              java.security.SecureRandom random) 
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        engineInit(opmode, key, random);
    }


    //***********************   encryption/decryption methods  **********************

    /** 
     * Continues a multiple-part encryption or decryption operation (depending on how this cipher was
     * initialized), processing another data part.
     *
     * <p><code>inputLen</code> bytes of <code>input</code> are processed.
     *
     * @param input input buffer (plaintext or ciphertext)
     * @param inputOffset offset in <code>input</code> where the input starts
     * @param inputLen length of the input data
     * @return ciphertext or plaintext byte array
     */
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) 
    {
        byte[] retbytes = new byte[inputLen];

        try 
        {
            engineUpdate(input, inputOffset, inputLen, retbytes, 0);  
        } catch (ShortBufferException sbe) {}

        return retbytes;
    }



    /** 
     * Continues a multiple-part encryption or decryption operation (depending on how this cipher was
     * initialized), processing another data part.
     *
     * <p><code>inputLen</code> bytes of <code>input</code> are processed.
     *
     * @param input input buffer (plaintext or ciphertext)
     * @param inputOffset offset in <code>input</code> where the input starts
     * @param inputLen length of the input data
     * @param output buffer for the result
     * @param outputOffset offset in <code>output</code> where the result is stored
     * @return number of bytes stored in <code>output</code>
     * @exception ShortBufferException if the size of the output buffer is not adequate
     */
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, 
                               byte[] output, int outputOffset) 
        throws ShortBufferException
    {
        if (inputLen > output.length-outputOffset)
            throw new ShortBufferException(strings[0]);
       
        crypt(input, inputOffset, inputLen, output, outputOffset);
        return inputLen;
    }


    /** 
     * Concludes a multiple-part encryption or decryption operation (depending on how this cipher was
     * initialized).
     *
     * @param input input buffer (plaintext or ciphertext)
     * @param inputOffset offset in <code>input</code> where the input starts
     * @param inputLen length of the input data
     * @return ciphertext or plaintext byte array
     */
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) 
        throws IllegalBlockSizeException, BadPaddingException
    { 
        byte[] retbytes = null;
        try 
        {
            retbytes = new byte[inputLen];
            engineDoFinal(input, inputOffset, inputLen, retbytes, 0);
        }
        catch(ShortBufferException sbe){}          
        return retbytes;
    }


    /** 
     * Concludes a multiple-part encryption or decryption operation (depending on how this cipher was
     * initialized).
     *
     * <p>The input data is encrypted or decrypted and the stream state is reset to the one right after init.
     *
     * @param input input buffer (plaintext or ciphertext)
     * @param inputOffset offset in <code>input</code> where the input starts
     * @param inputLen length of the input data
     * @param output buffer for the result
     * @param outputOffset offset in <code>output</code> where the result is stored
     * @return number of bytes stored in <code>output</code>
     */
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) 
        throws IllegalBlockSizeException, ShortBufferException, BadPaddingException
    {
    
        if(input == null)
            inputLen = 0;
    
        if(output.length - outputOffset < inputLen)
            throw new ShortBufferException(strings[8]);
        
        // perform crypto operation
        crypt(input, inputOffset, inputLen, output, outputOffset);
        sBox = initialSBox.clone();
        iIndex = 0;
        jIndex = 0;

        return inputLen;  
    }  


    /** 
     * Performs the encryption or decryption of data.
     */
    private void crypt(byte[] input, int inputOffset, int inputLen, 
                       byte[] output, int outputOffset)
    {
        /*
         * Since we're potentially overwriting the buffers, we have to deal
         * with the case where the input buffer is the same as the output
         * buffer
         */
        if ((input == output) && (
                inputOffset == outputOffset ||
                (inputOffset
                 < outputOffset
                 && outputOffset
                 < inputOffset + inputLen) ||
                    (inputOffset
                     > outputOffset
                     && inputOffset
					 < outputOffset
                                         + engineGetOutputSize(inputLen)))) 
        {
            byte[] temp = new byte[input.length];
            System.arraycopy(input, 0, temp, 0, input.length);
            input = temp;
        }
    
        for (int n = 0; n < inputLen; n++) 
        {
        	iIndex = (short)((iIndex+1)%256);

            jIndex = (short)((jIndex+sBox[iIndex])%256);

            swap(sBox, iIndex, jIndex);

            int tmp = (sBox[iIndex] + sBox[jIndex])%256;
            output[outputOffset+n] = (byte)(input[inputOffset+n] ^ sBox[(short)tmp]);
        }
    }
                
    
    private int modulo(int a, int b) 
    {
        if (a < 0)
            return (a%b)+b;
        else
            return a%b;
    }


    /**
     * This method swaps the elements in an array.
     */
    private void swap(int[] a, int index1, int index2) 
    {
        int temp = a[index1];
        a[index1] = a[index2];
        a[index2] = temp;
    }


    //**********************   keystore methods   **********************************


    /** 
     * Returns the length in bits of the given key.
     * @param key the key.
     * @return length in bits of the given key.
     */
    protected int engineGetKeySize(Key key) throws InvalidKeyException 
    {
        return key.getEncoded().length*8;
    }


    /**
     * Wraps a key using the ARCFOUR algorithm.
     * @param key to be wrapped
     * @return a byte array containing the wrapped key.
     * @throws InvalidKeyException if the key has no encoding.
     */
    protected byte[] engineWrap(Key key) 
        throws IllegalBlockSizeException, InvalidKeyException 
    {
        byte[] retbytes = null;
    
        try 
        {
            byte[] k = key.getEncoded();
            if(k == null || k.length == 0)
                throw new InvalidKeyException(strings[2]);
            retbytes = engineDoFinal(k, 0, k.length);  
        } catch (BadPaddingException e) {} 
       
        return retbytes;
    }


    /** 
     * Unwraps a key using the ARCFOUR algorithm.
     * @param wrappedKey is the key to be unwrapped.
     * @param  wrappedKeyAlgorithm is the algorithm associated with the wrapped key.
     * @param  wrappedKeyType is the type of the wrapped key. This is one of these: Cipher.SECRET_KEY, 
     * Cipher.PRIVATE_KEY, or Cipher.PUBLIC_KEY.
     * @return the unwrapped key, or null for an unknown key type.
     * @throws NoSuchAlgorithmException if no installed providers can create keys of type <code>wrappedKeyType</code> for 
     * the <code>wrappedKeyAlgorithm</code>.
     * @throws InvalidKeyException if <code>wrappedKey</code> does not represent a wrapped key of type <code>wrappedKeyType</code> 
     * for the <code>wrappedKeyAlgorithm</code>.
     */
    protected Key engineUnwrap(byte[] wrappedKey, 
                               String wrappedKeyAlgorithm,
                               int wrappedKeyType)
        throws InvalidKeyException, NoSuchAlgorithmException 
    {

        Key key = null;
        byte[] keybytes = null;
        
        try 
        {
            keybytes = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (BadPaddingException e) {
            throw new InvalidKeyException();
        } catch (IllegalBlockSizeException ibse) {
            throw new InvalidKeyException();
        }

        switch (wrappedKeyType)
        {
        case Cipher.PUBLIC_KEY  : 
            key = ConstructKeys.loadPublicKey(keybytes, wrappedKeyAlgorithm);
            break;
        case Cipher.PRIVATE_KEY  : 
            key = ConstructKeys.loadPrivateKey(keybytes, wrappedKeyAlgorithm);
            break;
        case Cipher.SECRET_KEY   : 
            key = ConstructKeys.createSecretKey(keybytes, wrappedKeyAlgorithm);
            break;
        }
        return key;
    }  
}
