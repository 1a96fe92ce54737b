/*
 * Implements a one-shot GCM authenticated cipher as a JCE CipherSpi, handing the actual transform
 * to an AESGCMCrypt held in crypt. A call to engineInit sets the decrypting flag from the opmode,
 * builds or adopts a GCMParameterSpec, and initialises crypt with the key. Optional AAD then goes
 * to crypt through engineUpdateAAD. engineDoFinal either encrypts and appends the tag, or splits
 * the trailing tag off the input before decrypting. The stored params supply the tag length for
 * every size calculation, and each encrypting doFinal replaces them with the tag and IV that crypt
 * actually used.
 */
package com.ibm.crypto.provider;

import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;

public class AESGCMCipher extends CipherSpi
    implements AESConstants, GCMConstants
{
    /**
     * Created once in the constructor; each engineInit re-initialises it rather than replacing it.
     */
    private AESGCMCrypt crypt = null;
    /**
     * Set by every engineInit: DECRYPT_MODE and UNWRAP_MODE give true, and any other opmode gives
     * false.
     */
    private boolean decrypting = false;
    /**
     * Null until an init builds it. engineDoFinal and engineGetOutputSize read the tag length from
     * it, so they need it set first.
     */
    private AlgorithmParameters params;


    public AESGCMCipher() 
    {
        // The provider's class check must pass before crypt is created; otherwise construction
        // fails with a SecurityException.
        if (IBMJCE.verifyClass(getClass()) == false) {
            throw new SecurityException(strings[6]); 
        }

        crypt = new AESGCMCrypt();
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset,
                                   int inputLen)
        throws IllegalBlockSizeException, BadPaddingException,
               AEADBadTagException
    {
        try {
            // The tag length comes from the same params that the delegated engineDoFinal uses, so
            // the array allocated here is exactly the size that call fills.
            GCMParameterSpec p =
                params.getParameterSpec(GCMParameterSpec.class);
            byte[] output;
            if (decrypting == false) {
                // The tag is appended to the output. For example, 20 input bytes with a 128-bit
                // tag need 20 + 16 = 36 bytes.
                output = new byte[inputLen + p.getTLen()/8];
            } else {
                // Input shorter than the tag cannot hold one, so it is rejected as a bad tag
                // before a negative array size can arise.
                if (inputLen < p.getTLen()/8) {
                    throw new AEADBadTagException(strings[2]); 
                }
                output = new byte[inputLen - p.getTLen()/8];
            }
            // The array is sized exactly, so a ShortBufferException is not expected here; it would
            // be reported as IllegalBlockSizeException.
            engineDoFinal(input, inputOffset, inputLen,
                          output, 0);
            return output;
        } catch (InvalidParameterSpecException e) {
            throw new IllegalBlockSizeException(e.getMessage());
        } catch (ShortBufferException e) {
            throw new IllegalBlockSizeException(e.getMessage());
        }
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
                                byte[] output, int outputOffset)
        throws ShortBufferException, IllegalBlockSizeException,
               BadPaddingException, AEADBadTagException
    {
        GCMParameterSpec p;

        if (decrypting == false) {
            // The room check uses crypt's tag length, while the return value uses the tag length
            // rebuilt below.
            if (output.length - outputOffset <
                inputLen + crypt.getTagLength()) {
                throw new ShortBufferException(strings[3]); 
            }
            crypt.encrypt(input, inputOffset, inputLen,
                          output, outputOffset);
            // Params are rebuilt from the tag crypt produced and its IV, so engineGetParameters
            // returns what a decrypting instance needs.
            p = new GCMParameterSpec(crypt.getTag().length * 8,
                                     crypt.getIV());
            try {
                params = AlgorithmParameters.getInstance(strings[0]);
                params.init(p);
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e.getMessage());
            } catch (InvalidParameterSpecException e) {
                throw new RuntimeException(e.getMessage());
            }
            return inputLen + p.getTLen()/8;
        } else {
            try {
                p = params.getParameterSpec(GCMParameterSpec.class);
                if (inputLen < p.getTLen()/8) {
                    throw new AEADBadTagException(strings[2]); 
                }
                if (output.length - outputOffset <
                    inputLen - p.getTLen()/8) {
                    throw new ShortBufferException(strings[1]); 
                }
                // The tag is the last tLen/8 bytes of the input. With inputLen 36 and a 128-bit
                // tag, bytes 20 to 35 after inputOffset are copied. The full input, tag included,
                // is still passed to decrypt.
                byte[] tag = new byte[p.getTLen()/8];
                System.arraycopy(input,
                                 inputOffset + inputLen - p.getTLen()/8,
                                 tag, 0, tag.length);
                crypt.setTag(tag);
                crypt.decrypt(input, inputOffset, inputLen,
                              output, outputOffset);
                return inputLen - p.getTLen()/8;
            } catch (InvalidParameterSpecException e) {
                throw new RuntimeException(e.getMessage());
            }
        }
    }

    @Override
    protected int engineGetBlockSize()
    {
        // Fixed at the 16-byte AES block size.
        return 16;
    }

    @Override
    protected byte[] engineGetIV()
    {
        return crypt.getIV();
    }

    @Override
    protected int engineGetOutputSize(int inputLen)
    {
        try {
            if (decrypting == false) {
                // Encrypting adds the tag length to inputLen; decrypting subtracts it. Neither
                // result accounts for any buffered state.
                return inputLen +
                params.getParameterSpec(GCMParameterSpec.class).getTLen()/8;
            } else {
                return inputLen -
                params.getParameterSpec(GCMParameterSpec.class).getTLen()/8;
            }
        } catch (InvalidParameterSpecException e) {
            throw new ProviderException(strings[9]);
        }
    }

    @Override
    protected AlgorithmParameters engineGetParameters()
    {
        // Returns the field itself, which is null before any init that sets it.
        return params; 
    }

    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random)
        throws InvalidKeyException
    {
        if (opmode == Cipher.DECRYPT_MODE ||
            opmode == Cipher.UNWRAP_MODE) {
            decrypting = true;
        } else {
            decrypting = false;
        }

        if (key == null) {
            throw new InvalidKeyException(strings[8]); 
        }
        // Without supplied parameters there is no IV or tag length to decrypt with, so decrypt and
        // unwrap modes are refused here.
        if (decrypting) {
            throw new InvalidKeyException();
        }

        GCMParameterSpec p;

        // A fresh random 16-byte IV is paired with a 128-bit tag.
        byte iv[] = new byte[16];

        SecureRandom srand;

        // A new SecureRandom is used when the caller passes none.
        if (random == null) {
            srand = new SecureRandom();
        } else {
            srand = random;
        }

        srand.nextBytes(iv);

        p = new GCMParameterSpec(128, iv);

        try {
            params = AlgorithmParameters.getInstance(strings[0]);
            params.init(p);
        } catch (NoSuchAlgorithmException e1) {
            throw new RuntimeException(e1.getMessage());
        } catch (InvalidParameterSpecException e2) {
            throw new RuntimeException(e2.getMessage());
        }

        try {
            crypt.init(key, p);
        } catch (InvalidAlgorithmParameterException e) {
            // this should never happen; our p is good
        }
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params,
                            SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        if (opmode == Cipher.DECRYPT_MODE ||
            opmode == Cipher.UNWRAP_MODE) {
            decrypting = true;
        } else {
            decrypting = false;
        }

        if (key == null) {
            throw new InvalidKeyException(strings[8]); 
        }

        // A caller's spec is stored as params and given unchanged to crypt, so both agree on the
        // IV and tag length.
        if (params != null) {
            if (!(params instanceof GCMParameterSpec)) {
                throw new InvalidAlgorithmParameterException(strings[7]);
            }
            try {
                this.params = AlgorithmParameters.getInstance(strings[0]);
                this.params.init(params);
            } catch (NoSuchAlgorithmException e1) {
                throw new RuntimeException(e1.getMessage());
            } catch (InvalidParameterSpecException e2) {
                throw new InvalidAlgorithmParameterException(e2.getMessage());
            }
            crypt.init(key, (GCMParameterSpec)params);
        } else if (decrypting) {
            // Decryption needs the caller's IV and tag length, so a null spec is rejected in
            // decrypt and unwrap modes.
            throw new InvalidAlgorithmParameterException();
        } else if (random == null) {
            // Only the key goes to crypt on this path, and this.params is not touched.
            crypt.init(key);
        } else {
            GCMParameterSpec p;
            
            // Same defaults as the init without parameters: a 16-byte IV from the caller's random
            // source and a 128-bit tag.
            byte iv[] = new byte[16];

            random.nextBytes(iv);

            p = new GCMParameterSpec(128, iv);

            try {
                this.params = AlgorithmParameters.getInstance(strings[0]);
                this.params.init(p);
            } catch (NoSuchAlgorithmException e1) {
                throw new RuntimeException(e1.getMessage());
            } catch (InvalidParameterSpecException e2) {
                throw new InvalidAlgorithmParameterException(e2.getMessage());
            }

            crypt.init(key, p);
        }
    }

    @Override
    protected void engineInit(int opmode, Key key,
                            AlgorithmParameters params,
                            SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        if (opmode == Cipher.DECRYPT_MODE ||
            opmode == Cipher.UNWRAP_MODE) {
            decrypting = true;
        } else {
            decrypting = false;
        }

        if (key == null) {
            throw new InvalidKeyException(strings[8]); 
        }

        GCMParameterSpec p = null;

        if (params != null) {
            try {
                // AlgorithmParameters that cannot yield a GCMParameterSpec are rejected. Null
                // params stay a null spec.
                p = params.getParameterSpec(GCMParameterSpec.class);
            } catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(strings[7]);
            }
        }

        // Delegates to the spec overload, which applies the null and decrypting rules.
        engineInit(opmode, key, p, random);
    }


    /**
     * Mode strings are accepted without any check or effect.
     */
    @Override
    protected void engineSetMode(java.lang.String mode)
        throws NoSuchAlgorithmException
    {
    }

    /**
     * Padding strings are accepted without any check or effect.
     */
    @Override
    protected void engineSetPadding(String padding)
        throws NoSuchPaddingException
    {
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
    {
        // Streaming is not supported, so all data must be passed to engineDoFinal in a single
        // call.
        throw new ProviderException(strings[10]); 
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset,
                               int inputLen, byte[] output,
                               int outputOffset)
        throws ShortBufferException
    {
        throw new ProviderException(strings[10]);
    }

    @Override
    protected void engineUpdateAAD(byte[] aad, int offset, int length)
    {
        // The slice is copied out because crypt.updateAAD takes a whole array.
        byte[] a = new byte[length];
        System.arraycopy(aad, offset, a, 0, length);
        crypt.updateAAD(a);
    }

    @Override
    protected void engineUpdateAAD(ByteBuffer aad)
    {
        // Reads every remaining byte, which moves the buffer's position up to its limit.
        byte[] a = new byte[aad.remaining()];
        aad.get(a, 0, a.length);
        crypt.updateAAD(a);
    }
    @Override
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        // The size comes from the encoded key length in bytes, shifted left by 3 to give bits. For
        // example, 24 bytes gives 192.
        byte [] rawKey = key.getEncoded();
        if (!AesCipher.isValidKeySize(rawKey.length)) {
            throw new InvalidKeyException
                (strings[5] + rawKey.length + strings[4]);
        }
        return rawKey.length << 3;
    }

    /*
     * =======================================================================
     * The string table for this class
     */
    private static final String[] strings;

    static {
        // Entries index messages and the parameters algorithm name used throughout the class; they
        // are built once when the class loads.
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "", ""
        };
        strings = new String[encoded.length];

        // each entry is decoded with a repeating five-value XOR key
        for (int n = 0; n < encoded.length; n++) {
            char[] ca = encoded[n].toCharArray();
            for (int i = 0; i < ca.length; i++) {
                ca[i] ^=
                    (i%5 == 0 ? 104 :
                    (i%5 == 1 ? 77 :
                    (i%5 == 2 ? 12 :
                    (i%5 == 3 ? 101 :
                    41 ))));
            }
            // Interning makes equal decoded entries share one String instance.
            strings[n] = new String(ca).intern();
        }
    }

}
