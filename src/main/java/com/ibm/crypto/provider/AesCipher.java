/*
 * Implements the AES block cipher on single 16-byte blocks using lookup tables. The static
 * initializer builds GF(2^8) exponent and log tables. From those it derives the S-box and its
 * inverse, eight combined round tables and the round constants. init validates the key and copies
 * it, and expandKey turns that copy into forward and decryption schedules held in one array.
 * expandKey must run after init and before any block is processed, because crypt reads roundKeys.
 * encrypt and decrypt accept only a 16-byte length before delegating to crypt.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

/**
 * This class implements the AES block cipher.
 */
class AesCipher extends BlockCipher implements AESConstants {

	/**
	 * First half holds the forward schedule and second half the decryption schedule, both written
	 * by expandKey.
	 */
	private int[] roundKeys = null;
	/**
	 * Set by init and read only by expandKey.
	 */
	byte[] key = null;

	private static final int[] sBox = new int[256];
	private static final int[] invSBox = new int[256];
	/**
	 * Rows 0 to 3 combine the S-box with forward column-mix coefficients and rows 4 to 7 the
	 * inverse S-box with inverse coefficients, one row per byte position.
	 */
	private static final int[][] tables = new int[12][256];
	/**
	 * expandKey reads at most index 9 (AES-128, i = 40 gives (40 - 4) / 4).
	 */
	private static final byte[] rcon = new byte[30];

	private static final String strings[];

	static {
		strings = new String[9];
		strings[0] = decode("");
		strings[1] = decode("");
		strings[2] = decode("");
		strings[3] = decode("");
		strings[4] = decode("");
		strings[5] = decode("");
		strings[6] = decode("");
		strings[7] = decode("");
		strings[8] = decode("");

		/*********** CONSTRUCT LOOKUP TABLES **********/

		int x;
		int xInv;
		int s;
		int d;
		int d0;
		int d1;
		int mult;

		int[] exp = new int[256];
		int[] log = new int[256];

		// Compute exponentation and log tables in the finite field
		// GF(2^8) with primitive element (x + 1).
		exp[0] = 1;
		// d0 ^= d0 << 1 multiplies by (x + 1), and 0x11B reduces results of 256 or more: 1 becomes
		// 3, then 3 ^ 6 = 5, then 5 ^ 10 = 15.
		for (x = 1, d0 = 1; x < 256; x++) {
			if ((d0 ^= d0 << 1) >= 256) {
				d0 ^= 0x11B;
			}
			exp[x] = d0;
			log[d0] = x;
		}

		// The sequence has period 255, so x = 255 produced d0 = 1 and overwrote log[1] with 255;
		// this restores it.
		log[1] = 0;

		// Compute sBox substitution table and it's inverse.
		for (x = 0; x < 256; x++) {
			// Multiplicative inverse is exp[255 - log[x]]; 0 and 1 map to themselves because 0 has
			// no log.
			xInv = (x <= 1) ? x : (exp[255 - log[x]]);
			s = 0x63;
			d0 = 0xF8;
			// Affine step: each output bit d is the parity of xInv masked by d0, which rotates
			// right each bit, and the result is XORed into 0x63; x = 0 gives s = 0x63.
			for (d = 0x80; d > 0; d >>>= 1) {
				// parity of the masked bits of the inverse
				for (d1 = d0 & xInv; d1 > 0; d1 >>>= 1) {
					s ^= (d1 & 1) * d;
				}
				d0 = d0 >>> 1 | (d0 & 1) << 7;
			}
			sBox[x] = (short) s;
			invSBox[s] = (short) x;
		}

		// Compute combination multiply tables for finite field multiplication
		// and sBoxes.
		xInv = 0;
		d0 = 0;
		mult = 0;
		// Each entry packs the S-box value times four coefficients via log and exp; d1 0 to 3 use
		// sBox with 02,01,01,03, and 4 to 7 use invSBox with 0E,09,0D,0B.
		for (x = 0; x < 256; x++) {
			for (d1 = 0; d1 < 8; d1++) {
				if (d1 % 4 == 0) {
					if (d1 == 0) {
						d0 = sBox[x];
						mult = 0x02010103;
					} else {
						d0 = invSBox[x];
						mult = 0x0E090D0B;
					}
					xInv = log[d0];
				}

				// Zero is handled separately because log[0] is never assigned and cannot stand for
				// a product.
				tables[d1][x] = d0 == 0 ? 0 : (exp[(xInv + log[mult >>> 24]) % 255] << 24
						| exp[(xInv + log[(mult >>> 16) & 0xFF]) % 255] << 16
						| exp[(xInv + log[(mult >>> 8) & 0xFF]) % 255] << 8
						| exp[(xInv + log[mult & 0xFF]) % 255]);

				// Rotate right by one byte so the next table is the byte-rotated column:
				// 0x02010103 becomes 0x03020101.
				mult = mult << 24 | mult >>> 8;
			}
		}

		// Construct round constant table.
		rcon[0] = 0x01;
		for (x = 1, xInv = 1; x < 30; x++) {
			// Doubling in GF(2^8): 0x80 shifts to 0x100, which reduces to 0x1B.
			rcon[x] = (byte) ((xInv <<= 1) >= 256 ? (xInv ^= 0x11B) : xInv);
		}
	}

	/*
	 * Reverses the XOR masking applied to the embedded strings.
	 */
	private static String decode(String source) {
		char[] chars = source.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			// The mask cycles through five values by position, and the result is interned.
			switch (i % 5) {
			case 0:
				mask = 94;
				break;
			case 1:
				mask = 47;
				break;
			case 2:
				mask = 92;
				break;
			case 3:
				mask = 79;
				break;
			default:
				mask = 77;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	// Length of the underlying cipher input block in bytes.
	@Override
	int getBlockSize() {
		return 16;
	}

	/**
	 * Initialize this cipher with an AES key.
	 */
	@Override
	void init(Key key) throws InvalidKeyException {
		if (key == null) {
			throw new InvalidKeyException(strings[3]);
		}
		if (!key.getAlgorithm().equalsIgnoreCase(strings[6])) {
			throw new InvalidKeyException(strings[4]);
		}
		if (!key.getFormat().equalsIgnoreCase(strings[7])) {
			throw new InvalidKeyException(strings[5]);
		}

		byte[] bytes = key.getEncoded();

		if (bytes == null) {
			throw new InvalidKeyException(strings[2]);
		}
		// Accepted lengths are those listed in AES_KEYSIZES.
		if (!isValidKeySize(bytes.length)) {
			throw new InvalidKeyException(strings[1] + bytes.length + strings[0]);
		}

		// init does not expand the key; expandKey must still be called.
		this.key = new byte[bytes.length];
		System.arraycopy(bytes, 0, this.key, 0, bytes.length);
	}

	/**
	 * The parameter spec is ignored.
	 */
	@Override
	void init(Key key, AlgorithmParameterSpec spec) throws InvalidKeyException {
		init(key);
	}

	@Override
	void encrypt(byte[] in, int inOffset, int inLength, byte[] out, int outOffset)
			throws IllegalBlockSizeException {
		// crypt processes exactly one block, so any other length is rejected.
		if (inLength != 16) {
			throw new IllegalBlockSizeException(strings[8] + inLength);
		}
		crypt(true, in, inOffset, out, outOffset);
	}

	@Override
	void decrypt(byte[] in, int inOffset, int inLength, byte[] out, int outOffset)
			throws IllegalBlockSizeException {
		if (inLength != 16) {
			throw new IllegalBlockSizeException(strings[8] + inLength);
		}
		crypt(false, in, inOffset, out, outOffset);
	}

	protected void expandKey() {
		// Key length in 32-bit words: 4, 6 or 8 give 10, 12 or 14 rounds and 44, 52 or 60 schedule
		// words; any other length takes 14 rounds. The array is doubled for the inverse schedule.
		int keyLength = key.length / 4;
		int roundKeyCount = 4;
		int roundKeyCountMax = roundKeyCount * ((keyLength == 4 ? 10 : (keyLength == 6 ? 12 : 14)) + 1);
		roundKeys = new int[2 * roundKeyCountMax];

		int i;
		int t;
		for (i = 0; i < keyLength; i++) {
			roundKeys[i] = loadWord(key, i * 4);
		}

		// t starts as the last key word. Every keyLength words it gets a left rotate, SubWord and
		// rcon, and 256-bit keys also get SubWord alone at i % 8 == 4.
		for (t = roundKeys[i - 1], i = keyLength; i < roundKeyCountMax; i++) {
			if (i % keyLength == 0) {
				t = sBox[(t >>> 16) & 0xFF] << 24 ^ sBox[(t >>> 8) & 0xFF] << 16 ^ sBox[t & 0xFF] << 8
						^ sBox[t >>> 24] ^ rcon[(i - keyLength) / keyLength] << 24;
			} else if (keyLength > 6 & i % keyLength == 4) {
				t = sBox[t >>> 24] << 24 ^ sBox[(t >>> 16) & 0xFF] << 16 ^ sBox[(t >>> 8) & 0xFF] << 8
						^ sBox[t & 0xFF];
			}
			// t keeps the new word for the next iteration.
			roundKeys[i] = t ^= roundKeys[i - keyLength];
		}

		// Invert the round keys
		for (int j = 0; ((i -= 1) >= 0); j++) {
			t = roundKeys[i];
			roundKeys[roundKeyCountMax + j] = j < roundKeyCount || i < roundKeyCount ? t
					: tables[4][sBox[(t >>> 24)]] ^ tables[5][sBox[(t >>> 16) & 0xFF]]
							^ tables[6][sBox[(t >>> 8) & 0xFF]] ^ tables[7][sBox[t & 0xFF]];
		}
	}

	/*
	 * Processes one block. Encryption uses the first half of the round keys
	 * and the forward tables; decryption uses the inverted second half, the
	 * inverse tables and walks the words of the block in reverse order.
	 */
	private void crypt(boolean encrypt, byte[] inBytes, int inOffset, byte[] outBytes, int outOffset) {
		int i0;
		int i1;
		int i2;
		int s0;
		int s1;
		int s2;
		int s3;
		int blockSize = 16;
		int expandedKeySize = roundKeys.length;
		int keySize4 = blockSize / 4;

		int[] table0;
		int[] table1;
		int[] table2;
		int[] table3;
		int[] inv;

		int kStart;
		int kl;

		if (encrypt) {
			table0 = tables[0];
			table1 = tables[1];
			table2 = tables[2];
			table3 = tables[3];
			kStart = 0;
			// kl is where the final round key starts: for AES-128, length 88 gives 40 when
			// encrypting and 84 when decrypting from kStart 44.
			kl = expandedKeySize / 2 - (keySize4);
			inv = sBox;
			i0 = 4;
			i1 = 8;
			i2 = 12;
		} else {
			table0 = tables[4];
			table1 = tables[5];
			table2 = tables[6];
			table3 = tables[7];
			kStart = expandedKeySize / 2;
			kl = expandedKeySize - (keySize4);
			inv = invSBox;
			// Decryption reads and writes words from offset 12 backward, matching the reversed
			// word order of the inverse schedule.
			inOffset += blockSize - 4;
			outOffset += blockSize - 4;
			i0 = -4;
			i1 = -8;
			i2 = -12;
		}

		// Runs once, since inOffset advances by the whole block.
		final int inEnd = blockSize + inOffset;
		while (inOffset < inEnd) {
			s0 = loadWord(inBytes, inOffset);
			s1 = loadWord(inBytes, inOffset + i0);
			s2 = loadWord(inBytes, inOffset + i1);
			s3 = loadWord(inBytes, inOffset + i2);
			inOffset += blockSize;
			int k = kStart;
			while (true) {
				int a = s0 ^ roundKeys[k];
				int b = s1 ^ roundKeys[k + 1];
				int c = s2 ^ roundKeys[k + 2];
				k += 4;
				int d = s3 ^ roundKeys[k - 1];

				// The last round uses the plain S-box without column mixing and then adds the
				// final round key.
				if (k == kl) {
					s0 = inv[a >>> 24] << 24 ^ inv[(b >>> 16) & 0xFF] << 16 ^ inv[(c >>> 8) & 0xFF] << 8
							^ inv[d & 0xFF] ^ roundKeys[k];
					s1 = inv[b >>> 24] << 24 ^ inv[(c >>> 16) & 0xFF] << 16 ^ inv[(d >>> 8) & 0xFF] << 8
							^ inv[a & 0xFF] ^ roundKeys[k + 1];
					s2 = inv[c >>> 24] << 24 ^ inv[(d >>> 16) & 0xFF] << 16 ^ inv[(a >>> 8) & 0xFF] << 8
							^ inv[b & 0xFF] ^ roundKeys[k + 2];
					s3 = inv[d >>> 24] << 24 ^ inv[(a >>> 16) & 0xFF] << 16 ^ inv[(b >>> 8) & 0xFF] << 8
							^ inv[c & 0xFF] ^ roundKeys[k + 3];

					// A null output array skips storing the result.
					if (outBytes != null) {
						storeWord(s0, outBytes, outOffset);
						storeWord(s1, outBytes, outOffset + i0);
						storeWord(s2, outBytes, outOffset + i1);
						storeWord(s3, outBytes, outOffset + i2);
						outOffset += blockSize;
					}

					break;
				}
				// Each lookup combines substitution and column mixing, and picking bytes from a,
				// b, c and d in turn applies the row shift.
				s0 = table0[a >>> 24] ^ table1[(b >>> 16) & 0xFF] ^ table2[(c >>> 8) & 0xFF]
						^ table3[d & 0xFF];
				s1 = table0[b >>> 24] ^ table1[(c >>> 16) & 0xFF] ^ table2[(d >>> 8) & 0xFF]
						^ table3[a & 0xFF];
				s2 = table0[c >>> 24] ^ table1[(d >>> 16) & 0xFF] ^ table2[(a >>> 8) & 0xFF]
						^ table3[b & 0xFF];
				s3 = table0[d >>> 24] ^ table1[(a >>> 16) & 0xFF] ^ table2[(b >>> 8) & 0xFF]
						^ table3[c & 0xFF];

			}
		}
	}

	private int loadWord(byte[] in, int inOffset) {
		// Big-endian; the first byte needs no mask because shifting by 24 discards its
		// sign-extension bits.
		return (in[inOffset] << 24 | (in[inOffset + 1] & 0xFF) << 16 | (in[inOffset + 2] & 0xFF) << 8
				| in[inOffset + 3] & 0xFF);
	}

	static void storeWord(int out, byte[] outBytes, int outOffset) {
		// Big-endian store, the inverse of loadWord.
		outBytes[outOffset] = (byte) (out >>> 24);
		outBytes[outOffset + 1] = (byte) (out >>> 16);
		outBytes[outOffset + 2] = (byte) (out >>> 8);
		outBytes[outOffset + 3] = (byte) out;
	}

	/*
	 * Check if the given size is a valid AES key size.
	 */

	static final boolean isValidKeySize(int len) {
		for (int i = 0; i < AES_KEYSIZES.length; i++) {
			if (len == AES_KEYSIZES[i])
				return true;
		}

		return false;
	}

}
