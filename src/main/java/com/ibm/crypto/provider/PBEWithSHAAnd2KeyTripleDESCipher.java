/*
 * Implements a password-based cipher that turns a password key plus a salt and iteration count
 * into a two-key triple DES key and IV, then hands all block work to an inner DESedeCipher. Both
 * other init forms feed the spec-based engineInit, which fills the salt and iterationCount fields
 * that engineGetParameters later exports so a decrypting side can rebuild the same key. Update,
 * final, block size, output size and IV calls are forwarded unchanged to the inner cipher, so they
 * need a prior init. Wrap and unwrap reuse engineDoFinal on encoded key bytes. Messages and
 * algorithm names come from a static string table built when the class loads.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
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

public final class PBEWithSHAAnd2KeyTripleDESCipher extends CipherSpi {

/**
 * Replaced only when a PBEParameterSpec is passed, so an init without parameters keeps the count
 * from an earlier init, or 10 on a fresh instance.
 */
protected int iterationCount = 10;
/**
 * Stays null until the first init, which engineGetParameters treats as the uninitialized state.
 */
protected byte[] salt;
/**
 * Created once in the constructor with a fixed mode and padding that this object never changes.
 */
protected DESedeCipher cipher;

public PBEWithSHAAnd2KeyTripleDESCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
    // Construction is refused with a SecurityException when the class check fails.
    if (!IBMJCE.verifyClass(getClass())) {
        throw new SecurityException(
                strings[8]);
    }
    cipher = new DESedeCipher();
    // Mode and padding come from the same table entries that engineSetMode and engineSetPadding
    // compare against.
    cipher.engineSetMode(strings[1]);
    cipher.engineSetPadding(strings[9]);
}

protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
    // Only null or a case-insensitive match of the fixed mode passes, and even then nothing is
    // changed.
    if (mode != null && !mode.equalsIgnoreCase(strings[1])) {
        throw new NoSuchAlgorithmException(strings[0] + mode);
    }
}

protected void engineSetPadding(String padding) throws NoSuchPaddingException {
    if (padding != null && !padding.equalsIgnoreCase(strings[9])) {
        throw new NoSuchPaddingException(strings[10] + padding);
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

/**
 * Packs the current salt and count into provider-specific AlgorithmParameters; each lookup or init
 * failure becomes an unchecked RuntimeException.
 */
protected AlgorithmParameters engineGetParameters() {
    PBEParameterSpec paramsSpec = null;

    // No parameters exist before the cipher has been initialized
    if (salt == null) {
        return null;
    }
    paramsSpec = new PBEParameterSpec(salt, iterationCount);
    AlgorithmParameters params = null;
    try {
        params = AlgorithmParameters.getInstance(strings[14], strings[13]);
        params.init(paramsSpec);
    } catch (NoSuchAlgorithmException e) {
        throw new RuntimeException(strings[16]);
    } catch (InvalidParameterSpecException ipse) {
        throw new RuntimeException(paramsSpec.getClass() + strings[12]);
    } catch (NoSuchProviderException e) {
        throw new RuntimeException(strings[15]);
    }
    return params;
}

protected void engineInit(int opmode, Key key, java.security.SecureRandom random) throws InvalidKeyException {
    // Decryption is refused here because the null spec would make a fresh random salt, giving a
    // key unrelated to the one used to encrypt.
    if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
        throw new InvalidKeyException(strings[4]);
    }

    try {
        engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
    } catch (InvalidAlgorithmParameterException e) {
        // The checked exception is rewrapped because this signature cannot declare it.
        throw new RuntimeException(e.getMessage());
    }
}

protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, java.security.SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
    if ((opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) && params == null) {
        throw new InvalidAlgorithmParameterException(strings[4]);
    }
    try {
        byte[] keyBytes;
        String digest = strings[6];

        // The key must be non-null and its upper-cased algorithm name must start with a fixed
        // prefix from the table.
        if (key == null || !key.getAlgorithm().toUpperCase().startsWith(strings[7])) {
            throw new InvalidKeyException(strings[5]);
        }

        keyBytes = key.getEncoded();

        if (params == null) {
            // Without parameters a 20-byte random salt is made, so random must be non-null on this
            // path.
            salt = new byte[20];
            random.nextBytes(salt);
        } else {
            if (params instanceof PBEParameterSpec) {
                // Salt and count are kept in the fields so engineGetParameters can export them.
                salt = ((PBEParameterSpec) params).getSalt();
                iterationCount = ((PBEParameterSpec) params).getIterationCount();
            } else {
                throw new InvalidAlgorithmParameterException(strings[3]);
            }
        }

        /*
        * The key derivation takes the password as a char[], one char per
        * octet of the encoded key.
        */
        char[] valueMaskedOctets = new char[keyBytes.length];

        /* Keep only the low 7 bits of each octet */
        for (int i = 0; i < valueMaskedOctets.length; i++) {
            // For example the octet 0xC1 becomes the char 0x41, since the top bit is dropped.
            valueMaskedOctets[i] = (char) (keyBytes[i] & 0x007F);
        }

        /* Clear out our byte[] to remove remaining data */
        Arrays.fill(keyBytes, (byte) 0);

        // Two-key triple DES: derive 16 bytes of key material and repeat
        // the first 8 bytes as the third DES key.
        byte[] pbeBytes = PKCS12KeyDerivation.deriveKey(PKCS12KeyDerivation.KEY_MATERIAL_ID,
                digest, valueMaskedOctets, salt, iterationCount, 16);
        // Layout is K1 from bytes 0-7, K2 from bytes 8-15, then bytes 16-23 repeat K1, giving the
        // K1-K2-K1 form.
        byte[] keyOnly = new byte[24];
        System.arraycopy(pbeBytes, 0, keyOnly, 0, 16);
        System.arraycopy(pbeBytes, 0, keyOnly, 16, 8);
        DESedeKey tripleKey = new DESedeKey(keyOnly);

        // A second derivation with the IV identifier and the same password, salt and count yields
        // the 8-byte IV.
        pbeBytes = PKCS12KeyDerivation.deriveKey(PKCS12KeyDerivation.IV_MATERIAL_ID, digest,
                valueMaskedOctets, salt, iterationCount, 8);
        // Password chars are overwritten once both derivations have used them.
        Arrays.fill(valueMaskedOctets, ' ');

        IvParameterSpec pbeIv = new IvParameterSpec(pbeBytes, 0, 8);

        // The inner cipher is initialized with the same opmode and does all later processing.
        cipher.engineInit(opmode, tripleKey, pbeIv, random);
    } catch (NoSuchAlgorithmException nsae) {
        // A missing digest algorithm is reported as an invalid key.
        throw new InvalidKeyException(nsae.toString());
    }
}

protected void engineInit(int opmode, Key key, AlgorithmParameters params, java.security.SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
    AlgorithmParameterSpec paramSpec = null;
    if (params != null) {
        try {
            // Only the PBEParameterSpec form is accepted; a null params object passes through as a
            // null spec.
            paramSpec = params.getParameterSpec(PBEParameterSpec.class);
        } catch (InvalidParameterSpecException e) {
            throw new InvalidAlgorithmParameterException(strings[11]);
        }
    }
    engineInit(opmode, key, paramSpec, random);
}

protected byte[] engineUpdate(byte[] in, int inOffset, int inLength) {
    return cipher.engineUpdate(in, inOffset, inLength);
}

protected int engineUpdate(byte[] in, int inOffset, int inLength, byte[] out, int outOffset) throws ShortBufferException {
    return cipher.engineUpdate(in, inOffset, inLength, out, outOffset);
}

protected byte[] engineDoFinal(byte[] in, int inOffset, int inLength) throws IllegalBlockSizeException, BadPaddingException {
    return cipher.engineDoFinal(in, inOffset, inLength);
}

protected int engineDoFinal(byte[] in, int inOffset, int inLength, byte[] out, int outOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
    return cipher.engineDoFinal(in, inOffset, inLength, out, outOffset);
}

protected int engineGetKeySize(Key key) throws InvalidKeyException {
    // Fixed at 112 bits whatever the key, matching two independent 56-bit DES keys.
    return 112;
}

protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
    byte[] encoded, wrapped = null;

    try {
        encoded = key.getEncoded();
        // A key with no encoding, or an empty one, cannot be wrapped.
        if (encoded == null || encoded.length == 0) {
            throw new InvalidKeyException(strings[2]);
        }
        // Wrapping is plain encryption of the encoded key with the current init state.
        wrapped = engineDoFinal(encoded, 0, encoded.length);
    } catch (BadPaddingException e) {
    }

    return wrapped;
}

protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
    byte[] encoded;
    Key key = null;

    try {
        // Padding and block-size failures are both reported as an InvalidKeyException without a
        // message.
        encoded = engineDoFinal(wrappedKey, 0, wrappedKey.length);
    } catch (BadPaddingException e1) {
        throw new InvalidKeyException();
    } catch (IllegalBlockSizeException e2) {
        throw new InvalidKeyException();
    }
    // The declared key type chooses the ConstructKeys factory used to rebuild the key.
    switch (wrappedKeyType) {
        case Cipher.PUBLIC_KEY:
            key = ConstructKeys.loadPublicKey(encoded, wrappedKeyAlgorithm);
            break;
        case Cipher.PRIVATE_KEY:
            key = ConstructKeys.loadPrivateKey(encoded, wrappedKeyAlgorithm);
            break;
        case Cipher.SECRET_KEY:
            key = ConstructKeys.createSecretKey(encoded, wrappedKeyAlgorithm);
            break;
    }
    return key;
}
/**
 * Entries are used by index throughout the class, so their order in the static block must match
 * those indexes.
 */
private static final String[] strings;
static {
    // Decode the obfuscated message and algorithm strings
    String[] encodedStrings = {
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
    };
    String[] decodedStrings = new String[encodedStrings.length];

    // Each char is XORed with a mask chosen by its position modulo 5; for example position 7 gives
    // 7 % 5 = 2 and the mask 109.
    for (int i = 0; i < encodedStrings.length; i++) {
        char[] tempCArray = encodedStrings[i].toCharArray();
        for (int j = 0; j < tempCArray.length; j++) {
            int mask;
            switch (j % 5) {
                case 0:
                    mask = 3;
                    break;
                case 1:
                    mask = 97;
                    break;
                case 2:
                    mask = 109;
                    break;
                case 3:
                    mask = 33;
                    break;
                default:
                    mask = 22;
                    break;
            }
            tempCArray[j] = (char) (tempCArray[j] ^ mask);
        }
        // Interning lets equal decoded strings share one instance.
        decodedStrings[i] = new String(tempCArray).intern();
    }
    strings = decodedStrings;
}
}
