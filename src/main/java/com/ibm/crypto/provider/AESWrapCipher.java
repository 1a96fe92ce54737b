package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * Implementation of the AES Wrap algorithm.
 */
public final class AESWrapCipher extends CipherSpi implements
		BlockCipherEngine {

	private static final byte[] defaultIV = { (byte) 0xA6, (byte) 0xA6,
			(byte) 0xA6, (byte) 0xA6, (byte) 0xA6, (byte) 0xA6, (byte) 0xA6,
			(byte) 0xA6 };

	private static final byte[] altIV = {};

	private int blockSize = 0;

	/** Our cipher engine */
	private CipherEngine core = null;

	/** The state that controls the current key */
	private AesCipher state;

	/** true if we are unwrapping the key, false if we are wrapping */
	private boolean unwrapMode = false;

	public AESWrapCipher() {
		super();
		// Check that we are an instance of one of the known, allowed
		// classes...
		if (!IBMJCE.verifyClass(this.getClass())) {
			throw new SecurityException(messages[5]);
		}

		try {
			createState();
			this.blockSize = BLOCK_SIZE;
			ECBMode ecb = new ECBMode();
			ecb.setBlockCipher(state);
			this.core = ecb;
		} catch (NoSuchAlgorithmException nsae) {
			// the cipher is left without an engine
		}
	}

	
	private void createState() {
		this.state = new AesCipher();
	}

	// This method only accepts the one supported mode.
	protected void engineSetMode(String mode)
			throws NoSuchAlgorithmException {
		if (!mode.equalsIgnoreCase(messages[15]))
			throw new NoSuchAlgorithmException(mode + messages[2]);
	}

	protected void engineSetPadding(String padding)
			throws NoSuchPaddingException {
		// Only the one supported padding is accepted
		if (!padding.equalsIgnoreCase(messages[3]))
			throw new NoSuchPaddingException(padding + messages[2]);
	}

	protected int engineGetBlockSize() {
		return BLOCK_SIZE;
	}

	protected int engineGetOutputSize(int inputLen) {
		// the output is 8 bytes longer than the input padded to a multiple
		// of 8 when wrapping and 8 bytes shorter when unwrapping (due to IV)
		if (unwrapMode)
			inputLen -= 8;
		else
			inputLen = (inputLen + 7) / 8 * 8 + 8;
		return (inputLen < 0) ? 0 : inputLen;
	}

	// we don't have an IV. So return null
	protected byte[] engineGetIV() {
		return null;
	}

	protected void engineInit(int opmode, Key key, java.security.SecureRandom random) throws InvalidKeyException {

		if (opmode == Cipher.WRAP_MODE) {
			unwrapMode = false;
		} else if (opmode == Cipher.UNWRAP_MODE) {
			unwrapMode = true;
		} else {
			throw new UnsupportedOperationException(messages[4]);
		}

		// put the key into the core
		this.core.init(key);

		// expand key
		this.state.expandKey();
	}

	protected void engineInit(int opmode, Key key,
			AlgorithmParameterSpec params, java.security.SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		// we don't need any parameters. So if we have any then we throw an
		// exception
		if (params != null) {
			throw new InvalidAlgorithmParameterException(messages[0]);
		}

		engineInit(opmode, key, random);
	}

	protected void engineInit(int opmode, Key key,
			AlgorithmParameters parameters, java.security.SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		// we don't need any parameters. So if we have any then we throw an
		// exception
		if (parameters != null) {
			throw new InvalidAlgorithmParameterException(messages[0]);
		}

		engineInit(opmode, key, random);
	}

	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {

		throw new IllegalStateException(messages[1]);
	}

	protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) throws ShortBufferException {

		throw new IllegalStateException(messages[1]);
	}

	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
			throws IllegalBlockSizeException, BadPaddingException {

		throw new IllegalStateException(messages[1]);
	}

	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) throws IllegalBlockSizeException,
			ShortBufferException, BadPaddingException {

		throw new IllegalStateException(messages[1]);
	}

	// we don't have any parameters to construct. So return null.
	protected AlgorithmParameters engineGetParameters() {
		return null;
	}

	/**
	 * Returns the key size of the given key object in bits.
	 * 
	 * @param key
	 *            the key object.
	 * @return the key size of the given key object in bits
	 * 
	 * @exception InvalidKeyException
	 *                if the size of the encoded key is not one that we
	 *                recognize
	 */
	protected int engineGetKeySize(Key key) throws InvalidKeyException {
		byte[] keyVal = key.getEncoded(); // get the encoded key
		// if the key length is not a valid key size an exception is thrown
		if (!AesCipher.isValidKeySize(keyVal.length)) {
			throw new InvalidKeyException(messages[14] + keyVal.length
            + messages[13]);
		}
		return keyVal.length * 8;
	}

	/** 
	 * Wraps a key.
	 */
	protected byte[] engineWrap(Key key) throws IllegalBlockSizeException,
			InvalidKeyException {
		byte[] keyValue = key.getEncoded(); // get the encoded key
		byte[] output = null;

		// verify the key length is ok
		if (keyValue == null || keyValue.length == 0) {
			throw new InvalidKeyException(messages[6]);
		}
		output = new byte[keyValue.length + 8];

		// only one block, so wrap as one block
		if (keyValue.length == 8) {
			System.arraycopy(defaultIV, 0, output, 0, defaultIV.length);
			System.arraycopy(keyValue, 0, output, defaultIV.length, 8);
			this.core.encrypt(output, 0, output.length, output, 0);
		}
		// If it is not a multiple of 8 bytes then we are dealing with
		// padding
		else if (keyValue.length % 8 != 0) {
			output = wrapPadded(key);
		}
		// (>1 block)
		else {
			wrapCore(defaultIV, keyValue, output);
		}

		return output;
	}

	/*
	 * Implements key wrapping with padding for keys whose length is not a
	 * multiple of 8 bytes.
	 */
	private byte[] wrapPadded(Key key) throws InvalidKeyException,
			IllegalBlockSizeException {
		byte[] keyValue = key.getEncoded(); // get the encoded key
		byte[] output = null;

		// verify the key length is ok
		if (keyValue == null || keyValue.length == 0) {
			throw new InvalidKeyException(messages[6]);
		}

		// First build the Alternative Initial Value from the prefix and
		// the key length
		int len = keyValue.length;
		byte[] aiv = null;
		aiv = new byte[8];
		System.arraycopy(altIV, 0, aiv, 0, altIV.length);
		byte[] len_bytes = AESWrapCipher.intToBytes(len);
		System.arraycopy(len_bytes, 0, aiv, altIV.length, len_bytes.length);

		// compute the number of blocks (8 octets each)
		int num_blocks = keyValue.length / 8;
		if ((keyValue.length % 8) != 0)
			num_blocks++;

		output = new byte[(num_blocks + 1) * 8];
		byte[] padded_keyValue = new byte[8 * num_blocks];

		Arrays.fill(padded_keyValue, (byte) 0x00);
		System.arraycopy(keyValue, 0, padded_keyValue, 0, keyValue.length);
	
		// handle easy case (only 1 block)
		if (num_blocks == 1) {
			byte[] new_data = new byte[16];
			System.arraycopy(aiv, 0, new_data, 0, aiv.length);
			System.arraycopy(padded_keyValue, 0, new_data, aiv.length, 8);
			this.core.encrypt(new_data, 0, new_data.length, output, 0);

		}
		// handle general case (more than one block)
		else
			wrapCore(aiv, padded_keyValue, output);

		return output;
	}

	/** This method does the core rounds of key wrapping. */
	private void wrapCore(byte aiv[], byte input[], byte output[])
			throws IllegalBlockSizeException, InvalidKeyException {

		System.arraycopy(aiv, 0, output, 0, aiv.length);
		System.arraycopy(input, 0, output, aiv.length, input.length);

		int n = (input.length / 8);
		byte[] bytes = new byte[16];

		for (int j = 0; j <= 5; j++) {
			for (int i = 1; i <= n; i++) {
				int t = i + j * n;
				System.arraycopy(output, 0, bytes, 0, aiv.length);
				System.arraycopy(output, 8 * i, bytes, aiv.length, 8);
				this.core.encrypt(bytes, 0, bytes.length, bytes, 0);
				int ii = 1;
				while (t != 0) {
					bytes[aiv.length - ii] = (byte) (bytes[aiv.length - ii] ^ t);
					t = t >>> 8;
					ii++;
				}
				System.arraycopy(bytes, 0, output, 0, aiv.length);
				System.arraycopy(bytes, 8, output, 8 * i, 8);
			}
		}

	}

	/** Key unwrapping */
	protected Key engineUnwrap(byte[] keyValue, String wrappedKeyAlgorithm,
			int wrappedKeyType) throws InvalidKeyException,
			NoSuchAlgorithmException {

		byte[] keyData = null; // data contained in the input string
		int len = keyValue.length; // length of the input string

		// FIRST do the integrity checks...
		// if the key length is zero
		if (len == 0) {
			throw new InvalidKeyException(messages[12]);
		}

		// if the key length is not a multiple of 8 an exception is thrown
		else if (len % 8 != 0) {
			throw new InvalidKeyException(messages[11]);
		}

		int num_blocks = (len / 8) - 1; // number of 8 octet blocks

		keyData = new byte[len - 8];
		byte[] B = new byte[16];

		// handle the one block case
		if (num_blocks == 1) {

			// FIRST try to decrypt it
			try {
				this.core.decrypt(keyValue, 0, keyValue.length, B, 0);

			} catch (IllegalBlockSizeException ibse) {
				throw new InvalidKeyException(messages[10]);
			}

			// separate the IV part from the key part
			byte[] iv = new byte[this.defaultIV.length];
			System.arraycopy(B, 0, iv, 0, this.defaultIV.length);
			System.arraycopy(B, this.defaultIV.length, keyData, 0,
					keyData.length);

			// now validate the IV (guaranteed to be of general AIV length)
			if (!Arrays.equals(defaultIV, iv)) {

				// FIRST check if this is a padded block and if we can just get
				// the key out of it.
				keyData = checkAndStripPadding(iv, keyData);
			}
		}

		// general case: six rounds of unwrapping
		else {
			System.arraycopy(keyValue, 0, B, 0, this.defaultIV.length);
			System.arraycopy(keyValue, this.defaultIV.length, keyData, 0,
					keyData.length);

			// do some number of rounds
			int n = keyData.length / 8;
			for (int j = 5; j >= 0; j--) {
				for (int i = n; i > 0; i--) {
					int ii;
					int t = i + j * n;

					System.arraycopy(keyData, 8 * (i - 1), B, 8, 8);

					ii = 1;
					while (t != 0) {
						B[8 - ii] = (byte) (B[8 - ii] ^ t);
						t = t >>> 8;
						ii = ii + 1;
					}
					try {
						this.core.decrypt(B, 0, B.length, B, 0);

					} catch (IllegalBlockSizeException ibse) {
						throw new InvalidKeyException(messages[10]);
					}

					System.arraycopy(B, 8, keyData, 8 * (i - 1), 8);
				}
			}

			// check the the IV...
			byte[] iv = new byte[this.defaultIV.length];

			System.arraycopy(B, 0, iv, 0, this.defaultIV.length);

			// now check the IV
			if (!Arrays.equals(defaultIV, iv)) {

				// we have to check for padding.
				keyData = checkAndStripPadding(iv, keyData);
			}
		}

		return ConstructKeys.constructKey(keyData, wrappedKeyAlgorithm,
				wrappedKeyType);
	}

	/**
	 * Checks and verifies whether the acquired block is a padded block by
	 * verifying the padding information
	 */
	private byte[] checkAndStripPadding(byte aiv[], byte keyData[])
			throws InvalidKeyException, NoSuchAlgorithmException {

		/*
		 * Check the first altIV.length bytes against the alternative IV
		 * prefix
		 */
		for (int i = 0; i < altIV.length; i++) {
			if (altIV[i] != aiv[i]) {
				throw new InvalidKeyException(messages[7]);
			}
		}

		// next, we need the length
		byte[] length = new byte[4];
		System.arraycopy(aiv, altIV.length, length, 0, length.length);
		int len = AESWrapCipher.bytesToInt(length);

		if (len > keyData.length || len <= (keyData.length - 8)) {
			throw new InvalidKeyException(messages[8]);
		}

		// now verify bytes from len to the end are 0
		for (int i = len; i < keyData.length; i++) {
			if (keyData[i] != (byte) 0) {
				throw new InvalidKeyException(messages[9]);
			}
		}

		// finally, return the properly-sized key!
		byte[] result = new byte[len];
		System.arraycopy(keyData, 0, result, 0, result.length);
		return result;

	}

	/** Converts an integer to bytes using Big-endian encoding */
	static byte[] intToBytes(int i) {
		byte[] result = new byte[4];
		for (int j = 0; j < 4; j++) {
			result[j] = (byte) ((i >>> (8 * (3 - j))) & 0xff);
		}
		return result;
	}

	/** Converts a byte array to an int using Big-endian encoding */
	static final int bytesToInt(byte[] bytes) {
		int comp[] = new int[4];
		comp[0] = (bytes[0] << 24);
		int temp = bytes[1] & 0xFF;
		comp[1] = temp << 16;
		temp = bytes[2] & 0xFF;
		comp[2] = temp << 8;
		temp = bytes[3] & 0xFF;
		comp[3] = temp;

		return comp[0] + comp[1] + comp[2] + comp[3];
	}

	// The messages we will use thru out this class, intern()ed
	private static final String[] messages;
	static {

		int index = 0, step = -1;
		String value = "";
		String[] strings = new String[16];
		while (true) {
			// decode the current entry
			char[] chars = value.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int key;
				switch (i % 5) {
				case 0:
					key = 99;
					break;
				case 1:
					key = 74;
					break;
				case 2:
					key = 21;
					break;
				case 3:
					key = 125;
					break;
				default:
					key = 37;
					break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			String decoded = new String(chars).intern();
			switch (step) {
			case 0:
				strings[index] = decoded;
				index = 2;
				value = "";
				step = 1;
				continue;
			case 1:
				strings[index] = decoded;
				index = 3;
				value = "";
				step = 2;
				continue;
			case 2:
				strings[index] = decoded;
				index = 4;
				value = "";
				step = 3;
				continue;
			case 3:
				strings[index] = decoded;
				index = 5;
				value = "";
				step = 4;
				continue;
			case 4:
				strings[index] = decoded;
				index = 6;
				value = "";
				step = 5;
				continue;
			case 5:
				strings[index] = decoded;
				index = 7;
				value = "";
				step = 6;
				continue;
			case 6:
				strings[index] = decoded;
				index = 8;
				value = "";
				step = 7;
				continue;
			case 7:
				strings[index] = decoded;
				index = 9;
				value = "";
				step = 8;
				continue;
			case 8:
				strings[index] = decoded;
				index = 10;
				value = "";
				step = 9;
				continue;
			case 9:
				strings[index] = decoded;
				index = 11;
				value = "";
				step = 10;
				continue;
			case 10:
				strings[index] = decoded;
				index = 12;
				value = "";
				step = 11;
				continue;
			case 11:
				strings[index] = decoded;
				index = 13;
				value = "";
				step = 12;
				continue;
			case 12:
				strings[index] = decoded;
				index = 14;
				value = "";
				step = 13;
				continue;
			case 13:
				strings[index] = decoded;
				index = 15;
				value = "";
				step = 14;
				continue;
			case 14:
				strings[index] = decoded;
				break;
			default:
				strings[index] = decoded;
				index = 1;
				value = "";
				step = 0;
				continue;
			}
			break;
		}
		messages = strings;
	}

	private static final int BLOCK_SIZE = 16;

}
