/*
 * Computes an HMAC for the JCE Mac framework on top of a MessageDigest looked up by algorithm and
 * provider names from a decoded string table. engineInit rejects any parameter spec and turns the
 * secret key into 64-byte inner and outer pads; the update methods feed the inner pad lazily
 * before the first data bytes; engineDoFinal hashes the inner result again behind the outer pad.
 * The innerPadPending flag is the state these methods share, and engineInit must run before any
 * update because only it fills the pads.
 */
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

public final class HmacSHA256 extends MacSpi implements Cloneable {

    private MessageDigest digest;
    private byte[] innerPad;
    private byte[] outerPad;

    /**
     * True while the current message has not yet had the inner pad fed to digest; each update and
     * engineDoFinal checks it first.
     */
    private boolean innerPadPending = true;

    private static final int blockSize = 64;

    private static final String[] strings;

    // Decodes the string table.
    static {
        String[] decoded = new String[6];
        int index = 0;
        String encoded = "";
        int state = -1;
        while(true) {
            char chars[] = encoded.toCharArray();
            for(int pos = 0; chars.length > pos; pos++) {
                char c = chars[pos];
                int mask;
                // Each character is XORed with a mask picked by its position modulo 5, so the mask
                // pattern repeats every five characters.
                switch(pos % 5) {
                case 0:
                    mask = 17;
                    break;

                case 1:
                    mask = 47;
                    break;

                case 2:
                    mask = 36;
                    break;

                case 3:
                    mask = 113;
                    break;

                default:
                    mask = 66;
                    break;
                }
                chars[pos] = (char)(c ^ mask);
            }

            String s = (new String(chars)).intern();
            // The first pass runs with state -1 and lands in default, filling slot 0; each later
            // state fills the next slot, up to slot 5.
            switch(state) {
            case 0:
                decoded[index] = s;
                index = 2;
                encoded = "";
                state = 1;
                continue;

            case 1:
                decoded[index] = s;
                index = 3;
                encoded = "";
                state = 2;
                continue;

            case 2:
                decoded[index] = s;
                index = 4;
                encoded = "";
                state = 3;
                continue;

            case 3:
                decoded[index] = s;
                index = 5;
                encoded = "";
                state = 4;
                continue;

            case 4:
                decoded[index] = s;
                // Only this last state assigns strings, which a static final field requires to
                // happen exactly once.
                strings = decoded;
                break;

            default:
                decoded[index] = s;
                index = 1;
                encoded = "";
                state = 0;
                continue;
            }
            break;
        }
    }

    /**
     * Fetches the digest, allocates both pads, then throws SecurityException if IBMJCE.verifyClass
     * rejects this class.
     */
    public HmacSHA256() throws NoSuchAlgorithmException {
        try {
            digest = MessageDigest.getInstance(strings[2], strings[0]);
        } catch(NoSuchAlgorithmException nsae) {
            throw new RuntimeException(nsae.getMessage());
        } catch(NoSuchProviderException nspe) {
            throw new RuntimeException(nspe.getMessage());
        }
        innerPad = new byte[blockSize];
        outerPad = new byte[blockSize];
        if(!IBMJCE.verifyClass(getClass()))
            throw new SecurityException(strings[1]);
    }

    @Override
    protected int engineGetMacLength() {
        return digest.getDigestLength();
    }

    @Override
    protected void engineInit(Key key, AlgorithmParameterSpec params)
    throws InvalidKeyException, InvalidAlgorithmParameterException {
        // Only a null spec is accepted; any spec throws before the key is examined.
        if(params != null)
            throw new InvalidAlgorithmParameterException(strings[5]);
        if(key == null || !(key instanceof SecretKey))
            throw new InvalidKeyException(strings[4]);
        // These checks throw before engineReset, so a failed init leaves the earlier key's pads
        // and digest untouched.
        byte kbuf[] = key.getEncoded();
        if(kbuf == null || kbuf.length == 0)
            throw new InvalidKeyException(strings[3]);
        engineReset();
        // Example: a 100-byte key is replaced by its digest, then zero-padded; a 20-byte key is
        // copied with bytes 20 to 63 zeroed; a 64-byte key is used in place without a copy.
        if(kbuf.length > blockSize)
            kbuf = digest.digest(kbuf);
        byte ipad[];
        if(kbuf.length == blockSize) {
            ipad = kbuf;
        } else {
            ipad = new byte[blockSize];
            System.arraycopy(kbuf, 0, ipad, 0, kbuf.length);
            for(int i = kbuf.length; i < blockSize; i++)
                ipad[i] = 0;

        }
        // Standard HMAC pad bytes: each key byte is XORed with 0x36 for the inner pad and 0x5c for
        // the outer pad.
        for(int i = 0; i < blockSize; i++) {
            innerPad[i] = (byte)(ipad[i] ^ 0x36);
            outerPad[i] = (byte)(ipad[i] ^ 0x5c);
        }

        for(int i = 0; i < kbuf.length; i++)
            kbuf[i] = 0;

        // When ipad aliases kbuf, the loop above has already wiped it.
        if(ipad != kbuf) {
            for(int i = 0; i < ipad.length; i++)
                ipad[i] = 0;

        }
        ipad = null;
        kbuf = null;
    }

    @Override
    protected void engineUpdate(byte b) {
        if(innerPadPending) {
            digest.update(innerPad);
            innerPadPending = false;
        }
        digest.update(b);
    }

    @Override
    protected void engineUpdate(byte input[], int offset, int len) {
        if(innerPadPending) {
            digest.update(innerPad);
            innerPadPending = false;
        }
        digest.update(input, offset, len);
    }

    @Override
    protected byte[] engineDoFinal() {
        // With no data the inner pad must still be hashed, giving the MAC of an empty message;
        // either branch leaves the flag true for the next message.
        if(innerPadPending)
            digest.update(innerPad);
        else
            innerPadPending = true;
        // digest() returns the inner hash and resets the engine, so the outer hash starts fresh;
        // the final digest() resets again, leaving the object keyed for another message.
        byte result[] = digest.digest();
        digest.update(outerPad);
        return digest.digest(result);
    }

    @Override
    protected void engineReset() {
        digest.reset();
        innerPadPending = true;
    }

    /**
     * Copies the digest and both pads so the clone can finish the current message without
     * disturbing this instance.
     */
    @Override
    public Object clone() {
        HmacSHA256 temp = null;
        try {
            temp = (HmacSHA256) super.clone();
            temp.digest = (MessageDigest) digest.clone();
            temp.innerPad = innerPad.clone();
            temp.outerPad = outerPad.clone();
            temp.innerPadPending = innerPadPending;
        } catch(CloneNotSupportedException ce) { }
        return temp;
    }
}
