/*
 * Runs an 8-byte block engine as a JCE cipher, through a swappable mode wrapper (modeCipher) and
 * an optional padding object. The constructors, engineSetMode and engineSetPadding fix mode,
 * blockSize, tailLength and padding, and mode must be set before padding because padding checks
 * it. engineInit then picks the direction, clears buffered state and initializes the wrapper with
 * the key and, outside MODE_NONE, an IV. engineUpdate processes whole units and keeps the rest in
 * buffer. engineDoFinal joins buffer with the last input, pads or unpads, runs the wrapper's final
 * call and resets the buffer, pendingBytes and the wrapper. Wrap and unwrap go through
 * engineDoFinal under the current init.
 */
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
 * Each instance keeps one partial-input buffer and one direction flag, so it handles one message
 * stream at a time between init and doFinal.
 */
final public class DESedeCipher extends CipherSpi implements DESConstants {

	/**
	 * After an update, the bytes kept here number fewer than blockSize plus the hold-back (8 for
	 * padded decryption, tailLength when set), so 16 bytes is enough, e.g. 9 + 7 = 16.
	 */
	private byte[] buffer = null;

	/**
	 * Unit size in bytes that engineUpdate rounds down to. It is 8 except in MODE_CFB and
	 * MODE_OFB, where parseModeBits sets it from the mode name.
	 */
	private int blockSize = 0;

	/**
	 * Number of valid bytes at the start of buffer. It is reset to 0 by every engineInit and by a
	 * successful engineDoFinal.
	 */
	private int bufferedLength = 0;

	/**
	 * Bytes engineUpdate always leaves for engineDoFinal. It is 0 unless the MODE_CTR branch of
	 * engineSetMode sets it to 9.
	 */
	private int tailLength = 0;

	/**
	 * Used only when blockSize != 8: the bytes still needed to reach the next 8-byte boundary of
	 * processed data. E.g. with blockSize 2, processing 6 bytes from 8 leaves 2.
	 */
	private int pendingBytes = 8;

	/**
	 * Null means unpadded processing; any non-null object, NoPadding included, takes the padded
	 * branches in the size and final-block code.
	 */
	private Padding padding = null;

	/**
	 * Wrapper that chains desEngine; engineSetMode replaces it and engineInit initializes it.
	 */
	private BlockCipher modeCipher = null;

	/**
	 * Holds one of the MODE_* tags below. It selects IV handling, engine direction and the
	 * final-block length check.
	 */
	protected int mode;

	private boolean decrypting = false;

    /**
     * Numeric tags only; MODE_NONE means the plain ECBMode wrapper with no IV.
     */
    protected static final int MODE_NONE 	= 0;
	protected static final int MODE_CBC		= 1;
	protected static final int MODE_CFB		= 2;
	protected static final int MODE_OFB		= 3;
	protected static final int MODE_ECB		= 4;
	protected static final int MODE_CTS		= 5;
	private static final int MODE_CTR		= 6;


	/**
	 * The same engine object is handed to whichever wrapper modeCipher holds; engineInit sets its
	 * direction after initializing the wrapper.
	 */
	protected TripleDESEngine desEngine;

	/**
	 * Default setup is MODE_NONE with an ECBMode wrapper and NoPadding. Construction fails with
	 * SecurityException when IBMJCE.verifyClass rejects this class.
	 */
	public DESedeCipher() {

		if ( !IBMJCE.verifyClass(getClass()) ) {
			throw new SecurityException(strings[24]);
		}
		// Default is no feedback, no padding
		try {

			// Must run before any wrapper is built, because setBlockCipher takes the engine
			// reference.
			initEngine();
			blockSize = 8;
			buffer = new byte[16];
            mode = MODE_NONE;
			ECBMode engine = new ECBMode();

			engine.setBlockCipher(desEngine);
			modeCipher = engine;
			padding = new NoPadding();

		} catch (NoSuchAlgorithmException e) { }

	}

	/**
	 * Applies mode before padding, because engineSetPadding refuses some padding names once mode
	 * is MODE_CTS or MODE_CTR.
	 */
	public DESedeCipher(String mode, String padding)
		throws NoSuchAlgorithmException, NoSuchPaddingException {

		
		if ( !IBMJCE.verifyClass(getClass()) ) {
			throw new SecurityException(strings[24]);
		}
		// Default is no feedback, no padding
		initEngine();
		blockSize = 8;
		buffer = new byte[16];

		// engineSetMode returns early for this same name without building a wrapper, so this
		// branch must create the ECBMode itself or modeCipher would stay null.
		if (mode.equalsIgnoreCase(strings[12])) {

			this.mode = MODE_NONE;
			ECBMode engine = new ECBMode();
			
			engine.setBlockCipher(desEngine);
			modeCipher = engine;
		}
		else {

			engineSetMode(mode);
		}

		// This name gets NoPadding directly, bypassing the mode check in engineSetPadding.
		if (padding.equalsIgnoreCase(strings[16])) {

			this.padding = new NoPadding();
		}
		else {

			engineSetPadding(padding);
		}

	}

	/**
	 * Both constructors call this; a subclass can override it to supply its own engine in
	 * desEngine.
	 */
	protected void initEngine() {
		desEngine = new TripleDESEngine();
	}

	/**
	 * Matches the name case-insensitively against table entries. Each accepted branch sets mode
	 * and installs a new wrapper around desEngine. A null or unknown name throws
	 * NoSuchAlgorithmException.
	 */
	@Override
	protected void engineSetMode(String modeName)
		throws NoSuchAlgorithmException {

		if (modeName == null) {
			throw new NoSuchAlgorithmException(strings[9]);
		}

		// Locale.ENGLISH keeps upper-casing stable under locales such as Turkish, where 'i' would
		// map to a dotted capital I.
		String upperName = modeName.toUpperCase(Locale.ENGLISH);

		// Returns with mode and modeCipher unchanged, so whatever the constructor installed stays
		// in place.
		if (upperName.equals(strings[12])) {

			// Nothing -- default is no mode
			return;
		}
		else if (upperName.equals(strings[10])) {

			mode = MODE_CBC;
			FeedbackBlockCipher feedbackBlockCipher = new FeedbackBlockCipher();
			feedbackBlockCipher.setBlockCipher(desEngine);
			modeCipher = feedbackBlockCipher;
		}
		else if (upperName.equals(strings[15])) {

		    // With tailLength 9, engineUpdate always holds back at least 9 bytes for
		    // engineDoFinal. Clearing padding leaves this mode unpadded.
		    mode = MODE_CTR;
		    modeCipher = new CipherTextStealing(desEngine);
		    tailLength = 9;
		    padding = null;
		}
		else if (upperName.startsWith(strings[6])) {

		    mode = MODE_CFB;
		    blockSize = parseModeBits(modeName, strings[6].length(), 8);
		    OutputFeedbackMode outputFeedbackMode = new OutputFeedbackMode(blockSize);
			outputFeedbackMode.setBlockCipher(desEngine);
			modeCipher = outputFeedbackMode;
		}
		else if (upperName.startsWith(strings[7])) {

		    mode = MODE_OFB;
			blockSize = parseModeBits(modeName, strings[7].length(), 8);
			OFBMode ofbMode = new OFBMode(blockSize);
			ofbMode.setBlockCipher(desEngine);
			modeCipher = ofbMode;
		}
		else if (upperName.equals(strings[14])) {

			mode = MODE_ECB;
			PCBCMode pcbcMode = new PCBCMode();
			pcbcMode.setBlockCipher(desEngine);
			modeCipher = pcbcMode; 
		}
		else if (upperName.equals(strings[13])) {

			mode = MODE_CTS;
			PCBCMode pcbcMode = new PCBCMode();
			pcbcMode.setBlockCipher(desEngine);
			modeCipher = pcbcMode; 
		}
		else {
			throw new NoSuchAlgorithmException(strings[8] + modeName + strings[11]);
		}

	}

	/**
	 * With nothing after start, returns defaultBits unchanged as a byte count. Otherwise the
	 * suffix must be a multiple of 8 whose byte value is at most defaultBits: 64 gives 8, while 12
	 * and 72 are rejected.
	 */
	private static int parseModeBits(String mode, int start, int defaultBits)
		throws NoSuchAlgorithmException {

		int modeBits = defaultBits;
		if (mode.length() > start) {

			try {

				// A non-numeric suffix raises NumberFormatException, which is rethrown as
				// NoSuchAlgorithmException naming the mode.
				modeBits = Integer.valueOf(mode.substring(start)).intValue();

			}
			catch (NumberFormatException e) {

				throw new NoSuchAlgorithmException(strings[27] +
					mode +
					strings[20]);
			}

			// Bits are valid, but let's do some sanity checks as well
			if ((modeBits % 8 != 0) || (modeBits >> 3) > defaultBits) {
				throw new NoSuchAlgorithmException(strings[28] + mode);
			}

			// Convert to bytes
			modeBits >>= 3;
		}

		return modeBits;
	}

	/**
	 * Entry 18 clears padding and entry 21 installs ISO10126Padding(8). Entry 16 leaves the
	 * current padding object as it is, apart from the MODE_CTS/MODE_CTR rejection. Any other name
	 * throws NoSuchPaddingException.
	 */
	@Override
	protected void engineSetPadding(String paddingName)
		throws NoSuchPaddingException {

		if (paddingName == null) {

			throw new NoSuchPaddingException(strings[19]);
		}

		if (paddingName.equalsIgnoreCase(strings[18])) {
			padding = null;
		}
		else if (paddingName.equalsIgnoreCase(strings[21])) {
			if (modeCipher != null && (mode == MODE_CTS || mode == MODE_CTR)) {
				throw new NoSuchPaddingException((mode == MODE_CTS ? strings[13] : strings[15]) + strings[17]);
			}
			padding = new ISO10126Padding(8);
		}
		else if (paddingName.equalsIgnoreCase(strings[16])) {

			if (modeCipher != null && (mode == MODE_CTS || mode == MODE_CTR)) {

				// Padding is cleared before throwing, so a refused call still leaves the cipher
				// unpadded.
				padding = null;
				throw new NoSuchPaddingException((mode == MODE_CTS ? strings[13] : strings[15]) +
					strings[17]);
			}
		}
		else {
			throw new NoSuchPaddingException(strings[22] +
				paddingName +
				strings[20]);
		}
	}

	@Override
	protected int engineGetBlockSize() {

		// Reports 8 even when a feedback-mode suffix has made blockSize smaller.
		return 8;

	}

	@Override
	protected int engineGetOutputSize(int inputLen) {

		// Unpadded or decrypting, the result is simply buffered plus new bytes. Padded encryption
		// rounds up to an 8-byte boundary.
		int maxB = bufferedLength + inputLen;

		if (padding == null) {
			return maxB;
		}

		if (decrypting) {
			return maxB;
		}

		if (blockSize != 8) {
			if (maxB < pendingBytes) {
				return pendingBytes;
			}
			// Rounds up relative to pendingBytes. With pendingBytes 8 and maxB 13 the result is 13
			// + 8 - 5 = 16. When (maxB - pendingBytes) is already a multiple of 8, a full extra 8
			// is added: maxB 16 gives 24.
			return(maxB + 8 - ((maxB - pendingBytes) % 8) );
		}

		// Only full 8-byte units reach this line, so the padding object supplies the count to add,
		// e.g. padLength(13) for 13 buffered-plus-input bytes.
		return maxB + padding.padLength(maxB);
	}

	@Override
	protected byte[] engineGetIV() {

		if (mode == MODE_NONE) {
			return null;
		}

		// Relies on every wrapper installed by engineSetMode being a FeedbackCipher.
		return ((FeedbackCipher)modeCipher).getIV();
	}

	/**
	 * Without parameters, decrypt and unwrap are accepted only in MODE_NONE, since no IV can be
	 * supplied. Encryption in other modes gets a fresh random 8-byte IV, readable afterwards
	 * through engineGetIV or engineGetParameters.
	 */
	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random)
		throws InvalidKeyException  {

		if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {

			if (mode != MODE_NONE)
				throw new InvalidKeyException(strings[26]);
			decrypting = true;
		}
		else {
			decrypting = false;
		}

		if (key == null) {

			throw new InvalidKeyException(strings[25]);
		}

		// Drops any bytes left from an earlier stream so they never mix into the new one.
		bufferedLength = 0;
		pendingBytes = 8; /* block size */

		if (mode == MODE_NONE) {

			modeCipher.init(key);
			desEngine.setEncryptMode(!decrypting);
			return;
		}
		
		if ( mode == MODE_CTS ) {
			decrypting = false;
		}

		byte[] iv = new byte[8];
		
		if (random == null) {

			random = new SecureRandom();
		}

		// Fills the IV from the caller's SecureRandom, or from a new one if none was given.
		random.nextBytes(iv);

		IvParameterSpec params = new IvParameterSpec(iv);

		try {

			this.modeCipher.init(key, params);
			// decrypting is always false here, because decryption outside MODE_NONE threw above,
			// so the engine is set to encrypt.
			desEngine.setEncryptMode(!decrypting);

		}
		catch (InvalidAlgorithmParameterException e) {
			// The method may only throw InvalidKeyException, so a rejected IV is rethrown as one
			// with the cause kept.
			throw new InvalidKeyException(e.getMessage(), e);
		}
	}

	/**
	 * Decryption outside MODE_NONE needs params, and a non-null params must be an IvParameterSpec.
	 * For MODE_CFB and MODE_OFB the engine is always set to encrypt; other modes follow
	 * decrypting.
	 */
	@Override
	protected void engineInit(
		int					opmode,
		Key 				key,
		AlgorithmParameterSpec	 	params,
		SecureRandom		random)
		throws  InvalidKeyException,
			InvalidAlgorithmParameterException {

	if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {

			if (mode != MODE_NONE && params == null)
				throw new InvalidAlgorithmParameterException(strings[26]);
			decrypting = true;
		}
		else {
			decrypting = false;
		}

		if (key == null) {

			throw new InvalidKeyException(strings[25]);
		}

		bufferedLength = 0;
		pendingBytes = 8; /* block size */

		if (mode == MODE_NONE) {

			modeCipher.init(key);
			desEngine.setEncryptMode(!decrypting);
			return;
		}
		
		if ( mode == MODE_CTS ) {
			decrypting = false;
		}

		if (params != null) {
			if (!(params instanceof IvParameterSpec)) {
				throw new InvalidAlgorithmParameterException(strings[23]);
			}

		
			modeCipher.init(key, params);
			if (this.mode == MODE_CFB || this.mode == MODE_OFB)
				desEngine.setEncryptMode(true);
			else
				desEngine.setEncryptMode(!decrypting);
		}
		else {
			// With no params and no random, the wrapper is initialized from the key alone and
			// chooses its own IV handling; with a random, a fresh 8-byte IV is generated as in the
			// other overload.
			if (random == null) {

				modeCipher.init(key);
				if (this.mode == MODE_CFB || this.mode == MODE_OFB)
					desEngine.setEncryptMode(true);
				else
					desEngine.setEncryptMode(!decrypting);

			}
			else {

				byte[] iv = new byte[8];
				random.nextBytes(iv);
				IvParameterSpec ivParam = new IvParameterSpec(iv);
				modeCipher.init(key, ivParam);
				
				if (this.mode == MODE_CFB || this.mode == MODE_OFB)
					desEngine.setEncryptMode(true);
				else
					desEngine.setEncryptMode(!decrypting);
			}
		}
	}

	/**
	 * Pulls an IvParameterSpec out of params and delegates; null params passes a null spec, which
	 * the delegate rejects for decryption outside MODE_NONE.
	 */
	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
		throws InvalidKeyException, InvalidAlgorithmParameterException {


		IvParameterSpec spec = null;
		if (params != null) {
			try {
				spec = params.getParameterSpec(IvParameterSpec.class);
			} catch (InvalidParameterSpecException e) {
				throw new InvalidAlgorithmParameterException(strings[23]);
			}
		}

		engineInit(opmode, key, spec, random);

	}

	@Override
	protected byte[] engineUpdate(
		byte[] 				input,
		int 				inOffset,
		int 				inLen) {

		byte[] output = null;
	
	try {
		// Sizes the array with engineGetOutputSize and then trims it to the count actually
		// written; the method returns null if the call below throws ShortBufferException.
		byte[] outBuffer = new byte[engineGetOutputSize(inLen)];
		int outLen = engineUpdate(input, inOffset, inLen, outBuffer, 0);
		if (outLen == outBuffer.length)
		return(outBuffer);
		else {
			byte[] shortOutput = new byte[outLen];
			System.arraycopy(outBuffer, 0, shortOutput, 0, outLen);
			return shortOutput;
		}
	} catch (ShortBufferException e) {
	}
	return(output);
	}

	// Handles in place encryption by copying overlapping input first
	@Override
	protected int engineUpdate(
		byte[] 		input, // input byte array
		int 		inOffset, // input offset
		int 		inLen, // input length
		byte[] 		output, // output byte buffer
		int 		outOffset)
		throws ShortBufferException {

		// The third test measures the output extent with engineGetOutputSize. The whole input
		// array is copied, so inOffset stays valid.
		if ((input == output) &&
		((inOffset == outOffset) ||
		((inOffset < outOffset) && (outOffset < inOffset + inLen)) ||
		((inOffset > outOffset) && (inOffset < outOffset + engineGetOutputSize(inLen)))))
		{
			byte[] tmp_input = new byte[input.length];
			System.arraycopy(input, 0, tmp_input, 0, input.length);
			input = tmp_input;
		}
		// In case the output buffer is null, or its size is
		//	 inadequate, we have to do all the work to find out how
		//	 big of a buffer we need, and then throw an exception,
		//	 possibly leaving work undone.

		int available = (bufferedLength + inLen - tailLength);
		// Padded decryption withholds the last 8 bytes so engineDoFinal can unpad them. E.g.
		// buffered 5 plus input 20 gives available 17 and 16 processed, leaving 9 in buffer.
		if (padding != null && decrypting) available -= 8;
		// Rounds down to whole units; a zero or negative available processes nothing.
		int numWhole = (available > 0) ? (available - (available % blockSize)) : 0;

		if (output != null) {
			// Only the bytes processed now must fit, because the remainder goes into buffer, not
			// into output.
			if (output.length - outOffset >= numWhole) {

				if (numWhole != 0) {

					// We use a temporary buffer here in
					//	 order not to cause a mess if we run out of
					//	 output buffer space while we are still using
					//	 outBuffer as our input.  Since we have all
					//	 the input, we can do our copying and
					//	 conversions through a temporary instead of
					//	 checking constantly as we move the data
					//	 around.

				byte[] tmpBuffer = new byte[numWhole];
				int leftInInput = numWhole - bufferedLength;
				int fromBuffer = bufferedLength;
				// When buffer alone holds more than numWhole bytes (buffered 15, numWhole 8), only
				// 8 come from buffer and none from input; the other 7 are shifted down below.
				if (leftInInput < 0) {

				    leftInInput = 0;
					fromBuffer = numWhole;
				}
				if (bufferedLength != 0) {

					System.arraycopy(
						buffer,
						0,
						tmpBuffer,
						0,
						fromBuffer);
				}
				if (leftInInput > 0) {

					System.arraycopy(
						input,
						inOffset,
						tmpBuffer,
						fromBuffer,
						leftInInput);
				}

				// These are the only statements that do
				//	 any work in this function.  Everything
				//	 else is buffer leg work.
                try {
                    // Non-final wrapper calls; the final variants run only from cryptBlocks during
                    // engineDoFinal.
                    if (decrypting) {
                        modeCipher.decrypt( tmpBuffer, 0, tmpBuffer.length, output, outOffset );
                    }
                    else {
                        modeCipher.encrypt( tmpBuffer, 0, tmpBuffer.length, output, outOffset );
                    }
                } catch ( IllegalBlockSizeException e ) {
                    // engineUpdate cannot declare IllegalBlockSizeException, so it is rethrown
                    // unchecked.
                    throw new ProviderException(e.getMessage(), e);
                }

				// Keep track of the data left.
				if (blockSize != 8) {
					if (numWhole < pendingBytes) {

						pendingBytes -= numWhole;
					}
					else {
						pendingBytes = 8 - ((numWhole - pendingBytes) % 8);
					}
				}

				// Moves the input window past the bytes just consumed, so only unconsumed input is
				// appended below.
				inLen -= leftInInput;
				inOffset += leftInInput;
				outOffset += numWhole;
				bufferedLength -= fromBuffer;
				if (bufferedLength > 0) {

					System.arraycopy(
					buffer,
					fromBuffer,
					buffer,
					0,
					bufferedLength);
				}
			}
			// Appends the unconsumed input at bufferedLength, which relies on the capacity bound
			// noted at the buffer field.
			if (inLen > 0) {

				System.arraycopy(
					input,
					inOffset,
					buffer,
					bufferedLength,
					inLen);
			}
				bufferedLength += inLen;
				return (numWhole < 0 ? 0 : numWhole);

			}
			else {

				throw new ShortBufferException(strings[32] + numWhole + strings[33]);
			}
		}
		else {

			throw new ShortBufferException(strings[32] + numWhole + strings[33]);
		}
	}
	@Override
	protected byte[] engineDoFinal(
					byte[] 				input,
					int 				inOffset,
					int 				inLen)
		throws IllegalBlockSizeException,
			BadPaddingException {

	byte[] output = null;
	try {
		// For padded decryption this size is an upper bound, since unpadding can only shrink the
		// result; the result is trimmed, or null on ShortBufferException.
		byte[] outBuffer = new byte[engineGetOutputSize(inLen)];
		int outLen = engineDoFinal(input, inOffset, inLen, outBuffer, 0);
		if (outLen < outBuffer.length) {
		output = new byte[outLen];
		if (outLen != 0) {
			System.arraycopy(outBuffer, 0, output, 0, outLen);
		}
        } else {
		output = outBuffer;
		}
	} catch (ShortBufferException e) {
	}
	return(output);
	}

	/**
	 * Processes buffer plus input as the last data, pads when encrypting with padding, and unpads
	 * when decrypting with padding. It then clears the buffered state and resets the wrapper so
	 * the instance can start another message.
	 */
	@Override
	protected int engineDoFinal(
					byte[] 				input,
					int 				inOffset,
					int 				inLen,
					byte[] 				output,
					int 				outOffset)
		throws IllegalBlockSizeException,
			ShortBufferException,
			BadPaddingException {

		if ((input == output) &&
		((inOffset == outOffset) ||
		((inOffset < outOffset) && (outOffset < inOffset + inLen)) ||
		((inOffset > outOffset) && (inOffset < outOffset + engineGetOutputSize(inLen)))))
		{
		byte[] tmp_input = new byte[input.length];
		System.arraycopy(input, 0, tmp_input, 0, input.length);
		input = tmp_input;
		}

		int inputSize = bufferedLength + inLen;
		int maxInputSize = inputSize;
		int bytesToPad = 0;
		// left starts as pendingBytes, which stays 8 in full-block modes, so the misalignment
		// check below only bites in sub-block modes.
		int left = pendingBytes;

		if (blockSize != 8) {

		if (inputSize < left) {

			left -= inputSize;
		}
		else {

			// Same boundary arithmetic as engineGetOutputSize: pendingBytes 8 and inputSize 13
			// give left 3, which becomes bytesToPad.
			left = 8 - ((inputSize - left) % 8);

		}

		bytesToPad = left;

		} else if (padding != null) {

			bytesToPad = padding.padLength(inputSize);
		}
		// Padded decryption in a sub-block mode needs the data to end on an 8-byte boundary; any
		// other remainder is refused.
		if (left > 0 && left != 8 && padding != null &&  decrypting) {
		throw new IllegalBlockSizeException(strings[1]);
		}
		if (!decrypting && padding != null) {

		maxInputSize += bytesToPad;
		}

		if (output != null) {
		// Padded decryption skips this check because the unpadded size is not yet known; the size
		// is checked again after unpadding.
		if (output.length - outOffset >= maxInputSize || 
			(decrypting && padding != null)) {

			byte[] tmpBuffer = null;

			int outputSize = 0;
			if (padding != null && !decrypting) { // adding padding, don't be clever

			tmpBuffer = new byte[maxInputSize];
			if (bufferedLength != 0) {

				System.arraycopy(buffer, 0, tmpBuffer, 0, bufferedLength);
			}
			if (inLen != 0) {

				System.arraycopy(input, inOffset, tmpBuffer, bufferedLength, inLen);
			}

			// Pads inside the scratch array from inputSize onwards, so maxInputSize bytes are then
			// processed in one final call.
			padding.padWithLen(tmpBuffer, inputSize, bytesToPad);

			outputSize = cryptBlocks(tmpBuffer, 0, output, outOffset, maxInputSize);

			} else {

			byte[] outBuffer = output;
			int outBufOffset = outOffset;
			// Decrypts into a scratch array so that a bad pad is found before anything reaches the
			// caller's output.
			if (padding != null) { // decrypt into tmpBuffer, to be unpadded in place

				tmpBuffer = new byte[inputSize];
				outBuffer = tmpBuffer;
				outBufOffset = 0;
			}

			// Nothing buffered, so input is processed directly without an extra copy.
			if (bufferedLength == 0) {

				outputSize = cryptBlocks(input, inOffset, outBuffer, outBufOffset, inLen);
			} else {

				// Joins buffered bytes and input so the wrapper sees one contiguous final run.
				byte[] mixed = new byte[inputSize];
				System.arraycopy(buffer, 0, mixed, 0, bufferedLength);
				if (inLen != 0) {

					System.arraycopy(input, inOffset, mixed, bufferedLength, inLen);
				}
				outputSize = cryptBlocks(mixed, 0, outBuffer, outBufOffset, inputSize);
			}
			}

			if (decrypting && padding != null) {

			int unpadedSize;
			// A negative return from unpad means the padding did not check out.
			if ( (unpadedSize = padding.unpad(tmpBuffer, 0, outputSize)) < 0 ) {

				throw new BadPaddingException(strings[4]);
			}
			outputSize = unpadedSize;

			// Only now is the real output size known, so capacity is tested here for padded
			// decryption.
			if (output.length - outOffset < outputSize) {

				throw new ShortBufferException(strings[3] +
							   (output.length - outOffset) +
							   strings[2] + 
							   outputSize +
							   strings[0]);
			}

			for (int i = 0; i < outputSize; i++) {

				output[outOffset + i] =tmpBuffer[i];
			}
			}

			// Resets the stream state; for modes other than MODE_NONE the wrapper is reset as
			// well, so a new message needs no further engineInit.
			bufferedLength = 0;
			pendingBytes = 8;

			if (mode != MODE_NONE) {

			((FeedbackCipher)modeCipher).reset();

			}
			return(outputSize);
		} else {
			throw new ShortBufferException(strings[3] + (output.length - outOffset) + strings[2] + maxInputSize + strings[0]);
		}
		} else {
		throw new ShortBufferException(strings[3] + (output.length - outOffset) + strings[2] + maxInputSize + strings[0]);
		}
	}

	/**
	 * Returns 0 for null or empty input. For MODE_NONE and MODE_CBC the length must be a multiple
	 * of blockSize, and the message differs by padding. Otherwise it makes one final wrapper call
	 * and reports length as the count written.
	 */
	private int cryptBlocks(
		byte[] 			input,
		int 			inOffset,
		byte[] 			output,
		int 			outOffset,
		int 			length)
		throws IllegalBlockSizeException {

		if ((input == null) || (length == 0)) {
			return 0;
			}

		if (this.mode != MODE_OFB && this.mode != MODE_CFB &&
			this.mode != MODE_CTS && this.mode != MODE_CTR && this.mode != MODE_ECB &&
			length % blockSize != 0) {

		if (padding != null) {

			throw new IllegalBlockSizeException(strings[31] + blockSize + strings[30]);
		}
		else {

			throw new IllegalBlockSizeException(strings[29] + blockSize + strings[30]);
		}
		}

		if (decrypting) {

			modeCipher.decryptFinal(input, inOffset, length, output, outOffset);
		}
		else {

			modeCipher.encryptFinal(input, inOffset, length, output, outOffset);
		}

		return length;
	}

	@Override
	protected AlgorithmParameters engineGetParameters() {
		// Returns null in MODE_NONE or when no IV is available; otherwise wraps the IV in an
		// AlgorithmParameters object fetched by algorithm and provider names from the string
		// table.
		AlgorithmParameters params = null;

		// Without a feedback mode, no parameters are used
		if (mode == MODE_NONE) {
		return(null);
		}

		// Get the IV bytes
		byte[] iv = engineGetIV();
		if (iv == null) {
		return(null);
		}

		// Create an IvParameterSpec
		IvParameterSpec spec = new IvParameterSpec(iv);

		// Store the IV in an AlgorithmParameters object
		try {
			params = AlgorithmParameters.getInstance(strings[34], strings[36]);
		} catch (NoSuchAlgorithmException e) {
			// Either lookup failure is rethrown unchecked, because the overridden method declares
			// no checked exceptions.
			throw new RuntimeException(strings[35]);
		} catch (NoSuchProviderException e) {
			throw new RuntimeException(strings[35]);
		}

		try {
			params.init(spec);
		} catch (InvalidParameterSpecException e) {
			throw new RuntimeException(strings[37]);
		}

		// Return the initialized AlgorithmParameters
		return(params);
    }

    @Override
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        // Only 24-byte encodings are accepted; 168 equals 24 × 7.
        if ( key.getEncoded().length != 24 ) {
            throw new InvalidKeyException();
        }
        return 168;
    }

    @Override
    protected byte[] engineWrap(Key key)
                            throws IllegalBlockSizeException, InvalidKeyException {

        // Encrypts the key's encoded form with engineDoFinal under the current init. A null or
        // empty encoding throws InvalidKeyException, while a BadPaddingException leaves the result
        // null.
        byte[] toReturn = null;
        try {
            byte[] encoded = key.getEncoded();
            if ( encoded == null || encoded.length == 0 ) {
                throw new InvalidKeyException(strings[5]);
            }
            toReturn = engineDoFinal( encoded, 0, encoded.length );
        } catch ( BadPaddingException e ) {
        }
        return toReturn;
    }

    @Override
    protected Key engineUnwrap(byte[] wrappedKey, 
                                String wrappedKeyAlgorithm, 
                                int wrappedKeyType) 
                            throws InvalidKeyException, NoSuchAlgorithmException {

        // Decrypts with engineDoFinal under the current init, which must have set decrypting, e.g.
        // via UNWRAP_MODE. Padding or length errors become InvalidKeyException. wrappedKeyType
        // picks the ConstructKeys builder, and an unknown type returns null.
        Key toReturn = null;
        byte[] decrypted = null;

        try {
            decrypted = engineDoFinal( wrappedKey, 0, wrappedKey.length );
        } catch ( BadPaddingException e ) {
            throw new InvalidKeyException();
        } catch ( IllegalBlockSizeException e ) {
            throw new InvalidKeyException();
        }
     
        switch ( wrappedKeyType ) {
          case Cipher.PUBLIC_KEY:
            toReturn = ConstructKeys.loadPublicKey( decrypted, wrappedKeyAlgorithm );
            break;
          case Cipher.PRIVATE_KEY:
            toReturn = ConstructKeys.loadPrivateKey( decrypted, wrappedKeyAlgorithm );
            break;
          case Cipher.SECRET_KEY:
            toReturn = ConstructKeys.createSecretKey( decrypted, wrappedKeyAlgorithm );
            break;
        }                         
        return toReturn;
    }

    /**
     * Shared message and name table filled once in the static initializer; every index used above
     * must stay below 38.
     */
    private static final String strings[];

    // Decodes the string table; each entry is XORed with a repeating 5-char key
    static {
        // j starts at -1, so the default branch stores index 0. Each case stores s1 at i and
        // advances both i and j, and case 36 stores index 37 and leaves the loop after 38 passes.
        String strs[] = new String[38];
        int i = 0;
        int j = -1;
        String s = "";

        do {
            char ac[] = s.toCharArray();
            int k = 0;
            for (int l = ac.length; k < l; k++) {
                ac[k] = (char) (ac[k] ^ (new char[] {
                    '5', '\004', '%', 'S', ','
                }[k % 5]));
            }

            // Interning makes equal entries share a single String instance.
            String s1 = new String(ac).intern();
            switch (j) {
            default:
                strs[i] = s1;
                i = 1;
                s = "";
                j = 0;
                continue;

            case 0:
                strs[i] = s1;
                i = 2;
                s = "";
                j = 1;
                continue;

            case 1:
                strs[i] = s1;
                i = 3;
                s = "";
                j = 2;
                continue;

            case 2:
                strs[i] = s1;
                i = 4;
                s = "";
                j = 3;
                continue;

            case 3:
                strs[i] = s1;
                i = 5;
                s = "";
                j = 4;
                continue;

            case 4:
                strs[i] = s1;
                i = 6;
                s = "";
                j = 5;
                continue;

            case 5:
                strs[i] = s1;
                i = 7;
                s = "";
                j = 6;
                continue;

            case 6:
                strs[i] = s1;
                i = 8;
                s = "";
                j = 7;
                continue;

            case 7:
                strs[i] = s1;
                i = 9;
                s = "";
                j = 8;
                continue;

            case 8:
                strs[i] = s1;
                i = 10;
                s = "";
                j = 9;
                continue;

            case 9:
                strs[i] = s1;
                i = 11;
                s = "";
                j = 10;
                continue;

            case 10:
                strs[i] = s1;
                i = 12;
                s = "";
                j = 11;
                continue;

            case 11:
                strs[i] = s1;
                i = 13;
                s = "";
                j = 12;
                continue;

            case 12:
                strs[i] = s1;
                i = 14;
                s = "";
                j = 13;
                continue;

            case 13:
                strs[i] = s1;
                i = 15;
                s = "";
                j = 14;
                continue;

            case 14:
                strs[i] = s1;
                i = 16;
                s = "";
                j = 15;
                continue;

            case 15:
                strs[i] = s1;
                i = 17;
                s = "";
                j = 16;
                continue;

            case 16:
                strs[i] = s1;
                i = 18;
                s = "";
                j = 17;
                continue;

            case 17:
                strs[i] = s1;
                i = 19;
                s = "";
                j = 18;
                continue;

            case 18:
                strs[i] = s1;
                i = 20;
                s = "";
                j = 19;
                continue;

            case 19:
                strs[i] = s1;
                i = 21;
                s = "";
                j = 20;
                continue;

            case 20:
                strs[i] = s1;
                i = 22;
                s = "";
                j = 21;
                continue;

            case 21:
                strs[i] = s1;
                i = 23;
                s = "";
                j = 22;
                continue;

            case 22:
                strs[i] = s1;
                i = 24;
                s = "";
                j = 23;
                continue;

            case 23:
                strs[i] = s1;
                i = 25;
                s = "";
                j = 24;
                continue;

            case 24:
                strs[i] = s1;
                i = 26;
                s = "";
                j = 25;
                continue;

            case 25:
                strs[i] = s1;
                i = 27;
                s = "";
                j = 26;
                continue;

            case 26:
                strs[i] = s1;
                i = 28;
                s = "";
                j = 27;
                continue;

            case 27:
                strs[i] = s1;
                i = 29;
                s = "";
                j = 28;
                continue;

            case 28:
                strs[i] = s1;
                i = 30;
                s = "";
                j = 29;
                continue;

            case 29:
                strs[i] = s1;
                i = 31;
                s = "";
                j = 30;
                continue;

            case 30:
                strs[i] = s1;
                i = 32;
                s = "";
                j = 31;
                continue;

            case 31:
                strs[i] = s1;
                i = 33;
                s = "";
                j = 32;
                continue;

            case 32:
                strs[i] = s1;
                i = 34;
                s = "";
                j = 33;
                continue;

            case 33:
                strs[i] = s1;
                i = 35;
                s = "";
                j = 34;
                continue;

            case 34:
                strs[i] = s1;
                i = 36;
                s = "";
                j = 35;
                continue;

            case 35:
                strs[i] = s1;
                i = 37;
                s = "";
                j = 36;
                continue;

            case 36:
                strs[i] = s1;
                break;
            }
            break;
        } while (true);

        // Assigned only after all 38 slots are filled, so the final field is never seen
        // half-built.
        strings = strs;
    }
}
