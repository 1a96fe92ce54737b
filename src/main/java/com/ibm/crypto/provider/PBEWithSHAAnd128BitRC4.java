package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.PBEParameterSpec;

/**
 *
 * Implementation of the PBEWithSHAAnd128BitRC4 Algorithm.
 *
 */
public final class PBEWithSHAAnd128BitRC4 extends CipherSpi
{
    // The RC4 cipher underneath
    protected RC4 cipher;

    // The salt used in this key derivation
    protected byte[] salt;

    // The iteration count used in this key derivation
    protected int iterationCount = 10;

    /**
     * Initializes the cipher.
     * @exception  SecurityException           if this class is not
     * verified by the provider.
     */
    public PBEWithSHAAnd128BitRC4()
        throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        super();

        if (!IBMJCE.verifyClass(getClass()))
            throw new SecurityException(strings[0]);
        cipher = new RC4();
    }

    /**
     * Sets the mode of this cipher.
     * @param mode the mode name.
     * @exception  NoSuchAlgorithmException      Always, as no mode can be
     * set.
     */
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        throw new NoSuchAlgorithmException(strings[10]);
    }

    /**
     * Sets the padding mechanism of this cipher.
     * @param padding the padding mechanism name.
     * @exception  NoSuchPaddingException   Always, as no padding can be
     * set.
     */
    protected void engineSetPadding(String padding)
        throws NoSuchPaddingException
    {
        throw new NoSuchPaddingException(strings[8]);
    }

    /**
     * Returns the block size (in bytes).
     * @return the block size (in bytes), or 0 if the underlying cipher is
     * not a block cipher.
     */
    protected int engineGetBlockSize()
    {
        return cipher.engineGetBlockSize();
    }

    /**
     * Returns the length in bytes that an output buffer would need to be in
     * order to hold the result of the next update operation, given the input
     * length inputLen (in bytes).
     * @param inputLen the input length (in bytes).
     * @return the required output buffer size (in bytes).
     */
    protected int engineGetOutputSize(int inputLen)
    {
        return cipher.engineGetOutputSize(inputLen);
    }

    /**
     * Returns the initialization vector (IV).
     * @return the initialization vector (IV).
     */
    protected byte[] engineGetIV()
    {
        return cipher.engineGetIV();
    }

    /**
     * Returns the parameters used with this cipher.
     * @return the parameters used with this cipher.
     */
    protected AlgorithmParameters engineGetParameters()
    {
        if (salt == null) {
            return null;
        } else {
            final PBEParameterSpec spec =
                new PBEParameterSpec(salt, iterationCount);
            AlgorithmParameters ap = null;
            try {
                ap = AlgorithmParameters.getInstance(strings[5],
                                                      strings[4]);
                ap.init(spec);
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(strings[6]);
            } catch (InvalidParameterSpecException e) {
                throw new RuntimeException(spec.getClass()+strings[3]);
            } catch (NoSuchProviderException e) {
                throw new RuntimeException(strings[2]);
            }
            return ap;
        }
    }

    /**
     * Inits this Cipher.
     * @param opmode the operation mode; decryption and unwrapping need
     * parameters.
     * @param key the Key.
     * @param sr   A SecureRandom.
     * @exception  InvalidKeyException If the given key is inappropriate,
     * or the mode is decryption or unwrapping.
     */
    protected void engineInit(int opmode, Key key, SecureRandom sr)
        throws InvalidKeyException
    {
        if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
            throw new InvalidKeyException(strings[7]);

        try {
            engineInit(opmode, key, (AlgorithmParameterSpec)null, sr);
        } catch (InvalidAlgorithmParameterException ie) {
            throw new RuntimeException(ie.getMessage());
        }
    }

    /**
     *  Initializes the Cipher.
     *  @param opmode The operation mode of this cipher.
     *  @param key    The Key.
     *  @param spec   The specification of parameters.
     *  @param sr     A SecureRandom.
     *  @exception  InvalidKeyException If the given Key is inappropriate.
     *  @exception  InvalidAlgorithmParameterException If the specification
     *  of parameters is not a PBEParameterSpec, or is missing when
     *  decrypting or unwrapping.
     */
    protected void engineInit(int opmode,
                              Key key,
                              AlgorithmParameterSpec spec,
                              SecureRandom sr)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        if(opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
            if(spec == null)
                throw new InvalidAlgorithmParameterException(strings[7]);

        try {
            if (key == null || !key.getAlgorithm().toUpperCase()
                    .startsWith(strings[12])) {
                throw new InvalidKeyException(strings[14]);
            }
            if (spec == null) {
                salt = new byte[8];
                sr.nextBytes(salt);
            } else {
                if (spec instanceof PBEParameterSpec) {
                    salt = ((PBEParameterSpec)spec).getSalt();
                    iterationCount = ((PBEParameterSpec)spec).
                        getIterationCount();
                } else {
                    throw new InvalidAlgorithmParameterException
                        (strings[11]);
                }
            }
            byte[] keyMaterial = key.getEncoded();

            // the password characters are the low seven bits of each key byte
            final char[] passwd = new char[keyMaterial.length];
            for (int i = 0; i < passwd.length; i++)
                passwd[i] = (char) (keyMaterial[i] & 127);
            java.util.Arrays.fill(keyMaterial,(byte)0);

            final byte[] key_value = PKCS12KeyDerivation.deriveKey
                (PKCS12KeyDerivation.KEY_MATERIAL_ID, strings[13],
                 passwd, salt, iterationCount, 16);
            java.util.Arrays.fill(passwd,' ');

            final RC4SecretKey rc4key =
                new RC4SecretKey(key_value);
            cipher.engineInit(opmode,rc4key,sr);
        } catch (NoSuchAlgorithmException e) {
           throw new InvalidKeyException(e.toString());
        }
    }

    /**
     *  Initializes the Cipher.
     *  @param opmode The operation mode of this cipher.
     *  @param key    The Key.
     *  @param params The algorithm parameters.
     *  @param sr     A SecureRandom.
     *  @exception  InvalidKeyException If the given Key is inappropriate.
     *  @exception  InvalidAlgorithmParameterException If the given params
     *  is inappropriate.
     */
    protected void engineInit(int opmode,
                              Key key,
                              AlgorithmParameters params,
                              SecureRandom sr)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        PBEParameterSpec spec = null;

        if (params != null) {
            try {
                spec = params.getParameterSpec(PBEParameterSpec.class);
            } catch (InvalidParameterSpecException ipse) {
                throw new InvalidAlgorithmParameterException(strings[9]);
            }
        }

        engineInit(opmode, key, spec, sr);
    }

    /**
     * Continues a multiple-part encryption or decryption operation.
     */
    protected byte[] engineUpdate(byte[] input,
                                  int inputOffset,
                                  int inputLen)
    {
        return cipher.engineUpdate(input,inputOffset,inputLen);
    }

    /**
     * Continues a multiple-part encryption or decryption operation.
     */
    protected int engineUpdate(byte[] input,
                               int inputOffset,
                               int inputLen,
                               byte[] output,
                               int outputOffset)
        throws ShortBufferException
    {
        return cipher.engineUpdate(input,inputOffset,inputLen,
                                   output,outputOffset);
    }

    /**
     *  Encrypts or decrypts data in a single-part operation, or finishes a
     *  multiple-part operation.
     */
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inLen)
        throws IllegalBlockSizeException, BadPaddingException
    {
        return cipher.engineDoFinal(input,inputOffset,inLen);
    }

    /**
     *  Encrypts or decrypts data in a single-part operation, or finishes a
     *  multiple-part operation.
     */
    protected int engineDoFinal(byte[] input, int inputOffset, int inLen,
                                byte[] output, int outputOffset)
        throws ShortBufferException, IllegalBlockSizeException,
               BadPaddingException
    {
        return cipher.engineDoFinal(input,inputOffset,inLen,
                                    output,outputOffset);
    }

    /**
     * This returns the size (in bits) of the key that will be used to
     * initialize the cipher given the same parameters.
     */
    protected int engineGetKeySize(Key key) throws InvalidKeyException
    {
        return 128;
    }

    /**
     *  Wrap a key.
     *  @param key The key to be wrapped.
     *  @return the wrapped key.
     *  @exception IllegalBlockSizeException If this cipher is a block
     *  cipher, no padding has been requested (only in encryption mode), and
     *  the total input length of the data processed by this cipher is not
     *  a multiple of block size.
     *  @exception InvalidKeyException If the key has no encoding.
     */
    protected byte[] engineWrap(Key key)
        throws IllegalBlockSizeException, InvalidKeyException {

        byte[] result = null;
        try {
            byte[] encoded = key.getEncoded();
            if (encoded == null || encoded.length == 0)
                throw new InvalidKeyException(strings[1]);
            result = engineDoFinal(encoded, 0, encoded.length);
        } catch (BadPaddingException e) { /* ignored; the result stays null */ }
        return result;
    }

    /**
     *  Unwrap the wrapped key.
     *  @param wrappedKey The wrapped key.
     *  @param algorithm The algorithm associated with the wrapped key.
     *  @param type The type of the wrapped key.
     *  @return the unwrapped key, or null for an unknown type.
     *  @exception InvalidKeyException If wrappedKey cannot be decrypted.
     *  @exception NoSuchAlgorithmException If no installed providers
     *  can create keys of the given type and algorithm.
     */
    protected Key engineUnwrap(byte[] wrappedKey,
                               String algorithm,
                               int type)
        throws InvalidKeyException, NoSuchAlgorithmException {

        byte[] encoded = null;
        try {
            encoded = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (BadPaddingException e) {
            throw new InvalidKeyException();
        } catch (IllegalBlockSizeException e) {
            throw new InvalidKeyException();
        }

        Key result = null;
        switch(type) {
        case Cipher.PUBLIC_KEY:
            result = ConstructKeys.loadPublicKey(encoded, algorithm);
            break;
        case Cipher.PRIVATE_KEY:
            result = ConstructKeys.loadPrivateKey(encoded, algorithm);
            break;
        case Cipher.SECRET_KEY:
            result = ConstructKeys.createSecretKey(encoded, algorithm);
            break;
        default:
            break;
        }

        return result;
    }


    private static final String[] strings;
    static
    {
        final String[] s = {
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", ""
        };
        for (int i = 0; i < s.length; i++)
            s[i] = decode(s[i]);
        strings = s;
    }

    // Each character is XORed with a mask that repeats every five characters
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
            case 0:
                mask = 9;
                break;
            case 1:
                mask = 85;
                break;
            case 2:
                mask = 61;
                break;
            case 3:
                mask = 115;
                break;
            default:
                mask = 118;
                break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

}
