package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;
import javax.crypto.SecretKey;

/**
  *
  * This class implements the HmacSHA1 message authentication algorithm.
  */
public final class HmacSHA1 extends MacSpi 
                                implements Cloneable {

    private MessageDigest digest;
    private byte[] innerPad;
    private byte[] outerPad;
    private boolean innerPadPending = true;
    private static final int digestLength = 20;
    private static final int blockLength = 64;

    /**
      * Builds this object.
      *
      * @exception NoSuchAlgorithmException 
      *            if the digest implementation doesn't exist.
      */
    public HmacSHA1() throws NoSuchAlgorithmException {

        try {
            digest = MessageDigest.getInstance(strings[1], strings[0]);
        } catch (NoSuchAlgorithmException nsae) {
            throw new RuntimeException(nsae.getMessage());
        } catch (NoSuchProviderException nspe) {
            throw new RuntimeException(nspe.getMessage());
        }

        innerPad = new byte[blockLength];
        outerPad = new byte[blockLength];

        if (!IBMJCE.verifyClass(getClass()))
            throw new SecurityException(strings[2]);

    }

    /**
      * Returns the MAC length of the HmacSHA1 in bytes.
      *
      * @return the MAC length in bytes
      */
    protected int engineGetMacLength() {
        return digest.getDigestLength();
    }

    /**
      * Initialises the MAC with the given key.
      * <p>
      * @param key                the MAC key.
      *
      * @exception InvalidKeyException 
      *            if the key length cannot be defined.
      * @exception InvalidAlgorithmParameterException 
      *            if the key length must be specified.
      */
    protected void engineInit(Key key, AlgorithmParameterSpec params)
         throws InvalidKeyException, InvalidAlgorithmParameterException {

        if (params != null)
            throw new InvalidAlgorithmParameterException(strings[5]);

        if (key == null || !(key instanceof SecretKey))
            throw new InvalidKeyException(strings[4]);

        byte[] k = key.getEncoded();

        if (k == null || k.length == 0)
            throw new InvalidKeyException(strings[3]);

        engineReset();
        byte[] ipad = null, opad = null;

        // if key size greater than 64 bytes then
        // digest it
        if (k.length > blockLength) {
            k = digest.digest(k);
        }

        // if key size less than 64 bytes then
        // append zeros to fill 64 byte block
        if (k.length == blockLength)
            ipad = k;
        else {
            ipad = new byte[blockLength];
            System.arraycopy(k, 0, ipad, 0, k.length);
            for (int i = k.length; i < blockLength; i++)
                ipad[i] = 0;
        }

        // create padded key by XOR with ipad
        for (int i = 0; i < blockLength; i++) {
            innerPad[i] = (byte)(ipad[i] ^ 0x36);
            outerPad[i] = (byte)(ipad[i] ^ 0x5C);
        }

        // zero out the local vars
        for (int i = 0; i < k.length; i++)
            k[i] = 0;
        if (ipad != k) {
            for (int i=0; i < ipad.length; i++)
                ipad[i] = 0;
        }
        ipad = null;
        opad = null;
    }

    /**
      * Processes a single byte input buffer.
      * <p>
      * @param input              the input buffer.
      */
    protected void engineUpdate(byte input) {

        if (innerPadPending == true) {
            // generate the digest
            digest.update(innerPad);
            innerPadPending = false;
        }

        digest.update(input);
    }

    /**
      * Processes the N bytes from input buffer, starting at offset len.
      * <p>
      * @param input              the input buffer.
      * @param offset             the starting offset.
      * @param len                the length of the input.
      */
    protected void engineUpdate(byte[] input, int offset, int len) {

        if (innerPadPending == true) {
            // generate the digest
            digest.update(innerPad);
            innerPadPending = false;
        }

        digest.update(input, offset, len);
    }

    /**
      * Terminates the HmacSHA1 computation of the input message.
      * 
      * @return the HmacSHA1 of the input message.
      */
    protected byte[] engineDoFinal() {

        if (innerPadPending == true)
            // generate the digest
            digest.update(innerPad);
        else
            innerPadPending = true;

        // generate the MAC i.e. hash of concatenation of key
        // and digest from above
        // but note the inner and outer pad are already applied
        // so dont need to xor them in again. just update the
        // digest with the outer pad then digest it
        // which is the same as digesting the whole lot in one go
        byte[] temp = digest.digest();
        digest.update(outerPad);
        return digest.digest(temp);
    }

    /**
      * Resets the HmacSHA1 for further use.
      */
    protected void engineReset() {
        // reset the digest
        digest.reset();

        innerPadPending = true;
    }

    /**
      * Returns a new HmacSHA1, with the same state as this 
      * HmacSHA1, for cloning purposes.
      *
      * @return the clone.
      */
    public Object clone() {
        HmacSHA1 copy = null;

        try {
            copy = (HmacSHA1)super.clone();
            copy.digest = (MessageDigest)this.digest.clone();
            copy.innerPad = this.innerPad.clone();
            copy.outerPad = this.outerPad.clone();
            copy.innerPadPending = this.innerPadPending;
        } catch (CloneNotSupportedException cnse) {
        }

        return copy;
    }


    private static final String[] strings;

    static {
        String[] s = new String[6];
        s[0]=decode("");
        s[1]=decode("");
        s[2]=decode("");
        s[3]=decode("");
        s[4]=decode("");
        s[5]=decode("");
        strings = s;
    }

    // Decodes an obfuscated string literal.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 22;
                    break;
                case 1:
                    key = 84;
                    break;
                case 2:
                    key = 8;
                    break;
                case 3:
                    key = 8;
                    break;
                default:
                    key = 122;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return (new String(chars)).intern();
    }
}
