/*
 * Keeps a case-insensitive, in-memory store of private keys, certificate chains and certificates,
 * and reads and writes it in PKCS#12 form through the PFX class. Every alias is lowercased before
 * it is stored or looked up, so "Server" and "server" name the same entry. Stored keys are held as
 * KeyProtector2 ciphertext and are only decrypted when a key is requested or the store is written.
 * engineLoad rebuilds entries from a PFX, matching each private key to its certificates through
 * buildChain. engineStore writes them back under a fresh MAC. Writes, load and store lock on the
 * entries table.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs12.PFX;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

public class PKCS12KeyStore extends KeyStoreSpi {

	/**
	 * Maps a lowercased alias to one of the four entry classes declared at the end of this class.
	 * Each lookup branches on the entry's runtime type.
	 */
	private java.util.Hashtable entries;
	/**
	 * Data that buildChain signs with a private key and then verifies with a certificate's public
	 * key. The bytes come from a masked string that is unmasked once when the class loads.
	 */
	private static final byte[] challengeBytes;
	/**
	 * Message and algorithm-name texts, used by position throughout the class, for example
	 * strings[10] as the provider name and strings[11] to strings[17] in buildChain. Each one is
	 * unmasked once when the class loads.
	 */
	private static final String strings[];
	private static java.util.Date epochDate = new java.util.Date(0);

	static {
		// the message strings are stored masked and unmasked at class load
		String encoded[] = { "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "" };
		String decoded[] = new String[encoded.length];
		// Each masked literal goes through stringToChars and then maskedCharsToString, so that
		// decoded[i] lines up with encoded[i].
		for (int i = 0; i < encoded.length; i++)
			decoded[i] = maskedCharsToString(stringToChars(encoded[i]));
		strings = decoded;
		challengeBytes = maskedCharsToString(stringToChars("")).getBytes();
	}

	// a single-character string gets an extra mask on its only character
	private static char[] stringToChars(String ch2) {
		// toCharArray hands back a fresh array, so the in-place XORs here and in
		// maskedCharsToString never touch the literal itself.
		char ch[] = ch2.toCharArray();
		// A one-character input is XORed twice: once here with 'i', then again in
		// maskedCharsToString with the position-0 value.
		if (ch.length < 2)
			ch[0] ^= 'i';
		return ch;
	}

	/**
	 * Reverses the mask by XORing each character with a value chosen by its position modulo 5.
	 * Positions 0, 1, 2 and 3 use 32, 33, 69 and 127, and position 4 falls to the default of 105.
	 * So index 7 uses 69 and index 9 uses 105. XOR is its own inverse, so the same routine would
	 * also mask a string.
	 */
	private static String maskedCharsToString(char chArr[]) {
		for (int i = 0, len = chArr.length; i < len; i++) {
			char ch = chArr[i];
			int i1;
			switch (i % 5) {
			default:
				i1 = 105;
				break;

			case 1: // '\001'
				i1 = 33;
				break;

			case 2: // '\002'
				i1 = 69;
				break;

			case 0: // '\0'
				i1 = 32;
				break;

			case 3: // '\003'
				i1 = 127;
				break;
			}
			chArr[i] = (char) (ch ^ i1);
		}

		// Interning lets every use of a given text share one String instance.
		return (new String(chArr)).intern();
	}

	public PKCS12KeyStore() {
		entries = new Hashtable();
	}

	/**
	 * Returns null for an unknown alias and for certificate-only entries. Key entries are parsed
	 * from their stored EncryptedPrivateKeyInfo encoding and decrypted with the caller's password
	 * by a new KeyProtector2.
	 */
	public Key engineGetKey(String alias, char password[])
			throws NoSuchAlgorithmException, UnrecoverableKeyException {
		Key key = null;
		Object entry = entries.get(alias.toLowerCase());
		if (entry == null || entry instanceof CertificateEntry
				|| (entry instanceof TrustedCertificateEntry)) {
			key = null;
		} else {
			KeyProtector2 keyProtector = new KeyProtector2(password);
			if (entry instanceof PrivateKeyEntry) {
				byte protectedKey[] = ((PrivateKeyEntry) entry).protectedKey;
				EncryptedPrivateKeyInfo encryptedkeyinfo;
				try {
					// Bytes that do not parse as an EncryptedPrivateKeyInfo are reported as an
					// unrecoverable key rather than as an IOException, to fit the KeyStoreSpi
					// signature.
					encryptedkeyinfo = new EncryptedPrivateKeyInfo(protectedKey);
				} catch (IOException ioexception1) {
					throw new UnrecoverableKeyException(strings[1]);
				}
				key = keyProtector.decryptPrivateKey(encryptedkeyinfo);
			} else if (entry instanceof ShroudedKeyEntry) {
				byte protectedKey[] = ((ShroudedKeyEntry) entry).protectedKey;
				EncryptedPrivateKeyInfo encryptedkeyinfo1;
				try {
					encryptedkeyinfo1 = new EncryptedPrivateKeyInfo(protectedKey);
				} catch (IOException ioexception2) {
					throw new UnrecoverableKeyException(strings[1]);
				}
				key = keyProtector.decryptPrivateKey(encryptedkeyinfo1);
			}
		}
		return key;
	}

	/**
	 * Returns a shallow copy of the chain, so callers cannot reorder or replace the stored array.
	 * Certificate entries and key entries without a chain give null.
	 */
	public Certificate[] engineGetCertificateChain(String alias) {
		Certificate certificate[] = null;
		Object entry = entries.get(alias.toLowerCase());
		if (entry != null) {
			if ((entry instanceof PrivateKeyEntry)
					&& ((PrivateKeyEntry) entry).chain != null)
				certificate = ((PrivateKeyEntry) entry).chain
						.clone();
			else if ((entry instanceof ShroudedKeyEntry)
					&& ((ShroudedKeyEntry) entry).chain != null)
				certificate = ((ShroudedKeyEntry) entry).chain
						.clone();
		}
		return certificate;
	}

	/**
	 * For key entries, the certificate is chain[0], the certificate that holds the key's public
	 * half. buildChain always puts that certificate first, and engineSetKeyEntry keeps the
	 * caller's order.
	 */
	public Certificate engineGetCertificate(String alias) {
		Certificate certificate = null;
		Object entry = entries.get(alias.toLowerCase());
		if (entry != null) {
			if (entry instanceof CertificateEntry)
				certificate = ((CertificateEntry) entry).certificate;
			else if (entry instanceof TrustedCertificateEntry)
				certificate = ((TrustedCertificateEntry) entry).certificate;
			else if ((entry instanceof PrivateKeyEntry)
					&& ((PrivateKeyEntry) entry).chain != null)
				certificate = ((PrivateKeyEntry) entry).chain[0];
			else if ((entry instanceof ShroudedKeyEntry)
					&& ((ShroudedKeyEntry) entry).chain != null)
				certificate = ((ShroudedKeyEntry) entry).chain[0];
		}
		return certificate;
	}

	public java.util.Date engineGetCreationDate(String alias) {
		Object entry = entries.get(alias.toLowerCase());
		java.util.Date date = null;
		if (entry != null)
			if (entry instanceof PrivateKeyEntry)
				date = ((PrivateKeyEntry) entry).getDate();
			else if (entry instanceof CertificateEntry)
				date = ((CertificateEntry) entry).getDate();
			else if (entry instanceof TrustedCertificateEntry)
				date = ((TrustedCertificateEntry) entry).getDate();
			else if (entry instanceof ShroudedKeyEntry)
				date = ((ShroudedKeyEntry) entry).getDate();
		// An unknown alias, or an entry whose date was never set, reports the epoch instead of
		// null. This covers entries added by engineSetCertificateEntry and every ShroudedKeyEntry
		// or TrustedCertificateEntry built by engineLoad.
		return date != null ? date : new java.util.Date(0L);
	}

	/**
	 * Stores only PrivateKey instances, encrypted at once with the given password. An existing
	 * entry of any type under the same alias is replaced. Every failure, including the
	 * non-private-key case, is rethrown as a fresh KeyStoreException that keeps only the message.
	 */
	public void engineSetKeyEntry(String alias, Key key, char password[],
			Certificate acertificate[]) throws KeyStoreException {
		synchronized (entries) {
			try {
				KeyProtector2 keyProtector = new KeyProtector2(password);
				if (key instanceof PrivateKey) {
					PrivateKeyEntry privateKeyEntry = new PrivateKeyEntry(this);
					// The creation time set here is written out by engineStore as the key's local
					// key id, which is how it survives a store and load.
					privateKeyEntry.setDate(new java.util.Date());
					privateKeyEntry.protectedKey = keyProtector
							.encryptPrivateKeySha3Des((PrivateKey) key);
					// A chain of one certificate is not checked. A longer one must link issuer to
					// subject, leaf first, and contain no duplicates. A non-X509 certificate in it
					// fails the cast inside isContiguousChain and ends up as a KeyStoreException.
					if (acertificate != null) {
						if (acertificate.length > 1
								&& !isContiguousChain(acertificate))
							throw new KeyStoreException(strings[2]);
						privateKeyEntry.chain = acertificate
								.clone();
					}
					entries.put(alias.toLowerCase(), privateKeyEntry);
				} else {
					throw new KeyStoreException("Only private keys can be stored");
				}
			} catch (Exception exception) {
				throw new KeyStoreException(exception.getMessage());
			}
		}
	}

	/**
	 * Pre-protected key bytes are not accepted, so this overload always throws.
	 */
	public void engineSetKeyEntry(String alias, byte key[],
			Certificate acertificate[]) throws KeyStoreException {
		throw new KeyStoreException(strings[0]);
	}

	public void engineSetCertificateEntry(String alias, Certificate certificate)
			throws KeyStoreException {
		synchronized (entries) {
			Object entry = entries.get(alias.toLowerCase());
			// Key entries are never overwritten by a certificate. Any certificate entry, trusted
			// or not, is replaced by a new CertificateEntry with no date.
			if (entry != null && ((entry instanceof PrivateKeyEntry) || (entry instanceof ShroudedKeyEntry))) {
				throw new KeyStoreException(strings[3]);
			} else {
				CertificateEntry certificateEntry = new CertificateEntry(this);
				certificateEntry.certificate = certificate;
				entries.put(alias.toLowerCase(), certificateEntry);
			}
		}
	}

	public void engineDeleteEntry(String alias) throws KeyStoreException {
		synchronized (entries) {
			entries.remove(alias.toLowerCase());
		}
	}

	/**
	 * The aliases come back in their stored lowercase form. The enumeration reads the live table
	 * and takes no lock on entries.
	 */
	public Enumeration engineAliases() {
		return entries.keys();
	}

	public boolean engineContainsAlias(String alias) {
		return entries.containsKey(alias.toLowerCase());
	}

	public int engineSize() {
		return entries.size();
	}

	public boolean engineIsKeyEntry(String alias) {
		boolean result = false;
		Object entry = entries.get(alias.toLowerCase());
		if (entry != null
				&& ((entry instanceof PrivateKeyEntry) || (entry instanceof ShroudedKeyEntry)))
			result = true;
		return result;
	}

	public boolean engineIsCertificateEntry(String alias) {
		boolean result = false;
		Object entry = entries.get(alias.toLowerCase());
		if (entry != null
				&& ((entry instanceof CertificateEntry) || (entry instanceof TrustedCertificateEntry)))
			result = true;
		return result;
	}

	/**
	 * Returns the first alias, in Hashtable enumeration order (which is unspecified), whose
	 * certificate equals the argument. For key entries, only chain[0] is compared.
	 */
	public String engineGetCertificateAlias(Certificate certificate) {
		Enumeration aliases = entries.keys();
		for (; aliases.hasMoreElements(); ) {
			String alias = (String) aliases.nextElement();
			// The keys from entries.keys() are already lowercase, so the table is read directly
			// without lowercasing again.
			Object entry = entries.get(alias);
			Certificate certificate1 = null;
			if (entry instanceof CertificateEntry) {
				certificate1 = ((CertificateEntry) entry).certificate;
			} else if (entry instanceof TrustedCertificateEntry) {
				certificate1 = ((TrustedCertificateEntry) entry).certificate;
			} else if ((entry instanceof PrivateKeyEntry)
					&& ((PrivateKeyEntry) entry).chain != null) {
				certificate1 = ((PrivateKeyEntry) entry).chain[0];
			} else {
				// A key entry without a chain has no certificate to compare, so it is skipped.
				if ((!(entry instanceof ShroudedKeyEntry))
						|| ((ShroudedKeyEntry) entry).chain == null)
					continue;
				certificate1 = ((ShroudedKeyEntry) entry).chain[0];
			}
			if (certificate1.equals(certificate))
				return alias;
		}
		return null;
	}

	/**
	 * Builds a new PFX from every entry, MAC-protects it with the password and encodes it to the
	 * stream. Any failure after the null check becomes an IOException whose message starts with
	 * strings[5], so nothing is encoded when an entry fails.
	 */
	public void engineStore(OutputStream outputstream, char password[])
			throws IOException, NoSuchAlgorithmException, CertificateException {
		synchronized (entries) {
			// Unlike engineLoad, which quietly returns on a null password, storing needs one.
			if (password == null)
				throw new IllegalArgumentException(strings[6]);
			// Local key ids that are not taken from a creation date are consecutive numbers
			// counted up from the current time in milliseconds. This keeps the ids unique within
			// one file.
			long nextKeyId = (new java.util.Date()).getTime();
			try {
				PFX pfx = new PFX();
				Enumeration aliases = entries.keys();
				for (; aliases.hasMoreElements();) {
					String alias = (String) aliases.nextElement();
					Object entry = entries.get(alias);
					byte localKeyId[];
					if (entry instanceof PrivateKeyEntry) {
						// This counter-based id is only kept if the entry has no date; the date
						// check below usually replaces it.
						localKeyId = String.valueOf(nextKeyId++).getBytes();
						KeyProtector2 keyProtector = new KeyProtector2(password);
						byte protectedKey[] = ((PrivateKeyEntry) entry).protectedKey;
						EncryptedPrivateKeyInfo encryptedkeyinfo = new EncryptedPrivateKeyInfo(
								protectedKey);
						// The stored ciphertext is decrypted with the store password, and the
						// result is not kept. Any exception it raises is caught below and ends the
						// store before anything is encoded.
						keyProtector.decryptPrivateKey(encryptedkeyinfo);
						java.util.Date date = ((PrivateKeyEntry) entry).getDate();
						// The key's creation time in milliseconds becomes its local key id, which
						// engineLoad parses back. For example, a date of 5000 ms gives the id
						// bytes "5000", which reload as a creation date of 5000 ms.
						if (date != null)
							localKeyId = String.valueOf(date.getTime()).getBytes();
						pfx.addShroudedKey(encryptedkeyinfo, alias, localKeyId);
						Certificate acertificate[] = ((PrivateKeyEntry) entry).chain;
						if (acertificate != null) {
							// Only the first certificate shares the key's id. Each later chain
							// certificate gets the next counter value. Every certificate in the
							// chain is written under the alias as its friendly name.
							for (int i = 0; i < acertificate.length; i++) {
								pfx.addCertificate(acertificate[i], alias, localKeyId);
								localKeyId = String.valueOf(nextKeyId++).getBytes();
							}

						}
					} else if (entry instanceof ShroudedKeyEntry) {
						localKeyId = String.valueOf(nextKeyId++).getBytes();
						KeyProtector2 keyProtector1 = new KeyProtector2(password);
						byte protectedKey[] = ((ShroudedKeyEntry) entry).protectedKey;
						EncryptedPrivateKeyInfo encryptedkeyinfo1 = new EncryptedPrivateKeyInfo(
								protectedKey);
						keyProtector1.decryptPrivateKey(encryptedkeyinfo1);
						pfx.addShroudedKey(encryptedkeyinfo1, alias, localKeyId);
						Certificate acertificate1[] = ((ShroudedKeyEntry) entry).chain;
						if (acertificate1 != null) {
							for (int j = 0; j < acertificate1.length; j++) {
								// Shrouded keys' certificates are written without a friendly name,
								// and so are trusted certificates below. On reload they reach the
								// unnamed branches of engineLoad.
								pfx.addCertificate(acertificate1[j], null,
										localKeyId);
								localKeyId = String.valueOf(nextKeyId++).getBytes();
							}

						}
					} else if (entry instanceof CertificateEntry) {
						localKeyId = String.valueOf(nextKeyId++).getBytes();
						pfx.addCertificate(((CertificateEntry) entry).certificate, alias,
								localKeyId);
					} else if (entry instanceof TrustedCertificateEntry) {
						localKeyId = String.valueOf(nextKeyId++).getBytes();
						pfx.addCertificate(
								((TrustedCertificateEntry) entry).certificate, null, localKeyId);
					}
				}

				// Applies the password-based protection, with the algorithm named by strings[4],
				// before encoding.
				pfx.protect(strings[4], password);
				pfx.encode(outputstream);
			} catch (Exception exception) {
				throw new IOException(strings[5] + exception.getMessage());
			}
		}
	}

	/**
	 * Merges the PFX's contents into the current entries without clearing them first. Entries
	 * under friendly names are built first. After that come unnamed private keys, then unnamed
	 * encrypted keys, then any certificates not yet used. Each unnamed entry needs a certificate
	 * found for it.
	 */
	public void engineLoad(InputStream inputstream, char password[])
			throws IOException, NoSuchAlgorithmException, CertificateException {
		synchronized (entries) {
			// A null stream or null password leaves the store unchanged, which allows an empty
			// store to be created by loading null.
			if (inputstream == null)
				return;
			if (password == null)
				return;
			byte data[] = inputstream.readAllBytes();
			PFX pfx;
			try {
				pfx = new PFX(data);
			} catch (IOException ioexception) {
				throw new IOException(strings[9], ioexception);
			}
			// The MAC is checked before any content is read, so a wrong password fails here with
			// strings[7].
			if (!pfx.verifyMac(password))
				throw new IOException(strings[7]);
			PrivateKey privatekey = null;
			String friendlyNames[] = null;
			try {
				// If friendly names cannot be read, the file is treated as having none, and every
				// object falls through to the unnamed branches below.
				friendlyNames = pfx.getFriendlyNames(password);
			} catch (Exception exception) {
				friendlyNames = null;
			}
			Vector namedCerts = new Vector();
			Vector namedKeys = new Vector();
			Vector namedShroudedKeys = new Vector();
			Vector retrievedCerts = new Vector();
			Certificate acertificate[];
			PrivateKeyInfo aprivatekeyinfo[];
			EncryptedPrivateKeyInfo aencryptedprivatekeyinfo[];
			try {
				// These are all of the file's certificates, plain private keys and encrypted keys,
				// named or not. They serve as the candidate pool for buildChain and as the totals
				// for the remainder checks below.
				acertificate = pfx.getCertificates(password);
				aprivatekeyinfo = pfx.getPrivateKeys(password);
				aencryptedprivatekeyinfo = pfx.getShroudedKeys(password);
			} catch (Exception exception2) {
				throw new IOException(strings[8] + exception2.getMessage());
			}
			// For each friendly name, the objects under it are recorded as named. Then one entry
			// is made for that name: a plain key takes priority over an encrypted key, which takes
			// priority over certificates. Only the first key under a name is used.
			if (friendlyNames != null)
				try {
					for (int j = 0; j < friendlyNames.length; j++) {
						PrivateKeyInfo aprivatekeyinfo1[] = pfx
								.getPrivateKeysByFriendlyName(password, friendlyNames[j]);
						EncryptedPrivateKeyInfo aencryptedprivatekeyinfo2[] = pfx
								.getShroudedKeysByFriendlyName(password, friendlyNames[j]);
						Certificate acertificate2[] = pfx
								.getCertificatesByFriendlyName(password, friendlyNames[j]);
						if (acertificate2 != null) {
							for (int k = 0; k < acertificate2.length; k++)
								namedCerts.add(acertificate2[k]);

						}
						Certificate acertificate3[] = null;
						if (aprivatekeyinfo1 != null) {
							for (int l = 0; l < aprivatekeyinfo1.length; l++)
								namedKeys.add(aprivatekeyinfo1[l]);

						}
						if (aencryptedprivatekeyinfo2 != null) {
							for (int i = 0; i < aencryptedprivatekeyinfo2.length; i++)
								namedShroudedKeys.add(aencryptedprivatekeyinfo2[i]);

						}
						if (aprivatekeyinfo1 != null
								&& aprivatekeyinfo1.length != 0) {
							acertificate3 = acertificate;
							privatekey = rebuildPrivateKey(aprivatekeyinfo1[0]);
							Certificate acertificate4[] = buildChain(
									privatekey, acertificate3);
							byte localKeyId[] = pfx
									.getLocalKeyIdOfPrivateKey(
											new PrivateKeyInfo(
													privatekey.getEncoded()),
											password);
							// The local key id is read as decimal milliseconds. An id that does
							// not parse, such as one made by another tool, gives a creation date
							// of the epoch.
							long creationTime = 0L;
							try {
								creationTime = Long.parseLong(new String(localKeyId));
							} catch (Exception exception6) {
								creationTime = 0L;
							}
							PrivateKeyEntry privatekeyentry = new PrivateKeyEntry(this);
							privatekeyentry.setDate(new java.util.Date(creationTime));
							if (acertificate4 != null) {
								privatekeyentry.chain = acertificate4
										.clone();
								retrievedCerts.add(privatekeyentry.chain[0]);
							}
							privatekeyentry.protectedKey = (new KeyProtector2(password))
									.encryptPrivateKeySha3Des(aprivatekeyinfo1[0]);
							entries.put(friendlyNames[j].toLowerCase(), privatekeyentry);
						} else if (aencryptedprivatekeyinfo2 != null
								&& aencryptedprivatekeyinfo2.length != 0) {
							// The encrypted key is decrypted with the store password, rebuilt, and
							// then encrypted again with KeyProtector2 below. Its chain is searched
							// among all of the file's certificates.
							privatekey = rebuildPrivateKey(new PrivateKeyInfo(
									aencryptedprivatekeyinfo2[0].decrypt(password)));
							Certificate acertificate5[] = buildChain(
									privatekey, pfx.getCertificates(password));
							byte localKeyId[] = pfx.getLocalKeyIdOfShroudedKey(
									aencryptedprivatekeyinfo2[0], password);
							long creationTime = 0L;
							try {
								creationTime = Long.parseLong(new String(localKeyId));
							} catch (Exception exception7) {
								creationTime = 0L;
							}
							PrivateKeyEntry privatekeyentry1 = new PrivateKeyEntry(this);
							privatekeyentry1.setDate(new java.util.Date(creationTime));
							if (acertificate5 != null) {
								privatekeyentry1.chain = acertificate5
										.clone();
								retrievedCerts.add(privatekeyentry1.chain[0]);
							}
							privatekeyentry1.protectedKey = (new KeyProtector2(password))
									.encryptPrivateKeySha3Des(privatekey);
							entries.put(friendlyNames[j].toLowerCase(), privatekeyentry1);
						} else if (acertificate2 != null
								&& acertificate2.length != 0) {
							CertificateEntry certificateentry = new CertificateEntry(this);
							// A certificate-only name keeps the last certificate stored under it.
							certificateentry.certificate = acertificate2[acertificate2.length
									- 1];
							entries.put(friendlyNames[j].toLowerCase(), certificateentry);
						}
					}

				} catch (Exception exception3) {
					throw new IOException(strings[8] + exception3.getMessage());
				}
			// Unnamed plain keys become ShroudedKeyEntry objects. If no key had a friendly name,
			// every plain key is handled here and any failure stops the load. A key for which
			// buildChain finds no certificate is skipped.
			if (aprivatekeyinfo != null && aprivatekeyinfo.length != 0)
				if (namedKeys.size() == 0) {
					for (int i = 0; i < aprivatekeyinfo.length; i++)
						try {
							PrivateKey privatekey1 = rebuildPrivateKey(aprivatekeyinfo[i]);
							Certificate acertificate6[] = buildChain(privatekey1,
									acertificate);
							ShroudedKeyEntry shroudedkeyentry = new ShroudedKeyEntry(this);
							if (acertificate6 != null) {
								shroudedkeyentry.chain = acertificate6
										.clone();
								retrievedCerts.add(shroudedkeyentry.chain[0]);
								shroudedkeyentry.protectedKey = (new KeyProtector2(password))
										.encryptPrivateKeySha3Des(aprivatekeyinfo[i]);
								// Unnamed entries get a synthetic alias made of the serial number,
								// subject DN and issuer DN of chain[0], lowercased below.
								String alias = ((X509Certificate) shroudedkeyentry.chain[0])
										.getSerialNumber().toString()
										+ ((X509Certificate) shroudedkeyentry.chain[0])
												.getSubjectDN().toString()
										+ ((X509Certificate) shroudedkeyentry.chain[0])
												.getIssuerDN().toString();
								entries.put(alias.toLowerCase(), shroudedkeyentry);
							}
						} catch (Exception exception4) {
							throw new IOException(exception4.getMessage());
						}
				} else if (namedKeys.size() < aprivatekeyinfo.length) {
					// Otherwise, only keys not already taken under a name are handled. Each named
					// key removes its first matching encoding from the remainder list.
					Vector remainingKeys = new Vector();
					for (int i = 0; i < aprivatekeyinfo.length; i++)
						remainingKeys.add(aprivatekeyinfo[i]);

					Enumeration keyEnum = namedKeys.elements();
					for (; keyEnum.hasMoreElements();) {
						PrivateKey privatekey2 = (PrivateKey) keyEnum.nextElement();
						for (int i = 0; i < remainingKeys.size(); i++)
							if (bytesEqual(privatekey2.getEncoded(),
									((PrivateKey) remainingKeys.elementAt(i))
											.getEncoded())) {
								remainingKeys.remove(i);
								// Setting i to the list size stops the scan after one removal, so
								// duplicate keys in the file are each matched once.
								i = remainingKeys.size();
							}

					}

					// In this remainder pass, a key that fails is silently skipped instead of
					// ending the load.
					if (remainingKeys.size() != 0) {
						for (int i = 0; i < remainingKeys.size(); i++)
							try {
								PrivateKey privatekey3 = rebuildPrivateKey((PrivateKey) remainingKeys
										.elementAt(i));
								Certificate acertificate7[] = buildChain(
										privatekey3, acertificate);
								ShroudedKeyEntry shroudedkeyentry1 = new ShroudedKeyEntry(this);
								if (acertificate7 != null) {
									shroudedkeyentry1.chain = acertificate7
											.clone();
									retrievedCerts.add(shroudedkeyentry1.chain[0]);
									shroudedkeyentry1.protectedKey = (new KeyProtector2(
											password)).encryptPrivateKeySha3Des(privatekey3);
									String alias = ((X509Certificate) shroudedkeyentry1.chain[0])
											.getSerialNumber().toString()
											+ ((X509Certificate) shroudedkeyentry1.chain[0])
													.getSubjectDN().toString()
											+ ((X509Certificate) shroudedkeyentry1.chain[0])
													.getIssuerDN().toString();
									entries.put(alias.toLowerCase(),
											shroudedkeyentry1);
								}
							} catch (Exception exception5) {
							}

					}
				}
			// Encrypted keys follow the same two paths as the plain keys above, except that each
			// is decrypted with the store password first. Named ones are matched against the
			// remainder by their encoded form.
			if (aencryptedprivatekeyinfo != null
					&& aencryptedprivatekeyinfo.length != 0)
				if (namedShroudedKeys.size() == 0) {
					for (int i = 0; i < aencryptedprivatekeyinfo.length; i++)
						try {
							PrivateKeyInfo privatekeyinfo = new PrivateKeyInfo(
									aencryptedprivatekeyinfo[i].decrypt(password));
							Certificate acertificate8[] = buildChain(
									rebuildPrivateKey(privatekeyinfo),
									acertificate);
							ShroudedKeyEntry shroudedkeyentry2 = new ShroudedKeyEntry(this);
							if (acertificate8 != null) {
								shroudedkeyentry2.chain = acertificate8
										.clone();
								retrievedCerts.add(shroudedkeyentry2.chain[0]);
								shroudedkeyentry2.protectedKey = (new KeyProtector2(password))
										.encryptPrivateKeySha3Des(privatekeyinfo);
								String alias = ((X509Certificate) shroudedkeyentry2.chain[0])
										.getSerialNumber().toString()
										+ ((X509Certificate) shroudedkeyentry2.chain[0])
												.getSubjectDN().toString()
										+ ((X509Certificate) shroudedkeyentry2.chain[0])
												.getIssuerDN().toString();
								entries.put(alias.toLowerCase(), shroudedkeyentry2);
							}
						} catch (Exception exception1) {
							throw new IOException(exception1.getMessage());
						}
				} else if (namedShroudedKeys.size() < aencryptedprivatekeyinfo.length) {
					Vector remainingKeys = new Vector();
					for (int i = 0; i < aencryptedprivatekeyinfo.length; i++)
						remainingKeys.add(aencryptedprivatekeyinfo[i]);

					Enumeration keyEnum = namedShroudedKeys.elements();
					for (; keyEnum.hasMoreElements();) {
						EncryptedPrivateKeyInfo encryptedkeyinfo2 = (EncryptedPrivateKeyInfo) keyEnum
								.nextElement();
						for (int i = 0; i < remainingKeys.size(); i++)
							if (bytesEqual(encryptedkeyinfo2.encode(),
									((EncryptedPrivateKeyInfo) remainingKeys
											.elementAt(i)).encode())) {
								remainingKeys.remove(i);
								i = remainingKeys.size();
							}

					}

					if (remainingKeys.size() != 0) {
						for (int i = 0; i < remainingKeys.size(); i++)
							try {
								PrivateKey privatekey4 = rebuildPrivateKey(new PrivateKeyInfo(
										((EncryptedPrivateKeyInfo) remainingKeys
												.elementAt(i)).decrypt(password)));
								Certificate acertificate9[] = buildChain(
										privatekey4, acertificate);
								ShroudedKeyEntry shroudedkeyentry3 = new ShroudedKeyEntry(this);
								if (acertificate9 != null) {
									shroudedkeyentry3.chain = acertificate9
											.clone();
									retrievedCerts.add(shroudedkeyentry3.chain[0]);
									shroudedkeyentry3.protectedKey = (new KeyProtector2(
											password)).encryptPrivateKeySha3Des(privatekey4);
									String alias = ((X509Certificate) shroudedkeyentry3.chain[0])
											.getSerialNumber().toString()
											+ ((X509Certificate) shroudedkeyentry3.chain[0])
													.getSubjectDN().toString()
											+ ((X509Certificate) shroudedkeyentry3.chain[0])
													.getIssuerDN().toString();
									entries.put(alias.toLowerCase(),
											shroudedkeyentry3);
								}
							} catch (Exception exception2) {
							}

					}
				}
			// Certificates not yet used become TrustedCertificateEntry objects. The whole list is
			// used only when no certificate was named and no key took one. Otherwise the else
			// branch below runs, even when namedCerts is empty.
			if (acertificate != null && acertificate.length != 0)
				if (namedCerts.size() == 0 && retrievedCerts.size() == 0) {
					for (int i = 0; i < acertificate.length; i++)
						try {
							TrustedCertificateEntry trustedcertificateentry = new TrustedCertificateEntry(this);
							trustedcertificateentry.certificate = acertificate[i];
							String alias = ((X509Certificate) trustedcertificateentry.certificate)
									.getSerialNumber().toString()
									+ ((X509Certificate) trustedcertificateentry.certificate)
											.getSubjectDN().toString()
									+ ((X509Certificate) trustedcertificateentry.certificate)
											.getIssuerDN().toString();
							entries.put(alias.toLowerCase(), trustedcertificateentry);
						} catch (Exception exception8) {
							throw new IOException(exception8.getMessage());
						}
				} else if (namedCerts.size() < acertificate.length) {
					// Removes each named certificate, and then each key's chain[0], from the pool.
					// A match needs an equal serial number and an equal encoding. For example,
					// three certificates with c1 and c2 named and c1 also a key's leaf leave only
					// c3.
					Vector remainingCerts = new Vector();
					for (int i = 0; i < acertificate.length; i++)
						remainingCerts.add(acertificate[i]);

					Enumeration certEnum = namedCerts.elements();
					for (; certEnum.hasMoreElements();) {
						X509Certificate x509certificate = (X509Certificate) certEnum
								.nextElement();
						for (int i = 0; i < remainingCerts.size(); i++)
							if (x509certificate.getSerialNumber().compareTo(
									((X509Certificate) remainingCerts.elementAt(i))
											.getSerialNumber()) == 0
									&& bytesEqual(x509certificate.getEncoded(),
											((X509Certificate) remainingCerts
													.elementAt(i)).getEncoded())) {
								remainingCerts.remove(i);
								i = remainingCerts.size();
							}

					}

					if (retrievedCerts.size() != 0) {
						Enumeration retrievedCertEnum = retrievedCerts.elements();
						for (; retrievedCertEnum.hasMoreElements();) {
							X509Certificate x509certificate1 = (X509Certificate) retrievedCertEnum
									.nextElement();
							for (int i = 0; i < remainingCerts.size(); i++)
								if (x509certificate1.getSerialNumber().compareTo(
										((X509Certificate) remainingCerts.elementAt(i))
												.getSerialNumber()) == 0
										&& bytesEqual(x509certificate1.getEncoded(),
												((X509Certificate) remainingCerts
														.elementAt(i)).getEncoded())) {
									remainingCerts.remove(i);
									i = remainingCerts.size();
								}

						}

					}
					if (remainingCerts.size() != 0) {
						for (int i = 0; i < remainingCerts.size(); i++) {
							TrustedCertificateEntry trustedcertificateentry1 = new TrustedCertificateEntry(this);
							trustedcertificateentry1.certificate = (Certificate) remainingCerts
									.elementAt(i);
							// Leftover certificates use serial number plus issuer DN, without the
							// subject, so their aliases differ in form from the unnamed key
							// entries above.
							String alias = ((X509Certificate) trustedcertificateentry1.certificate)
									.getSerialNumber().toString()
									+ ((X509Certificate) trustedcertificateentry1.certificate)
											.getIssuerDN().toString();
							entries.put(alias.toLowerCase(), trustedcertificateentry1);
						}
					}
				}
		}
	}

	/**
	 * Turns any PrivateKey, including a PrivateKeyInfo passed in, into a key object from the
	 * provider named by strings[10], via its PKCS#8 encoding and its algorithm name.
	 */
	private PrivateKey rebuildPrivateKey(PrivateKey privatekey)
			throws Exception {
		PKCS8EncodedKeySpec pkcs8encodedkeyspec = new PKCS8EncodedKeySpec(
				privatekey.getEncoded());
		KeyFactory keyfactory = KeyFactory.getInstance(
				privatekey.getAlgorithm(), strings[10]);
		return keyfactory.generatePrivate(pkcs8encodedkeyspec);
	}

	/**
	 * Byte-by-byte equality: arrays of different lengths are unequal, and two empty arrays are
	 * equal.
	 */
	private boolean bytesEqual(byte b1[], byte b2[]) {
		if (b1.length != b2.length)
			return false;
		for (int i = 0; i < b1.length; i++)
			if (b1[i] != b2[i])
				return false;

		return true;
	}

	// finds the certificate whose public key verifies a signature made with
	// the private key, then follows issuers to build its chain
	private Certificate[] buildChain(PrivateKey privatekey,
			Certificate acertificate[]) throws Exception {
		byte signedData[] = null;
		Signature signature = null;
		boolean foundCert = false;
		Certificate signerCertificate = null;
		// The key's algorithm picks one of three signature algorithms by a case-insensitive name
		// match. If none matches, signature stays null, every attempt fails inside the try, and
		// the method returns null.
		String s = privatekey.getAlgorithm();
		for (int i = 0; !foundCert && i < acertificate.length; i++) {
			if (s.equalsIgnoreCase(strings[15])
					|| s.equalsIgnoreCase(strings[14]))
				signature = Signature.getInstance(strings[13], strings[10]);
			else if (s.equalsIgnoreCase(strings[12]))
				signature = Signature.getInstance(strings[16], strings[10]);
			else if (s.equalsIgnoreCase(strings[17]))
				signature = Signature.getInstance(strings[11], strings[10]);
			try {
				signature.initSign(privatekey);
				signature.update(challengeBytes);
				signedData = signature.sign();
				signature.initVerify(acertificate[i].getPublicKey());
				signature.update(challengeBytes);
				// The first certificate whose public key verifies the signature made with the
				// private key is taken as the key's own certificate. The loop condition stops the
				// search there.
				if (signature.verify(signedData)) {
					foundCert = true;
					signerCertificate = acertificate[i];
				}
			} catch (Exception exception) { }
		}

		if (!foundCert)
			return null;
		try {
			// A certificate that verifies under its own public key is treated as self-signed, and
			// the chain is that one certificate.
			signerCertificate.verify(signerCertificate.getPublicKey());
			return (new Certificate[] { signerCertificate });
		} catch (Exception exception1) {
			int j = 0;
			int k = 0;
			Certificate certificate = signerCertificate;
			Vector chain = new Vector();
			chain.addElement(signerCertificate);
			Principal principal = ((X509Certificate) certificate).getIssuerDN();
			// Walks upward from the signer: it looks for a certificate whose subject equals the
			// current issuer and whose public key verifies the current certificate. The walk ends
			// when no candidate matches, when a candidate is already in the chain, or when it
			// reaches a certificate that issued itself.
			for (; j == 0 && k < acertificate.length; k++) {
				Principal principal2 = ((X509Certificate) acertificate[k])
						.getSubjectDN();
				if (principal2.equals(principal))
					try {
						((X509Certificate) certificate)
								.verify(((X509Certificate) acertificate[k])
										.getPublicKey());
						if (!chain.isEmpty()) {
							if (chain.contains(acertificate[k])) {
								j = 1;
								break;
							}
							chain.addElement(acertificate[k]);
						} else {
							chain.addElement(acertificate[k]);
						}
						principal = ((X509Certificate) acertificate[k])
								.getIssuerDN();
						// A certificate whose issuer equals its own subject ends the walk after
						// being added.
						if (principal2.equals(principal))
							j = 1;
						certificate = acertificate[k];
						// Resetting k to -1 makes the search for the next issuer start again at
						// index 0 after the loop's k++.
						k = -1;
					} catch (Exception exception2) {
						continue;
					}
			}

			// The result is ordered leaf first, with each issuer after the certificate it signed.
			Certificate acertificate1[] = new Certificate[chain.size()];
			for (int l = 0; l < acertificate1.length; l++)
				acertificate1[l] = (Certificate) chain.elementAt(l);

			chain.removeAllElements();
			return acertificate1;
		}
	}

	/**
	 * Each certificate's issuer must equal the next one's subject. For example, [leaf,
	 * intermediate, root] passes when the leaf's issuer is the intermediate and the intermediate's
	 * issuer is the root.
	 */
	private boolean isContiguousChain(Certificate certificate[]) {
		for (int i = 0; i < certificate.length - 1; i++)
			if (!((X509Certificate) certificate[i]).getIssuerX500Principal()
					.equals(
							((X509Certificate) certificate[i + 1])
									.getSubjectX500Principal()))
				return false;

		// Repeats are also rejected. [A, A], where A issued itself, links correctly, but the set
		// has size 1, not 2, so the method returns false.
		return (new HashSet(Arrays.asList(certificate))).size() == certificate.length;
	}

	// The entries of this store; each is made for the store it is in.

	private static class DatedEntry {
		/**
		 * Stays null unless setDate is called. A null date makes engineGetCreationDate report the
		 * epoch and makes engineStore keep its counter-based key id.
		 */
		private Date date;

		Date getDate() {
			return date;
		}

		void setDate(Date date) {
			this.date = date;
		}
	}

	// A private key protected by KeyProtector2, with its certificate chain
	private static class PrivateKeyEntry extends DatedEntry {
		/**
		 * The encoding of an EncryptedPrivateKeyInfo produced by KeyProtector2. engineGetKey and
		 * engineStore parse it back before use.
		 */
		byte[] protectedKey;
		/**
		 * Ordered leaf first. It may be null when a key entry is stored with no certificates.
		 */
		Certificate[] chain;

		PrivateKeyEntry(PKCS12KeyStore keyStore) {
		}
	}

	// A protected private key loaded without a friendly name, with its certificate chain
	private static class ShroudedKeyEntry extends DatedEntry {
		/**
		 * Same form as PrivateKeyEntry.protectedKey, re-encrypted with the store password during
		 * load. engineLoad never gives these entries a date.
		 */
		byte[] protectedKey;
		Certificate[] chain;

		ShroudedKeyEntry(PKCS12KeyStore keyStore) {
		}
	}

	// A certificate under a friendly name
	private static class CertificateEntry extends DatedEntry {
		/**
		 * Set once, when the entry is created in engineSetCertificateEntry or engineLoad.
		 */
		Certificate certificate;

		CertificateEntry(PKCS12KeyStore keyStore) {
		}
	}

	// A trusted certificate loaded without a friendly name
	private static class TrustedCertificateEntry extends DatedEntry {
		/**
		 * Only engineLoad creates these, from certificates that no friendly name or key chain
		 * claimed.
		 */
		Certificate certificate;

		TrustedCertificateEntry(PKCS12KeyStore keyStore) {
		}
	}

}
