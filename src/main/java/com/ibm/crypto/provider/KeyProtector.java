package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.util.Arrays;

/**
 * Password-based key protection: the encoded key is XORed with a keystream
 * derived from chained digests of the password and a random salt, and a
 * digest of the password and the plain key is appended as a check value.
 **/

final class KeyProtector {

	private byte[] passwordBytes;
	private MessageDigest digest;

	private static final String strings[];
	private static final String digestAlgorithm;
	private static final String algorithmOid;
	private static final int HASH_LENGTH = 20;
	private static final int DIGEST_LENGTH = 20;

	static {
		// digest algorithm to be used by MessageDigest
		digestAlgorithm = decode("");

		// algorithm OID identifying this key protection format
		algorithmOid = decode("");

		strings = new String[5];
		strings[0] = decode("");
		strings[1] = decode("");
		strings[2] = decode("");
		strings[3] = decode("");
		strings[4] = decode("");
	}

	/*
	 * Reverses the XOR masking applied to the embedded strings.
	 */
	private static String decode(String source) {
		char[] chars = source.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 36;
				break;
			case 1:
				mask = 79;
				break;
			case 2:
				mask = 44;
				break;
			case 3:
				mask = 10;
				break;
			default:
				mask = 93;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	/**
	 * Instantiate the key protector and initialize it with the given password
	 * bytes.
	 * <p>
	 * 
	 * @param password
	 *            the password
	 * 
	 * @exception IllegalArgumentException
	 *                if the given password is <tt>null</tt>.
	 */
	public KeyProtector(char password[]) throws NoSuchAlgorithmException {
		if (password == null) {
			throw new IllegalArgumentException(strings[4]);
		}

		try {
			digest = MessageDigest.getInstance(digestAlgorithm, strings[2]);
		} catch (NoSuchProviderException e1) {
			digest = MessageDigest.getInstance(digestAlgorithm);
		}

		int i, j;

		// store the password bytes
		passwordBytes = new byte[password.length * 2];
		for (i = 0, j = 0; j < password.length; j++) {
			passwordBytes[i++] = (byte) (password[j] >> 8);
			passwordBytes[i++] = (byte) (password[j]);
		}
	}

	/*
	 * Ensure that vestiges of password bytes are cleared away.
	 */
	@Override
	protected void finalize() {
		if (passwordBytes != null) {
			Arrays.fill(passwordBytes, (byte) 0);
			passwordBytes = null;
		}
	}

	/**
	 * Protect the encoding of the given key by using password-based encryption
	 * and returns the result as a private-key info object.
	 * <p>
	 * 
	 * @param key
	 *            the key to be protected
	 * @return the encoded, protected key
	 */
	public byte[] protect(Key key) throws KeyStoreException {
		if (key == null) {
			throw new IllegalArgumentException(strings[0]);
		}

		byte[] plainKey = key.getEncoded();

		// determine the number of digest-sized key-encrypting
		// keys that will be needed
		int ndig = plainKey.length / DIGEST_LENGTH;
		if (plainKey.length % DIGEST_LENGTH != 0) {
			ndig++;
		}

		// Random salt, one digest long.
		byte[] salt = new byte[DIGEST_LENGTH];
		new SecureRandom().nextBytes(salt);

		// This is a modified XOR encryption.
		// 1. digest the passwordBytes
		byte[] keystream = new byte[plainKey.length];
		byte[] passSalt = salt;
		for (int i = 0, n = 0; i < ndig; i++, n += DIGEST_LENGTH) {
			digest.update(passwordBytes);
			digest.update(passSalt);
			passSalt = digest.digest();
			digest.reset();
			if (i < ndig - 1) {
				System.arraycopy(passSalt, 0, keystream, n, passSalt.length);
			} else {
				System.arraycopy(passSalt, 0, keystream, n, keystream.length - n);
			}
		}

		// XOR the keybytes with the keystream.
		byte[] intCipher = new byte[plainKey.length];
		for (int i = 0; i < intCipher.length; i++) {
			intCipher[i] = (byte) (plainKey[i] ^ keystream[i]);
		}

		// Create and set up the protected-private-key info object;
		// the digest of the private key will be stored at the end
		// of the protected private key.
		byte[] encKey = new byte[salt.length + intCipher.length + HASH_LENGTH];
		int fill = 0;
		int length = salt.length;
		System.arraycopy(salt, 0, encKey, fill, length);
		fill += length;
		length = intCipher.length;
		System.arraycopy(intCipher, 0, encKey, fill, length);
		fill += length;

		// Digest the plaintext and store it.
		digest.update(passwordBytes);
		Arrays.fill(passwordBytes, (byte) 0);
		passwordBytes = null;
		digest.update(plainKey);
		byte[] chk = digest.digest();
		digest.reset();
		length = chk.length;
		System.arraycopy(chk, 0, encKey, fill, length);

		try {
			AlgorithmId protectionAlg = new AlgorithmId(new ObjectIdentifier(algorithmOid));
			return new PrivateKeyInfo(protectionAlg, encKey, null).getEncoded();
		} catch (Exception e) {
			throw new KeyStoreException(e.getMessage());
		}
	}

	/**
	 * Unprotect the given encoded key and returns the decoded key.
	 *<p>
	 * @param pki The protected private key information object.
	 * 
	 * @return the unprotected key from the <tt>PrivateKeyInfo</tt> object.
	 */
	public Key recover(PrivateKeyInfo pki) throws UnrecoverableKeyException {
		if (!pki.getAlgorithmId().getOID().toString().equals(algorithmOid)) {
			throw new UnrecoverableKeyException(strings[3]);
		}
		byte protectedKey[] = pki.getKeyBytes();

		// get the random byte salt used to begin this protected key.
		byte[] salt = new byte[HASH_LENGTH];
		System.arraycopy(protectedKey, 0, salt, 0, HASH_LENGTH);

		// determine the raw key length
		int rawKeyLength = protectedKey.length - HASH_LENGTH - DIGEST_LENGTH;

		// determine the number of digest-sized key encrypting keys
		// that will be needed
		int ndig = rawKeyLength / DIGEST_LENGTH;
		if (rawKeyLength % DIGEST_LENGTH != 0) {
			ndig++;
		}

		// retrieve the raw key as a byte array
		byte[] tmpBlock = new byte[rawKeyLength];
		System.arraycopy(protectedKey, HASH_LENGTH, tmpBlock, 0, rawKeyLength);

		byte[] keystream = new byte[tmpBlock.length];
		byte[] passSalt = salt;
		for (int i = 0, n = 0; i < ndig; i++, n += DIGEST_LENGTH) {
			digest.update(passwordBytes);
			digest.update(passSalt);
			passSalt = digest.digest();
			digest.reset();
			if (i < ndig - 1) {
				System.arraycopy(passSalt, 0, keystream, n, passSalt.length);
			} else {
				System.arraycopy(passSalt, 0, keystream, n, keystream.length - n);
			}
		}

		byte[] decrypted = new byte[tmpBlock.length];
		for (int i = 0; i < decrypted.length; i++) {
			decrypted[i] = (byte) (tmpBlock[i] ^ keystream[i]);
		}

		// check that the password was correct.
		digest.update(passwordBytes);
		Arrays.fill(passwordBytes, (byte) 0);
		passwordBytes = null;
		digest.update(decrypted);
		byte[] chk = digest.digest();
		digest.reset();
		for (int i = 0; i < chk.length; i++) {
			if (chk[i] != protectedKey[HASH_LENGTH + rawKeyLength + i]) {
				throw new UnrecoverableKeyException(strings[1]);
			}
		}

		try {
			DerValue encKey = new DerValue(decrypted);
			return PrivateKeyInfo.parseKey(encKey, strings[2]);
		} catch (IOException ioe) {
			throw new UnrecoverableKeyException(ioe.getMessage());
		}
	}
}
