/*
 * Implements a block cipher service provider over an 8-byte engine: it buffers partial input
 * between calls and passes whole units to a mode object that wraps one shared engine. A
 * constructor, engineSetMode and engineSetPadding choose the mode object and padding, and
 * engineInit keys the mode object and sets the engine direction. engineUpdate releases only whole
 * units and keeps the rest in buffer, while engineDoFinal pads or unpads the tail, ciphers it and
 * resets per-message state. The fields bufferedBytes, holdback and residue carry state between
 * update and final, and mode must be chosen before init, since init branches on it.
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

public final class DESCipher extends CipherSpi implements DESConstants
{
    /**
     * Holds input bytes not yet ciphered, valid from index 0 up to bufferedBytes; the constructors
     * size it to two blocks.
     */
    private byte[] buffer;

    /**
     * Unit size in bytes that engineUpdate releases: 8, except in the two modes whose name may
     * carry a bit count, where parseBits sets it.
     */
    private int blockSize;

    private int bufferedBytes;

    /**
     * Bytes engineUpdate keeps back from every output: 0 normally and 9 once the
     * CipherTextStealing mode is chosen, so that the last block plus one byte always reach
     * engineDoFinal.
     */
    private int holdback;

    /**
     * Used only when blockSize is below 8: the number of bytes still needed to complete the
     * current 8-byte padding block. Init and final reset it to 8; for example, with blockSize 5
     * one update of 5 bytes leaves it at 3.
     */
    private int residue;

    /**
     * Null means that engineDoFinal neither adds nor strips padding.
     */
    private Padding padding;

    private BlockCipher modeCipher;

    protected int mode;

    /**
     * Direction set by engineInit; it is forced to false in MODE_CTS.
     */
    private boolean decrypting;

    protected static final int MODE_NONE = 0;

    protected static final int MODE_CBC = 1;

    protected static final int MODE_CFB = 2;

    protected static final int MODE_OFB = 3;

    protected static final int MODE_PCBC = 4;

    protected static final int MODE_CTS = 5;

    /**
     * Set together with CipherTextStealing; while it or MODE_CTS is active, engineSetPadding
     * refuses two of its padding names.
     */
    private static final int MODE_ECB = 6;

    /**
     * One engine shared with modeCipher, so engineInit sets its direction after keying the mode
     * object.
     */
    protected DESEngine desEngine;

    /**
     * Builds the default mode, which has no IV, and no padding; mode and padding may be changed
     * until engineInit.
     */
    public DESCipher()
    {
        buffer = null;
        blockSize = 0;
        bufferedBytes = 0;
        holdback = 0;
        residue = 8;
        padding = null;
        modeCipher = null;
        decrypting = false;
        // The class check runs before any state is built; a failure throws SecurityException with
        // a message from the table.
        if (!IBMJCE.verifyClass(this.getClass())) throw new SecurityException(strings[29]);
        try {
            createEngine();
            blockSize = 8;
            buffer = new byte[2 * blockSize];
            mode = MODE_NONE;
            ECBMode ecbMode = new ECBMode();
            ecbMode.setBlockCipher(desEngine);
            modeCipher = ecbMode;
            padding = new NoPadding();
        } catch (NoSuchAlgorithmException nae) {
        }
    }

    public DESCipher(String mode, String padding) throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        buffer = null;
        blockSize = 0;
        bufferedBytes = 0;
        holdback = 0;
        residue = 8;
        this.padding = null;
        modeCipher = null;
        decrypting = false;
        if (!IBMJCE.verifyClass(this.getClass())) throw new SecurityException(strings[29]);
        createEngine();
        blockSize = 8;
        buffer = new byte[2 * blockSize];
        // A mode name that matches this table entry keeps the default mode; any other name goes to
        // engineSetMode, which throws for names it does not know.
        if (mode.equalsIgnoreCase(strings[13])) {
            this.mode = MODE_NONE;
            ECBMode ecbMode = new ECBMode();
            ecbMode.setBlockCipher(desEngine);
            modeCipher = ecbMode;
        } else engineSetMode(mode);
        // This padding name gives NoPadding directly; others go to engineSetPadding.
        if (padding.equalsIgnoreCase(strings[6])) this.padding = new NoPadding(); else engineSetPadding(padding);
    }

    /**
     * Protected so a subclass may assign a different engine; both constructors call it before any
     * mode object is built.
     */
    protected void createEngine() {
        desEngine = new DESEngine();
    }

    protected void engineSetMode(String mode) throws NoSuchAlgorithmException
    {
        if (mode == null) {
            throw new NoSuchAlgorithmException(strings[18]);
        }
        // Upper-casing with Locale.ENGLISH keeps the comparison from depending on the default
        // locale's case rules.
        String smode = mode.toUpperCase(Locale.ENGLISH);
        // This name returns with nothing changed, so whatever mode is already set stays in place.
        if (smode.equals(strings[13])) return;
        if (smode.equals(strings[11])) {
            this.mode = MODE_CBC;
            FeedbackBlockCipher fbb = new FeedbackBlockCipher();
            fbb.setBlockCipher(desEngine);
            this.modeCipher = fbb;
        }
        else if (smode.equals(strings[3])) {
            this.mode = MODE_ECB;
            modeCipher = new CipherTextStealing(desEngine);
            // A holdback of 9 bytes keeps the final block plus one byte out of engineUpdate, and
            // padding is cleared for this mode.
            this.holdback = 9;
            this.padding = null;
        }
        else if (smode.startsWith(strings[14])) {
            this.mode = MODE_CFB;

            // The digits after the prefix are read from the caller's string; a name with nothing
            // after the prefix keeps 8 bytes.
            this.blockSize = parseBits(mode, strings[14].length(), 8);


            OutputFeedbackMode ofm = new OutputFeedbackMode(blockSize);
            ofm.setBlockCipher(desEngine);
            modeCipher = ofm;
        }
        else if (smode.startsWith(strings[12])) {
            this.mode = MODE_OFB;

            this.blockSize = parseBits(mode, strings[12].length(), 8);


            OFBMode ofbm = new OFBMode(blockSize);
            ofbm.setBlockCipher(desEngine);
            modeCipher = ofbm;
        }
        else if (smode.equals(strings[17])) {
            this.mode = MODE_PCBC;
            PCBCMode pcbc = new PCBCMode();
            pcbc.setBlockCipher(desEngine);
            modeCipher = pcbc;
        }
        else if (smode.equals(strings[8])) {
            // MODE_CTS is built on the same PCBCMode class as MODE_PCBC; the two differ in that
            // engineInit forces the encrypt direction for MODE_CTS.
            this.mode = MODE_CTS;
            PCBCMode pcbcMode = new PCBCMode();
            pcbcMode.setBlockCipher(desEngine);
            modeCipher = pcbcMode;
        }
        else throw new NoSuchAlgorithmException(strings[16] + mode + strings[15]);
    }
    /**
     * Turns a bit count written after the prefix into bytes. With the prefix at position p, a
     * suffix of 64 gives 8 and 40 gives 5; 12 fails the multiple-of-8 test, 72 gives 9, which is
     * above the default, so it throws, and non-digits throw as NoSuchAlgorithmException.
     */
    private static int parseBits(String mode, int position, int defaultBlockSize)throws NoSuchAlgorithmException {
        int bits=0;
        int outputBlockSize = defaultBlockSize;
        if (mode.length() > position) {
            try {
                bits = Integer.valueOf(mode.substring(position));
                outputBlockSize = bits / 8;
            } catch (NumberFormatException nfe) {
                throw new NoSuchAlgorithmException(strings[35] + mode + strings[10]);
            }
            if ((bits % 8 != 0) || (outputBlockSize > defaultBlockSize))
                throw new NoSuchAlgorithmException(strings[36] + mode);
        }
        return outputBlockSize;
    }

    /**
     * One name clears padding, and another installs ISO10126Padding over 8 bytes. A third leaves
     * the current padding object as it is. The last two are refused while MODE_CTS or MODE_ECB is
     * set.
     */
    protected void engineSetPadding(String padding) throws NoSuchPaddingException
    {
        if (padding == null) {
            throw new NoSuchPaddingException(strings[9]);
        }
        if (padding.equalsIgnoreCase(strings[7])) this.padding = null;
        else if (padding.equalsIgnoreCase(strings[2])) {
            if (modeCipher != null && (mode == MODE_CTS || mode == MODE_ECB))
                throw new NoSuchPaddingException((mode == MODE_CTS ? strings[8] : strings[3]) + strings[5]);
            this.padding = new ISO10126Padding(8);
        }
        else if (padding.equalsIgnoreCase(strings[6])) {
            if (modeCipher != null && (mode == MODE_CTS || mode == MODE_ECB))
            {
                this.padding = null;
                throw new NoSuchPaddingException((mode == MODE_CTS ? strings[8] : strings[3]) + strings[5]);
            }
        }
        else throw new NoSuchPaddingException(strings[4] + padding + strings[10]);
    }

    /**
     * Reports 8 even when blockSize has been reduced for a feedback mode.
     */
    protected int engineGetBlockSize()
    {
        return 8;
    }

    /**
     * Worst-case output for the next call. Unpadded or decrypting output is at most the buffered
     * plus new bytes. For sub-block units the total is rounded up to the end of the current 8-byte
     * block: with residue 8 and 10 bytes, 10+8-2 gives 16, and 3 bytes give 8. Otherwise the
     * padding's own length is added.
     */
    protected int engineGetOutputSize(int size)
    {
        int outsize = size + bufferedBytes;
        if (padding == null) return outsize;
        if (decrypting) return outsize;
        if (blockSize != 8) {
            if (outsize < residue) return residue;
            return outsize + 8 - (outsize - residue) % 8;
        }
        return outsize + padding.padLength(outsize);
    }

    protected byte[] engineGetIV()
    {
        // Every mode other than MODE_NONE relies on modeCipher being a FeedbackCipher for this
        // cast.
        if (mode == MODE_NONE) return null;
        return ((FeedbackCipher)modeCipher).getIV();
    }

    protected AlgorithmParameters engineGetParameters()
    {
        AlgorithmParameters parameters = null;
        if (mode == MODE_NONE) return null;
        byte[] bytes = engineGetIV();
        if (bytes == null) return null;
        IvParameterSpec parameterSpec = new IvParameterSpec(bytes);
        try {
            // The parameters object is looked up by algorithm and provider names from the table; a
            // failed lookup or init surfaces as RuntimeException.
            parameters = AlgorithmParameters.getInstance(strings[23], strings[21]);
        }
        catch (NoSuchAlgorithmException nsae) {
            throw new RuntimeException(strings[22]);
        }
        catch (NoSuchProviderException nspe) {
            throw new RuntimeException(strings[22]);
        }
        try {
            parameters.init(parameterSpec);
        }
        catch (InvalidParameterSpecException ipse) {
            throw new RuntimeException(strings[20]);
        }
        return parameters;
    }

    /**
     * Outside the default mode, decryption needs the IV used for encryption, and this overload
     * cannot receive one, so it throws. Otherwise it clears buffered data and residue, then keys
     * the mode object, with a fresh random 8-byte IV outside the default mode.
     */
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException
    {
        if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
            if (mode != MODE_NONE) throw new InvalidKeyException(strings[27]);
            decrypting = true;
        }
        else decrypting = false;
        if (key == null) throw new NullPointerException();
        bufferedBytes = 0;
        residue = 8;
        if (mode == MODE_NONE) {
            modeCipher.init(key);
            desEngine.setEncryptMode(!decrypting);
            return;
        }
        if (mode == MODE_CTS) decrypting = false;
        byte[] bytes = new byte[8];
        // With no SecureRandom supplied, a new one is created so that an IV is still produced.
        if (random == null) random = new SecureRandom();
        random.nextBytes(bytes);
        IvParameterSpec parameterSpec = new IvParameterSpec(bytes);
        try {
            modeCipher.init(key, parameterSpec);
            desEngine.setEncryptMode(!decrypting);
        }
        catch (InvalidAlgorithmParameterException iape) {}
        //Do nothing
    }

    /**
     * The IV comes from one of three sources, in this order: the given spec, the mode object's own
     * default when both spec and random are null, or 8 random bytes. Decryption outside the
     * default mode requires a spec.
     */
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec parameterSpec, SecureRandom random) throws InvalidKeyException,
            InvalidAlgorithmParameterException
    {
        if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
            if (mode != MODE_NONE && parameterSpec == null) throw new InvalidAlgorithmParameterException(strings[27]);
            decrypting = true;
        }
        else decrypting = false;
        if (key == null) throw new NullPointerException();
        bufferedBytes = 0;
        residue = 8;
        if (mode == MODE_NONE) {
            modeCipher.init(key);
            desEngine.setEncryptMode(!decrypting);
            return;
        }
        if (mode == MODE_CTS) decrypting = false;
        if (parameterSpec != null) {
            // Only IvParameterSpec is accepted; other spec types throw before the key is used.
            if (!(parameterSpec instanceof IvParameterSpec)) throw new InvalidAlgorithmParameterException(strings[19]);
            modeCipher.init(key, parameterSpec);
            // CFB and OFB always run the engine forward, because those modes produce keystream by
            // encrypting feedback in both directions.
            if (mode == MODE_CFB || mode == MODE_OFB) desEngine.setEncryptMode(true);
            else desEngine.setEncryptMode(!decrypting);
        }
        else if (random == null) {
            modeCipher.init(key);
            if (mode == MODE_CFB || mode == MODE_OFB) desEngine.setEncryptMode(true);
            else desEngine.setEncryptMode(!decrypting);
        }
        else  {
            byte[] bytes = new byte[8];
            random.nextBytes(bytes);
            parameterSpec = new IvParameterSpec(bytes);
            modeCipher.init(key, parameterSpec);
            if (mode == MODE_CFB || mode == MODE_OFB) desEngine.setEncryptMode(true);
            else desEngine.setEncryptMode(!decrypting);
        }
    }

    /**
     * Extracts an IvParameterSpec and delegates; null parameters pass a null spec, so the
     * spec-less rules of the other overload apply.
     */
    protected void engineInit(int opmode, Key key, AlgorithmParameters parameters, SecureRandom random) throws InvalidKeyException,
            InvalidAlgorithmParameterException
    {
        AlgorithmParameterSpec parameterSpec = null;

        if (parameters != null) try {
            parameterSpec = parameters.getParameterSpec(IvParameterSpec.class);
        }
        catch (InvalidParameterSpecException ipse) {
            throw new InvalidAlgorithmParameterException(strings[19]);
        }
        engineInit(opmode, key, parameterSpec, random);
    }

    protected byte[] engineUpdate(byte[] input, int offset, int length)
    {
        byte output[] = null;
        try {
            // The buffer is sized by engineGetOutputSize, an upper bound, and is trimmed to the
            // count actually written.
            byte[] temp = new byte[engineGetOutputSize(length)];
            int n = engineUpdate(input, offset, length, temp, 0);
            if (n == temp.length) output = temp;
            else {
                output = new byte[n];
                System.arraycopy(temp, 0, output, 0, n);
            }
        }
        catch (ShortBufferException sbe) {}
        //Do nothing
        return output;
    }

    protected int engineUpdate(byte[] input, int inOffset, int inLength, byte[] output, int outOffset) throws ShortBufferException
    {
        // When input and output share an array and the ranges overlap, the input is copied first
        // so that writing output cannot overwrite unread input; for example, input offset 0,
        // output offset 4 and 16 bytes overlap.
        if (input == output && (inOffset == outOffset || (inOffset < outOffset && outOffset < inOffset + inLength) || (inOffset > outOffset && inOffset < outOffset + engineGetOutputSize(inLength)))) {
 byte temp[] = new byte[input.length];
          System.arraycopy(input, 0, temp, 0, input.length);
          input = temp;
        }
        // Bytes that may leave this call. Decryption with padding keeps one more block back so
        // engineDoFinal can strip the padding. For example, 3 buffered plus 14 new at blockSize 8
        // releases 16 and keeps 1; when decrypting with padding, 17-8 gives 9, which rounds down
        // to 8.
        int totalBytes = bufferedBytes + inLength - holdback;
        if (padding != null && decrypting) totalBytes -= 8;
        int numBytes;
        if (totalBytes > 0) numBytes = totalBytes - totalBytes % blockSize;
        else numBytes = 0;
        // The output size is checked before any state changes, so a ShortBufferException leaves
        // the buffer intact.
        if (output == null || output.length-outOffset < numBytes) throw new ShortBufferException(strings[1] + numBytes + strings[0]);
        if (numBytes != 0){
            byte[] bigTemp = new byte[numBytes];
            int toProcess;        // # of bytes to take from the input
            int buffProcess;      // # of bytes to take from the buffer

            // Bytes come from the buffer first and then from input. Holdback can make numBytes
            // smaller than bufferedBytes: with 12 buffered, holdback 9 and 5 new, numBytes is 8,
            // toProcess becomes 0 and only 8 buffered bytes are used.
            toProcess = numBytes - bufferedBytes;
            buffProcess = bufferedBytes;
            if (toProcess < 0) {
                toProcess = 0;
                buffProcess = numBytes;
            }
            if (bufferedBytes != 0) System.arraycopy(buffer, 0, bigTemp, 0, buffProcess);
            if (toProcess > 0) System.arraycopy(input, inOffset, bigTemp, buffProcess, toProcess);
            try {
                if (decrypting) modeCipher.decrypt(bigTemp, 0, numBytes, output, outOffset);
                else modeCipher.encrypt(bigTemp, 0, numBytes, output, outOffset);
            } catch (IllegalBlockSizeException ibse) {
            }

            // Advances residue across the sub-block units just released: from residue 3, releasing
            // 5 gives 8-(5-3)%8, which is 6.
            if (blockSize != 8) {

                if (numBytes < residue)
                    residue = residue - numBytes;
                else
                    residue = 8 - (numBytes - residue) % 8;
            }
            inLength -= toProcess;
            inOffset += toProcess;
            outOffset += numBytes;
            // Unused buffered bytes are shifted to the front so the buffer stays packed from index
            // 0.
            bufferedBytes -= buffProcess;
            if (bufferedBytes > 0)
                System.arraycopy(buffer, buffProcess, buffer, 0, bufferedBytes);
        }
        // After each call bufferedBytes is at most the remainder below blockSize plus whatever is
        // held back, which never exceeds 16 and so fits the buffer.
        if (inLength > 0)
            System.arraycopy(input, inOffset, buffer, bufferedBytes, inLength);

        bufferedBytes += inLength;
        return numBytes < 0 ? 0 : numBytes;
    }

    protected byte[] engineDoFinal(byte[] input, int offset, int length) throws IllegalBlockSizeException, BadPaddingException
    {
        byte output[] = null;
        try {
            byte[] temp = new byte[engineGetOutputSize(length)];
            int n = engineDoFinal(input, offset, length, temp, 0);
            // Shorter results are copied into an exact-length array; padding removed on decryption
            // is the usual cause.
            if (n < temp.length) {
                output = new byte[n];
                if (n != 0) System.arraycopy(temp, 0, output, 0, n);
            } else
                output = temp;
        }
        catch (ShortBufferException sbe) {}
        //Do nothing
        return output;
    }

    protected int engineDoFinal(byte[] input, int inOffset, int inLength, byte[] output, int outOffset) throws IllegalBlockSizeException,
            ShortBufferException, BadPaddingException
    {

        if (input == output && (inOffset == outOffset || (inOffset < outOffset && outOffset < inOffset + inLength) || (inOffset > outOffset && inOffset < outOffset + engineGetOutputSize(inLength)))) {
 byte temp[] = new byte[input.length];
          System.arraycopy(input, 0, temp, 0, input.length);
          input = temp;
        }
        // For sub-block units, left is the number of bytes needed to finish the current 8-byte
        // block, and it becomes the pad length; with residue 6 and a total of 3, left is 3. With
        // 8-byte units, residue stays 8, so the padded-decrypt check that follows can fire only in
        // sub-block modes.
        int total = bufferedBytes + inLength;
        int numBytes = total, paddedBytes = 0, left = residue;
        if (blockSize != 8) {
            if (total < left) left = left - total;
            else left = 8 - (total - left) % 8;
            paddedBytes = left;
        } else if (padding != null) paddedBytes = padding.padLength(total);
        if (left > 0 && left != 8 && padding != null && decrypting) 
            throw new IllegalBlockSizeException (strings[30]);
        if (!decrypting && padding != null) numBytes += paddedBytes;
        // The size check is skipped for padded decryption because the true length is known only
        // after unpadding; it is rechecked after unpad.
        if (output == null || (output.length-outOffset < numBytes && !(decrypting && padding != null))) {
            throw new ShortBufferException(strings[32] + (output.length-outOffset) + strings[31] + numBytes + strings[33]);
        }
        int result;
        byte[] temp = null;
        if (padding == null || decrypting) {
            byte[] outBuffer = output;
            int outOff = outOffset;
            if (padding != null) {
                // Padded decryption writes into a private array first, so padding bytes never
                // reach the caller's output.
                outOff = 0;
                outBuffer = temp = new byte[total];
            }
            if (bufferedBytes == 0) result = cipherBlocks(input, inOffset, outBuffer, outOff, inLength);
            else {
                // Buffered and new bytes are joined into one array, because cipherBlocks takes a
                // single contiguous input.
                byte[] tempBuffer = new byte[total];
                System.arraycopy(buffer, 0, tempBuffer, 0, bufferedBytes);
                if (inLength != 0) System.arraycopy(input, inOffset, tempBuffer, bufferedBytes, inLength);
                result = cipherBlocks(tempBuffer, 0, outBuffer, outOff, total);
            }
            if (decrypting && padding != null) {
                // unpad returns the data length, or a negative value when the padding bytes are
                // invalid.
                result = padding.unpad(temp, 0, result);
                if (result < 0) throw new BadPaddingException(strings[34]);
                if (output.length - outOffset < result) throw new ShortBufferException(strings[32] + (output.length-outOffset) + strings[31] + result + strings[33]);
                for (int i = 0; i < result; i++) 
                    output[outOffset + i] = temp[i];
                
            }
        }
        else {
            // Encryption with padding: the array holds the data plus paddedBytes, and padWithLen
            // fills the tail from offset total.
            temp = new byte[numBytes];
            if (bufferedBytes != 0) 
                System.arraycopy(buffer, 0, temp, 0, bufferedBytes);
            if (inLength != 0) System.arraycopy(input, inOffset, temp, bufferedBytes, inLength);

            padding.padWithLen(temp, total, paddedBytes);

            result = cipherBlocks(temp, 0, output, outOffset, numBytes);
        }
        // Per-message state is cleared so that the same key can process a new message; feedback
        // mode objects are reset as well.
        bufferedBytes = 0;
        residue = 8;
        if (mode != MODE_NONE) ((FeedbackCipher)modeCipher).reset();
        return result;
    }

    /**
     * Returns inLength rather than a count from the mode object; null or empty input returns 0
     * without touching the mode. The modes listed accept any length, while the others need a
     * multiple of blockSize, with a different message when padding is set.
     */
    private int cipherBlocks(byte[] input, int inOffset, byte[] output, int outOffset, int inLength) throws IllegalBlockSizeException
    {
        if (input == null || inLength == 0) return 0;
        else if ((mode == MODE_CFB || mode == MODE_OFB || mode == MODE_PCBC || mode == MODE_CTS || mode == MODE_ECB)|| inLength % blockSize == 0) {
            if (decrypting) modeCipher.decryptFinal(input, inOffset, inLength, output, outOffset);
            else modeCipher.encryptFinal(input, inOffset, inLength, output, outOffset);
        }
        else {
            if (padding != null) throw new IllegalBlockSizeException(strings[26] + blockSize + strings[25]);
            throw new IllegalBlockSizeException(strings[24] + blockSize + strings[25]);
        }
        return inLength;
    }

    protected int engineGetKeySize(Key key) throws InvalidKeyException
    {
        // Any 8-byte encoding is accepted and reported as 56 bits; other lengths throw.
        if (key.getEncoded().length != 8) throw new InvalidKeyException();
        return 56;
    }

    /**
     * Wraps by encrypting the key's encoding through engineDoFinal, so any buffered input is
     * included and all per-message state is reset; null or empty encodings are refused.
     */
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException
    {
        byte output[] = null;
        try {
            byte[] bytes = key.getEncoded();
            if (bytes == null || bytes.length == 0) throw new InvalidKeyException(strings[28]);
            output = engineDoFinal(bytes, 0, bytes.length);
        }
        catch (BadPaddingException bpe) {}
        //Do nothing
        return output;
    }

    /**
     * Decrypts through engineDoFinal and rebuilds the key by type; padding or block-size failures
     * become InvalidKeyException, and an unknown type returns null.
     */
    protected Key engineUnwrap(byte[] bytes, String algorithm, int wrappedKeyType) throws InvalidKeyException,
            NoSuchAlgorithmException
    {
        Key key = null;

        try {
            bytes = engineDoFinal(bytes, 0, bytes.length);
        }
        catch (BadPaddingException bpe) {
            throw new InvalidKeyException();
        }
        catch (IllegalBlockSizeException ibse) {
            throw new InvalidKeyException();
        }
        switch (wrappedKeyType) {
        case Cipher.PUBLIC_KEY:
            return ConstructKeys.loadPublicKey(bytes, algorithm);
        case Cipher.PRIVATE_KEY:
            return ConstructKeys.loadPrivateKey(bytes, algorithm);
        case Cipher.SECRET_KEY:
            return ConstructKeys.createSecretKey(bytes, algorithm);
        }
        return key;
    }
    /**
     * Table of 37 messages and names, used both for exception text and for matching mode and
     * padding names.
     */
    private static final String strings[] ;
 // Decodes the message strings
static {
  String[] t = new String[37];
  // i and j drive the fill order: the first pass stores slot 0, then each case k stores slot k+1,
  // until case 35 fills slot 36 and sets j to the length to end the loop.
  for (int i=-1,j=0;j<t.length;) {
   char[] u = "".toCharArray();
   int l =u.length;
   for (int k=0; k<l; k++)
    u[k] = (char)(u[k] ^ (k%5 == 0 ? 50 : k%5 == 1 ? 18 : k%5 == 2 ? 31 : k%5 == 3 ? 92 : 121));
   // Interning lets equal decoded strings share a single instance.
   String w = new String(u).intern();
   switch (i){
    case 0: t[j] = w; j=2; i=1; break;
 case 1: t[j] = w; j=3; i=2; break;
 case 2: t[j] = w; j=4; i=3; break;
 case 3: t[j] = w; j=5; i=4; break;
 case 4: t[j] = w; j=6; i=5; break;
 case 5: t[j] = w; j=7; i=6; break;
 case 6: t[j] = w; j=8; i=7; break;
 case 7: t[j] = w; j=9; i=8; break;
 case 8: t[j] = w; j=10; i=9; break;
 case 9: t[j] = w; j=11; i=10; break;
 case 10: t[j] = w; j=12; i=11; break;
 case 11: t[j] = w; j=13; i=12; break;
 case 12: t[j] = w; j=14; i=13; break;
 case 13: t[j] = w; j=15; i=14; break;
 case 14: t[j] = w; j=16; i=15; break;
 case 15: t[j] = w; j=17; i=16; break;
 case 16: t[j] = w; j=18; i=17; break;
 case 17: t[j] = w; j=19; i=18; break;
 case 18: t[j] = w; j=20; i=19; break;
 case 19: t[j] = w; j=21; i=20; break;
 case 20: t[j] = w; j=22; i=21; break;
 case 21: t[j] = w; j=23; i=22; break;
 case 22: t[j] = w; j=24; i=23; break;
 case 23: t[j] = w; j=25; i=24; break;
 case 24: t[j] = w; j=26; i=25; break;
 case 25: t[j] = w; j=27; i=26; break;
 case 26: t[j] = w; j=28; i=27; break;
 case 27: t[j] = w; j=29; i=28; break;
 case 28: t[j] = w; j=30; i=29; break;
 case 29: t[j] = w; j=31; i=30; break;
 case 30: t[j] = w; j=32; i=31; break;
 case 31: t[j] = w; j=33; i=32; break;
 case 32: t[j] = w; j=34; i=33; break;
 case 33: t[j] = w; j=35; i=34; break;
 case 34: t[j] = w; j=36; i=35; break;
 case 35: t[j] = w; j=t.length; break;
    default: t[j] = w; j=1; i=0; break;}
  }
strings = t; }
}
