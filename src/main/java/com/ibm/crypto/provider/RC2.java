/*
 * Implements an RC2 CipherSpi that runs data through a mode engine wrapped around a single
 * RC2Engine, keeps partial input between calls, and adds or strips padding in the final call. The
 * constructors and engineSetMode choose the engine and record a numeric mode; engineSetPadding
 * chooses a Padding object or null. One of the engineInit overloads has to run before update or
 * doFinal: it sets the direction, clears the buffered state and initializes the engine with a key
 * and an IV that is supplied, random or absent. engineUpdate emits only whole units and keeps the
 * rest in buffer; engineDoFinal processes what remains, then resets the buffered state and any
 * feedback engine so the object can be used again. Key wrapping and unwrapping reuse the doFinal
 * path on encoded keys.
 */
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
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;

public final class RC2 extends CipherSpi implements SymmetricCipher {
    /**
     * Holds input that has not been processed yet, carried from one update call to the next; the
     * constructors size it to 16 bytes.
     */
    private byte[] buffer = null;
    /**
     * Unit in bytes that engineUpdate emits and cipherBlocks checks against; it is 8 unless a
     * feedback mode name carries a smaller bit count for parseModeBits.
     */
    private int blockSize = 0;
    /**
     * Count of valid bytes at the start of buffer; engineInit and engineDoFinal reset it to 0.
     */
    private int bufferedLength = 0;
    /**
     * Bytes that engineUpdate always holds back so the final call still has data; only the mode 6
     * engine sets it, to 9.
     */
    private int lookahead = 0;
    /**
     * For segment sizes below 8, the number of bytes still needed to reach the next 8-byte
     * boundary of all data processed so far; 8 means the data is aligned.
     */
    private int padRemainder = 8;
    /**
     * Null means no padding is added on encryption and none is stripped on decryption.
     */
    private Padding padding = null;
    private BlockCipher modeEngine = null;
    /**
     * Numeric mode, 0 through 6, set together with modeEngine; init, padding selection and
     * cipherBlocks branch on it.
     */
    private int mode;
    /**
     * Chooses decrypt or encrypt calls on modeEngine and turns on the held-back block and the
     * unpadding path when padding is set.
     */
    private boolean decrypting = false;
    private static final int MODE_ECB = 0;
    private static final int MODE_CBC = 1;
    private static final int MODE_CFB = 2;
    private static final int MODE_OFB = 3;
    private static final int MODE_PCBC = 4;
    private static final int MODE_CTS = 5;
    private static final int MODE_CTR = 6;
    /**
     * Single RC2Engine instance that every mode engine is built around; getEffectiveKeyBits reads
     * it back.
     */
    private BlockCipher cipherCore;
    /**
     * Messages and mode or padding names, filled by the static initializer and looked up by fixed
     * index throughout.
     */
    private static final String[] STRINGS;

    /**
     * Default setup: mode 0 with an ECBMode engine, NoPadding and 8-byte units.
     */
    public RC2() {
        // Construction stops with a SecurityException when IBMJCE.verifyClass rejects this class.
        if (!IBMJCE.verifyClass(this.getClass())) {
            throw new SecurityException(STRINGS[24]);
        } else {
            try {
                this.initCipherCore();
                this.blockSize = 8;
                this.buffer = new byte[16];
                this.mode = 0;
                ECBMode ecbMode = new ECBMode();
                ecbMode.setBlockCipher(this.cipherCore);
                this.modeEngine = ecbMode;
                this.padding = new NoPadding();
            } catch (NoSuchAlgorithmException e) {
            }

        }
    }

    /**
     * Mode is set before padding because engineSetPadding looks at mode 5 and 6 to refuse padding
     * names, so this order lets an invalid combination fail during construction.
     */
    public RC2(String modeName, String paddingName) throws NoSuchAlgorithmException, NoSuchPaddingException {
        if (!IBMJCE.verifyClass(this.getClass())) {
            throw new SecurityException(STRINGS[24]);
        } else {
            this.initCipherCore();
            this.blockSize = 8;
            this.buffer = new byte[16];
            // Names are compared ignoring case; a name matching STRINGS[23] keeps the ECB engine,
            // and any other name goes through engineSetMode, which throws for unknown names.
            if (modeName.equalsIgnoreCase(STRINGS[23])) {
                this.mode = 0;
                ECBMode ecbMode = new ECBMode();
                ecbMode.setBlockCipher(this.cipherCore);
                this.modeEngine = ecbMode;
            } else {
                this.engineSetMode(modeName);
            }

            if (paddingName.equalsIgnoreCase(STRINGS[14])) {
                this.padding = new NoPadding();
            } else {
                this.engineSetPadding(paddingName);
            }

        }
    }

    private void initCipherCore() {
        this.cipherCore = new RC2Engine();
    }

    /**
     * Replaces modeEngine and mode based on the name; the bit-count suffixes it parses also change
     * blockSize.
     */
    protected void engineSetMode(String modeName) throws NoSuchAlgorithmException {
        if (modeName == null) {
            throw new NoSuchAlgorithmException(STRINGS[30]);
        } else {
            // Locale.ENGLISH keeps the case mapping independent of the default locale, so names
            // compare the same everywhere.
            String upperMode = modeName.toUpperCase(Locale.ENGLISH);
            // A name matching STRINGS[23] returns without touching the current mode, engine or
            // blockSize.
            if (upperMode.equals(STRINGS[23])) {
                return;
            }

            if (upperMode.equals(STRINGS[31])) {
                this.mode = 1;
                CipherFeedbackMode feedbackMode = new CipherFeedbackMode();
                feedbackMode.setBlockCipher(this.cipherCore);
                this.modeEngine = feedbackMode;
            } else if (upperMode.equals(STRINGS[7])) {
                this.mode = 6;
                // This engine is the only one that sets lookahead and clears padding;
                // engineSetPadding then refuses the STRINGS[9] padding for mode 6.
                this.modeEngine = new CipherTextStealing(this.cipherCore);
                this.lookahead = 9;
                this.padding = null;
            } else if (upperMode.startsWith(STRINGS[34])) {
                this.mode = 2;
                // modeName is parsed rather than upperMode; both have the same length, so the
                // prefix offset lines up.
                this.blockSize = parseModeBits(modeName, STRINGS[34].length(), 8);
                OutputFeedbackMode feedbackMode2 = new OutputFeedbackMode(this.blockSize);
                feedbackMode2.setBlockCipher(this.cipherCore);
                this.modeEngine = feedbackMode2;
            } else if (upperMode.startsWith(STRINGS[33])) {
                this.mode = 3;
                this.blockSize = parseModeBits(modeName, STRINGS[33].length(), 8);
                OFBMode ofbMode = new OFBMode(this.blockSize);
                ofbMode.setBlockCipher(this.cipherCore);
                this.modeEngine = ofbMode;
            } else if (upperMode.equals(STRINGS[29])) {
                this.mode = 4;
                // Modes 4 and 5 both get a PCBCMode engine; they differ only in how init, padding
                // selection and cipherBlocks treat the mode number.
                PCBCMode ctrEngine = new PCBCMode();
                ctrEngine.setBlockCipher(this.cipherCore);
                this.modeEngine = ctrEngine;
            } else {
                if (!upperMode.equals(STRINGS[15])) {
                    throw new NoSuchAlgorithmException(STRINGS[32] + modeName + STRINGS[28]);
                }

                this.mode = 5;
                PCBCMode pcbcMode = new PCBCMode();
                pcbcMode.setBlockCipher(this.cipherCore);
                this.modeEngine = pcbcMode;
            }

        }
    }

    // Parses the optional bit count that follows the mode name and returns it in bytes.
    private static int parseModeBits(String modeString, int position, int defaultValue) throws NoSuchAlgorithmException {
        // Returns the default when nothing follows the prefix. Example: suffix 64 gives 64 >> 3 =
        // 8 bytes; suffix 12 fails because 12 % 8 = 4; suffix 128 fails because 16 exceeds the
        // default of 8.
        int byteCount = defaultValue;
        if (modeString.length() > position) {
            int bits;
            try {
                // Integer.valueOf throws NumberFormatException for a non-numeric suffix, which is
                // rethrown as NoSuchAlgorithmException.
                bits = Integer.valueOf(modeString.substring(position));
                byteCount = bits >> 3;
            } catch (NumberFormatException e) {
                throw new NoSuchAlgorithmException(STRINGS[25] + modeString + STRINGS[12]);
            }

            if (bits % 8 != 0 || byteCount > defaultValue) {
                throw new NoSuchAlgorithmException(STRINGS[26] + modeString);
            }
        }

        return byteCount;
    }

    /**
     * Names are matched ignoring case; any name other than the three known ones throws.
     */
    protected void engineSetPadding(String paddingName) throws NoSuchPaddingException {
        if (paddingName == null) {
            throw new NoSuchPaddingException(STRINGS[8]);
        } else if (paddingName.equalsIgnoreCase(STRINGS[11])) {
            this.padding = null;
        } else if (paddingName.equalsIgnoreCase(STRINGS[9])) {
            // The check is skipped while no engine is set; once mode 5 or 6 is active this padding
            // is refused.
            if (this.modeEngine != null && (this.mode == 5 || this.mode == 6)) {
                throw new NoSuchPaddingException((this.mode == 5 ? STRINGS[15] : STRINGS[7]) + STRINGS[10]);
            }
            // ISO10126Padding is built for an 8-byte block, matching engineGetBlockSize even when
            // segment units are smaller.
            this.padding = new ISO10126Padding(8);
        } else if (paddingName.equalsIgnoreCase(STRINGS[14])) {
            // Outside modes 5 and 6 this name returns without changing the current padding object.
            if (this.modeEngine == null || this.mode != 5 && this.mode != 6) {
                return;
            }

            // Padding is cleared before the exception is thrown, so the cipher is left unpadded
            // even though the call fails.
            this.padding = null;
            throw new NoSuchPaddingException((this.mode == 5 ? STRINGS[15] : STRINGS[7]) + STRINGS[10]);
        } else {
            throw new NoSuchPaddingException(STRINGS[13] + paddingName + STRINGS[12]);
        }
    }

    /**
     * Always 8, the RC2 block size, whatever segment size blockSize holds.
     */
    protected int engineGetBlockSize() {
        return 8;
    }

    /**
     * Upper bound on the bytes that the next update or doFinal may write, counting buffered input.
     */
    protected int engineGetOutputSize(int inputLen) {
        int total = this.bufferedLength + inputLen;
        if (this.padding == null) {
            // Without padding, and on decryption where padding only shrinks the result, buffered
            // plus new bytes is enough.
            return total;
        } else if (this.decrypting) {
            return total;
        } else if (this.blockSize == 8) {
            // Full blocks: the padding object adds its pad length to the total.
            return total + this.padding.padLength(total);
        } else if (total < this.padRemainder) {
            return this.padRemainder;
        } else {
            return total + 8 - (total - this.padRemainder) % 8;
        }
    }

    protected byte[] engineGetIV() {
        // Mode 0 has no IV; every other engine is cast to FeedbackCipher to read it.
        return this.mode == 0 ? null : ((FeedbackCipher)this.modeEngine).getIV();
    }

    protected int getEffectiveKeyBits() {
        // Relies on cipherCore being the RC2Engine created by initCipherCore.
        return ((RC2Engine)this.cipherCore).getEffectiveKeyBits();
    }

    /**
     * Returns null for mode 0 or when the engine has no IV yet; otherwise wraps the effective key
     * bits and IV in an RC2ParameterSpec.
     */
    protected AlgorithmParameters engineGetParameters() {
        AlgorithmParameters params;
        if (this.mode == 0) {
            return null;
        } else {
            byte[] iv = this.engineGetIV();
            if (iv == null) {
                return null;
            } else {
                RC2ParameterSpec spec = new RC2ParameterSpec(this.getEffectiveKeyBits(), iv);

                try {
                    // The parameter object is requested by algorithm and provider name from
                    // STRINGS; lookup or init failures become unchecked RuntimeExceptions.
                    params = AlgorithmParameters.getInstance(STRINGS[19], STRINGS[16]);
                } catch (NoSuchAlgorithmException e) {
                    throw new RuntimeException(STRINGS[18]);
                } catch (NoSuchProviderException e) {
                    throw new RuntimeException(STRINGS[18]);
                }

                try {
                    params.init(spec);
                } catch (InvalidParameterSpecException e) {
                    throw new RuntimeException(STRINGS[17]);
                }

                return params;
            }
        }
    }

    /**
     * Decryption and unwrapping need an IV that this overload cannot supply, so they are allowed
     * only in mode 0.
     */
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        // Every opmode other than decrypt or unwrap, including encrypt and wrap, counts as
        // encrypting.
        if (opmode != Cipher.DECRYPT_MODE && opmode != Cipher.UNWRAP_MODE) {
            this.decrypting = false;
        } else {
            if (this.mode != 0) {
                throw new InvalidKeyException(STRINGS[1]);
            }

            this.decrypting = true;
        }

        // The key is checked only after decrypting is set, so a null key leaves that flag changed.
        if (key == null) {
            throw new InvalidKeyException(STRINGS[0]);
        } else {
            // A fresh init discards buffered input and segment alignment from any earlier,
            // unfinished operation.
            this.bufferedLength = 0;
            this.padRemainder = 8;
            if (this.mode == 0) {
                this.modeEngine.init(key);
            } else {
                if (this.mode == 5) {
                    this.decrypting = false;
                }

                // Non-ECB modes get a random 8-byte IV, drawn from the caller's SecureRandom or a
                // new one when none is given.
                byte[] ivBytes = new byte[8];
                SecureRandom source = random == null ? new SecureRandom() : random;
                source.nextBytes(ivBytes);
                IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);

                try {
                    // An InvalidAlgorithmParameterException from the engine is caught and ignored
                    // here.
                    this.modeEngine.init(key, ivSpec);
                } catch (InvalidAlgorithmParameterException e) {
                }
            }

        }
    }

    /**
     * Same flow as the three-argument init, but an IV or RC2 parameters can be passed in, so
     * decryption is allowed in every mode once a spec is given.
     */
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec spec, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (opmode != Cipher.DECRYPT_MODE && opmode != Cipher.UNWRAP_MODE) {
            this.decrypting = false;
        } else {
            // Decrypting or unwrapping in a non-ECB mode without a spec fails here, before the key
            // is examined.
            if (this.mode != 0 && spec == null) {
                throw new InvalidAlgorithmParameterException(STRINGS[1]);
            }

            this.decrypting = true;
        }

        if (key == null) {
            throw new InvalidKeyException(STRINGS[0]);
        } else {
            this.bufferedLength = 0;
            this.padRemainder = 8;
            if (this.mode == 0) {
                // In ECB any spec is passed to the engine as is; without one the key alone is
                // used.
                if (spec != null) {
                    this.modeEngine.init(key, spec);
                } else {
                    this.modeEngine.init(key);
                }

            } else {
                // Mode 5 forces the encrypt path even for decrypt or unwrap, so update and doFinal
                // call encrypt and encryptFinal and treat padding as on encryption.
                if (this.mode == 5) {
                    this.decrypting = false;
                }

                if (spec != null) {
                    // Only RC2ParameterSpec and IvParameterSpec are accepted, and both go to the
                    // same engine call; any other spec type throws.
                    if (spec instanceof RC2ParameterSpec) {
                        this.modeEngine.init(key, spec);
                    } else {
                        if (!(spec instanceof IvParameterSpec)) {
                            throw new InvalidAlgorithmParameterException(STRINGS[20]);
                        }

                        this.modeEngine.init(key, spec);
                    }
                } else if (random == null) {
                    this.modeEngine.init(key);
                } else {
                    // With a random source and no spec, a fresh 8-byte IV is generated from that
                    // source.
                    byte[] ivBytes = new byte[8];
                    random.nextBytes(ivBytes);
                    IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
                    this.modeEngine.init(key, ivSpec);
                }
            }

        }
    }

    /**
     * Converts the AlgorithmParameters to an RC2ParameterSpec and delegates; null params become a
     * null spec, so the rules of the four-argument spec overload apply.
     */
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        RC2ParameterSpec spec = null;
        if (params != null) {
            try {
                spec = params.getParameterSpec(RC2ParameterSpec.class);
            } catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(STRINGS[20]);
            }
        }

        this.engineInit(opmode, key, spec, random);
    }

    /**
     * Sizes a scratch array by engineGetOutputSize and returns it trimmed to the bytes written;
     * when the inner call throws ShortBufferException the result stays null.
     */
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        byte[] result = null;

        try {
            byte[] out = new byte[this.engineGetOutputSize(inputLen)];
            int written = this.engineUpdate(input, inputOffset, inputLen, out, 0);
            if (written == out.length) {
                result = out;
            } else {
                result = new byte[written];
                System.arraycopy(out, 0, result, 0, written);
            }
        } catch (ShortBufferException e) {
        }

        return result;
    }

    /**
     * Emits only whole units and keeps any tail in buffer; the return value is the number of bytes
     * written at outputOffset.
     */
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
        // Work on a copy when input and output regions overlap
        if (input == output && (inputOffset == outputOffset || inputOffset < outputOffset && outputOffset < inputOffset + inputLen || inputOffset > outputOffset && inputOffset < outputOffset + this.engineGetOutputSize(inputLen))) {
            // The whole input array is copied, so the offsets stay valid against the copy while
            // output is overwritten.
            byte[] copy = new byte[input.length];
            System.arraycopy(input, 0, copy, 0, input.length);
            input = copy;
        }

        // Bytes that may be emitted now: buffered plus new input, minus the held-back lookahead.
        int outLen = this.bufferedLength + inputLen - this.lookahead;
        if (this.padding != null && this.decrypting) {
            // With padding on decryption the last full block is kept for engineDoFinal, which has
            // to unpad it.
            outLen -= 8;
        }

        // Rounded down to whole units. Example: 3 buffered and 14 new bytes with 8-byte units give
        // 17, so 16 are emitted; when decrypting with padding, 17 - 8 = 9 gives 8.
        outLen = outLen > 0 ? outLen - outLen % this.blockSize : 0;
        // A null output array or too little room throws ShortBufferException, even when nothing
        // would be written.
        if (output != null && output.length - outputOffset >= outLen) {
            if (outLen != 0) {
                byte[] chunk = new byte[outLen];
                // Buffered bytes come first, then new input. When lookahead makes outLen smaller
                // than bufferedLength, only outLen bytes are taken from buffer and none from
                // input.
                int fromInput = outLen - this.bufferedLength;
                int fromBuffer = this.bufferedLength;
                if (fromInput < 0) {
                    fromInput = 0;
                    fromBuffer = outLen;
                }

                if (this.bufferedLength != 0) {
                    System.arraycopy(this.buffer, 0, chunk, 0, fromBuffer);
                }

                if (fromInput > 0) {
                    System.arraycopy(input, inputOffset, chunk, fromBuffer, fromInput);
                }

                try {
                    // outLen is a multiple of blockSize here, so the engine is handed whole units;
                    // an IllegalBlockSizeException from it is caught and ignored.
                    if (this.decrypting) {
                        this.modeEngine.decrypt(chunk, 0, outLen, output, outputOffset);
                    } else {
                        this.modeEngine.encrypt(chunk, 0, outLen, output, outputOffset);
                    }
                } catch (IllegalBlockSizeException e) {
                }

                // Tracks 8-byte alignment for segment modes. Example: padRemainder 8 and outLen 3
                // give 5; a later outLen of 6 gives 8 - (6 - 5) % 8 = 7, since 9 bytes lie 7 short
                // of 16.
                if (this.blockSize != 8) {
                    if (outLen < this.padRemainder) {
                        this.padRemainder -= outLen;
                    } else {
                        this.padRemainder = 8 - (outLen - this.padRemainder) % 8;
                    }
                }

                inputLen -= fromInput;
                inputOffset += fromInput;
                outputOffset += outLen;
                // Unused buffered bytes are shifted to the front so buffer always starts with the
                // oldest pending byte.
                this.bufferedLength -= fromBuffer;
                if (this.bufferedLength > 0) {
                    System.arraycopy(this.buffer, fromBuffer, this.buffer, 0, this.bufferedLength);
                }
            }

            if (inputLen > 0) {
                // Remaining input is appended after the kept buffered bytes for the next call.
                System.arraycopy(input, inputOffset, this.buffer, this.bufferedLength, inputLen);
            }

            this.bufferedLength += inputLen;
            return outLen < 0 ? 0 : outLen;
        } else {
            throw new ShortBufferException(STRINGS[21] + outLen + STRINGS[22]);
        }
    }

    /**
     * Sizes a scratch array by engineGetOutputSize and returns exactly the bytes written, which
     * can be an empty array; after a ShortBufferException the result stays null.
     */
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
        byte[] result = null;

        try {
            byte[] out = new byte[this.engineGetOutputSize(inputLen)];
            int written = this.engineDoFinal(input, inputOffset, inputLen, out, 0);
            if (written < out.length) {
                result = new byte[written];
                if (written != 0) {
                    System.arraycopy(out, 0, result, 0, written);
                }
            } else {
                result = out;
            }
        } catch (ShortBufferException e) {
        }

        return result;
    }

    /**
     * Processes buffered and new input together, pads or unpads, then resets state so the cipher
     * can be reused with the same key and engine.
     */
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws IllegalBlockSizeException, ShortBufferException, BadPaddingException {
        // Work on a copy when input and output regions overlap
        if (input == output && (inputOffset == outputOffset || inputOffset < outputOffset && outputOffset < inputOffset + inputLen || inputOffset > outputOffset && inputOffset < outputOffset + this.engineGetOutputSize(inputLen))) {
            byte[] copy = new byte[input.length];
            System.arraycopy(input, 0, copy, 0, input.length);
            input = copy;
        }

        int total = this.bufferedLength + inputLen;
        int outLen = total;
        int padLen = 0;
        int left = this.padRemainder;
        // Segment modes: left becomes the distance to the next 8-byte boundary and is used as the
        // pad length. Example: padRemainder 8 and total 13 give left = 8 - 5 % 8 = 3.
        if (this.blockSize != 8) {
            if (total < left) {
                left -= total;
            } else {
                // When total is already aligned, left is 8, so a full block of padding is added.
                left = 8 - (total - left) % 8;
            }

            padLen = left;
        } else if (this.padding != null) {
            padLen = this.padding.padLength(total);
        }

        // On decryption with padding and segment units, data that does not end on an 8-byte
        // boundary is rejected before any decryption.
        if (left > 0 && left != 8 && this.padding != null && this.decrypting) {
            throw new IllegalBlockSizeException(STRINGS[2]);
        } else {
            if (!this.decrypting && this.padding != null) {
                outLen += padLen;
            }

            // Decryption with padding skips this size check because the true length is known only
            // after unpadding; it is checked again further down.
            if (output != null && (output.length - outputOffset >= outLen || this.decrypting && this.padding != null)) {
                int result = 0;
                byte[] target = null;
                if (this.padding == null || this.decrypting) {
                    target = output;
                    result = outputOffset;
                    // Decrypt into a scratch buffer first so the padding can be stripped
                    if (this.padding != null) {
                        // A scratch array of total bytes receives the padded plaintext so unpad
                        // can run before anything reaches output.
                        target = new byte[total];
                        result = 0;
                    }

                    if (this.bufferedLength == 0) {
                        result = this.cipherBlocks(input, inputOffset, target, result, inputLen);
                    } else {
                        // Buffered bytes and new input are joined into one array because
                        // cipherBlocks takes a single contiguous range.
                        byte[] combined = new byte[total];
                        System.arraycopy(this.buffer, 0, combined, 0, this.bufferedLength);
                        if (inputLen != 0) {
                            System.arraycopy(input, inputOffset, combined, this.bufferedLength, inputLen);
                        }

                        result = this.cipherBlocks(combined, 0, target, result, total);
                    }
                } else {
                    // Encryption with padding: the data is copied into an array of outLen bytes
                    // and padWithLen writes padLen pad bytes starting at offset total.
                    byte[] padded = new byte[outLen];
                    if (this.bufferedLength != 0) {
                        System.arraycopy(this.buffer, 0, padded, 0, this.bufferedLength);
                    }

                    if (inputLen != 0) {
                        System.arraycopy(input, inputOffset, padded, this.bufferedLength, inputLen);
                    }

                    this.padding.padWithLen(padded, total, padLen);
                    result = this.cipherBlocks(padded, 0, output, outputOffset, outLen);
                }

                if (this.decrypting && this.padding != null) {
                    // unpad returns the plaintext length, and a negative value marks invalid
                    // padding.
                    result = this.padding.unpad(target, 0, result);
                    if (result < 0) {
                        throw new BadPaddingException(STRINGS[6]);
                    }

                    // Output room is checked only now, against the unpadded length.
                    if (output.length - outputOffset < result) {
                        throw new ShortBufferException(STRINGS[3] + (output.length - outputOffset) + STRINGS[5] + result + STRINGS[4]);
                    }

                    for(int i = 0; i < result; ++i) {
                        output[outputOffset + i] = target[i];
                    }
                }

                // Buffered state and alignment are cleared; feedback engines are also reset, while
                // the mode 0 engine has no reset call here.
                this.bufferedLength = 0;
                this.padRemainder = 8;
                if (this.mode != 0) {
                    ((FeedbackCipher)this.modeEngine).reset();
                }

                return result;
            } else {
                throw new ShortBufferException(STRINGS[3] + (output.length - outputOffset) + STRINGS[5] + outLen + STRINGS[4]);
            }
        }
    }

    /**
     * Returns the number of bytes handed to the final engine call, or 0 for null input or zero
     * length, in which case the engine is not called.
     */
    private int cipherBlocks(byte[] input, int inputOffset, byte[] output, int outputOffset, int length) throws IllegalBlockSizeException {
        if (input != null && length != 0) {
            // Stream-like modes accept lengths that are not a multiple of the block size
            if (this.mode != 2 && this.mode != 3 && this.mode != 4 && this.mode != 5 && this.mode != 6) {
                if (length % this.blockSize != 0) {
                    if (this.padding != null) {
                        throw new IllegalBlockSizeException(STRINGS[37] + this.blockSize + STRINGS[36]);
                    }

                    throw new IllegalBlockSizeException(STRINGS[35] + this.blockSize + STRINGS[36]);
                }
            }

            if (this.decrypting) {
                this.modeEngine.decryptFinal(input, inputOffset, length, output, outputOffset);
            } else {
                this.modeEngine.encryptFinal(input, inputOffset, length, output, outputOffset);
            }

            // The result is the input length; the engine's own output count is not read.
            return length;
        } else {
            return 0;
        }
    }

    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        // Key size in bits is the encoded length times 8, so a 16-byte encoding gives 128.
        return key.getEncoded().length * 8;
    }

    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        byte[] wrapped = null;

        try {
            // A null or empty encoding is refused, because a key needs bytes to wrap.
            byte[] encoded = key.getEncoded();
            if (encoded == null || encoded.length == 0) {
                throw new InvalidKeyException(STRINGS[27]);
            }

            // Wrapping is one doFinal over the encoded key, so the current mode, padding and IV
            // determine the result; a BadPaddingException leaves the result null.
            wrapped = this.engineDoFinal(encoded, 0, encoded.length);
        } catch (BadPaddingException e) {
        }

        return wrapped;
    }

    protected Key engineUnwrap(byte[] wrappedKey, String algorithm, int keyType) throws InvalidKeyException, NoSuchAlgorithmException {
        byte[] encoded;
        try {
            // Padding and block-size failures while decrypting become InvalidKeyException with no
            // message.
            encoded = this.engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (BadPaddingException e) {
            throw new InvalidKeyException();
        } catch (IllegalBlockSizeException e) {
            throw new InvalidKeyException();
        }

        Key result = null;
        // keyType picks the ConstructKeys factory for the decrypted bytes; any other key type
        // returns null.
        switch(keyType) {
            case Cipher.PUBLIC_KEY:
                result = ConstructKeys.loadPublicKey(encoded, algorithm);
                break;
            case Cipher.PRIVATE_KEY:
                result = ConstructKeys.loadPrivateKey(encoded, algorithm);
                break;
            case Cipher.SECRET_KEY:
                result = ConstructKeys.createSecretKey(encoded, algorithm);
        }

        return result;
    }

    // Decodes the message table; each character is XORed with a repeating five-value key.
    static {
        // Fills all 38 slots in order: the first pass (step -1) takes the default branch and
        // stores slot 0, then each case k stores slot k + 1.
        String[] table = new String[38];
        int index = 0;
        String encoded = "";
        int step = -1;

        while(true) {
            int current = step;
            char[] chars = encoded.toCharArray();
            int length = chars.length;

            for (int pos = 0; pos < length; ++pos) {
                char ch = chars[pos];
                int mask;
                // The mask repeats every five characters; for example position 7 uses the third
                // mask because 7 % 5 = 2.
                switch(pos % 5) {
                    case 0:
                        mask = 111;
                        break;
                    case 1:
                        mask = 124;
                        break;
                    case 2:
                        mask = 16;
                        break;
                    case 3:
                        mask = 102;
                        break;
                    default:
                        mask = 64;
                }

                chars[pos] = (char)(ch ^ mask);
            }

            // intern returns the shared String instance for equal contents.
            String decoded = (new String(chars)).intern();
            switch(current) {
                case 0:
                    table[index] = decoded;
                    index = 2;
                    encoded = "";
                    step = 1;
                    continue;
                case 1:
                    table[index] = decoded;
                    index = 3;
                    encoded = "";
                    step = 2;
                    continue;
                case 2:
                    table[index] = decoded;
                    index = 4;
                    encoded = "";
                    step = 3;
                    continue;
                case 3:
                    table[index] = decoded;
                    index = 5;
                    encoded = "";
                    step = 4;
                    continue;
                case 4:
                    table[index] = decoded;
                    index = 6;
                    encoded = "";
                    step = 5;
                    continue;
                case 5:
                    table[index] = decoded;
                    index = 7;
                    encoded = "";
                    step = 6;
                    continue;
                case 6:
                    table[index] = decoded;
                    index = 8;
                    encoded = "";
                    step = 7;
                    continue;
                case 7:
                    table[index] = decoded;
                    index = 9;
                    encoded = "";
                    step = 8;
                    continue;
                case 8:
                    table[index] = decoded;
                    index = 10;
                    encoded = "";
                    step = 9;
                    continue;
                case 9:
                    table[index] = decoded;
                    index = 11;
                    encoded = "";
                    step = 10;
                    continue;
                case 10:
                    table[index] = decoded;
                    index = 12;
                    encoded = "";
                    step = 11;
                    continue;
                case 11:
                    table[index] = decoded;
                    index = 13;
                    encoded = "";
                    step = 12;
                    continue;
                case 12:
                    table[index] = decoded;
                    index = 14;
                    encoded = "";
                    step = 13;
                    continue;
                case 13:
                    table[index] = decoded;
                    index = 15;
                    encoded = "";
                    step = 14;
                    continue;
                case 14:
                    table[index] = decoded;
                    index = 16;
                    encoded = "";
                    step = 15;
                    continue;
                case 15:
                    table[index] = decoded;
                    index = 17;
                    encoded = "";
                    step = 16;
                    continue;
                case 16:
                    table[index] = decoded;
                    index = 18;
                    encoded = "";
                    step = 17;
                    continue;
                case 17:
                    table[index] = decoded;
                    index = 19;
                    encoded = "";
                    step = 18;
                    continue;
                case 18:
                    table[index] = decoded;
                    index = 20;
                    encoded = "";
                    step = 19;
                    continue;
                case 19:
                    table[index] = decoded;
                    index = 21;
                    encoded = "";
                    step = 20;
                    continue;
                case 20:
                    table[index] = decoded;
                    index = 22;
                    encoded = "";
                    step = 21;
                    continue;
                case 21:
                    table[index] = decoded;
                    index = 23;
                    encoded = "";
                    step = 22;
                    continue;
                case 22:
                    table[index] = decoded;
                    index = 24;
                    encoded = "";
                    step = 23;
                    continue;
                case 23:
                    table[index] = decoded;
                    index = 25;
                    encoded = "";
                    step = 24;
                    continue;
                case 24:
                    table[index] = decoded;
                    index = 26;
                    encoded = "";
                    step = 25;
                    continue;
                case 25:
                    table[index] = decoded;
                    index = 27;
                    encoded = "";
                    step = 26;
                    continue;
                case 26:
                    table[index] = decoded;
                    index = 28;
                    encoded = "";
                    step = 27;
                    continue;
                case 27:
                    table[index] = decoded;
                    index = 29;
                    encoded = "";
                    step = 28;
                    continue;
                case 28:
                    table[index] = decoded;
                    index = 30;
                    encoded = "";
                    step = 29;
                    continue;
                case 29:
                    table[index] = decoded;
                    index = 31;
                    encoded = "";
                    step = 30;
                    continue;
                case 30:
                    table[index] = decoded;
                    index = 32;
                    encoded = "";
                    step = 31;
                    continue;
                case 31:
                    table[index] = decoded;
                    index = 33;
                    encoded = "";
                    step = 32;
                    continue;
                case 32:
                    table[index] = decoded;
                    index = 34;
                    encoded = "";
                    step = 33;
                    continue;
                case 33:
                    table[index] = decoded;
                    index = 35;
                    encoded = "";
                    step = 34;
                    continue;
                case 34:
                    table[index] = decoded;
                    index = 36;
                    encoded = "";
                    step = 35;
                    continue;
                case 35:
                    table[index] = decoded;
                    index = 37;
                    encoded = "";
                    step = 36;
                    continue;
                case 36:
                    // The last case stores slot 37, publishes the finished table to STRINGS and
                    // leaves the loop through the break below.
                    table[index] = decoded;
                    STRINGS = table;
                    break;
                default:
                    // Reached only on the first pass with step -1; it stores slot 0 and starts the
                    // numbered cases at 0.
                    table[index] = decoded;
                    index = 1;
                    encoded = "";
                    step = 0;
                    continue;
            }
            break;
        }
    }
}
