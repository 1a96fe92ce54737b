/*
 * Implements a password-based cipher. engineInit derives a 24-byte triple-DES key and an 8-byte IV
 * from the key's encoded password bytes and a salt by repeated hashing, then initializes an inner
 * DESedeCipher with them. Update, doFinal, wrap and unwrap all pass through to that inner cipher,
 * so engineInit must run before them. The salt and iteration count are kept in fields so
 * engineGetParameters can report them, and decryption or unwrapping needs them supplied. Message
 * texts and algorithm names come from a STRINGS table that a static initializer builds by
 * XOR-unmasking each entry.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

public final class PBEWithSHA1AndTripleDESCipher
    extends CipherSpi
{
    /**
     * Inner triple-DES cipher that does all the block work; its mode and padding are fixed in the
     * constructor and it is keyed only by engineInit.
     */
    protected DESedeCipher cipher;

    /**
     * Salt used by the last engineInit; null until then, which makes engineGetParameters return
     * null.
     */
    protected byte[] salt;
    /**
     * Number of hash rounds per key half; stays 10 unless a PBEParameterSpec sets it, and a later
     * init without a spec keeps the last value set.
     */
    protected int iterationCount = 10;

    /**
     * Length of a generated salt; 20 bytes split into two 10-byte halves, one per key derivation
     * pass.
     */
    private static final int SALT_LENGTH = 20;
    public PBEWithSHA1AndTripleDESCipher()
      throws NoSuchAlgorithmException, NoSuchPaddingException {
        // Construction fails with SecurityException unless IBMJCE.verifyClass accepts this class.
        if (!IBMJCE.verifyClass(getClass()))
            throw new SecurityException(STRINGS[7]);
        cipher = new DESedeCipher();
        // Mode and padding of the inner cipher are set once here; engineSetMode and
        // engineSetPadding below only check requests against these same names.
        cipher.engineSetMode(STRINGS[1]);
        cipher.engineSetPadding(STRINGS[8]);
    }
    
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        // A null mode, or one equal to STRINGS[1] ignoring case, is accepted with no change;
        // anything else throws.
        if ((mode != null) && (!mode.equalsIgnoreCase(STRINGS[1]))) {
            throw new NoSuchAlgorithmException(STRINGS[0] + mode);
        }
    }
    
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        // Same rule as engineSetMode, against STRINGS[8]; nothing is ever passed on to the inner
        // cipher.
        if ((padding != null) && (!padding.equalsIgnoreCase(STRINGS[8]))) {
            throw new NoSuchPaddingException(STRINGS[9] + padding);
        }
    }

    protected int engineGetBlockSize() {
        return cipher.engineGetBlockSize();
    }
    protected int engineGetOutputSize(int inputLen) {
        return cipher.engineGetOutputSize(inputLen);
    }
    protected byte[] engineGetIV() {
        return cipher.engineGetIV();
    }
    protected AlgorithmParameters engineGetParameters() {
        // Before any engineInit there is no salt to report.
        if (salt == null) {
            return null;
        }

        PBEParameterSpec spec = new PBEParameterSpec(salt, iterationCount);
        
        try {
            // Any lookup or init failure becomes an unchecked RuntimeException, since this method
            // declares no checked exceptions.
            AlgorithmParameters params =
                AlgorithmParameters.getInstance(STRINGS[3], STRINGS[2]);
            params.init(spec);
            return params;
        }
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(STRINGS[6]);
        }
        catch (InvalidParameterSpecException e) {
            throw new RuntimeException(spec.getClass() + STRINGS[5]);
        }
        catch (NoSuchProviderException e) {
            throw new RuntimeException(STRINGS[4]);
        }
    }

    protected void engineInit(int opmode, Key key, SecureRandom random)
        throws InvalidKeyException {
        // Without parameters the decrypting side cannot know the encryptor's salt, so these modes
        // are refused here instead of reaching the random-salt branch.
        if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) {
            throw new InvalidKeyException(STRINGS[12]);
        }
        try {
            // The null spec routes to the random-salt branch; the cast is needed because a bare
            // null would match both engineInit overloads.
            engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e.getMessage());
        }
    }
    
    protected void engineInit(int opmode, Key key,
        AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        // Decrypt and unwrap need the encryptor's salt and count, so a null spec is refused for
        // them.
        if (((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) && (params == null)) {
            throw new InvalidAlgorithmParameterException(STRINGS[12]);
        }
        try {

            // Only keys whose upper-cased algorithm name begins with STRINGS[14] are accepted; a
            // null key is rejected with the same exception.
            if (key == null || !(key.getAlgorithm().toUpperCase().startsWith(STRINGS[14]))) {
                throw new InvalidKeyException(STRINGS[15]);
            }
            // The key's encoded bytes serve as the password fed into every hash round.
            byte[] password = key.getEncoded();

            if (params == null) {
                // generate random salt and default iteration count
                salt = new byte[SALT_LENGTH];
                // random must be non-null on this path; iterationCount keeps its current value.
                random.nextBytes(salt);
            } else if (params instanceof PBEParameterSpec) {

                // retrieve salt and iteration count from spec
                salt = ((PBEParameterSpec)params).getSalt();
                // At least 8 bytes are required because the check below reads salt[0] through
                // salt[7].
                if (salt.length < 8) {
                    throw new InvalidAlgorithmParameterException(STRINGS[16]);
                }
                iterationCount = ((PBEParameterSpec)params).getIterationCount();
    
            } else {
                throw new InvalidAlgorithmParameterException(STRINGS[11]);
            }

            // Its output must be at least 16 bytes, because bytes 0 to 15 of each pass's result
            // are copied below.
            MessageDigest md = MessageDigest.getInstance(STRINGS[13], STRINGS[2]);

            int i = 0;
            // i ends at 4 only when salt[0..3] equals salt[4..7] byte for byte.
            for (i = 0; i < 4; i++) {
                if (salt[i] != salt[i + 4]) {
                    break;
                }
            }
            // if the first four salt bytes equal the next four...
            if (i == 4) {
                // Trace with first bytes a,b,c,d: i=0 gives d,b,a,d and i=1 gives d,a,b,d. This
                // writes into the salt array itself, so engineGetParameters later reports the
                // changed salt.
                for (i = 0; i < 2; i++) {
                    // rearrange the first four bytes of the salt
                    byte temp = salt[i];
                    salt[i] = salt[3 - i];
                    salt[2] = temp;
                }
            }

            byte[] twokeyBytes = null;
            IvParameterSpec cipherParams = null;
            // One pass per salt half; with the 20-byte generated salt, pass 0 starts from
            // salt[0..9] and pass 1 from salt[10..19]. Each round replaces the accumulator with
            // digest(accumulator || password). For an odd length such as 9, halves are 4 bytes and
            // salt[8] is unused.
            for (int j = 0; j < 2; j++) {
                // copy the j'th half of the salt
                byte[] accumulator = new byte[salt.length / 2];
                System.arraycopy(salt, j * (salt.length / 2), accumulator, 0, accumulator.length);
                for (i = 0; i < iterationCount; i++) {
                    // compute sequentially the i'th accumulator
                    md.update(accumulator);
                    md.update(password);
                    accumulator = md.digest();
                }
                if (j == 0) {
                    // first 16 bytes of the triple DES key
                    twokeyBytes = new byte[24];
                    // Pass 0 output bytes 0-15 become key bytes 0-15.
                    System.arraycopy(accumulator, 0, twokeyBytes, 0, 16);
                } else {
                    // last 8 key bytes and the initial vector
                    System.arraycopy(accumulator, 0, twokeyBytes, 16, 8);
                    cipherParams = new IvParameterSpec(accumulator, 8, 8);
                }
            }
            // The array returned by getEncoded is zero-filled once both passes have used it.
            Arrays.fill(password, (byte)0);
            DESedeKey sk = new com.ibm.crypto.provider.DESedeKey(twokeyBytes);
            // From here on the update and doFinal methods run with this derived key and IV.
            cipher.engineInit(opmode, sk, cipherParams, random);
        }
        catch (NoSuchAlgorithmException e1) {
            throw new RuntimeException(e1.getMessage());
        }
        catch (NoSuchProviderException e1) {
            throw new RuntimeException(e1.getMessage());
        }
    }
    
    protected void engineInit(int opmode, Key key,
        AlgorithmParameters params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        PBEParameterSpec pbeSpec = null;
        if (params != null) {
            try {
                // Params that cannot give a PBEParameterSpec raise
                // InvalidAlgorithmParameterException; null params pass null on, with the same mode
                // rules as the spec overload.
                pbeSpec = params.getParameterSpec(
                        PBEParameterSpec.class);
            } catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(STRINGS[17]);
            }
        }
        engineInit(opmode, key, pbeSpec, random);
    }
    
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        // Pure pass-through; output depends entirely on how engineInit keyed the inner cipher.
        return cipher.engineUpdate(input, inputOffset, inputLen);
    }
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
        byte[] output, int outputOffset) throws ShortBufferException {
        return cipher.engineUpdate(input, inputOffset, inputLen, output,
            outputOffset);
    }
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
        throws IllegalBlockSizeException, BadPaddingException {
        return cipher.engineDoFinal(input, inputOffset, inputLen);
    }
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
        byte[] output, int outputOffset)
        throws ShortBufferException, IllegalBlockSizeException,
        BadPaddingException {
        return cipher.engineDoFinal(input, inputOffset, inputLen, output,
            outputOffset);
    }
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        // Fixed at 168 whatever key is given: three 56-bit DES keys, the effective bits of a
        // 24-byte triple-DES key.
        return 168;
    }

    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        byte[] wrappedKey = null;
        try {
            byte[] encodedKey = key.getEncoded();
            // A key with no encoding cannot be wrapped.
            if ((encodedKey == null) || (encodedKey.length == 0)) {
                throw new InvalidKeyException(STRINGS[10]);
            }
            // Wrapping is plain encryption of the encoded key under the derived key and IV.
            wrappedKey = engineDoFinal(encodedKey, 0, encodedKey.length);
        }
        catch (BadPaddingException e) {
        }
        return wrappedKey;
    }

    protected Key engineUnwrap(byte[] wrappedKey,
        String wrappedKeyAlgorithm, int wrappedKeyType)
        throws InvalidKeyException, NoSuchAlgorithmException {
        byte[] decryptedKey = null;
        Key k = null;
        try {
            // Padding and block-size failures both surface as InvalidKeyException, the key-related
            // checked exception this method declares.
            decryptedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (BadPaddingException e1) {
            throw new InvalidKeyException();
        } catch (IllegalBlockSizeException e1) {
            throw new InvalidKeyException();
        }
        // ConstructKeys rebuilds the key by its declared type; any other type value leaves k null.
        switch (wrappedKeyType) {
            case Cipher.PUBLIC_KEY:
                //PublicKey
                k = ConstructKeys.loadPublicKey(decryptedKey, wrappedKeyAlgorithm);
                break;
            case Cipher.PRIVATE_KEY:
                //PrivateKey
                k = ConstructKeys.loadPrivateKey(decryptedKey, wrappedKeyAlgorithm);
                break;
            case Cipher.SECRET_KEY:
                k = ConstructKeys.createSecretKey(decryptedKey, wrappedKeyAlgorithm);
                break;
            default:
                break;
        }
        return k;
    }

    /**
     * Message and name table, filled once by the static block below and read at fixed indices
     * throughout the class.
     */
    private static final String STRINGS[];
    
    // decodes the XOR-masked string table
    static {
        String s = "";
        String as[] = new String[18];
        // flag true means s still has to be unmasked; flag false means s is unmasked and gets
        // stored at as[i].
        boolean flag = true;
        int i = 0;
        do
        {
            if (!flag)
            {
                s = s.intern();
                // Each case stores the finished entry, resets s to its next literal and moves i
                // on, so entries land at indices 0 to 17 in order.
                switch (i)
                {
                case 0: // '\0'
                    as[0] = s;
                    s = "";
                    i = 1;
                    flag = true;
                    continue;

                case 1: // '\001'
                    as[1] = s;
                    s = "";
                    i = 2;
                    flag = true;
                    continue;

                case 2: // '\002'
                    as[2] = s;
                    s = "";
                    i = 3;
                    flag = true;
                    continue;

                case 3: // '\003'
                    as[3] = s;
                    s = "";
                    i = 4;
                    flag = true;
                    continue;

                case 4: // '\004'
                    as[4] = s;
                    s = "";
                    i = 5;
                    flag = true;
                    continue;

                case 5: // '\005'
                    as[5] = s;
                    s = "";
                    i = 6;
                    flag = true;
                    continue;

                case 6: // '\006'
                    as[6] = s;
                    s = "";
                    i = 7;
                    flag = true;
                    continue;

                case 7: // '\007'
                    as[7] = s;
                    s = "";
                    i = 8;
                    flag = true;
                    continue;

                case 8: // '\b'
                    as[8] = s;
                    s = "";
                    i = 9;
                    flag = true;
                    continue;

                case 9: // '\t'
                    as[9] = s;
                    s = "";
                    i = 10;
                    flag = true;
                    continue;

                case 10: // '\n'
                    as[10] = s;
                    s = "";
                    i = 11;
                    flag = true;
                    continue;

                case 11: // '\013'
                    as[11] = s;
                    s = "";
                    i = 12;
                    flag = true;
                    continue;

                case 12: // '\f'
                    as[12] = s;
                    s = "";
                    i = 13;
                    flag = true;
                    continue;

                case 13: // '\r'
                    as[13] = s;
                    s = "";
                    i = 14;
                    flag = true;
                    continue;

                case 14: // '\016'
                    as[14] = s;
                    s = "";
                    i = 15;
                    flag = true;
                    continue;

                case 15: // '\017'
                    as[15] = s;
                    s = "";
                    i = 16;
                    flag = true;
                    continue;

                case 16: // '\020'
                    as[16] = s;
                    s = "";
                    i = 17;
                    flag = true;
                    continue;

                case 17: // '\021'
                    as[17] = s;
                    // After index 17 the inner break leaves the switch and the outer break ends
                    // the loop.
                    break;
                }
                break;
            }
            char ac[] = s.toCharArray();
            int j = ac.length;
            for (int k = 0; j > k; k++)
            {
                char c = ac[k];
                char c1;
                // Position k mod 5 picks one of five mask characters, so the mask repeats every
                // five characters.
                switch (k % 5)
                {
                case 0: // '\0'
                    c1 = 'B';
                    break;

                case 1: // '\001'
                    c1 = '#';
                    break;

                case 2: // '\002'
                    c1 = '(';
                    break;

                case 3: // '\003'
                    c1 = 'X';
                    break;

                default:
                    c1 = 'b';
                    break;
                }
                // XOR with the same mask character undoes an earlier XOR with it.
                ac[k] = (char)(c ^ c1);
            }

            s = new String(ac);
            flag = false;
        } while (true);
        // The table becomes visible only after all 18 entries are set.
        STRINGS = as;
    }
}
