/*
 * Routes AES block operations and key expansion to a hardware crypto object obtained once in the
 * static initializer. Each call returns that object's success flag, but it throws instead once
 * hardware support has been reported. Call isAESSupportedByHardware() first, because that flag is
 * cached only there.
 */
package com.ibm.crypto.provider;

import com.ibm.jit.Crypto;

class JCEToJITForAES {

	static com.ibm.jit.Crypto myCrypto;
	/**
	 * Stays false until the query method runs, so earlier hardware failures return false rather
	 * than throwing.
	 */
	static boolean isAESSupportedByHardware = false;

	public static final boolean isAESSupportedByHardware() {
		isAESSupportedByHardware = myCrypto.isAESSupportedByHardware();
		return isAESSupportedByHardware;
	}

	public static final boolean doAESinHardware(boolean encrypt, byte in[],
			int inOff, int len, byte out[], int outOff, int[] k, int nR) {
		boolean answer = myCrypto
				.doAESInHardware(in, inOff, len, out, outOff, k, nR, encrypt);

		// A false result is fatal only after support was reported; otherwise the caller gets
		// false.
		if (isAESSupportedByHardware && (!answer)) {
			throw new RuntimeException(errorMessages[0]);
		}
		return answer;
	}

	public static final boolean expandAESKeyInHardware(byte[] origKey,
			int[] pExpandedKey, int keyLen) {
		boolean answer = myCrypto.expandAESKeyInHardware(origKey,
				pExpandedKey, keyLen);

		if (isAESSupportedByHardware && (!answer)) {
			throw new RuntimeException(errorMessages[1]);
		}
		return answer;
	}

	private static final String[] errorMessages;

	static {
		String[] encrString = new String[2];
		String[] target = encrString;
		int index = 0;
		String encoded = "";
		int state = -1;
		// The loop runs twice: the first pass takes the default branch, fills slot 0 and switches
		// to state 0 and index 1, and the second fills slot 1 and breaks.
		while (true) {
			int currentState = state;
			// XOR-decode the string with a five-value repeating key
			char[] chars = encoded.toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int key;
				switch (pos % 5) {
				case 0:
					key = 52;
					break;
				case 1:
					key = 91;
					break;
				case 2:
					key = 115;
					break;
				case 3:
					key = 17;
					break;
				default:
					key = 76;
					break;
				}
				chars[pos] = (char) (chars[pos] ^ key);
			}
			String decoded = new String(chars).intern();
			switch (currentState) {
			case 0:
				target[index] = decoded;
				break;
			default:
				target[index] = decoded;
				target = encrString;
				index = 1;
				encoded = "";
				state = 0;
				continue;
			}
			break;
		}
		errorMessages = encrString;
		myCrypto = com.ibm.jit.Crypto.getCrypto();
	}
}
