/*
 * Keeps private-key entries in memory, looked up case-insensitively by alias, and reads and writes
 * them as a PKCS#12 PFX. engineSetKeyEntry encrypts the key with a password-based cipher through
 * encryptKey and deriveSecretKey, and engineGetKey reverses that with the caller's password.
 * engineLoad checks the PFX MAC, then turns each shrouded key into an entry, with its chain from
 * findCertificateChain and a creation date read back from its local key id. engineStore writes
 * every entry back into a new PFX. The shared entries map is changed only inside blocks
 * synchronized on it, while reads do not lock, and certificate-only entries are never created.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs12.PFX;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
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
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.security.auth.x500.X500Principal;

/**
 * Key store whose every stored value is a KeyEntry, because only engineSetKeyEntry and engineLoad
 * add to the map.
 */
public class PKCS12KeyStoreV2 extends KeyStoreSpi {
    /**
     * Created on first use by generateSalt and then reused for every later salt.
     */
    private java.security.SecureRandom random;
    /**
     * Keys are aliases lower-cased on entry, so every lookup lower-cases its argument too;
     * engineAliases therefore returns the lower-cased forms.
     */
    private Map<String, Object> entries = new HashMap<String, Object>();
    /**
     * engineGetCertificateChain re-parses certificates only when this field is non-null.
     */
    private CertificateFactory certFactory = null;
    /**
     * Set by the static initializer; stays null if the class lookup fails, which turns off the
     * re-parse in engineGetCertificateChain.
     */
    private static Class implClass;

    /**
     * Returns null for an unknown alias, and throws NullPointerException for a null alias through
     * toLowerCase.
     */
    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException,
            UnrecoverableKeyException {
        PrivateKey key = null;

        Object entry = entries.get(alias.toLowerCase());

        if (entry == null || !(entry instanceof KeyEntry))
            return null;

        EncryptedPrivateKeyInfo encryptedPrivateKeyInfo = ((KeyEntry) entry).encryptedKey;
        // An entry without an encrypted key yields null rather than an exception.
        if (encryptedPrivateKeyInfo != null) {
            byte[] encryptedKey = encryptedPrivateKeyInfo.getEncryptedData();
            // The algorithm name and its parameters (salt and iteration count) come from the
            // stored AlgorithmId, so decryption reuses exactly what encryptKey chose for this
            // entry.
            AlgorithmId id = encryptedPrivateKeyInfo.getAlgorithmId();
            AlgorithmParameters algParams = id.getAlgParameters();
            try {
                SecretKey skey = deriveSecretKey(password);
                Cipher cipher = Cipher.getInstance(id.getName());
                // A wrong password normally fails here or in doFinal, and the catch below turns
                // that into UnrecoverableKeyException.
                cipher.init(Cipher.DECRYPT_MODE, skey, algParams);
                byte[] encodedKey = cipher.doFinal(encryptedKey);
                PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(encodedKey);
                // Reads the decrypted PKCS#8 structure: after skipping the version integer, the
                // first element of the algorithm sequence is the key's OID, whose name selects the
                // KeyFactory.
                DerInputStream derIn = new DerValue(encodedKey).toDerInputStream();
                derIn.getInteger();
                DerValue[] values = derIn.getSequence(2);
                AlgorithmId algId = new AlgorithmId(values[0].getOID());
                KeyFactory kf = KeyFactory.getInstance(algId.getName());
                key = kf.generatePrivate(pkcs8KeySpec);

            }

            catch (Exception e) {
                e.printStackTrace();
                // Any failure in decrypting, parsing or key building ends up here, with the
                // original exception kept as the cause.
                UnrecoverableKeyException ex = new UnrecoverableKeyException(strings[19]
                        + e.getMessage());
                ex.initCause(e);
                throw ex;
            }

        }
        return key;
    }

    /**
     * Returns a clone, so callers can't replace elements of the stored chain, though the
     * certificate objects themselves are shared.
     */
    public Certificate[] engineGetCertificateChain(String alias) {
        Certificate[] certArray = null;
        Object EntryObj = entries.get(alias.toLowerCase());

        if (EntryObj != null && EntryObj instanceof KeyEntry) {
            if (((KeyEntry) EntryObj).certificateChain != null)
                certArray = ((KeyEntry) EntryObj).certificateChain.clone();
        }

        // kludge. if the class the certificates were loaded from doesn't match the
        // requested one, attempt to reload the certificate
        if ((certArray != null) && (certFactory != null) && (certArray[0] != null)) {
            // When the first certificate is not an instance of implClass, every element is rebuilt
            // from its encoding; only the returned clone changes, never the stored chain.
            if (implClass != null && !implClass.isInstance(certArray[0])) {
                for (int i = 0; i < certArray.length; i++) {
                    if (certArray[i] == null)
                        continue;
                    Certificate oldCert = certArray[i];

                    try {
                        byte[] data = certArray[i].getEncoded();
                        ByteArrayInputStream stream = new ByteArrayInputStream(data);
                        // A certificate that fails to re-parse keeps its original object, so the
                        // array may mix both kinds.
                        certArray[i] = certFactory.generateCertificate(stream);

                    }

                    catch (Exception e) {
                        // just keep the old instance
                        certArray[i] = oldCert;
                    }

                }

            }

        }

        return certArray;
    }

    // Find the first certificate to return.
    public Certificate engineGetCertificate(String alias) {
        Certificate cert = null;
        Object EntryObj = entries.get(alias.toLowerCase());
        // Gives null for an unknown alias and for an entry stored without a chain.
        if (EntryObj != null && EntryObj instanceof KeyEntry) {
            if (((KeyEntry) EntryObj).certificateChain == null) {
                return null;
            }
            cert = ((KeyEntry) EntryObj).certificateChain[0];
        }
        return cert;
    }

    public Date engineGetCreationDate(String alias) {
        Date returnDate = null;
        Object EntryObj = entries.get(alias.toLowerCase());
        if (EntryObj != null && EntryObj instanceof KeyEntry) {
            returnDate = ((KeyEntry) EntryObj).creationDate;
        }

        // Unknown aliases and entries without a date both give the epoch, so callers never receive
        // null.
        return (returnDate != null) ? returnDate : new Date(0L);
    }

    // Store the private key encrypted, together with its chain, under the
    // lower-cased alias.
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
            throws KeyStoreException {
        // Holds the map lock while the entry is built, so this runs one at a time with load, store
        // and delete on the same store.
        synchronized (entries) {
            try {
                KeyEntry entry = new KeyEntry(this);

                // Only private keys can be stored; the exception is rewrapped by the catch below.
                if (!(key instanceof PrivateKey)) {
                    throw new KeyStoreException(strings[11]);
                }

                // The key's encoding format must be one of two accepted names, because the encoded
                // bytes are later parsed as PKCS#8.
                if (!key.getFormat().equals(strings[10])
                        && !key.getFormat().equals(strings[15])) {
                    throw new KeyStoreException(strings[14]);
                }

                // Encrypts before the chain is checked, so a rejected chain discards this work and
                // leaves the map untouched.
                entry.encryptedKey = encryptKey(key.getEncoded(), password);

                if (chain != null) {
                    // A one-certificate chain skips the issuer check, and a null chain leaves
                    // certificateChain null.
                    if (chain.length > 1) {
                        boolean chainOK = isValidChain(chain);

                        if (chainOK == false) {
                            throw new KeyStoreException(strings[12]);
                        }

                    }

                    // Cloning keeps later changes to the caller's array out of the stored entry.
                    entry.certificateChain = chain.clone();
                }

                // The key id is a fixed prefix followed by the current time in milliseconds;
                // engineLoad parses that number back into the creation date, while the
                // creationDate field stays unset here, so engineGetCreationDate gives the epoch
                // until a store and load round trip.
                entry.keyId = (strings[1] + (new Date()).getTime())
                        .getBytes(strings[4]);
                // Replaces any existing entry with the same alias, whatever its case.
                entries.put(alias.toLowerCase(), entry);
            } catch (Exception e) {
                // Every failure above, including the store's own KeyStoreExceptions, is rewrapped
                // with its cause.
                KeyStoreException ex = new KeyStoreException(strings[13] + e);
                ex.initCause(e);
                throw ex;
            }
        }
    }

    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
            throws KeyStoreException {
        // Keys given as raw bytes are always rejected.
        throw new KeyStoreException(strings[21]);
    }

    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        // Both branches throw, with different messages for a key-entry alias and for any other
        // alias, so certificate entries never exist.
        Object EntryObj = entries.get(alias.toLowerCase());

        if (EntryObj != null && EntryObj instanceof KeyEntry) {
            throw new KeyStoreException(strings[9]);
        } else {
            throw new KeyStoreException(strings[8]);
        }
    }

    // Encrypts the key with a password-derived key, a random salt and 1024 iterations.
    private EncryptedPrivateKeyInfo encryptKey(byte[] privKey, char[] password) throws IOException,
            NoSuchAlgorithmException, UnrecoverableKeyException {
        EncryptedPrivateKeyInfo eparams = null;
        try {
            // Uses the same algorithm name that deriveSecretKey uses, so the parameters and the
            // derived key belong to one PBE scheme.
            String algorithm = strings[6];
            AlgorithmParameters algParams = createAlgorithmParameters(algorithm);
            SecretKey skey = deriveSecretKey(password);
            Cipher cipher = Cipher.getInstance(strings[30]);
            cipher.init(Cipher.ENCRYPT_MODE, skey, algParams);
            byte[] encryptedKey = cipher.doFinal(privKey);
            // Records the PBE OID together with the encoded salt and iteration count, which is
            // what engineGetKey later reads back through getAlgParameters.
            AlgorithmId id = new AlgorithmId(PKCSOID.PBEWITHSHAAND3KEYTRIPLEDESCBC_OID,
                    algParams.getEncoded());
            eparams = new EncryptedPrivateKeyInfo(id, encryptedKey);
        } catch (Exception e) {
            // Failures surface as UnrecoverableKeyException with the cause attached.
            UnrecoverableKeyException ex = new UnrecoverableKeyException(
                    strings[31] + e.getMessage());
            ex.initCause(e);
            throw ex;
        }
        return eparams;
    }

    /**
     * Builds new PBE parameters on each call, with a fresh salt from generateSalt and a fixed
     * count of 1024 iterations.
     */
    private AlgorithmParameters createAlgorithmParameters(String algorithm) throws IOException {
        PBEParameterSpec pbeSpec = null;
        AlgorithmParameters algorithmParameters;
        int iterations = 1024;
        byte[] salt = generateSalt();
        pbeSpec = new PBEParameterSpec(salt, iterations);
        try {
            algorithmParameters = AlgorithmParameters.getInstance(algorithm);
            algorithmParameters.init(pbeSpec);
            return algorithmParameters;

        }

        catch (Exception e) {
            // Failure to obtain or initialise the parameters becomes an IOException that keeps the
            // cause.
            IOException ex = new IOException(strings[20] + e.getMessage());
            ex.initCause(e);
            throw ex;
        }

    }

    /**
     * Returns 20 fresh bytes on each call, so no two encryptions share a salt.
     */
    private byte[] generateSalt() {
        byte[] salt = new byte[20];
        if (random == null) {
            random = new java.security.SecureRandom();
        }
        return random.generateSeed(20);
    }

    /**
     * The key spec holds only the password; the salt and iteration count reach the cipher through
     * the parameters given to init.
     */
    private SecretKey deriveSecretKey(char[] password) throws IOException {
        SecretKey skey = null;
        try {
            PBEKeySpec pbeKeySpec = new PBEKeySpec(password);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(strings[6]);
            skey = keyFactory.generateSecret(pbeKeySpec);
        }

        catch (Exception e) {
            IOException ex = new IOException(strings[7] + e.getMessage());
            ex.initCause(e);
            throw ex;
        }

        return skey;
    }

    /**
     * Checks only names and duplicates, not signatures, and casts every element to
     * X509Certificate, so any other certificate type throws ClassCastException, which
     * engineSetKeyEntry wraps.
     */
    private boolean isValidChain(Certificate[] certChain) {
        //
        // First check that the issuer of each certificate is the subject
        // of the certificate that follows it, i.e. the entry certificate
        // comes first and the trusted certificate last.
        //
        for (int i = 0; i < (certChain.length - 1); i++) {
            // Example: for [leaf, intermediate, root] it compares leaf's issuer with
            // intermediate's subject, then intermediate's issuer with root's subject.
            X500Principal issuer = ((X509Certificate) certChain[i]).getIssuerX500Principal();
            X500Principal nextSubject = ((X509Certificate) certChain[i+1]).getSubjectX500Principal();
            if (!(issuer.equals(nextSubject))) {
                return false;
            }
        }

        // Then reject chains that contain the same certificate twice.
        HashSet<Certificate> set = new HashSet<Certificate>();

        // Certificate.equals compares encoded forms, so for [A, B, A] the set holds 2 items
        // against a length of 3 and the chain is refused.
        for (int i = 0; i < certChain.length; i++) {
            set.add(certChain[i]);
        }

        if (set.size() == certChain.length) {
            return true;
        }

        return false;
    }

    public boolean engineContainsAlias(String alias) {
        // Case-insensitive, like every other alias lookup here.
        return entries.containsKey(alias.toLowerCase());
    }

    public void engineDeleteEntry(String alias) throws KeyStoreException {
        synchronized (entries) {
            entries.remove(alias.toLowerCase());
        }
    }

    public Enumeration<String> engineAliases() {
        // Enumerates the live key set of a HashMap without a lock, so changing the store during
        // iteration can raise ConcurrentModificationException.
        return Collections.enumeration(entries.keySet());
    }

    public boolean engineIsKeyEntry(String alias) {
        // True only when the alias maps to a KeyEntry.
        boolean result = true;
        Object obj = entries.get(alias.toLowerCase());

        if (obj == null || !(obj instanceof KeyEntry)) {
            result = false;
        }

        return result;
    }

    public boolean engineIsCertificateEntry(String alias) {
        // Always false, matching engineSetCertificateEntry, which never adds such entries.
        return false;
    }

    /**
     * Linear scan that compares only the first certificate of each chain; when two entries share
     * it, the alias returned depends on HashMap iteration order.
     */
    public String engineGetCertificateAlias(Certificate cert) {
        Enumeration e = Collections.enumeration(entries.keySet());

        while (e.hasMoreElements()) {
            String alias = (String) e.nextElement();

            Object obj = entries.get(alias);
            if (obj instanceof KeyEntry) {
                Certificate[] chain = ((KeyEntry) obj).certificateChain;
                if (chain != null && chain[0].equals(cert))
                    return alias;
            }
        }
        return null;
    }

    public int engineSize() {
        return entries.size();
    }

    public void engineStore(OutputStream out, char[] password) throws IOException,
            NoSuchAlgorithmException, CertificateException {
        synchronized (entries) {
            // A null password fails with IllegalArgumentException before anything is written.
            if (password == null) {
                throw new IllegalArgumentException(strings[16]);
            }

            try {
                PFX pfx = new PFX();
                Enumeration e = Collections.enumeration(entries.keySet());
                while (e.hasMoreElements()) {
                    String alias = (String) e.nextElement();
                    Object obj = entries.get(alias);
                    if (obj instanceof KeyEntry) {
                        // Each key is written as already encrypted under its entry password, with
                        // its alias as friendly name and its key id.
                        pfx.addShroudedKey(((KeyEntry) obj).encryptedKey, alias,
                                ((KeyEntry) obj).keyId);
                        Certificate[] chain = ((KeyEntry) obj).certificateChain;
                        if (chain != null) {
                            for (int i = 0; i < chain.length; i++) {
                                // Each chain certificate gets the same alias and key id, which is
                                // how engineLoad pairs certificates with their key through
                                // getCertificatesByLocalKeyId.
                                pfx.addCertificate(chain[i], alias, ((KeyEntry) obj).keyId);
                            }
                        }

                    }

                }

                // Protect and encode the store
                pfx.protect(strings[18], password);
                // Writes the PFX only after every entry has been added.
                pfx.encode(out);

            }

            catch (Exception e) {
                // The message is kept but the original exception is not attached as a cause.
                throw new IOException(strings[17] + e.getMessage());
            }

        }

    }

    public void engineLoad(InputStream in, char[] password) throws IOException,
            NoSuchAlgorithmException, CertificateException {
        synchronized (entries) {
            // Null stream or password returns without changing the store; entries are also never
            // cleared first, so a load merges into what is already there.
            if (in == null || password == null)
                return;

            // Reads the whole stream into memory and leaves closing it to the caller.
            byte[] data = in.readAllBytes();

            PFX pfx = null;

            try {
                pfx = new PFX(data);
            }
            catch (IOException e) {
                throw new IOException(strings[5], e);
            }

            // The MAC is checked before any key is read, so a wrong store password stops the load
            // with nothing added.
            if (pfx.verifyMac(password) == false) {
                throw new IOException(strings[2]);
            }

            EncryptedPrivateKeyInfo[] keys = null;

            try {
                keys = pfx.getShroudedKeys(password);
            } catch (Exception e) {
                throw new IOException(strings[3] + e.getMessage());
            }

            if (keys != null) {

                try {
                    for (int i = 0; i < keys.length; i++) {
                        KeyEntry entry = new KeyEntry(this);
                        entry.encryptedKey = keys[i];
                        // The key id links this key to its certificates and may hold the creation
                        // time written by engineSetKeyEntry.
                        entry.keyId = pfx.getLocalKeyIdOfShroudedKey(entry.encryptedKey, password);

                        // Decodes with the same charset name used when the id was written.
                        String localKeyId = new String(entry.keyId, strings[4]);
                        Date creationDate = null;

                        // Example: if the id is the prefix followed by 12345, the text after its
                        // first five characters parses to new Date(12345); other ids and
                        // unparseable numbers fall back to the epoch.
                        if (localKeyId.startsWith(strings[1])) {
                            try {
                                creationDate = new Date(Long.parseLong(localKeyId
                                        .substring(5)));
                            } catch (Exception e) {
                                creationDate = null;
                            }

                        }

                        if (creationDate == null) {
                            creationDate = new Date(0L);
                        }

                        entry.creationDate = creationDate;
                        // findCertificateChain decrypts the key with the store password to pick
                        // out its certificates.
                        Certificate[] certChain = findCertificateChain(entry.encryptedKey,
                                entry.keyId, password, pfx);

                        if (certChain != null) {
                            entry.certificateChain = certChain.clone();

                        }

                        // With no friendly name, an entry without a chain gets a counter value,
                        // and one with a chain gets its first certificate's serial number, subject
                        // and issuer joined.
                        String alias = pfx.getFriendlyNameOfShroudedKey(entry.encryptedKey, password);

                        if (alias == null) {
                            if (entry.certificateChain == null) {
                                alias = generateAlias();
                            } else {
                                StringBuffer sb = new StringBuffer(
                                        ((X509Certificate) entry.certificateChain[0])
                                                .getSerialNumber().toString());
                                sb
                                        .append(((X509Certificate) entry.certificateChain[0])
                                                .getSubjectDN().toString());
                                sb.append(((X509Certificate) entry.certificateChain[0])
                                        .getIssuerDN().toString());
                                alias = sb.toString();
                            }

                        }

                        // Lower-cased like every other alias, so a later key with the same name
                        // overwrites an earlier one.
                        entries.put(alias.toLowerCase(), entry);
                    }

                } catch (Exception e) {
                    // Entries added before the failure stay in the map.
                    throw new IOException(strings[3] + e.getMessage());
                }

            }

        }

    }

    /**
     * Rebuilds the key from its PKCS#8 encoding through the provider named in the string table, so
     * the signing below uses that provider's key class.
     */
    private PrivateKey convertPrivateKey(PrivateKey privateKey) throws Exception {
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privateKey.getEncoded());

        KeyFactory keyFactory = KeyFactory.getInstance(privateKey.getAlgorithm(), strings[0]);

        return keyFactory.generatePrivate(keySpec);
    }

    /**
     * Returns null when no certificate carries this key id, when the key's algorithm is not one of
     * the handled ones, or when no certificate's public key matches.
     */
    private Certificate[] findCertificateChain(EncryptedPrivateKeyInfo encryptedPrivateKeyInfo,
            byte[] localKeyId, char[] password, PFX pfx) throws Exception {

        Certificate[] certArray = null;
        Certificate certificate = null;
        Certificate[] certs = pfx.getCertificatesByLocalKeyId(password, localKeyId);

        if (certs != null) {

            // The key is decrypted with the store password given to engineLoad.
            PrivateKey decryptedPrivateKey = convertPrivateKey(
                    new PrivateKeyInfo(encryptedPrivateKeyInfo.decrypt(password)));
            String algName = decryptedPrivateKey.getAlgorithm();
            Signature signature = null;

            // The matching certificate is the one whose public key verifies a
            // signature made with the private key.
            for (int i = 0; i < certs.length; i++) {

                // The signature algorithm is chosen from the key's algorithm name, and any other
                // algorithm ends the search with no certificate found.
                if (algName.equalsIgnoreCase(strings[24]) || algName.equalsIgnoreCase(strings[26])) {
                    signature = Signature.getInstance(strings[28], strings[0]);

                } else if (algName.equalsIgnoreCase(strings[22])) {
                    signature = Signature.getInstance(strings[23], strings[0]);
                }

                else if (algName.equalsIgnoreCase(strings[29])) {

                    signature = Signature.getInstance(strings[25], strings[0]);

                } else {
                    break;
                }

                // Signs fixed bytes with the private key and verifies them with each certificate's
                // public key; the first certificate that verifies holds the matching public key.
                signature.initSign(decryptedPrivateKey);
                signature.update(strings[27].getBytes());
                byte[] result = signature.sign();
                signature.initVerify(certs[i].getPublicKey());
                signature.update(strings[27].getBytes());
                if (signature.verify(result)) {
                    certificate = certs[i];
                    break;
                }

            }

        }

        if (certificate != null) {

            try {
                // A certificate that verifies with its own public key is returned alone as a
                // one-element chain.
                certificate.verify(certificate.getPublicKey());
                certArray = new Certificate[1];
                certArray[0] = certificate;
                return certArray;
            } catch (Exception e) {
                // Otherwise builds the chain upward by issuer name: each pass looks for a
                // certificate whose subject is the current issuer, adds it and restarts from the
                // start. Example: certs [root, leaf, inter] give [leaf, inter, root], ending when
                // root's subject equals its own issuer.
                boolean selfSigned = false;
                Certificate prevCert = certificate;
                LinkedList<Certificate> list = new LinkedList<Certificate>();
                list.add(certificate);
                Principal issuerName = ((X509Certificate) prevCert).getIssuerDN();
                // The loop also ends after a full pass finds no issuer, which leaves a partial
                // chain.
                for (int i = 0; !selfSigned && i < certs.length; i++) {
                    Certificate currCert = certs[i];
                    Principal subjectName = ((X509Certificate) currCert).getSubjectDN();

                    if (subjectName.equals(issuerName)) {

                        // Stop when the issuer is already in the chain, so a loop ends here
                        if ((!list.isEmpty() && list.contains(certs[i]))) {
                            break;
                        }

                        list.add(certs[i]);
                        issuerName = ((X509Certificate) currCert).getIssuerDN();
                        // Compares the added certificate's subject with its own issuer, marking a
                        // self-signed root.
                        if (subjectName.equals(issuerName)) {
                            selfSigned = true;
                        }

                        // search the issuer of the new certificate from the start
                        i = -1;
                    }
                }

                Certificate[] certArr = new Certificate[list.size()];
                for (int i = 0; i < certArr.length; i++) {
                    certArr[i] = list.get(i);
                }
                list.clear();

                return certArr;
            }

        }

        return certArray;
    }

    /**
     * Returns "1", "2" and so on; the counter is static, so numbering continues across loads and
     * across store instances.
     */
    private String generateAlias() {
        aliasCounter++;
        return String.valueOf(aliasCounter);
    }

    private static volatile int aliasCounter = 0;

    /**
     * Used by xorEncode and as the fifth element of the key in xorDecode.
     */
    private static final char[] obfuscationSeedString = { 'n' };

    /**
     * Turns a string into chars, XOR-ing the first char with the seed when the
     * string is shorter than two chars.
     */
    private static char[] xorEncode(String messageString) {
        // Strings of two or more characters pass through unchanged.
        char[] messageChars = messageString.toCharArray();
        if (messageChars.length < 2) {
            messageChars[0] = (char) (messageChars[0] ^ obfuscationSeedString[0]);
        }

        return messageChars;
    }

    /**
     * Decodes the stored strings by XOR-ing each char with a five-char key.
     */
    private static String xorDecode(char[] messageChars) {
        final int SEED0 = 'm';
        final int SEED1 = ',';
        final int SEED2 = (char) 16;
        final int SEED3 = 'J';

        char[] obfuscationSeed = { SEED0, SEED1, SEED2, SEED3, obfuscationSeedString[0] };

        for (int i = 0; i < messageChars.length; i++) {
            messageChars[i] = (char) (messageChars[i] ^ obfuscationSeed[i % 5]);
        }

        return new String(messageChars).intern();
    }

    /**
     * Built once when the class loads and read by index throughout the class, so the positions
     * must stay stable.
     */
    private static final String strings[] = { xorDecode(xorEncode("")), // 0
            xorDecode(xorEncode("")), // 1
            xorDecode(xorEncode("")), // 2
            xorDecode(xorEncode("")), // 3
            xorDecode(xorEncode("")), // 4
            xorDecode(xorEncode("")), // 5
            xorDecode(xorEncode("")), // 6
            xorDecode(xorEncode("")), // 7
            xorDecode(xorEncode("")), // 8
            xorDecode(xorEncode("")), // 9
            xorDecode(xorEncode("")), // 10
            xorDecode(xorEncode("")), // 11
            xorDecode(xorEncode("")), // 12
            xorDecode(xorEncode("")), // 13
            xorDecode(xorEncode("")), // 14
            xorDecode(xorEncode("")), // 15
            xorDecode(xorEncode("")), // 16
            xorDecode(xorEncode("")), // 17
            xorDecode(xorEncode("")), // 18
            xorDecode(xorEncode("")), // 19
            xorDecode(xorEncode("")), // 20
            xorDecode(xorEncode("")), // 21
            xorDecode(xorEncode("")), // 22
            xorDecode(xorEncode("")), // 23
            xorDecode(xorEncode("")), // 24
            xorDecode(xorEncode("")), // 25
            xorDecode(xorEncode("")), // 26
            xorDecode(xorEncode("")), // 27
            xorDecode(xorEncode("")), // 28
            xorDecode(xorEncode("")), // 29
            xorDecode(xorEncode("")), // 30
            xorDecode(xorEncode("")), // 31
    };

    static {
        try {
            // Any failure is swallowed, leaving implClass null.
            implClass = Class.forName(xorDecode(xorEncode("")));
        } catch (Exception ex) {
            // leave implClass unset
        }
    }

    static private Date epochDate = new Date(0);

    // A private key entry of this store, made for the store it is in
    private static class KeyEntry {
        /**
         * Comes either from encryptKey or from a loaded PFX, and stays encrypted while in memory.
         */
        EncryptedPrivateKeyInfo encryptedKey;
        Certificate[] certificateChain;
        /**
         * Links the key to its certificates in a PFX, and may carry the creation time parsed by
         * engineLoad.
         */
        byte[] keyId;
        /**
         * Set only by engineLoad; entries added by engineSetKeyEntry leave it null.
         */
        Date creationDate;

        KeyEntry(PKCS12KeyStoreV2 keyStore) {
        }
    }

}
