/*
 * Implements a javax.crypto CipherSpi over one 16-byte block cipher engine. A constructor or
 * engineSetMode wraps the shared MarsEngine in a mode object, engineInit keys it (usually with an
 * IV outside ECB), and engineUpdate and engineDoFinal push data through it. Whole blocks are
 * processed on update, and leftover bytes wait in a 32-byte buffer. DoFinal processes the buffer
 * plus the last input in one call, clears the buffer and resets any feedback engine. Error texts
 * come from a static table built at class load, and key wrap and unwrap reuse doFinal on a key's
 * encoding.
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

/**
 * Fields carry state across calls (mode object, direction, buffered bytes), so an instance serves
 * one stream of operations at a time and is re-armed by engineInit.
 */
public final class Mars extends CipherSpi implements ProviderCipher
{
    private static boolean stringsReady;
    /**
     * Message table indexed by fixed positions; it is filled once by the static initializer before
     * any constructor can run.
     */
    private static final String[] strings;
    /**
     * Holds input bytes not yet processed. Its 32 bytes are two 16-byte blocks, enough for a
     * partial block plus one held-back block.
     */
    private byte[] buffer = null;
    /**
     * Subtracted from the byte count in engineUpdate, so that many bytes are kept back from block
     * processing.
     */
    private int pendingBytes = 0;
    /**
     * Count of valid bytes at the front of buffer; engineInit and engineDoFinal reset it to zero.
     */
    private int bufferedBytes = 0;
    /**
     * When non-null during decryption, engineUpdate keeps one extra 16-byte block in the buffer.
     */
    private Padding padding = null;
    private BlockCipher engine = null;
    private int mode;
    /**
     * Granularity for engineUpdate: 16, unless a CFB or OFB name carries a smaller bit count.
     */
    private int blockSize = 0;
    /**
     * Direction set by engineInit; for MODE_CTR it is forced to false, so that mode always runs
     * the engine's encrypt path.
     */
    private boolean decrypting = false;
    /**
     * Mode codes compared by engineGetIV, engineInit and cryptBlocks; anything but MODE_ECB is
     * cast to FeedbackCipher.
     */
    private static final int MODE_ECB = 0;
    private static final int MODE_CBC = 1;
    private static final int MODE_CFB = 2;
    private static final int MODE_OFB = 3;
    private static final int MODE_PCBC = 4;
    private static final int MODE_CTR = 5;
    private static final int MODE_CTS = 6;
    /**
     * Single engine instance that every mode object built by this class wraps.
     */
    private CipherEngine defaultEngine;
    
    /**
     * Fails with SecurityException if the class check rejects this class, then defaults to ECB
     * over a fresh engine.
     */
    public Mars() {
        if (!IBMJCE.verifyClass(this.getClass())) {
            throw new SecurityException(Mars.strings[1]);
        }
        try {
            this.initDefaultEngine();
            this.blockSize = 16;
            this.buffer = new byte[32];
            this.mode = MODE_ECB;
            final ECBMode ecbMode = new ECBMode();
            ecbMode.setBlockCipher(this.defaultEngine);
            this.engine = ecbMode;
        }
        catch (NoSuchAlgorithmException ex) {}
    }
    
    /**
     * The ECB name is matched case-insensitively here; other names go through engineSetMode.
     * Padding is checked last, so a bad padding name throws after the mode has been set.
     */
    public Mars(final String modeName, final String paddingName) throws NoSuchAlgorithmException, NoSuchPaddingException {
        if (!IBMJCE.verifyClass(this.getClass())) {
            throw new SecurityException(Mars.strings[1]);
        }
        this.initDefaultEngine();
        this.blockSize = 16;
        this.buffer = new byte[32];
        if (modeName.equalsIgnoreCase(Mars.strings[4])) {
            this.mode = MODE_ECB;
            final ECBMode ecbMode = new ECBMode();
            ecbMode.setBlockCipher(this.defaultEngine);
            this.engine = ecbMode;
        }
        else {
            this.engineSetMode(modeName);
        }
        this.engineSetPadding(paddingName);
    }
    
    private void initDefaultEngine() {
        this.defaultEngine = new MarsEngine();
    }
    
    /**
     * The name is upper-cased with Locale.ENGLISH so matching does not depend on the default
     * locale. For the ECB name it returns without touching mode or engine, which keep whatever was
     * set before.
     */
    public void engineSetMode(final String modeName) throws NoSuchAlgorithmException {
        if (modeName == null) {
            throw new NoSuchAlgorithmException(Mars.strings[13]);
        }
        final String upperMode = modeName.toUpperCase(Locale.ENGLISH);
        if (upperMode.equals(Mars.strings[4])) {
            return;
        }
        if (upperMode.equals(Mars.strings[15])) {
            this.mode = MODE_CBC;
            final CipherFeedbackMode cbcMode = new CipherFeedbackMode();
            cbcMode.setBlockCipher(this.defaultEngine);
            this.engine = cbcMode;
        }
        else if (upperMode.startsWith(Mars.strings[12])) {
            this.mode = MODE_CFB;
            this.blockSize = parseModeBits(modeName, Mars.strings[12].length(), 16);
            final OutputFeedbackMode cfbMode = new OutputFeedbackMode(this.blockSize);
            cfbMode.setBlockCipher(this.defaultEngine);
            this.engine = cfbMode;
        }
        else if (upperMode.startsWith(Mars.strings[8])) {
            this.mode = MODE_OFB;
            this.blockSize = parseModeBits(modeName, Mars.strings[8].length(), 16);
            final OFBMode ofbMode = new OFBMode(this.blockSize);
            ofbMode.setBlockCipher(this.defaultEngine);
            this.engine = ofbMode;
        }
        else if (upperMode.equals(Mars.strings[10])) {
            this.mode = MODE_PCBC;
            final PCBCMode pcbcMode = new PCBCMode();
            pcbcMode.setBlockCipher(this.defaultEngine);
            this.engine = pcbcMode;
        }
        else {
            if (!upperMode.equals(Mars.strings[9])) {
                throw new NoSuchAlgorithmException(Mars.strings[14] + modeName + Mars.strings[11]);
            }
            this.mode = MODE_CTR;
            final PCBCMode ctrMode = new PCBCMode();
            ctrMode.setBlockCipher(this.defaultEngine);
            this.engine = ctrMode;
        }
    }
    
    /**
     * Reads the decimal bit count after beginIndex and returns it in bytes, or the default when
     * nothing follows the prefix. A suffix of 64 gives 64 >> 3 = 8. A suffix of 12 fails the
     * multiple-of-8 test, and 256 gives 32, which exceeds a default of 16; both throw. Non-numeric
     * text turns the NumberFormatException into NoSuchAlgorithmException.
     */
    private static int parseModeBits(final String modeName, final int beginIndex, final int defaultBlockSize) throws NoSuchAlgorithmException {
        int byteCount = defaultBlockSize;
        if (modeName.length() > beginIndex) {
            try {
                final int bits = Integer.valueOf(modeName.substring(beginIndex));
                byteCount = bits >> 3;
                if (bits % 8 != 0 || byteCount > defaultBlockSize) {
                    throw new NoSuchAlgorithmException(Mars.strings[16] + modeName);
                }
            }
            catch (NumberFormatException ex) {
                throw new NoSuchAlgorithmException(Mars.strings[18] + modeName + Mars.strings[17]);
            }
        }
        return byteCount;
    }
    
    /**
     * Only one padding name is accepted, compared case-insensitively. The padding field is not
     * changed here.
     */
    public void engineSetPadding(final String paddingName) throws NoSuchPaddingException {
        if (!paddingName.equalsIgnoreCase(Mars.strings[21])) {
            throw new NoSuchPaddingException(Mars.strings[20]);
        }
    }
    
    /**
     * Always 16, even when a CFB or OFB bit count has made blockSize smaller.
     */
    protected int engineGetBlockSize() {
        return 16;
    }
    
    /**
     * Upper bound used to size output arrays: buffered bytes plus new input, with no room added
     * for padding.
     */
    protected int engineGetOutputSize(final int inputLen) {
        return this.bufferedBytes + inputLen;
    }
    
    /**
     * Relies on every non-ECB engine being a FeedbackCipher.
     */
    protected byte[] engineGetIV() {
        if (this.mode == MODE_ECB) {
            return null;
        }
        return ((FeedbackCipher)this.engine).getIV();
    }
    
    /**
     * Returns null in ECB or when no IV is set. Otherwise it wraps the IV in parameters fetched by
     * algorithm and provider name from the table. A failed lookup or init becomes an unchecked
     * RuntimeException.
     */
    protected AlgorithmParameters engineGetParameters() {
        AlgorithmParameters params = null;
        if (this.mode == MODE_ECB) {
            return params;
        }
        final byte[] iv = this.engineGetIV();
        if (iv == null) {
            return params;
        }
        final IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        try {
            params = AlgorithmParameters.getInstance(Mars.strings[27], Mars.strings[24]);
        }
        catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException(Mars.strings[25]);
        }
        catch (NoSuchProviderException ex2) {
            throw new RuntimeException(Mars.strings[25]);
        }
        try {
            params.init(ivParameterSpec);
        }
        catch (InvalidParameterSpecException ex3) {
            throw new RuntimeException(Mars.strings[26]);
        }
        return params;
    }
    
    /**
     * With no parameters, decrypt and unwrap are allowed only in ECB, because no IV can be
     * supplied. Direction is set before the null-key check. Outside ECB a fresh 16-byte random IV
     * is drawn from the caller's source or a new SecureRandom.
     */
    protected void engineInit(final int opmode, final Key key, final SecureRandom secureRandom) throws InvalidKeyException {
        if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
            if (this.mode != MODE_ECB) {
                throw new InvalidKeyException(Mars.strings[3]);
            }
            this.decrypting = true;
        }
        else {
            this.decrypting = false;
        }
        if (key == null) {
            throw new InvalidKeyException(Mars.strings[2]);
        }
        this.bufferedBytes = 0;
        if (this.mode == MODE_ECB) {
            this.engine.init(key);
        }
        else {
            if (this.mode == MODE_CTR) {
                this.decrypting = false;
            }
            final byte[] ivBytes = new byte[16];
            ((secureRandom == null) ? new SecureRandom() : secureRandom).nextBytes(ivBytes);
            final IvParameterSpec ivParameterSpec = new IvParameterSpec(ivBytes);
            try {
                this.engine.init(key, ivParameterSpec);
            }
            catch (InvalidAlgorithmParameterException ex) {}
        }
    }
    
    /**
     * Outside ECB, decryption needs a spec. A non-null spec must be an IvParameterSpec. A null
     * spec with a null random keys the engine with no IV; a null spec with a random source draws a
     * 16-byte IV from it.
     */
    protected void engineInit(final int opmode, final Key key, final AlgorithmParameterSpec algorithmParameterSpec, final SecureRandom secureRandom) throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
            if (this.mode != MODE_ECB && algorithmParameterSpec == null) {
                throw new InvalidAlgorithmParameterException(Mars.strings[3]);
            }
            this.decrypting = true;
        }
        else {
            this.decrypting = false;
        }
        if (key == null) {
            throw new InvalidKeyException(Mars.strings[2]);
        }
        this.bufferedBytes = 0;
        if (this.mode == MODE_ECB) {
            this.engine.init(key);
        }
        else {
            if (this.mode == MODE_CTR) {
                this.decrypting = false;
            }
            if (algorithmParameterSpec != null) {
                if (!(algorithmParameterSpec instanceof IvParameterSpec)) {
                    throw new InvalidAlgorithmParameterException(Mars.strings[0]);
                }
                this.engine.init(key, algorithmParameterSpec);
            }
            else if (secureRandom == null) {
                this.engine.init(key);
            }
            else {
                final byte[] ivBytes = new byte[16];
                secureRandom.nextBytes(ivBytes);
                this.engine.init(key, new IvParameterSpec(ivBytes));
            }
        }
    }
    
    /**
     * Converts the parameters to an IvParameterSpec (null params give a null spec) and delegates,
     * so all the rules of the spec overload apply.
     */
    protected void engineInit(final int opmode, final Key key, AlgorithmParameters params, final SecureRandom secureRandom) throws InvalidKeyException, InvalidAlgorithmParameterException {
        AlgorithmParameterSpec parameterSpec = null;
        if (params != null) {
            try {
                parameterSpec = params.getParameterSpec(IvParameterSpec.class);
            }
            catch (InvalidParameterSpecException ex) {
                throw new InvalidAlgorithmParameterException(Mars.strings[0]);
            }
        }
        this.engineInit(opmode, key, parameterSpec, secureRandom);
    }
    
    /**
     * Sizes a scratch array with engineGetOutputSize and trims it to the bytes written. For
     * example, 5 buffered plus 20 new bytes in ECB gives a 25-byte array, 16 bytes written, and a
     * 16-byte result.
     */
    protected byte[] engineUpdate(final byte[] input, final int inputOffset, final int inputLen) {
        byte[] output = null;
        try {
            final byte[] buf = new byte[this.engineGetOutputSize(inputLen)];
            final int written = this.engineUpdate(input, inputOffset, inputLen, buf, 0);
            if (written != buf.length) {
                output = new byte[written];
                System.arraycopy(buf, 0, output, 0, written);
            }
            else {
                output = buf;
            }
        }
        catch (ShortBufferException ex) {}
        return output;
    }
    
    /**
     * Processes the largest run of whole blocks available from buffer plus input and keeps the
     * rest in buffer.
     */
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, final byte[] output, final int outputOffset) throws ShortBufferException {
        // work on a copy when input and output regions overlap
        if (input == output && (inputOffset == outputOffset || (inputOffset < outputOffset && outputOffset < inputOffset + inputLen) || (inputOffset > outputOffset && inputOffset < outputOffset + this.engineGetOutputSize(inputLen)))) {
            final byte[] copy = new byte[input.length];
            System.arraycopy(input, 0, copy, 0, input.length);
            input = copy;
        }
        // Bytes available for processing now: buffered plus new, minus pendingBytes, minus one
        // more block when padding is set during decryption.
        int totalBytes = this.bufferedBytes + inputLen - this.pendingBytes;
        if (this.padding != null && this.decrypting) {
            totalBytes -= 16;
        }
        int blockLen = 0;
        // Rounds down to whole blocks. With 5 buffered, 20 new and blockSize 16: total 25, so
        // blockLen is 16. A non-positive total leaves blockLen at 0.
        if (totalBytes > 0) {
            blockLen = totalBytes - totalBytes % this.blockSize;
        }
        // Checked before any state changes, so a thrown ShortBufferException leaves the buffer
        // intact. A null output throws even when nothing would be written.
        if (output == null || output.length - outputOffset < blockLen) {
            throw new ShortBufferException(Mars.strings[23] + blockLen + Mars.strings[22]);
        }
        if (blockLen != 0) {
            int fromBuffer = 0;
            int fromInput = 0;
            final byte[] chunk = new byte[blockLen];
            // Buffered bytes come first in the chunk. In the example, 5 come from the buffer and
            // 11 from the input.
            fromInput = blockLen - this.bufferedBytes;
            fromBuffer = this.bufferedBytes;
            // When the buffer alone holds more than blockLen, the whole chunk comes from the
            // buffer and its tail is shifted to the front below.
            if (fromInput < 0) {
                fromInput = 0;
                fromBuffer = blockLen;
            }
            if (this.bufferedBytes != 0) {
                System.arraycopy(this.buffer, 0, chunk, 0, fromBuffer);
            }
            if (fromInput > 0) {
                System.arraycopy(input, inputOffset, chunk, fromBuffer, fromInput);
            }
            try {
                if (this.decrypting) {
                    this.engine.decrypt(chunk, 0, blockLen, output, outputOffset);
                }
                else {
                    this.engine.encrypt(chunk, 0, blockLen, output, outputOffset);
                }
            }
            catch (IllegalBlockSizeException ex) {}
            // Advance past consumed input and drop consumed buffer bytes. In the example this
            // leaves 9 input bytes and an empty buffer.
            inputLen -= fromInput;
            inputOffset += fromInput;
            this.bufferedBytes -= fromBuffer;
            if (this.bufferedBytes > 0) {
                System.arraycopy(this.buffer, fromBuffer, this.buffer, 0, this.bufferedBytes);
            }
        }
        // The leftover is under blockSize + 16 bytes, so it fits the 32-byte buffer. In the
        // example the 9 remaining bytes are stored.
        if (inputLen > 0) {
            System.arraycopy(input, inputOffset, this.buffer, this.bufferedBytes, inputLen);
        }
        this.bufferedBytes += inputLen;
        return (blockLen < 0) ? 0 : blockLen;
    }
    
    /**
     * Same trimming as the update wrapper; when nothing is written the result is an empty array.
     */
    protected byte[] engineDoFinal(final byte[] input, final int inputOffset, final int inputLen) throws IllegalBlockSizeException, BadPaddingException {
        byte[] output = null;
        try {
            final byte[] buf = new byte[this.engineGetOutputSize(inputLen)];
            final int written = this.engineDoFinal(input, inputOffset, inputLen, buf, 0);
            if (written < buf.length) {
                output = new byte[written];
                if (written != 0) {
                    System.arraycopy(buf, 0, output, 0, written);
                }
            }
            else {
                output = buf;
            }
        }
        catch (ShortBufferException ex) {}
        return output;
    }
    
    /**
     * Finishes the stream: the output must hold every buffered and new byte, because no padding
     * bytes are added or removed here.
     */
    protected int engineDoFinal(byte[] input, final int inputOffset, final int inputLen, final byte[] output, final int outputOffset) throws IllegalBlockSizeException, ShortBufferException, BadPaddingException {
        // work on a copy when input and output regions overlap
        if (input == output && (inputOffset == outputOffset || (inputOffset < outputOffset && outputOffset < inputOffset + inputLen) || (inputOffset > outputOffset && inputOffset < outputOffset + this.engineGetOutputSize(inputLen)))) {
            final byte[] copy = new byte[input.length];
            System.arraycopy(input, 0, copy, 0, input.length);
            input = copy;
        }
        // Example: 5 buffered plus 11 new gives total 16, so at least 16 bytes must fit after
        // outputOffset.
        final int total = this.bufferedBytes + inputLen;
        if (output == null || output.length - outputOffset < total) {
            throw new ShortBufferException(Mars.strings[7]);
        }
        int outLen = 0;
        // With nothing buffered, the input is processed in place without building a combined copy.
        if (this.bufferedBytes == 0) {
            outLen = this.cryptBlocks(input, inputOffset, output, outputOffset, inputLen);
        }
        else {
            final byte[] combined = new byte[total];
            System.arraycopy(this.buffer, 0, combined, 0, this.bufferedBytes);
            if (inputLen != 0) {
                System.arraycopy(input, inputOffset, combined, this.bufferedBytes, inputLen);
            }
            outLen = this.cryptBlocks(combined, 0, output, outputOffset, total);
        }
        // Reached only if cryptBlocks did not throw; on an exception the buffered bytes stay for
        // another attempt.
        this.bufferedBytes = 0;
        // Resets the feedback engine so the next message does not continue the previous feedback
        // state.
        if (this.mode != MODE_ECB) {
            ((FeedbackCipher)this.engine).reset();
        }
        return outLen;
    }
    
    /**
     * Runs the engine's final encrypt or decrypt over the whole range and returns its length. Null
     * or zero-length input returns 0 without calling the engine. In ECB and CBC the length must be
     * a multiple of blockSize: 20 bytes gives 20 % 16 = 4 and throws IllegalBlockSizeException.
     */
    private int cryptBlocks(final byte[] input, final int inputOffset, final byte[] output, final int outputOffset, final int inputLen) throws IllegalBlockSizeException {
        if (input != null && inputLen != 0) {
            if (this.mode == MODE_CFB || this.mode == MODE_OFB || this.mode == MODE_PCBC || this.mode == MODE_CTR || inputLen % this.blockSize == 0 || this.mode == MODE_CTS) {
                if (this.decrypting) {
                    this.engine.decryptFinal(input, inputOffset, inputLen, output, outputOffset);
                }
                else {
                    this.engine.encryptFinal(input, inputOffset, inputLen, output, outputOffset);
                }
                return inputLen;
            }
            throw new IllegalBlockSizeException(Mars.strings[6] + this.blockSize + Mars.strings[5]);
        }
        return 0;
    }
    
    /**
     * Key size in bits from the encoding length; a 24-byte encoding gives 192.
     */
    protected int engineGetKeySize(final Key key) throws InvalidKeyException {
        return key.getEncoded().length * 8;
    }
    
    /**
     * Encrypts the key's encoding with engineDoFinal, so engineInit must have set wrap or encrypt
     * mode. A null or empty encoding is rejected first.
     */
    protected byte[] engineWrap(final Key key) throws IllegalBlockSizeException, InvalidKeyException {
        byte[] wrapped = null;
        try {
            final byte[] encoded = key.getEncoded();
            if (encoded == null || encoded.length == 0) {
                throw new InvalidKeyException(Mars.strings[19]);
            }
            wrapped = this.engineDoFinal(encoded, 0, encoded.length);
        }
        catch (BadPaddingException ex) {}
        return wrapped;
    }
    
    /**
     * Decrypts with engineDoFinal and maps padding and block-size failures to InvalidKeyException.
     * The key type picks the ConstructKeys builder, and an unrecognised type returns null.
     */
    protected Key engineUnwrap(final byte[] wrappedKey, final String wrappedKeyAlgorithm, final int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
        Key key = null;
        byte[] encoded;
        try {
            encoded = this.engineDoFinal(wrappedKey, 0, wrappedKey.length);
        }
        catch (BadPaddingException ex) {
            throw new InvalidKeyException();
        }
        catch (IllegalBlockSizeException ex2) {
            throw new InvalidKeyException();
        }
        switch (wrappedKeyType) {
            case Cipher.SECRET_KEY: {
                key = ConstructKeys.createSecretKey(encoded, wrappedKeyAlgorithm);
                break;
            }
            case Cipher.PUBLIC_KEY: {
                key = ConstructKeys.loadPublicKey(encoded, wrappedKeyAlgorithm);
                break;
            }
            case Cipher.PRIVATE_KEY: {
                key = ConstructKeys.loadPrivateKey(encoded, wrappedKeyAlgorithm);
                break;
            }
        }
        return key;
    }
    
    static {
        // message texts are stored XOR-masked and unmasked once at class load
        final String[] masked = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", ""
        };
        // One slot per masked entry; indexes into strings must stay below 28.
        final String[] array = new String[28];
        for (int n = 0; n < array.length; n++) {
            final char[] chars = masked[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                // The mask repeats every five characters, chosen by the character's position
                // within its string.
                switch (i % 5) {
                    case 0: {
                        mask = 98;
                        break;
                    }
                    case 1: {
                        mask = 62;
                        break;
                    }
                    case 2: {
                        mask = 104;
                        break;
                    }
                    case 3: {
                        mask = 53;
                        break;
                    }
                    default: {
                        mask = 36;
                        break;
                    }
                }
                chars[i] = (char)(chars[i] ^ mask);
            }
            // Interned so equal texts share one instance.
            array[n] = new String(chars).intern();
        }
        strings = array;
        // The flag is set once here and no other shown code changes it.
        Mars.stringsReady = false;
    }
}
