package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.ProviderException;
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

/**
 * This class is a wrapper for Blowfish ciphers. It is constructed with a chaining mode name and a padding scheme; after
 * initialization, it builds a cipher of the appropriate type.
 * 
 * There also exists a default constructor, which makes a Blowfish cipher in ECB mode with the default padding object.
 **/
public final class BlowfishCipher extends CipherSpi implements KeyAgreementMarker {
    // Support fields
    private byte[] buffer = null; // buffered partial blocks
    private int blockSize = 0; // processing unit size in bytes
    private int bufferedLength = 0; // number of excess bytes
    private int holdback = 0; // bytes to hold back on update (CTS)
    private int residue = 8; // bytes left to complete the current block in segmented modes
    private Padding padding = null; // padding scheme

    // Core fields
    private BlockCipher mode = null; // chaining mode
    private int modeId; // mode ID
    private BlockCipher core; // basic Blowfish cipher
    private boolean decrypting = false; // decrypting flag

    /**
     * Cipher mode IDs
     */
    private static final int MODE_ECB = 0;
    private static final int MODE_CBC = 1;
    private static final int MODE_CFB = 2;
    private static final int MODE_OFB = 3;
    private static final int MODE_CTR = 4;
    private static final int MODE_PCBC = 5;
    private static final int MODE_CTS = 6;

    /**
     * Obfuscated message and name strings, decoded when the class is loaded
     */
    private static final String[] STRINGS;

    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", ""
        };
        STRINGS = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            STRINGS[index] = decode(encoded[index]);
        }
    }

    /**
     * Reverses the XOR obfuscation of a stored string.
     */
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
            case 0:
                key = 103;
                break;
            case 1:
                key = 123;
                break;
            case 2:
                key = 71;
                break;
            case 3:
                key = 44;
                break;
            default:
                key = 105;
                break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Default constructor for Blowfish. This implementation of Blowfish runs in ECB mode.
     */
    public BlowfishCipher() {
        if (!IBMJCE.verifyClass(getClass())) {
            throw new SecurityException(STRINGS[0]);
        }
        try {
            createCore();
            this.blockSize = 8;
            buffer = new byte[16];
            modeId = MODE_ECB;
            ECBMode m = new ECBMode();
            m.setBlockCipher(core);
            mode = m;
            padding = new NoPadding();
        }
        catch (NoSuchAlgorithmException e) {}
    }

    /**
     * Constructor for Blowfish that allows for a specified mode and padding scheme.
     * 
     * @param modeName Cipher block chaining mode
     * @param paddingName padding scheme
     * @exception NoSuchAlgorithmException mode argument contains an unknown algorithm name.
     * @exception NoSuchPaddingException padding argument contains an unknown scheme name.
     */
    public BlowfishCipher(String modeName, String paddingName) throws NoSuchAlgorithmException, NoSuchPaddingException {
        if (!IBMJCE.verifyClass(getClass())) {
            throw new SecurityException(STRINGS[0]);
        }
        createCore();
        this.blockSize = 8;
        buffer = new byte[16];

        if (modeName.equalsIgnoreCase(STRINGS[1])) {
            modeId = MODE_ECB; // engineSetMode will not be called
            ECBMode m = new ECBMode();
            m.setBlockCipher(core); // so the mode must be set manually
            mode = m;
        } else {
            engineSetMode(modeName);
        }

        if (paddingName.equalsIgnoreCase(STRINGS[2])) {
            padding = new NoPadding();
        } else {
            engineSetPadding(paddingName);
        }
    }

    /**
     * Creates the low-level Blowfish cipher engine.
     */
    private void createCore() {
        core = new BlowfishEngine();
    }

    /**
     * Sets the mode of this cipher.
     * 
     * @param modeName The name of the chaining mode
     * 
     * @exception NoSuchAlgorithmException If the mode is not recognized
     */
    @Override
    protected void engineSetMode(String modeName) throws NoSuchAlgorithmException {
        if (modeName == null) {
            throw new NoSuchAlgorithmException(STRINGS[3]);
        }

        String m = modeName.toUpperCase(Locale.ENGLISH);

        if (m.equals(STRINGS[1])) {
            // Take no further action when setting the default mode
            return;
        }

        if (m.equals(STRINGS[9])) {
            modeId = MODE_CBC;
            FeedbackBlockCipher cbc = new FeedbackBlockCipher();
            cbc.setBlockCipher(core);
            mode = cbc;
        } else if (m.equals(STRINGS[8])) {
            modeId = MODE_CTS;
            mode = new CipherTextStealing(core);
            holdback = 9;
            padding = null; // no padding is permitted

        } else if (m.startsWith(STRINGS[10])) {
            modeId = MODE_CFB;
            blockSize = parseModeBits(modeName, STRINGS[10].length(), 8);
            OutputFeedbackMode oFBM = new OutputFeedbackMode(blockSize);
            oFBM.setBlockCipher(core);
            mode = oFBM;
        } else if (m.startsWith(STRINGS[4])) {
            modeId = MODE_OFB;
            blockSize = parseModeBits(modeName, STRINGS[4].length(), 8);
            OFBMode oFBM = new OFBMode(blockSize);
            oFBM.setBlockCipher(core);
            mode = oFBM;
        } else if (m.equals(STRINGS[5])) {
            modeId = MODE_CTR;
            PCBCMode pcbc = new PCBCMode();
            pcbc.setBlockCipher(core);
            mode = pcbc;

        } else if (m.equals(STRINGS[6])) {
            modeId = MODE_PCBC;
            PCBCMode pcbcMode = new PCBCMode();
            pcbcMode.setBlockCipher(core);
            mode = pcbcMode;
        } else {
            throw new NoSuchAlgorithmException(STRINGS[7] + modeName + STRINGS[11]);
        }
    }

    /**
     * Parses strings of the form 'modeN', where N is presumably a numerical value representing a number of bits. In the
     * case that 'modeN' does not appear, a default value is assumed. The result is given in bytes.
     */
    private static int parseModeBits(String s, int l, int dft) throws NoSuchAlgorithmException {
        int bits = dft;
        if (s.length() > l) {
            int value;
            try {
                value = Integer.valueOf(s.substring(l));
                bits = value >> 3;

            } catch (NumberFormatException e) {
                throw new NoSuchAlgorithmException(STRINGS[37] + s + STRINGS[32]);
            }

            if (value % 8 != 0 || bits > dft) {
                throw new NoSuchAlgorithmException(STRINGS[36] + s);
            }
        }
        return bits;
    }

    /**
     * Sets the padding scheme for this cipher.
     * 
     * @param paddingName A Java padding scheme name
     * @exception NoSuchPaddingException paddingName contains an unknown algorithm
     */
    @Override
    protected void engineSetPadding(String paddingName) throws NoSuchPaddingException {
        if (paddingName == null) {
            throw new NoSuchPaddingException(STRINGS[31]);
        }

        if (paddingName.equalsIgnoreCase(STRINGS[35])) {
            padding = null;
            return; // No further initialization needed
        }

        if (paddingName.equalsIgnoreCase(STRINGS[33])) {
            if (mode != null && (modeId == MODE_PCBC || modeId == MODE_CTS)) {
                throw new NoSuchPaddingException((modeId == MODE_PCBC ? STRINGS[6] : STRINGS[8]) + STRINGS[30]);
            }
            padding = new ISO10126Padding(8);

        } else if (paddingName.equalsIgnoreCase(STRINGS[2])) {
            if (mode == null || modeId != MODE_PCBC && modeId != MODE_CTS) {
                return;
            } else {
                padding = null;
                throw new NoSuchPaddingException((modeId == MODE_PCBC ? STRINGS[6] : STRINGS[8]) + STRINGS[30]);
            }
        } else {
            throw new NoSuchPaddingException(STRINGS[34] + paddingName + STRINGS[32]);
        }
    }

    /**
     * Obtains the block size in bytes. Since Java streams ciphers as though they were block ciphers, return the block
     * size in <b>bytes</b>.
     * 
     * @return The block size in bytes.
     */
    @Override
    protected int engineGetBlockSize() {
        return 8;
    }

    /**
     * Obtains the output size for a given length of input.
     * 
     * @param inputLen The length of input data to be processed in bytes.
     * @return The required output buffer size in bytes
     */
    @Override
    protected int engineGetOutputSize(int inputLen) {
        int len = bufferedLength + inputLen;
        if (padding == null) {
            return len;
        }
        if (decrypting) {
            return len;
        } else {
            if (blockSize != 8) {
                if (len < residue) {
                    return residue;
                } else {
                    return len + 8 - (len - residue) % 8;
                }

            }
            return len + padding.padLength(len);
        }
    }

    /**
     * Obtains the initialization vector or null
     * 
     * @return A byte array containing the initialization vector or null if there is none
     */
    @Override
    protected byte[] engineGetIV() {
        if (modeId == MODE_ECB) {
            return null;
        } else {
            return ((FeedbackCipher) mode).getIV();
        }
    }

    /**
     * Obtains the parameters for this cipher.
     * 
     * @return The parameters used by this cipher
     */
    @Override
    protected AlgorithmParameters engineGetParameters() {
        if (modeId == MODE_ECB) {
            return null;
        }

        byte[] iv = engineGetIV();

        if (iv == null) {
            return null;
        }

        IvParameterSpec spec = new IvParameterSpec(iv);
        AlgorithmParameters params = null;

        try {
            params = AlgorithmParameters.getInstance(STRINGS[21], STRINGS[20]);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(STRINGS[22]);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(STRINGS[22]);
        }

        try {
            params.init(spec);
        } catch (InvalidParameterSpecException e) {
            throw new RuntimeException(STRINGS[19]);
        }

        return params;
    }

    /**
     * Initializes this cipher with a given key and opmode.
     * 
     * @param opmode Cipher operation mode (encrypt, decrypt, wrap or unwrap)
     * @param key The key
     * @param random A source of random bits for the initialization vector; a new one is created if null
     * @exception InvalidKeyException key is invalid
     */
    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
            if (modeId != MODE_ECB) {
                throw new InvalidKeyException(STRINGS[17]);
            }
            decrypting = true;
        } else {
            decrypting = false;
        }

        if (key == null) {
            throw new InvalidKeyException(STRINGS[18]);
        }

        bufferedLength = 0;
        residue = 8;

        if (modeId == MODE_ECB) { // ECB needs no initialization vector
            mode.init(key);
            return;
        } else if (modeId == MODE_PCBC) {
            decrypting = false;
        }
        byte[] iv = new byte[8];
        SecureRandom r = (random == null) ? new SecureRandom() : random;
        r.nextBytes(iv);
        IvParameterSpec ivSpec = new IvParameterSpec(iv);

        try {
            mode.init(key, ivSpec);
        } catch (InvalidAlgorithmParameterException e) {
            throw new InvalidKeyException(e);
        }
    }

    /**
     * Initializes this cipher with a given key and opmode.
     * 
     * @param opmode Cipher operation mode (encrypt, decrypt, wrap or unwrap)
     * @param key The key
     * @param params The initialization vector parameters or null
     * @param random A source of random bits
     * @exception InvalidKeyException key is invalid
     */
    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
            if (modeId != MODE_ECB && params == null) {
                throw new InvalidAlgorithmParameterException(STRINGS[17]);
            }

            decrypting = true;
        } else {
            decrypting = false;
        }

        if (key == null) {
            throw new InvalidKeyException(STRINGS[18]);
        }

        bufferedLength = 0;
        residue = 8;

        if (modeId == MODE_ECB) { // ECB needs no initialization vector
            mode.init(key);
            return;
        } else if (modeId == MODE_PCBC) {
            decrypting = false;
        }

        if (params != null) {
            if (!(params instanceof IvParameterSpec)) {
                throw new InvalidAlgorithmParameterException(STRINGS[24]);
            }

            mode.init(key, params);

        } else { // No parameters supplied
            if (random == null) { // Let the mode initialize without an explicit IV
                mode.init(key);
            } else {
                byte[] iv = new byte[8];

                random.nextBytes(iv);
                IvParameterSpec ivSpec = new IvParameterSpec(iv);
                mode.init(key, ivSpec);
            }
        }
    }

    /**
     * Initializes this cipher with a given key and opmode.
     * 
     * @param opmode Cipher operation mode (encrypt, decrypt, wrap or unwrap)
     * @param key The key
     * @param params The algorithm parameters or null
     * @param random A source of random bits
     * @exception InvalidKeyException key is invalid
     */
    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        IvParameterSpec spec = null;
        if (params != null) {
            try {
                spec = params.getParameterSpec(IvParameterSpec.class);
            } catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(STRINGS[24]);
            }
        }
        engineInit(opmode, key, spec, random);
    }

    /*******************************************************************************
     * These methods take byte arrays and split them into pieces for processing or buffering. All lengths and offsets
     * are expressed in bytes.
     *******************************************************************************/
    /**
     * Continues a multiple-part encryption/decryption.
     * 
     * @param in Input data
     * @param off Start index of the input data
     * @param inLen Number of bytes to process
     * @return Output data, or null if the output buffer was too short
     */
    @Override
    protected byte[] engineUpdate(byte[] in, int off, int inLen) {
        byte[] out = null;
        try {
            byte[] buf = new byte[engineGetOutputSize(inLen)];
            int outLen = engineUpdate(in, off, inLen, buf, 0);
            if (outLen != buf.length) {
                out = new byte[outLen];
                System.arraycopy(buf, 0, out, 0, outLen);
            } else {
                out = buf;
            }
        }
        catch (ShortBufferException e1) {}

        return out;
    }

    /**
     * Continues a multiple-part encryption/decryption.
     * 
     * @param in Input data
     * @param off Start index, <b>in bytes</b>, of the input data in in
     * @param len Number of bytes to update
     * @param out Output data
     * @param outOff Start index, <b>in bytes</b>, of the output in out
     * @return Length, <b>in bytes</b> of output data
     * @exception ShortBufferException out is too small to hold output
     */
    @Override
    protected int engineUpdate(byte[] in, int off, int len, byte[] out, int outOff) throws ShortBufferException {
        // If in and out are the same array and the regions overlap, copy the input first,
        // since writes to out would overwrite input that has not been read yet
        if (in == out) {
            if (off == outOff || off < outOff && outOff < off + len || off > outOff && off < outOff + engineGetOutputSize(len)) {
                byte[] tmp = new byte[in.length];
                System.arraycopy(in, 0, tmp, 0, in.length);
                in = tmp;
            }
        }

        // Calculate number of bytes to process and buffer
        int updateLen = bufferedLength + len - holdback;

        if (padding != null && decrypting) {
            updateLen -= 8; // don't decrypt padding block immediately
        }

        updateLen = (updateLen > 0) ? updateLen - updateLen % blockSize : 0;
        // Check output size
        if (out == null || out.length - outOff < updateLen) {
            throw new ShortBufferException(STRINGS[29] + updateLen + STRINGS[28]);
        }

        if (updateLen != 0) {
            // Form array of data to process
            byte[] block = new byte[updateLen];
            int appendLen = updateLen - bufferedLength;
            int copyLen = bufferedLength;
            if (appendLen < 0) {
                appendLen = 0;
                copyLen = updateLen;
            }
            if (bufferedLength != 0) {
                System.arraycopy(buffer, 0, block, 0, copyLen);
            }
            if (appendLen > 0) {
                System.arraycopy(in, off, block, copyLen, appendLen);
            }

            // Process block
            try {
                if (decrypting) {
                    mode.decrypt(block, 0, updateLen, out, outOff);
                } else {
                    mode.encrypt(block, 0, updateLen, out, outOff);
                }
            }
            catch (IllegalBlockSizeException e) {
                throw new ProviderException(e);
            }

            // Update counts and offsets
            if (blockSize != 8) {
                if (updateLen < residue) {
                    residue -= updateLen;
                } else {
                    residue = 8 - (updateLen - residue) % 8;
                }
            }
            len -= appendLen;
            off += appendLen;
            outOff += updateLen;
            bufferedLength -= copyLen;

            // Squeeze buffer
            if (bufferedLength > 0) {
                System.arraycopy(buffer, copyLen, buffer, 0, bufferedLength);
            }
        }

        // Append remaining input data to buffer
        if (len > 0) {
            System.arraycopy(in, off, buffer, bufferedLength, len);
        }
        bufferedLength += len;

        return updateLen < 0 ? 0 : updateLen;
    }

    /**
     * Finishes a multiple-part encryption/decryption.
     * 
     * @param in Input data
     * @param inOff Start index of the input data
     * @param inLen Number of bytes to process
     * @return Output data, or null if the output buffer was too short
     * @exception IllegalBlockSizeException doFinal has encountered non-aligned blocks with padding
     * @exception BadPaddingException doFinal has encountered bad padding bytes during decryption
     */
    @Override
    protected byte[] engineDoFinal(byte[] in, int inOff, int inLen) throws IllegalBlockSizeException, BadPaddingException {
        byte[] out = null;
        try {
            byte[] buf = new byte[engineGetOutputSize(inLen)];
            int outLen = engineDoFinal(in, inOff, inLen, buf, 0);
            if (outLen < buf.length) {
                out = new byte[outLen];
                if (outLen != 0) {
                    System.arraycopy(buf, 0, out, 0, outLen);
                }
            } else {
                out = buf;
            }
        }
        catch (ShortBufferException e1) {}

        return out;
    }

    /**
     * Finishes a multiple-part encryption/decryption.
     * 
     * @param in Input data
     * @param off Start index, <b>in bytes</b>, of the input data
     * @param len Number of bytes to process
     * @param out Output data
     * @param outOff Start index, <b>in bytes</b>, of the output
     * @return Length, <b>in bytes</b>, of the output bytes
     * @exception IllegalBlockSizeException doFinal has encountered non-aligned blocks with padding
     * @exception ShortBufferException out is not large enough to store output
     * @exception BadPaddingException doFinal has encountered bad padding bytes during decryption
     */
    @Override
    protected int engineDoFinal(byte[] in, int off, int len, byte[] out, int outOff) throws IllegalBlockSizeException, ShortBufferException, BadPaddingException {
        // If in and out are the same array and the regions overlap, copy the input first,
        // since writes to out would overwrite input that has not been read yet
        if (in == out) {
            if (off == outOff || off < outOff && outOff < off + len || off > outOff && off < outOff + engineGetOutputSize(len)) {
                byte[] tmp = new byte[in.length];
                System.arraycopy(in, 0, tmp, 0, in.length);
                in = tmp;
            }
        }

        // Calculate principal counts
        int updatedBlockLen = bufferedLength + len; // total unprocessed bytes
        int inBufferLen = updatedBlockLen;
        int finalBlockLen = 0; // number of padding or surplus bytes
        int left = residue;

        if (blockSize != 8) // segmented feedback mode
        {
            if (updatedBlockLen < left) {
                left -= updatedBlockLen;
            } else {
                left = 8 - (updatedBlockLen - left) % 8;
            }
            finalBlockLen = left;
        }

        else if (padding != null) {
            finalBlockLen = padding.padLength(updatedBlockLen); // bytes of padding
        }

        if (left > 0 && left != 8) {
            if (padding != null && decrypting) {
                throw new IllegalBlockSizeException(STRINGS[16]);
            }
        }

        int requiredLen;
        if (decrypting || padding == null) {
            requiredLen = inBufferLen;
        } else {
            requiredLen = inBufferLen + finalBlockLen;
        }

        // Check output is large enough for result. In the case of decryption, with
        // padding, we will need to perform an initial decryption, and then truncate
        // the output, so the ShortBufferException will be thrown later for that case
        // if there is insufficient space
        if (out == null || (out.length - outOff < requiredLen && (!decrypting || padding == null))) {
            throw new ShortBufferException(STRINGS[14] + (out.length - outOff) + STRINGS[13] + requiredLen + STRINGS[15]);
        }

        byte[] padOut = null; // for padding operations
        int outLen = 0; // length of resulting output

        // When encrypting with padding, build the padded input first
        if (padding != null && !decrypting) {
            byte[] tmp = new byte[requiredLen];

            if (bufferedLength != 0) {
                System.arraycopy(buffer, 0, tmp, 0, bufferedLength);
            }
            if (len != 0) {
                System.arraycopy(in, off, tmp, bufferedLength, len);
            }

            padding.padWithLen(tmp, updatedBlockLen, finalBlockLen);
            outLen = cryptBlocks(tmp, 0, out, outOff, requiredLen);
        } else {
            byte[] buf = null; // Output target
            int bufOff = 0; // Output target offset

            if (padding != null) {
                padOut = new byte[updatedBlockLen];
                buf = padOut;
            } else {
                buf = out;
                bufOff = outOff;
            }

            if (bufferedLength == 0) // All bytes are in the input array
            {
                outLen = cryptBlocks(in, off, buf, bufOff, len);
            } else {
                byte[] tmp = new byte[updatedBlockLen];
                System.arraycopy(buffer, 0, tmp, 0, bufferedLength);
                if (len != 0) {
                    System.arraycopy(in, off, tmp, bufferedLength, len);
                }

                outLen = cryptBlocks(tmp, 0, buf, bufOff, updatedBlockLen);
            }
        }

        // If necessary, strip padding from resulting output
        if (decrypting && padding != null) {
            int s = padding.unpad(padOut, 0, outLen);

            if (s < 0) {
                throw new BadPaddingException(STRINGS[12]);
            }

            outLen = s;
            if (out.length - outOff < outLen) {
                throw new ShortBufferException(STRINGS[14] + (out.length - outOff) + STRINGS[13] + outLen + STRINGS[15]);
            }

            for (s = 0; s < outLen; s++) {
                out[outOff + s] = padOut[s];
            }
        }

        // Reset buffers and return result
        bufferedLength = 0;
        residue = 8;
        if (modeId != MODE_ECB) {
            ((FeedbackCipher) mode).reset();
        }
        return outLen;
    }

    /**
     * A utility routine to process a given byte array through the Cipher. This routine takes special action based on the
     * current cipher mode.
     * 
     * @param in Input
     * @param off Start index, <b>in bytes</b>, of in
     * @param out Output
     * @param outOff The start index, <b>in bytes</b>, of out
     * @param len The length, <b>in bytes</b>, of data to process.
     * @return The number of output bytes
     */
    private int cryptBlocks(byte[] in, int off, byte[] out, int outOff, int len) throws IllegalBlockSizeException {
        if (in == null || len == 0) {
            return 0;
        } // no more processing needs to be done

        // Check data length is a multiple of block size
        if ((modeId == MODE_CFB || modeId == MODE_OFB || modeId == MODE_CTR || modeId == MODE_PCBC || modeId == MODE_CTS) || (len % blockSize == 0)) {
            if (decrypting) {
                mode.decryptFinal(in, off, len, out, outOff);
            } else {
                mode.encryptFinal(in, off, len, out, outOff);
            }
            return len;
        }
        // Data is not a multiple of block size
        if (padding != null) {
            throw new IllegalBlockSizeException(STRINGS[27] + blockSize + STRINGS[25]);
        } else {
            throw new IllegalBlockSizeException(STRINGS[26] + blockSize + STRINGS[25]);
        }
    }

    /**
     * Returns the size of the supplied key.
     * 
     * @param key A Blowfish key
     * @return The key size in bits
     */
    @Override
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        return key.getEncoded().length * 8;
    }

    /**
     * Wraps a key.
     * 
     * @param key The key to be wrapped
     * @return The wrapped key
     * @exception IllegalBlockSizeException Key is not block aligned
     * @exception InvalidKeyException There is no encoding for key
     */
    @Override
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        byte[] keyData = null;
        byte[] wrap = null;

        try {
            keyData = key.getEncoded();

            if (keyData == null || keyData.length == 0) {
                throw new InvalidKeyException(STRINGS[23]);
            }

            wrap = engineDoFinal(keyData, 0, keyData.length);
        } catch (BadPaddingException e) {
        }
        return wrap;
    }

    /**
     * Unwraps a key.
     * 
     * @param wrap Wrapped key to be decrypted
     * @param keyName Algorithm for wrapped key
     * @param type Type of wrapped key
     * @return The unwrapped key
     * @exception InvalidKeyException wrap does not represent a key
     * @exception NoSuchAlgorithmException keyName is not a known algorithm
     */
    @Override
    protected Key engineUnwrap(byte[] wrap, String keyName, int type) throws InvalidKeyException, NoSuchAlgorithmException {
        Key result = null;

        byte[] input = null;

        try {
            input = engineDoFinal(wrap, 0, wrap.length);
        } catch (BadPaddingException e1) {
            throw new InvalidKeyException();
        } catch (IllegalBlockSizeException e) {
            throw new InvalidKeyException();
        }

        switch (type) {
        case Cipher.PUBLIC_KEY: {
            result = ConstructKeys.loadPublicKey(input, keyName);
            break;
        }
        case Cipher.PRIVATE_KEY: {
            result = ConstructKeys.loadPrivateKey(input, keyName);
            break;
        }
        case Cipher.SECRET_KEY: {
            result = ConstructKeys.createSecretKey(input, keyName);
            break;
        }
        }

        return result;
    }
}
