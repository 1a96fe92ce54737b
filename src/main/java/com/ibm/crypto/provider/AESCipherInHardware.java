/*
 * Implements a JCE CipherSpi for AES with 16-byte blocks by handing the block work to a mode
 * object held in engine, built around one shared AESCrypt core. A constructor or engineSetMode
 * picks the mode object and the feedback width, engineSetPadding picks the padding, and one of the
 * engineInit overloads must run before any update or final call, because it keys the mode and then
 * expands the key in the core. engineUpdate processes only whole feedback units and keeps the rest
 * in buffer. engineDoFinal joins the buffered bytes with the last input, pads or unpads them, and
 * resets the feedback state. Key wrapping and unwrapping reuse engineDoFinal.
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

public final class AESCipherInHardware extends CipherSpi implements BlockCipherEngine {
	/**
	 * Holds input not yet processed, with its first bufferedLength bytes valid. The constructors
	 * size it at two blocks, 32 bytes.
	 */
	private byte[] buffer = null;
	/**
	 * Processing unit in bytes. It is 16 unless MODE_CFB or MODE_OFB was chosen with a bit suffix,
	 * which parseModeBits may narrow; a suffix of 8 gives 1.
	 */
	private int blockSize = 0;
	private int bufferedLength = 0;
	/**
	 * engineUpdate subtracts this from the bytes it may process. In MODE_CTS it is 17, so at least
	 * 17 bytes stay buffered for engineDoFinal.
	 */
	private int reserved = 0;
	/**
	 * Used only when blockSize is below 16. It counts the bytes left until the next 16-byte
	 * boundary of all data processed since init, and 16 means the data sits on a boundary. With
	 * blockSize 1, processing 5 bytes from 16 leaves 11.
	 */
	private int padResidue = 16;
	private Padding padding = null;
	private BlockCipher engine = null;
	private int mode;
	/**
	 * Set by engineInit from the opmode, except that PCBC mode forces it back to false.
	 */
	private boolean decrypting = false;
	private static final int MODE_ECB = 0;
	private static final int MODE_CBC = 1;
	private static final int MODE_CFB = 2;
	private static final int MODE_OFB = 3;
	private static final int MODE_CTR = 4;
	private static final int MODE_PCBC = 5;
	private static final int MODE_CTS = 6;
	/**
	 * Shared by every mode object built here. expandKey is called on it right after each
	 * engine.init.
	 */
	private AESCrypt core;
	/**
	 * Message and name table filled by the static block below and read by fixed index.
	 */
	private static final String[] strings;

	// Decodes the masked string table.
	static {
		// The loop below fills the 39 slots one per pass. State -1 writes slot 0, and then each
		// case writes the next slot until case 37 writes slot 38 and leaves the loop.
		String[] table = new String[39];
		int index = 0;
		String encoded = "";
		int state = -1;
		decode:
		while (true) {
			int step = state;
			int slot = index;
			String[] target = table;
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			// Each char is XORed with a key chosen by its position mod 5, so the same five-key
			// cycle repeats along the string.
			for (int pos = 0; length > pos; pos++) {
				char[] masked = chars;
				switch ((pos % 5)) {
				default:
					masked[pos] ^= 0x62;
					break;
				case 2:
					masked[pos] ^= 0x39;
					break;
				case 1:
					masked[pos] ^= 0x7d;
					break;
				case 3:
					masked[pos] ^= 0x62;
					break;
				case 0:
					masked[pos] ^= 0x54;
					break;
				}
			}
			// intern makes equal texts share one String instance.
			String decoded = new String(chars).intern();
			// Each case stores the decoded text in the current slot and then sets the slot, the
			// source text and the state for the next pass.
			switch (step) {
			case 0:
				target[slot] = decoded;
				table = target;
				index = 2;
				encoded = "";
				state = 1;
				break;
			case 1:
				target[slot] = decoded;
				table = target;
				index = 3;
				encoded = "";
				state = 2;
				break;
			case 2:
				target[slot] = decoded;
				table = target;
				index = 4;
				encoded = "";
				state = 3;
				break;
			case 3:
				target[slot] = decoded;
				table = target;
				index = 5;
				encoded = "";
				state = 4;
				break;
			case 4:
				target[slot] = decoded;
				table = target;
				index = 6;
				encoded = "";
				state = 5;
				break;
			case 5:
				target[slot] = decoded;
				table = target;
				index = 7;
				encoded = "";
				state = 6;
				break;
			case 6:
				target[slot] = decoded;
				table = target;
				index = 8;
				encoded = "";
				state = 7;
				break;
			case 7:
				target[slot] = decoded;
				table = target;
				index = 9;
				encoded = "";
				state = 8;
				break;
			case 8:
				target[slot] = decoded;
				table = target;
				index = 10;
				encoded = "";
				state = 9;
				break;
			case 9:
				target[slot] = decoded;
				table = target;
				index = 11;
				encoded = "";
				state = 10;
				break;
			case 10:
				target[slot] = decoded;
				table = target;
				index = 12;
				encoded = "";
				state = 11;
				break;
			case 11:
				target[slot] = decoded;
				table = target;
				index = 13;
				encoded = "";
				state = 12;
				break;
			case 12:
				target[slot] = decoded;
				table = target;
				index = 14;
				encoded = "";
				state = 13;
				break;
			case 13:
				target[slot] = decoded;
				table = target;
				index = 15;
				encoded = "";
				state = 14;
				break;
			case 14:
				target[slot] = decoded;
				table = target;
				index = 16;
				encoded = "";
				state = 15;
				break;
			case 15:
				target[slot] = decoded;
				table = target;
				index = 17;
				encoded = "";
				state = 16;
				break;
			case 16:
				target[slot] = decoded;
				table = target;
				index = 18;
				encoded = "";
				state = 17;
				break;
			case 17:
				target[slot] = decoded;
				table = target;
				index = 19;
				encoded = "";
				state = 18;
				break;
			case 18:
				target[slot] = decoded;
				table = target;
				index = 20;
				encoded = "";
				state = 19;
				break;
			case 19:
				target[slot] = decoded;
				table = target;
				index = 21;
				encoded = "";
				state = 20;
				break;
			case 20:
				target[slot] = decoded;
				table = target;
				index = 22;
				encoded = "";
				state = 21;
				break;
			case 21:
				target[slot] = decoded;
				table = target;
				index = 23;
				encoded = "";
				state = 22;
				break;
			case 22:
				target[slot] = decoded;
				table = target;
				index = 24;
				encoded = "";
				state = 23;
				break;
			case 23:
				target[slot] = decoded;
				table = target;
				index = 25;
				encoded = "";
				state = 24;
				break;
			case 24:
				target[slot] = decoded;
				table = target;
				index = 26;
				encoded = "";
				state = 25;
				break;
			case 25:
				target[slot] = decoded;
				table = target;
				index = 27;
				encoded = "";
				state = 26;
				break;
			case 26:
				target[slot] = decoded;
				table = target;
				index = 28;
				encoded = "";
				state = 27;
				break;
			case 27:
				target[slot] = decoded;
				table = target;
				index = 29;
				encoded = "";
				state = 28;
				break;
			case 28:
				target[slot] = decoded;
				table = target;
				index = 30;
				encoded = "";
				state = 29;
				break;
			case 29:
				target[slot] = decoded;
				table = target;
				index = 31;
				encoded = "";
				state = 30;
				break;
			case 30:
				target[slot] = decoded;
				table = target;
				index = 32;
				encoded = "";
				state = 31;
				break;
			case 31:
				target[slot] = decoded;
				table = target;
				index = 33;
				encoded = "";
				state = 32;
				break;
			case 32:
				target[slot] = decoded;
				table = target;
				index = 34;
				encoded = "";
				state = 33;
				break;
			case 33:
				target[slot] = decoded;
				table = target;
				index = 35;
				encoded = "";
				state = 34;
				break;
			case 34:
				target[slot] = decoded;
				table = target;
				index = 36;
				encoded = "";
				state = 35;
				break;
			case 35:
				target[slot] = decoded;
				table = target;
				index = 37;
				encoded = "";
				state = 36;
				break;
			case 36:
				target[slot] = decoded;
				table = target;
				index = 38;
				encoded = "";
				state = 37;
				break;
			case 37:
				target[slot] = decoded;
				break decode;
			default:
				target[slot] = decoded;
				table = target;
				index = 1;
				encoded = "";
				state = 0;
			}
		}
		strings = table;
	}

	/**
	 * Default setup is ECB with NoPadding. A failed class check throws SecurityException before
	 * any field is set.
	 */
	public AESCipherInHardware() {
		if (!(IBMJCE.verifyClass(getClass())))
			throw new SecurityException(strings[3]);
		try {
			initCore();
			blockSize = 16;
			// Two blocks cover the most that engineUpdate leaves buffered: 15 bytes normally, up
			// to 31 when decrypting with padding (16 held back plus a partial block), and up to 32
			// in MODE_CTS (17 reserved plus 15).
			buffer = new byte[16 * 2];
			mode = MODE_ECB;
			ECBMode ecbMode = new ECBMode();
			ecbMode.setBlockCipher(core);
			engine = ecbMode;
			this.padding = new NoPadding(16);
		} catch (NoSuchAlgorithmException e) {
		}
	}

	/**
	 * A mode name equal to strings[9] builds ECB directly, and any other name goes through
	 * engineSetMode. A padding name equal to strings[10] gets a NoPadding object here, while
	 * engineSetPadding would leave the padding field unchanged for that name.
	 */
	public AESCipherInHardware(String modeName, String paddingString)
			throws java.security.NoSuchAlgorithmException, NoSuchPaddingException {
		if (!(IBMJCE.verifyClass(getClass())))
			throw new SecurityException(strings[3]);
		initCore();
		blockSize = 16;
		buffer = new byte[16 * 2];
		if (modeName.equalsIgnoreCase(strings[9])) {
			this.mode = MODE_ECB;
			ECBMode ecbMode = new ECBMode();
			ecbMode.setBlockCipher(core);
			engine = ecbMode;
		} else
			engineSetMode(modeName);
		if (paddingString.equalsIgnoreCase(strings[10]))
			this.padding = new NoPadding(16);
		else
			engineSetPadding(paddingString);
	}

	private void initCore() {
		core = new AESCrypt();
	}

	protected void engineSetMode(String modeName)
			throws java.security.NoSuchAlgorithmException {
		if (modeName == null)
			throw new NoSuchAlgorithmException(strings[25]);
		// Locale.ENGLISH keeps the upper-case mapping independent of the default locale. A name
		// equal to strings[9] matches none of the branches and leaves mode and engine as they
		// were.
		String upper = modeName.toUpperCase(Locale.ENGLISH);
		if (!upper.equals(strings[9])) {
			if (!upper.equals(strings[22])) {
				if (!upper.equals(strings[18])) {
					// The strings[20] and strings[23] tests are prefix matches, because those
					// names may carry a bit-width suffix. Every other name must match exactly or a
					// NoSuchAlgorithmException is thrown.
					if (!upper.startsWith(strings[20])) {
						if (!upper.startsWith(strings[23])) {
							if (!upper.equals(strings[24])) {
								if (!upper.equals(strings[21])) {
									throw new NoSuchAlgorithmException(strings[19]
											+ modeName + strings[17]);
								}
								this.mode = MODE_PCBC;
								com.ibm.crypto.provider.PCBCMode pcbcMode = new com.ibm.crypto.provider.PCBCMode();
								pcbcMode.setBlockCipher(core);
								this.engine = pcbcMode;
							} else {
								this.mode = MODE_CTR;
								PCBCMode ctrEngine = new PCBCMode();
								ctrEngine.setBlockCipher(core);
								this.engine = ctrEngine;
							}
						} else {
							this.mode = MODE_OFB;
							// The suffix after the prefix gives the feedback width. Without a
							// suffix the width stays 16 bytes.
							this.blockSize = parseModeBits(modeName,
									((strings[23]).length()), 16);
							OFBMode ofbMode = new OFBMode(blockSize);
							ofbMode.setBlockCipher(core);
							this.engine = ofbMode;
						}
					} else {
						mode = MODE_CFB;
						blockSize = parseModeBits(modeName,
								(strings[20]).length(), 16);
						OutputFeedbackMode cipherFeedbackMode2 = new OutputFeedbackMode(
								blockSize);
						cipherFeedbackMode2.setBlockCipher(core);
						engine = cipherFeedbackMode2;
					}
				} else {
					// MODE_CTS clears padding and reserves 17 bytes. processBlocks skips its
					// whole-block length check for this mode.
					mode = MODE_CTS;
					engine = new CipherTextStealing(core);
					reserved = 17;
					padding = null;
				}
			} else {
				mode = MODE_CBC;
				CipherFeedbackMode cipherFeedbackMode = new CipherFeedbackMode();
				cipherFeedbackMode.setBlockCipher(core);
				engine = cipherFeedbackMode;
			}
		}
	}

	/**
	 * Reads the decimal bit count after offset and converts it to bytes with >> 3. For example, 8
	 * gives 1 byte and 128 gives 16, while 12 (not a multiple of 8), 256 (32 bytes, more than
	 * maxBytes 16) and any non-numeric suffix throw NoSuchAlgorithmException.
	 */
	private static int parseModeBits(String modeName, int offset, int maxBytes)
			throws NoSuchAlgorithmException {
		int result = maxBytes;
		if (modeName.length() > offset) {
			int bits;
			try {
				bits = Integer.valueOf(modeName.substring(offset)).intValue();
			} catch (NumberFormatException e) {
				throw new NoSuchAlgorithmException(strings[1] + modeName + strings[2]);
			}
			result = bits >> 3;
			if ((bits % 8) != 0 || result > maxBytes)
				throw new NoSuchAlgorithmException(strings[0] + modeName);
		}
		return result;
	}

	/**
	 * A null name throws. strings[37] clears the padding, strings[38] selects ISO10126 padding,
	 * and strings[10] only checks the mode and otherwise keeps the current padding. PCBC and CTS
	 * reject both of the latter, and any other name throws.
	 */
	protected void engineSetPadding(String paddingName) throws NoSuchPaddingException {
		if (paddingName == null)
			throw new NoSuchPaddingException(strings[35]);
		if (paddingName.equalsIgnoreCase(strings[37]))
			padding = null;
		else if (paddingName.equalsIgnoreCase(strings[38])) {
			if (engine != null && ((mode == MODE_PCBC) || (mode == MODE_CTS)))
				throw new NoSuchPaddingException((mode == MODE_PCBC ? strings[21] : strings[18]) + strings[36]);
			padding = new ISO10126Padding(16);
		} else {
			if (paddingName.equalsIgnoreCase(strings[10])) {
				if (engine != null && ((mode == MODE_PCBC) || (mode == MODE_CTS))) {
					padding = null;
					throw new NoSuchPaddingException((mode == MODE_PCBC ? strings[21]
							: strings[18])
							+ strings[36]);
				}
			} else
				throw new NoSuchPaddingException(strings[34] + paddingName + strings[2]);
		}
	}

	protected int engineGetBlockSize() {
		// Reports the 16-byte AES block even when a narrow feedback width has lowered blockSize.
		return 16;
	}

	/**
	 * When decrypting or with no padding, the size is buffered plus new bytes, which is an upper
	 * bound since unpadding can only shrink it. For narrow feedback it rounds up to the next
	 * 16-byte boundary tracked by padResidue, the same way engineDoFinal does. With padResidue 11,
	 * total 5 gives 11 and total 20 gives 20 + 16 - 9 = 27.
	 */
	protected int engineGetOutputSize(int inputLen) {
		int total = bufferedLength + inputLen;
		if (padding == null)
			return total;
		if (decrypting)
			return total;
		if (blockSize == 16)
			return total + padding.padLength(total);
		if (total < padResidue)
			return padResidue;
		return total + 16 - (total - padResidue) % 16;
	}

	protected byte[] engineGetIV() {
		if (this.mode == MODE_ECB)
			return null;
		// Every mode except ECB is cast to FeedbackCipher to read its IV.
		return ((FeedbackCipher) this.engine).getIV();
	}

	protected AlgorithmParameters engineGetParameters() {
		AlgorithmParameters params = null;
		if (this.mode == MODE_ECB)
			return null;
		byte[] iv = engineGetIV();
		if (iv == null)
			return null;
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		try {
			// Builds the parameters from a named algorithm and provider in the string table. A
			// failed lookup or init is rethrown as RuntimeException.
			params = AlgorithmParameters.getInstance(strings[14],
					strings[16]);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(strings[15]);
		} catch (NoSuchProviderException e) {
			throw new RuntimeException(strings[15]);
		}
		try {
			params.init(ivSpec);
			return params;
		} catch (InvalidParameterSpecException e) {
			throw new RuntimeException(strings[13]);
		}
	}

	protected void engineInit(int opmode, Key key, SecureRandom secureRandom) throws InvalidKeyException {
		IvParameterSpec ivSpec = null;
		// With no parameters there is no IV to decrypt with, so DECRYPT_MODE and UNWRAP_MODE are
		// accepted only in ECB. This check runs before the null-key check.
		if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) {
			if (this.mode != MODE_ECB)
				throw new InvalidKeyException(strings[7]);
			decrypting = true;
		} else
			decrypting = false;
		if (key == null)
			throw new InvalidKeyException(strings[6]);
		// Clears any data left from an earlier operation so the new one starts on a 16-byte
		// boundary.
		bufferedLength = 0;
		padResidue = 16;
		if (this.mode == MODE_ECB) {
			engine.init(key);
			core.expandKey();
		} else {
			if (this.mode == MODE_PCBC) {
				this.decrypting = false;
			}

			byte[] bytes = new byte[16];
			// Outside ECB a fresh 16-byte IV is drawn, from a new SecureRandom when none is given.
			SecureRandom random = (secureRandom == null)
					? new SecureRandom() : secureRandom;
			random.nextBytes(bytes);
			ivSpec = new IvParameterSpec(bytes);
			try {
				engine.init(key, ivSpec);
				core.expandKey();
			} catch (InvalidAlgorithmParameterException ignored) {
				;
			}
		}
	}

	protected void engineInit(int opmode, Key key,
			AlgorithmParameterSpec paramSpec,
			SecureRandom secureRandom)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
			// Decryption outside ECB needs a spec carrying the IV. ECB ignores paramSpec entirely.
			if (mode != MODE_ECB && paramSpec == null) {
				throw new InvalidAlgorithmParameterException(strings[7]);
			}

			this.decrypting = true;
		} else {
			this.decrypting = false;
		}

		if (key == null) {
			throw new InvalidKeyException(strings[6]);
		} else {
			bufferedLength = 0;
			padResidue = 16;
			if (mode == MODE_ECB) {
				engine.init(key);
				core.expandKey();
			} else {
				if (mode == MODE_PCBC) {
					decrypting = false;
				}

				// A given spec must be an IvParameterSpec. With no spec and no random source the
				// mode is keyed without an IV, and with a random source a 16-byte IV is drawn from
				// it.
				if (paramSpec != null) {
					if (!(paramSpec instanceof IvParameterSpec)) {
						throw new InvalidAlgorithmParameterException(strings[8]);
					}

					engine.init(key, paramSpec);
					core.expandKey();
				} else if (secureRandom == null) {
					engine.init(key);
					core.expandKey();
				} else {
					byte[] bytes = new byte[16];
					secureRandom.nextBytes(bytes);
					IvParameterSpec ivSpec = new IvParameterSpec(bytes);
					engine.init(key, ivSpec);
					core.expandKey();
				}
			}

		}
	}

	protected void engineInit(int opmode, Key key,
			AlgorithmParameters params, SecureRandom secureRandom)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		IvParameterSpec ivSpec = null;
		// Converts the parameters to an IvParameterSpec. Null params pass a null spec on, so the
		// rules of the spec overload apply unchanged.
		if (params != null) {
			try {
				ivSpec = params
						.getParameterSpec(IvParameterSpec.class);
			} catch (InvalidParameterSpecException e) {
				throw new InvalidAlgorithmParameterException(strings[8]);
			}
		}
		engineInit(opmode, key, ivSpec, secureRandom);
	}

	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		byte[] result = null;
		try {
			// engineGetOutputSize is at least what the update can emit, and the array is trimmed
			// to the count actually written.
			byte[] out = new byte[engineGetOutputSize(inputLen)];
			int written = engineUpdate(input, inputOffset, inputLen, out, 0);
			if (written == out.length)
				result = out;
			else {
				result = new byte[written];
				System.arraycopy(out, 0, result, 0, written);
			}
		} catch (ShortBufferException e) {
		}
		return result;
	}

	protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output,
			int outputOffset) throws ShortBufferException {
		// Copy the input first when it overlaps the output.
		if ((input == output)
				&& ((inputOffset == outputOffset) || (((inputOffset < outputOffset && outputOffset < inputOffset + inputLen)
						|| ((inputOffset > outputOffset
								&& inputOffset < outputOffset + engineGetOutputSize(inputLen)))))))

		{
			// Copying the whole array before any write keeps unread input intact while output is
			// written in place. Overlap means the same offset, output starting inside the input
			// range, or input starting inside the output span estimated by engineGetOutputSize.
			byte[] copy = new byte[input.length];
			System.arraycopy(input, 0, copy, 0, input.length);
			input = copy;
		}
		// Decrypting with padding holds back another 16 bytes so the padded last block reaches
		// engineDoFinal. The rest is rounded down to whole units. With blockSize 16, 5 buffered
		// and 30 new bytes, encrypting processes 32 and buffers 3, while decrypting with padding
		// processes 16 and buffers 19.
		int available = bufferedLength + inputLen - reserved;
		if (padding != null && this.decrypting)
			available -= 16;
		int processLen = 0;
		if (available > 0)
			processLen = available - available % blockSize;
		// A null output, or one without room for processLen bytes, throws ShortBufferException
		// even when processLen is 0.
		if (output != null && (output.length - outputOffset >= processLen)) {
			if (processLen != 0) {
				byte[] chunk = new byte[processLen];
				// The chunk takes buffered bytes first, then input. When the holdback makes
				// processLen smaller than the buffered count, the chunk comes only from the buffer
				// and no input is used.
				int fromInput = processLen - bufferedLength;
				int fromBuffer = bufferedLength;
				if (fromInput < 0) {
					fromInput = 0;
					fromBuffer = processLen;
				}
				if (bufferedLength != 0)
					System.arraycopy(buffer, 0, chunk, 0, fromBuffer);
				if (fromInput > 0)
					System.arraycopy(input, inputOffset, chunk, fromBuffer, fromInput);
				try {
					if (this.decrypting)
						engine.decrypt(chunk, 0, processLen, output, outputOffset);
					else
						engine.encrypt(chunk, 0, processLen, output, outputOffset);
				} catch (IllegalBlockSizeException e) {
				}
				// Moves the boundary tracker forward by the bytes just processed. From 16,
				// processing 5 gives 11, and then processing 20 gives 16 - (20 - 11) % 16 = 7.
				if (blockSize != 16) {
					if (processLen < padResidue)
						padResidue -= processLen;
					else
						padResidue = 16 - (processLen - padResidue) % 16;
				}
				inputLen -= fromInput;
				inputOffset += fromInput;
				outputOffset += processLen;
				// Any buffered bytes not consumed are shifted to the front before the remaining
				// input is appended after them.
				bufferedLength -= fromBuffer;
				if (bufferedLength > 0)
					System.arraycopy(buffer, fromBuffer, buffer, 0, bufferedLength);
			}
			if (inputLen > 0)
				System.arraycopy(input, inputOffset, buffer, bufferedLength, inputLen);
			bufferedLength += inputLen;
			if (processLen < 0)
				processLen = 0;
			return processLen;
		}
		throw new ShortBufferException(strings[12] + processLen + strings[11]);
	}

	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
			throws IllegalBlockSizeException, BadPaddingException {
		byte[] result = null;
		try {
			// The output is trimmed when fewer bytes come back, as happens after unpadding.
			byte[] out = new byte[engineGetOutputSize(inputLen)];
			int written = engineDoFinal(input, inputOffset, inputLen, out, 0);
			if (written < out.length) {
				result = new byte[written];
				if (written != 0)
					System.arraycopy(out, 0, result, 0, written);
			} else
				result = out;
		} catch (ShortBufferException e) {
		}
		return result;
	}

	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output,
			int outputOffset)
			throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		// Copy the input first when it overlaps the output.
		if ((input == output)
				&& ((inputOffset == outputOffset) || (((inputOffset < outputOffset && outputOffset < inputOffset + inputLen)
						|| ((inputOffset > outputOffset
								&& inputOffset < outputOffset + engineGetOutputSize(inputLen)))))))

		{
			byte[] copy = new byte[input.length];
			System.arraycopy(input, 0, copy, 0, input.length);
			input = copy;
		}
		// For full blocks, padLen comes from the padding object. For narrow feedback, padResidue
		// is first advanced over the final bytes and then serves as padLen, the distance to the
		// next 16-byte boundary.
		int total = bufferedLength + inputLen;
		int outputLen = total;
		int padLen = 0;
		if (blockSize == 16) {
			if (padding != null)
				padLen = padding.padLength(total);
		} else {
			if (total < padResidue)
				padResidue -= total;
			else
				padResidue = 16 - (total - padResidue) % 16;
			padLen = padResidue;
		}
		// When decrypting padded narrow-feedback data, the total must end on a 16-byte boundary.
		// For blockSize 16, padResidue stays 16, so this never throws. With blockSize 1 and 20
		// bytes from a fresh init, padResidue becomes 12 and the call throws.
		if (padResidue > 0 && padResidue != 16 && padding != null
				&& decrypting)
			throw new IllegalBlockSizeException(strings[29]);
		if (!(decrypting) && padding != null)
			outputLen += padLen;
		// When decrypting with padding, the final length is known only after unpadding, so the
		// room check is deferred until after unpad.
		if (output == null
				|| (output.length - outputOffset < outputLen && (!(decrypting)
						|| padding == null)))
			throw new ShortBufferException(strings[27]
					+ (output.length - outputOffset) + strings[26] + outputLen + strings[28]);
		int result = 0;
		byte[] plain = null;
		// Encrypting with padding joins the buffered bytes, the input and the pad into one array,
		// then processes it in one call.
		if (padding != null && !(decrypting)) {
			byte[] padded = new byte[outputLen];
			if (bufferedLength != 0)
				System.arraycopy(buffer, 0, padded, 0, bufferedLength);
			if (inputLen != 0)
				System.arraycopy(input, inputOffset, padded, bufferedLength, inputLen);
			padding.padWithLen(padded, total, padLen);
			result = processBlocks(padded, 0, output, outputOffset, outputLen);
		} else {
			byte[] target = output;
			int targetOffset = outputOffset;
			// Decrypting with padding writes into the scratch array plain, so the padding can be
			// checked and removed before anything reaches output.
			if (padding != null) {
				plain = new byte[total];
				target = plain;
				targetOffset = 0;
			}
			if (bufferedLength == 0)
				result = processBlocks(input, inputOffset, target, targetOffset, inputLen);
			else {
				byte[] joined = new byte[total];
				System.arraycopy(buffer, 0, joined, 0, bufferedLength);
				if (inputLen != 0)
					System.arraycopy(input, inputOffset, joined, bufferedLength, inputLen);
				result = processBlocks(joined, 0, target, targetOffset, total);
			}
		}
		if (this.decrypting && padding != null) {
			int count;
			// unpad returns the plaintext length, or a negative value when the padding is bad.
			if ((count = padding.unpad(plain, 0, result)) < 0)
				throw new BadPaddingException(strings[30]);
			result = count;
			if (output.length - outputOffset < result)
				throw new ShortBufferException(strings[27]
						+ (output.length - outputOffset) + strings[26] + result
						+ strings[28]);
			for (count = 0; count < result; count++)
				output[outputOffset + count] = plain[count];
		}
		// Clears the buffered data and the boundary tracker. Every mode except ECB also calls
		// reset on its feedback engine, so a new operation can follow.
		bufferedLength = 0;
		padResidue = 16;
		if (this.mode != MODE_ECB)
			((FeedbackCipher) this.engine).reset();
		return result;
	}

	private int processBlocks(byte[] input, int inputOffset, byte[] output, int outputOffset,
			int length) throws IllegalBlockSizeException {
		// Null or empty input returns 0 without calling the engine.
		if (input == null || length == 0)
			return 0;
		// Only ECB, CBC and any narrow-width mode outside this list need whole units here. The
		// exception message differs depending on whether padding is set.
		if ((mode != MODE_CFB) && (mode != MODE_OFB) && (mode != MODE_CTR) && (mode != MODE_PCBC) && (mode != MODE_CTS)
				&& ((length % blockSize) != 0)) {
			if (padding != null)
				throw new IllegalBlockSizeException(strings[32]
						+ blockSize + strings[5]);
			throw new IllegalBlockSizeException(strings[33] + blockSize
					+ strings[5]);
		}
		if (this.decrypting)
			engine.decryptFinal(input, inputOffset, length, output, outputOffset);
		else
			engine.encryptFinal(input, inputOffset, length, output, outputOffset);
		// Reports the full length as written, since the final call processes every byte given to
		// it.
		return length;
	}

	protected byte[] engineWrap(Key key)
			throws IllegalBlockSizeException, InvalidKeyException {
		byte[] result = null;
		try {
			// The key's encoded form is encrypted through engineDoFinal. A missing or empty
			// encoding throws InvalidKeyException.
			byte[] encoded = key.getEncoded();
			if (encoded == null || encoded.length == 0)
				throw new InvalidKeyException(strings[31]);
			result = engineDoFinal(encoded, 0, encoded.length);
		} catch (BadPaddingException e) {
		}
		return result;
	}

	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
			throws InvalidKeyException, java.security.NoSuchAlgorithmException {
		Key key = null;
		byte[] encoded = null;
		try {
			// Padding or length failures while decrypting become InvalidKeyException.
			encoded = engineDoFinal(wrappedKey, 0, wrappedKey.length);
		} catch (BadPaddingException e) {
			throw new InvalidKeyException();
		} catch (IllegalBlockSizeException e) {
			throw new InvalidKeyException();
		}
		// The decrypted bytes are rebuilt as a key of the requested type. An unknown type returns
		// null.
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
		default:
			break;
		}
		return key;
	}

	protected int engineGetKeySize(Key key) throws InvalidKeyException {
		byte[] encoded = key.getEncoded();
		// The size is the encoded length in bits once AESCrypt accepts the length. For example, 24
		// bytes gives 192.
		if (!(AESCrypt.isValidKeySize(encoded.length)))
			throw new InvalidKeyException(strings[4]
					+ encoded.length + strings[5]);
		return encoded.length * 8;
	}
}
