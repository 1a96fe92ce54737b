/*
 * Builds and checks a certificate chain for a target X.509 certificate against a trust store
 * loaded from disk when the object is constructed. validateCertificates checks the candidate list,
 * then buildAndVerifyChain indexes the candidates by subject DN. collectIssuerChain then walks
 * recursively from the target to a self-issued certificate, verifying each signature on the way.
 * The path is reversed into leaf-first order and each link is checked again. The root is then
 * resolved against the trust store, and the results are kept in the chain and trustAnchor fields
 * for getChain and getTrustAnchor to read after validation.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

class CertChainBuilder
{

	/**
	 * Gates every trust store lookup together with a non-null trustStore; it starts true and is
	 * not reassigned in this class.
	 */
	private boolean trustStoreEnabled = true;
	/**
	 * Stays null when the trust store file is absent, in which case roots can only be accepted as
	 * self-issued.
	 */
	private KeyStore trustStore = null;
	private String alias = null;
	private ArrayList chain = null;
	/**
	 * Set only by a successful buildAndVerifyChain and never cleared, so after a failed validation
	 * it still holds the anchor of the last successful one.
	 */
	private Certificate trustAnchor;

	//Debug variables
	private static Debug debug;
	/**
	 * When debug is null, all tracing in the class is skipped, because every trace call is guarded
	 * by that check.
	 */
	private static String debugClass;

	static private final String[] strings = new String[19];
	static
	{
		strings[0] = getString(getStart(""));
		strings[1] = getString(getStart(""));
		strings[2] = getString(getStart(""));
		strings[3] = getString(getStart(""));
		strings[4] = getString(getStart(""));
		strings[5] = getString(getStart(""));
		strings[6] = getString(getStart(""));
		strings[7] = getString(getStart(""));
		strings[8] = getString(getStart(""));
		strings[9] = getString(getStart(""));
		strings[10] = getString(getStart(""));
		strings[11] = getString(getStart(""));
		strings[12] = getString(getStart(""));
		strings[13] = getString(getStart(""));
		strings[14] = getString(getStart(""));
		strings[15] = getString(getStart(""));
		strings[16] = getString(getStart(""));
		strings[17] = getString(getStart(""));
		strings[18] = getString(getStart(""));
		debug = Debug.getInstance(getString(getStart("")));
		debugClass = getString(getStart(""));
	}

	/**
	 * Any failure while loading the trust store is rethrown as an IOException that carries only
	 * the original message.
	 */
	CertChainBuilder() throws IOException
	{
		if (debug != null)
			debug.entry(16384L, debugClass, strings[10]);
		chain = new ArrayList();
		try
		{
			trustStore = loadKeyStore();
		} catch (Exception ex)
		{
			if (debug != null)
				debug.exception(16384L, debugClass, strings[10], ex);
			throw new IOException(ex.getMessage());
		}
		if (debug != null)
			debug.exit(16384L, debugClass, strings[10]);
	}

	/**
	 * Collects the certificates in the Issuer chain.
	 * 
	 * @param cert  the certifcate.
	 * @param certList  the vector of certificates.
	 * @param table  the hashtable of certificate list.
	 */
	private boolean collectIssuerChain(X509Certificate cert, Vector certList, Hashtable table)
	{
		// Returns true with certList holding the path in root-first order, because each
		// certificate is appended only after its issuers have been found.
		if (debug != null)
		{
			Object args[] = new Object[3];
			args[0] = cert;
			args[1] = certList;
			args[2] = table;
			debug.entry(16384L, debugClass, strings[13], args);
		}
		Principal subjectPrincipal = cert.getSubjectDN();
		Principal issuerPrincipal = cert.getIssuerDN();
		// Self-issued by DN comparison ends the recursion with this certificate as the root of the
		// path.
		if (subjectPrincipal.equals(issuerPrincipal))
		{
			certList.addElement(cert);
			if (debug != null)
				debug.exit(16384L, debugClass, strings[13]);
			return true;
		}

		// Candidate issuers are those whose subject DN equals this certificate's issuer DN; with
		// none, the path cannot be completed.
		Vector issuers = (Vector) table.get(issuerPrincipal);
		if (issuers == null)
		{
			return false;
		}
		for (Enumeration enumeration = issuers.elements(); enumeration.hasMoreElements();)
		{
			X509Certificate x509certificate = (X509Certificate) enumeration.nextElement();
			PublicKey publickey = x509certificate.getPublicKey();
			try
			{
				// A candidate whose key does not verify this certificate's signature is skipped,
				// so only cryptographically linked issuers are followed.
				cert.verify(publickey);
			} catch (Exception exception)
			{
				continue;
			}
			if (collectIssuerChain(x509certificate, certList, table))
			{
				certList.addElement(cert);
				if (debug != null)
					debug.exit(16384L, debugClass, strings[13]);
				return true;
			}
		}

		if (debug != null)
			debug.exit(16384L, debugClass, strings[13]);
		return false;
	}

	/**
	 * Validates the certificates.
	 *
	 * @param  cert  the X509Certificate to validate.
	 * @param  certList  the ArrayList of X509Certificates.
	 */
	protected void validateCertificates(X509Certificate cert, ArrayList certList) throws Exception
	{
		if (debug != null)
		{
			Object args[] = new Object[2];
			args[0] = cert;
			args[1] = certList;
			debug.entry(16384L, debugClass, strings[2], args);
		}
		// Emptied first so that a failed build leaves getChain returning an empty list rather than
		// a previous result.
		chain.clear();
		certList.trimToSize();
		Certificate arrayCerts[] = new Certificate[certList.size()];
		for (int count = 0; count < certList.size(); count++)
			arrayCerts[count] = (Certificate) certList.get(count);

		if (certList.isEmpty())
		{
			throw new InvalidAlgorithmParameterException(strings[1]);
		}
		// A lone certificate that is the target itself can only form a chain if it is self-issued.
		if (certList.size() == 1 && arrayCerts[0].equals(cert) && !isSelfSigned(cert))
		{
			throw new InvalidAlgorithmParameterException(strings[1]);
		}
		buildAndVerifyChain(cert, arrayCerts);

		if (debug != null)
			debug.exit(16384L, debugClass, strings[2]);
	}

	/**
	 * Builds and verifies the chain.
	 *
	 * @param  cert  the certificate to build the chain for.
	 * @param  certs  the set of certificates.
	 */
	private void buildAndVerifyChain(X509Certificate cert, Certificate certs[]) throws Exception
	{
		if (debug != null)
		{
			Object args[] = new Object[2];
			args[0] = cert;
			args[1] = certs;
			debug.entry(16384L, debugClass, strings[2], args);
		}
		// Maps each subject DN to a Vector of distinct certificates with that subject, so several
		// issuers sharing a name can each be tried.
		Hashtable table = new Hashtable();
		for (int i = 0; i < certs.length; i++)
		{
			Principal principal = ((X509Certificate) certs[i]).getSubjectDN();
			Vector vector = (Vector) table.get(principal);
			if (vector == null)
			{
				vector = new Vector();
				vector.addElement(certs[i]);
			} else
			if (!vector.contains(certs[i]))
				vector.addElement(certs[i]);
			table.put(principal, vector);
		}
		Vector certificateList = new Vector();
		Principal certSubject = cert.getSubjectDN();
		if (collectIssuerChain(cert, certificateList, table))
		{
			int count = 0;
			Certificate retrievedChain[] = new Certificate[certificateList.size()];
			// Reverses the root-first path, so for a path [root, ca, leaf] retrievedChain becomes
			// [leaf, ca, root].
			for (int i = certificateList.size() - 1; i >= 0; i--)
			{
				retrievedChain[count] = (Certificate) certificateList.elementAt(i);
				if (debug != null)
					debug.text(16384L, debugClass, strings[2], strings[16] + count + strings[15] + ((X509Certificate) retrievedChain[count]).getSubjectDN());
				count++;
			}

			// Each element must verify under the key of the element after it, so the links are
			// checked again in leaf-to-root order.
			for (int j = 0; j < retrievedChain.length - 1; j++)
			{
				PublicKey issuerPublickey = retrievedChain[j + 1].getPublicKey();
				try
				{
					retrievedChain[j].verify(issuerPublickey);
				} catch (Exception ex)
				{
					if (debug != null)
						debug.exception(16384L, debugClass, strings[2], ex);
					throw new CertificateException(strings[14] + ex.getMessage());
				}
			}

			Certificate rootCert = retrievedChain[retrievedChain.length - 1];
			if (!isTrustedCertificate(rootCert))
			{
				boolean rootCertFound = false;
				Certificate rootTrustedCert = null;
				// The first trust store entry whose public key verifies the root's signature is
				// taken as the root's issuer.
				if (trustStoreEnabled && trustStore != null)
				{
					for (Enumeration enumeration = trustStore.aliases(); enumeration.hasMoreElements();)
					{
						String trustedAlias = (String) enumeration.nextElement();
						rootTrustedCert = trustStore.getCertificate(trustedAlias);
						if (rootTrustedCert != null)
							try
							{
								rootCert.verify(rootTrustedCert.getPublicKey());
								rootCertFound = true;
								break;
							} catch (Exception ignored) { }
					}

				}
				if (rootCertFound)
				{
					// The trusted issuer is appended, so [leaf, ca, root] becomes [leaf, ca, root,
					// trusted].
					Certificate temp[] = new Certificate[retrievedChain.length + 1];
					System.arraycopy(retrievedChain, 0, temp, 0, retrievedChain.length);
					temp[temp.length - 1] = rootTrustedCert;
					retrievedChain = temp;
					trustAnchor = rootTrustedCert;
				}
				if (!rootCertFound && isSelfSigned((X509Certificate) rootCert))
					trustAnchor = rootCert;
				if (!rootCertFound && !isSelfSigned((X509Certificate) rootCert))
					throw new CertificateException(strings[17]);
			} else
			{
				trustAnchor = rootCert;
			}
			// Every element but the last is stored, so the anchor is left out of chain; for [leaf,
			// ca, root, trusted] chain holds leaf, ca and root.
			chain = new ArrayList();
			for (int i = 0; i < retrievedChain.length - 1; i++)
				chain.add(retrievedChain[i]);

			if (debug != null)
				debug.exit(16384L, debugClass, strings[2]);
		} else
		{
			throw new CertificateException(strings[18]);
		}
	}

	protected List getChain()
	{
		if (debug != null)
			debug.entry(16384L, debugClass, strings[12]);
		if (chain != null)
		{
			if (debug != null)
				debug.exit(16384L, debugClass, strings[12]);
			// The stored list itself is returned, so changes by the caller alter this object's
			// chain.
			return chain;
		}
		if (debug != null)
			debug.exit(16384L, debugClass, strings[12]);
		return null;
	}

	/**
	 * Return the trust anchor
	 * 
	 * @return trustAnchor the trust anchor certificate.
	 */
	protected Certificate getTrustAnchor()
	{
		if (debug != null)
			debug.entry(16384L, debugClass, strings[0]);
		X509Certificate trustAnchorCert = (X509Certificate) trustAnchor;
		if (debug != null)
			debug.exit(16384L, debugClass, strings[0]);
		return trustAnchor;
	}

	private boolean isTrustedCertificate(Certificate cert)
		throws Exception
	{
		if (debug != null)
			debug.entry(16384L, debugClass, strings[9], cert);
		// True only when the trust store holds an entry that matches this certificate.
		if (trustStoreEnabled && trustStore != null && trustStore.getCertificateAlias(cert) != null)
		{
			if (debug != null)
				debug.exit(16384L, debugClass, strings[9]);
			return true;
		} else
		{
			if (debug != null)
				debug.exit(16384L, debugClass, strings[9]);
			return false;
		}
	}

	private boolean isSelfSigned(X509Certificate cert)
	{
		if (debug != null)
			debug.entry(16384L, debugClass, strings[11], cert);
		if (debug != null)
		{
			debug.exit(16384L, debugClass, strings[11]);
			// Only the subject and issuer DNs are compared; no signature is checked here.
			return cert.getSubjectDN().equals(cert.getIssuerDN());
		}
		return cert.getSubjectDN().equals(cert.getIssuerDN());
	}

	/**
	 * Loads the trust store file found below the directory named by a system property.
	 *
	 * @return the loaded key store, or null if the file does not exist.
	 */
	private KeyStore loadKeyStore()
			throws Exception
	{
		if (debug != null)
			debug.entry(16384L, debugClass, strings[6]);
		String fileSep = File.separator;
		// The path is the directory from a system property followed by three fixed path segments.
		File file = new File(System.getProperty(strings[8]) + fileSep + strings[4] + fileSep + strings[5] + fileSep + strings[3]);
		if (!file.exists())
			return null;
		FileInputStream fis = new FileInputStream(file);
		char password[] = null;
		KeyStore keyStore;
		try
		{
			keyStore = KeyStore.getInstance(strings[7]);
		} catch (KeyStoreException ex)
		{
			if (debug != null)
				debug.exception(16384L, debugClass, strings[6], ex);
			// The same type is requested once more, and a second KeyStoreException propagates to
			// the constructor.
			keyStore = KeyStore.getInstance(strings[7]);
		}
		try
		{
			// Loaded with a null password; the finally block closes the stream whether or not
			// loading succeeds.
			keyStore.load(fis, password);
		} finally
		{
			fis.close();
		}
		if (debug != null)
			debug.exit(16384L, debugClass, strings[6]);
		return keyStore;
	}

	// First decoding step for the obfuscated string constants.
	private static char[] getStart(String s)
	{
		// A one-character input has that character XORed with 0x2a before the second step; a
		// longer input passes through unchanged.
		char ac[] = s.toCharArray();
		if (ac.length < 2)
			ac[0] = (char)(ac[0] ^ 0x2a);
		return ac;
	}

	// Second decoding step: XORs each character with a key cycling over five values.
	private static String getString(char ac[])
	{
		int i = ac.length;
		for (int j = 0; j < i; j++)
			switch (j % 5)
			{
			case 0:
				ac[j] = (char)(ac[j] ^ 0xa);
				break;

			case 1:
				ac[j] = (char)(ac[j] ^ 0x17);
				break;

			case 2:
				ac[j] = (char)(ac[j] ^ 0x31);
				break;

			case 3:
				ac[j] = (char)(ac[j] ^ 0x3b);
				break;

			default:
				ac[j] = (char)(ac[j] ^ 0x2a);
				break;
			}

		// The array is changed in place, with the key chosen by position modulo five, and the
		// result is interned.
		return (new String(ac)).intern();
	}
}
