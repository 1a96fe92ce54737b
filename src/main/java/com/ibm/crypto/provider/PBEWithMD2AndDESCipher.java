/*
 * Password-based cipher that turns a password key and a salt into a DES key and IV, then hands all
 * data processing to an inner DESCipher. Init concatenates the encoded password and the salt and
 * hashes them, then rehashes the digest until iterationCount passes are done. The final digest
 * keys the inner cipher and supplies the IV from its bytes 8 to 15. Update, doFinal, block size,
 * output size and IV calls simply forward to the inner cipher, so init must run before them. Wrap
 * and unwrap reuse doFinal on encoded key bytes, and engineGetParameters reports the salt and
 * count that the last init used.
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

public final class PBEWithMD2AndDESCipher extends CipherSpi {

    /**
     * Does all the block work; it is created once in the constructor and keyed anew on each init.
     */
    protected DESCipher cipher;
    /**
     * Salt of the last init, null before any init; engineGetParameters returns null while it is
     * null.
     */
    protected byte[] salt;
    /**
     * Set to 10 by the constructor and replaced only when a PBEParameterSpec is supplied, so a
     * random-salt init keeps whatever count was last set.
     */
    protected int iterationCount;

    public PBEWithMD2AndDESCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {

        // Construction fails with SecurityException unless IBMJCE.verifyClass returns true for
        // this class.
        if (!IBMJCE.verifyClass(this.getClass())) {
            throw new SecurityException(strings[2]);
        }
        iterationCount = 10;
        // The inner cipher gets the names at table indexes 1 and 0, the same names engineSetMode
        // and engineSetPadding compare against.
        cipher = new DESCipher(strings[1], strings[0]);
    }

    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {

        // Null, or the single mode name in the table compared ignoring case, is accepted and
        // changes nothing; any other mode is rejected.
        if ((mode != null) && (!mode.equalsIgnoreCase(strings[1]))) {
            throw new NoSuchAlgorithmException(strings[10] + mode);
        }
    }

    protected void engineSetPadding(String padding) throws NoSuchPaddingException {

        // As with the mode, only null or the table's one padding name is accepted, and neither
        // changes the inner cipher.
        if ((padding != null) && (!padding.equalsIgnoreCase(strings[0]))) {
            throw new NoSuchPaddingException(strings[12] + padding);
        }
    }

    protected int engineGetBlockSize() {
        // Block size and output size come straight from the inner cipher and so follow its mode
        // and padding.
        return cipher.engineGetBlockSize();
    }

    protected int engineGetOutputSize(int inputLen) {
        return cipher.engineGetOutputSize(inputLen);
    }

    protected byte[] engineGetIV() {
        // Returns the IV that init derived from the digest, as held by the inner cipher.
        return cipher.engineGetIV();
    }

    protected AlgorithmParameters engineGetParameters() {

        AlgorithmParameters paramaters = null;
        // Before any init there is no salt, so there are no parameters to report.
        if (salt == null) {
            return null;
        }
        PBEParameterSpec pbeSpec = new PBEParameterSpec(salt, iterationCount);
        try {
            // The parameters object is looked up by an algorithm name and a provider name from the
            // table, and each lookup or init failure is rethrown as an unchecked RuntimeException.
            paramaters = AlgorithmParameters.getInstance(strings[4], strings[5]);
            paramaters.init(pbeSpec);
        } catch (NoSuchAlgorithmException nsae) {
            throw new RuntimeException(strings[7]);
        } catch (InvalidParameterSpecException ipse) {
            throw new RuntimeException(pbeSpec.getClass() + strings[8]);
        } catch (NoSuchProviderException nspe) {
            throw new RuntimeException(strings[6]);
        }
        return paramaters;
    }

    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        // Decryption needs the salt and count the encryptor used, so decrypt and unwrap modes are
        // refused when no parameters can be passed.
        if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) {
            throw new InvalidKeyException(strings[3]);
        }
        try {
            // Null params make the four-argument init create a random salt; its
            // InvalidAlgorithmParameterException is rethrown unchecked because this signature
            // declares only InvalidKeyException.
            engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {

        // The same rule as in the three-argument init, checked here for callers that pass null
        // params directly.
        if (((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) && (params == null)) {
            throw new InvalidAlgorithmParameterException(strings[3]);
        }
        try {
            Key derivedKey = null;

            // The key must be non-null, and its algorithm name, once upper-cased, must start with
            // the prefix held in the table.
            if (key == null || (!key.getAlgorithm().toUpperCase().startsWith(strings[17]))) {
                throw new InvalidKeyException(strings[16]);
            }

            // Without params, the salt is 8 random bytes from the caller's SecureRandom and
            // iterationCount keeps its current value.
            if (params == null) {
                // generate a random salt
                salt = new byte[8];
                random.nextBytes(salt);
            } else {
                if (!(params instanceof PBEParameterSpec)) {
                    throw new InvalidAlgorithmParameterException(strings[14]);
                }
                salt = ((PBEParameterSpec) params).getSalt();
                // Salts of any length other than 8 are rejected before any hashing.
                if (salt.length != 8) {
                    throw new InvalidAlgorithmParameterException(strings[15]);
                }
                iterationCount = ((PBEParameterSpec) params).getIterationCount();
            }

            byte[] passedInBytes = key.getEncoded();
            // For example, an 8-byte encoded password and an 8-byte salt give a 16-byte buffer,
            // with the password at 0 to 7 and the salt at 8 to 15.
            byte[] passwordAndSaltBytes = new byte[passedInBytes.length + salt.length];

            // password is first part
            System.arraycopy(passedInBytes, 0, passwordAndSaltBytes, 0, passedInBytes.length);
            // Key material is not required anymore.
            Arrays.fill(passedInBytes, (byte) 0x00);

            // salt is last part
            System.arraycopy(salt, 0, passwordAndSaltBytes, passedInBytes.length, salt.length);

            // digest the number of times specified by iteration count
            MessageDigest digest = MessageDigest.getInstance(strings[13], strings[5]);
            // The first pass hashes password plus salt, and each later pass hashes the previous
            // digest, since digest() resets the engine; count 10 chains the digest ten times.
            byte hashBytes[] = passwordAndSaltBytes;
            for (int i = 0; i < iterationCount; i++) {
                digest.update(hashBytes);
                hashBytes = digest.digest();
            }
            // Clean up password and salt information that is no longer needed.
            Arrays.fill(passwordAndSaltBytes, (byte) 0x00);

            // construct the derived key.
            derivedKey = new DESKey(hashBytes);

            // construct the IV.
            IvParameterSpec aps = new IvParameterSpec(hashBytes, 8, 8);

            // IvParameterSpec reads bytes 8 to 15 of the final digest, so the digest must be at
            // least 16 bytes long. The inner cipher is then keyed in the caller's opmode with the
            // derived key and this IV.
            cipher.engineInit(opmode, derivedKey, aps, random);
        } catch (NoSuchAlgorithmException e1) {
            // A missing digest algorithm or provider is rethrown as an unchecked exception.
            throw new RuntimeException(e1.getMessage());
        } catch (NoSuchProviderException e2) {
            throw new RuntimeException(e2.getMessage());
        }
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {

        PBEParameterSpec aps = null;
        // Null AlgorithmParameters pass through as a null spec, so encryption gets a random salt
        // and decryption is refused.
        if (params != null) {
            try {
                aps = (PBEParameterSpec) params.getParameterSpec(PBEParameterSpec.class);
            } catch (InvalidParameterSpecException e) {
                // Parameters that cannot yield a PBEParameterSpec are reported as invalid
                // algorithm parameters.
                throw new InvalidAlgorithmParameterException(strings[9]);
            }
        }
        engineInit(opmode, key, aps, random);
    }

    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        // Forwarded unchanged; any buffered input between update and doFinal is held by the inner
        // cipher.
        return cipher.engineUpdate(input, inputOffset, inputLen);
    }

    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
            throws ShortBufferException {
        return cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
    }

    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
        // Finishes through the inner cipher with the key and IV from the last init.
        return cipher.engineDoFinal(input, inputOffset, inputLen);
    }

    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
            throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        return cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
    }

    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        // Returns a fixed 56 whatever key is passed.
        return 56;
    }

    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {

        byte[] encodedWrappedKey = null;
        try {
            byte[] encodedKey = key.getEncoded();
            // A key with no encoding, or an empty one, cannot be wrapped.
            if ((encodedKey == null) || (encodedKey.length == 0)) {
                throw new InvalidKeyException(strings[11]);
            }
            // Wrapping encrypts the key's encoded bytes in a single doFinal call with the key and
            // IV the last init set.
            encodedWrappedKey = engineDoFinal(encodedKey, 0, encodedKey.length);
        } catch (BadPaddingException e) {
            // A padding error is ignored; null is returned.
        }
        return encodedWrappedKey;
    }

    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {

        Key theKey = null;
        byte[] encodedKey;
        try {
            // The whole blob is decrypted at once; padding and block-size failures are both
            // reported as InvalidKeyException with no message.
            encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (BadPaddingException be) {
            throw new InvalidKeyException();
        }
        catch (IllegalBlockSizeException ibse) {
            throw new InvalidKeyException();
        }

        // Recreate the key object from the unwrapped encoded format.
        switch (wrappedKeyType) {
            case Cipher.PUBLIC_KEY:
                theKey = ConstructKeys.loadPublicKey(encodedKey, wrappedKeyAlgorithm);
                break;
            case Cipher.PRIVATE_KEY:
                theKey = ConstructKeys.loadPrivateKey(encodedKey, wrappedKeyAlgorithm);
                break;
            case Cipher.SECRET_KEY:
                theKey = ConstructKeys.createSecretKey(encodedKey, wrappedKeyAlgorithm);
                break;
        }
        return theKey;
    }

    /**
     * Messages and algorithm and provider names used above, filled in order by the static block
     * below.
     */
    private static final String strings[];
    static {
        // Each pass XORs every char of the input with a mask chosen by its index modulo 5, interns
        // the result, stores it at the next of the 18 slots and advances state. The first pass
        // goes through the default branch. State 16 stores the last entry, publishes the array and
        // leaves the loop.
        String decoded[] = new String[18];
        int index = 0;
        String encoded = "";
        int state = -1;
        decode:
        do {
            char chars[] = encoded.toCharArray();
            int length = chars.length;
            for (int i = 0; i < length; i++) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 127;
                        break;
                    case 1:
                        mask = 112;
                        break;
                    case 2:
                        mask = 36;
                        break;
                    case 3:
                        mask = 42;
                        break;
                    default:
                        mask = 76;
                        break;
                }
                chars[i] ^= mask;
            }

            String value = (new String(chars)).intern();
            switch (state) {
                default:
                    decoded[index++] = value;
                    encoded = "";
                    state = 0;
                    break;

                case 0: // '\0'
                    decoded[index++] = value;
                    encoded = "";
                    state = 1;
                    break;

                case 1: // '\001'
                    decoded[index++] = value;
                    encoded = "";
                    state = 2;
                    break;

                case 2: // '\002'
                    decoded[index++] = value;
                    encoded = "";
                    state = 3;
                    break;

                case 3: // '\003'
                    decoded[index++] = value;
                    encoded = "";
                    state = 4;
                    break;

                case 4: // '\004'
                    decoded[index++] = value;
                    encoded = "";
                    state = 5;
                    break;

                case 5: // '\005'
                    decoded[index++] = value;
                    encoded = "";
                    state = 6;
                    break;

                case 6: // '\006'
                    decoded[index++] = value;
                    encoded = "";
                    state = 7;
                    break;

                case 7: // '\007'
                    decoded[index++] = value;
                    encoded = "";
                    state = 8;
                    break;

                case 8: // '\b'
                    decoded[index++] = value;
                    encoded = "";
                    state = 9;
                    break;

                case 9: // '\t'
                    decoded[index++] = value;
                    encoded = "";
                    state = 10;
                    break;

                case 10: // '\n'
                    decoded[index++] = value;
                    encoded = "";
                    state = 11;
                    break;

                case 11: // '\013'
                    decoded[index++] = value;
                    encoded = "";
                    state = 12;
                    break;

                case 12: // '\f'
                    decoded[index++] = value;
                    encoded = "";
                    state = 13;
                    break;

                case 13: // '\r'
                    decoded[index++] = value;
                    encoded = "";
                    state = 14;
                    break;

                case 14: // '\016'
                    decoded[index++] = value;
                    encoded = "";
                    state = 15;
                    break;

                case 15: // '\017'
                    decoded[index++] = value;
                    encoded = "";
                    state = 16;
                    break;

                case 16: // '\020'
                    decoded[index++] = value;
                    strings = decoded;
                    break decode;
            }
        } while (true);
    }
}
