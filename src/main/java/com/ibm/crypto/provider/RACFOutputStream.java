/*
 * Buffers a serialized keystore written through the OutputStream methods and, on flush, parses it,
 * checks its header and password digest, and turns each entry into length-prefixed records passed
 * to RACF under a user id and profile name. The constructor validates and encodes the user id and
 * profile name and opens the in-memory buffer, and each write call appends to that buffer. flush
 * reads the buffer back through a digest-computing ObjectInputStream, emits records through
 * writeEntry, writeEntryWithChain and writeNewCertificates into one DataOutputStream, and hands
 * the bytes to writeRacfRecords. close only marks the stream closed and discards the buffer, so
 * flush must run before close for any data to reach RACF.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Vector;

public class RACFOutputStream extends OutputStream {

    /**
     * The first int after the signature object must equal this value, or flush rejects the data.
     */
    private final static int MAGIC = 0xcececacf;
    private final static String signature;
    /**
     * Only this format version is accepted by flush.
     */
    private final static int FORMAT_VERSION = 1;
    /**
     * Holds every byte written since construction or since the last flush that passed the password
     * check; flush resets it after that check.
     */
    ByteArrayOutputStream buffer = null;

    /**
     * Charset name used to turn the user id, profile name, certificate owner and alias into bytes.
     */
    private static String encoding;

    private static String debugTag;
    /**
     * Every trace call in this class is guarded by a null check on debug, so tracing costs nothing
     * when it is null.
     */
    private static Debug debug;
    private static String debugClass;

    /**
     * Set true at the end of the constructor and false by close; write and flush throw IOException
     * while it is false.
     */
    private boolean open = false;
    private String userId = null;
    private String profileName = null;
    private byte[] userIdBytes = null;
    private byte[] profileNameBytes = null;
    /**
     * Private copy of the caller's password; used both to prime the digest in createDigest and to
     * build the KeyProtector2 in unwrapKey.
     */
    private char[] password = null;

    private final static int FLAG_ONE = 0x01;

    /**
     * Profile names longer than 237 characters are rejected by the constructor.
     */
    private final static int MAX_NAME_LENGTH = 237;
    /**
     * User ids may have 0 to 8 characters after upper-casing.
     */
    private final static int MAX_USER_ID_LENGTH = 8;

    /**
     * Indexed constants used as trace method names and exception texts; the indices are shared
     * across methods, so changing the order changes which text each method uses.
     */
    private static final String[] strings;

    static {
        // Expected value of the first object in the serialized data, compared in flush.
        signature = xorDecode(toXorChars(""));

        // The array size must cover the highest index used anywhere in the class, which is 46.
        String[] s = new String[47];
        s[0] = xorDecode(toXorChars(""));
        s[1] = xorDecode(toXorChars(""));
        s[2] = xorDecode(toXorChars(""));
        s[3] = xorDecode(toXorChars(""));
        s[4] = xorDecode(toXorChars(""));
        s[5] = xorDecode(toXorChars(""));
        s[6] = xorDecode(toXorChars(""));
        s[7] = xorDecode(toXorChars(""));
        s[8] = xorDecode(toXorChars(""));
        s[9] = xorDecode(toXorChars(""));
        s[10] = xorDecode(toXorChars(""));
        s[11] = xorDecode(toXorChars(""));
        s[12] = xorDecode(toXorChars(""));
        s[13] = xorDecode(toXorChars(""));
        s[14] = xorDecode(toXorChars(""));
        s[15] = xorDecode(toXorChars(""));
        s[16] = xorDecode(toXorChars(""));
        s[17] = xorDecode(toXorChars(""));
        s[18] = xorDecode(toXorChars(""));
        s[19] = xorDecode(toXorChars(""));
        s[20] = xorDecode(toXorChars(""));
        s[21] = xorDecode(toXorChars(""));
        s[22] = xorDecode(toXorChars(""));
        s[23] = xorDecode(toXorChars(""));
        s[24] = xorDecode(toXorChars(""));
        s[25] = xorDecode(toXorChars(""));
        s[26] = xorDecode(toXorChars(""));
        s[27] = xorDecode(toXorChars(""));
        s[28] = xorDecode(toXorChars(""));
        s[29] = xorDecode(toXorChars(""));
        s[30] = xorDecode(toXorChars(""));
        s[31] = xorDecode(toXorChars(""));
        s[32] = xorDecode(toXorChars(""));
        s[33] = xorDecode(toXorChars(""));
        s[34] = xorDecode(toXorChars(""));
        s[35] = xorDecode(toXorChars(""));
        s[36] = xorDecode(toXorChars(""));
        s[37] = xorDecode(toXorChars(""));
        s[38] = xorDecode(toXorChars(""));
        s[39] = xorDecode(toXorChars(""));
        s[40] = xorDecode(toXorChars(""));
        s[41] = xorDecode(toXorChars(""));
        s[42] = xorDecode(toXorChars(""));
        s[43] = xorDecode(toXorChars(""));
        s[44] = xorDecode(toXorChars(""));
        s[45] = xorDecode(toXorChars(""));
        s[46] = xorDecode(toXorChars(""));
        strings = s;

        // The charset, trace tag, Debug instance and trace class name are set last, after the
        // message table they do not depend on.
        encoding = xorDecode(toXorChars(""));
        debugTag = xorDecode(toXorChars(""));
        debug = Debug.getInstance(xorDecode(toXorChars("")));
        debugClass = xorDecode(toXorChars(""));
    }

    /*
     * RACFOutputStream constructor.
     * 
     * Will verify parms and initialize object variables.
     */
    public RACFOutputStream(String alias, String profile, char[] password) throws IOException {
        // The password is traced only as a mask, never in clear.
        if (debug != null) {
            Object[] msgArgs = { alias, profile, (password == null) ? null : "********" };
            debug.entry(16384L, debugClass, strings[6], msgArgs);
        }

        // Profile checks run in order null, empty, too long; each throws its own
        // IllegalArgumentException after tracing the exit, so no field is set when they fail.
        if (profile == null) {
            IllegalArgumentException eProfile = new IllegalArgumentException(strings[4]);

            if (debug != null) {
                debug.exception(16384L, debugClass, strings[6], eProfile);
                debug.exit(16384L, debugClass, strings[6]);
            }
            throw eProfile;

        } else if (profile.length() < 1) {
            IllegalArgumentException eProfile = new IllegalArgumentException(strings[8]);

            if (debug != null) {
                debug.exception(16384L, debugClass, strings[6], eProfile);
                debug.exit(16384L, debugClass, strings[6]);
            }
            throw eProfile;

        } else if (profile.length() > MAX_NAME_LENGTH) {
            IllegalArgumentException eName = new IllegalArgumentException(strings[5]);

            if (debug != null) {
                debug.exception(16384L, debugClass, strings[6], eName);
                debug.exit(16384L, debugClass, strings[6]);
            }
            throw eName;
        }

        profileName = new String(profile);

        // A null password is replaced by the characters of a fixed constant, so the field is never
        // null once the constructor completes.
        if (password == null) {
            this.password = strings[3].toCharArray();
        } else {
            this.password = password.clone();
        }

        // A null alias becomes an empty user id, which passes the 0-8 length check; a given alias
        // is upper-cased before the check, so "abc" is stored as "ABC".
        if (alias == null) {
            userId = new String("");
        } else {
            userId = new String(alias.toUpperCase());
        }

        // userId may be 0-8 length
        if (userId.length() > MAX_USER_ID_LENGTH) {
            IllegalArgumentException eUser = new IllegalArgumentException(strings[7]);

            if (debug != null) {
                debug.exception(16384L, debugClass, strings[6], eUser);
                debug.exit(16384L, debugClass, strings[6]);
            }
            throw eUser;
        }

        try {
            // Both names are encoded once here so writeRacfRecords can reuse the bytes; an unknown
            // charset is rethrown as IOException with the cause kept.
            userIdBytes = userId.getBytes(encoding);
            profileNameBytes = profileName.getBytes(encoding);

        } catch (UnsupportedEncodingException e) {
            IOException eConv = new IOException(strings[2] + e.getMessage(), e);

            if (debug != null) {
                debug.exception(16384L, debugClass, strings[6], e);
                debug.exception(16384L, debugClass, strings[6], eConv);
                debug.exit(16384L, debugClass, strings[6]);
            }
            throw eConv;
        }

        // The buffer is created and the stream opened only after every check passes, so a failed
        // constructor never leaves an open stream.
        this.buffer = new ByteArrayOutputStream();
        open = true;

        if (debug != null) {
            debug.exit(16384L, debugClass, strings[6]);
        }
    }

    /*
     * Override OutputStream.write(int)
     */
    @Override
    public void write(int b) throws IOException {
        if (debug != null) {
            Object[] msgArgs = { b };
            debug.entry(16384L, debugClass, strings[17], msgArgs);
        }

        // All three write overloads reject writes after close with the same IOException.
        if (open == false) {
            IOException e = new IOException(strings[16]);

            if (debug != null) {
                debug.exception(16384L, debugClass, strings[17], e);
                debug.exit(16384L, debugClass, strings[17]);
            }
            throw e;
        }

        buffer.write(b);

        if (debug != null) {
            debug.exit(16384L, debugClass, strings[17]);
        }
    }

    /*
     * Override OutputStream.write(byte[])
     */
    @Override
    public void write(byte[] byteA) throws IOException {
        if (debug != null) {
            // When tracing, the whole array is hex-dumped before the closed check, so large writes
            // cost extra time under debug.
            HexDumpEncoder hDE = new HexDumpEncoder();
            String bytesDump = (null == byteA) ? "" : hDE.encodeBuffer(byteA);

            Object[] msgArgs = { bytesDump };
            debug.entry(16384L, debugClass, strings[17], msgArgs);
        }

        if (open == false) {
            IOException e = new IOException(strings[16]);

            if (debug != null) {
                debug.exception(16384L, debugClass, strings[17], e);
                debug.exit(16384L, debugClass, strings[17]);
            }
            throw e;
        }
        buffer.write(byteA);
        if (debug != null) {
            debug.exit(16384L, debugClass, strings[17]);
        }
    }

    /*
     * Override OutputStream.write(byte[], int, int)
     */
    @Override
    public void write(byte[] byteA, int offset, int len) throws IOException {
        if (debug != null) {
            HexDumpEncoder hDE = new HexDumpEncoder();
            // The dump covers the whole array, not only the offset..offset+len slice that is
            // written.
            String bytesDump = (null == byteA) ? "" : hDE.encodeBuffer(byteA);

            Object[] msgArgs = { bytesDump, offset, len };
            debug.entry(16384L, debugClass, strings[17], msgArgs);
        }

        if (open == false) {
            IOException e = new IOException(strings[16]);

            if (debug != null) {
                debug.exception(16384L, debugClass, strings[17], e);
                debug.exit(16384L, debugClass, strings[17]);
            }
            throw e;
        }
        // Bounds checking of offset and len is left to ByteArrayOutputStream.
        buffer.write(byteA, offset, len);
        if (debug != null) {
            debug.exit(16384L, debugClass, strings[17]);
        }
    }

    /*
     * Override OutputStream.close()
     */
    @Override
    public void close() throws IOException {
        if (debug != null) {
            debug.entry(16384L, debugClass, strings[39]);
        }

        // Repeated calls only trace; buffered data that was never flushed is dropped, not sent to
        // RACF.
        if (open) {
            open = false;

            if (buffer != null) {
                buffer.close();
            }
        }

        if (debug != null) {

            debug.exit(16384L, debugClass, strings[39]);
        }
    }

    /*
     * Override OutputStream.flush()
     */
    @Override
    public void flush() throws IOException {
        MessageDigest messageDigest;
        String sig;
        int magic, version, certCount, keyCount, totalCount;

        if (debug != null) {
            debug.entry(16384L, debugClass, strings[18]);
        }

        // flush requires an open stream with a buffer; both failures throw IOException.
        if (open == false) {
            IOException e = new IOException(strings[16]);

            if (debug != null) {
                debug.exception(16384L, debugClass, strings[18], e);
                debug.exit(16384L, debugClass, strings[18]);
            }
            throw e;

        } else if (buffer == null) {
            IOException e = new IOException(strings[25]);

            if (debug != null) {
                debug.exception(16384L, debugClass, strings[18], e);
                debug.exit(16384L, debugClass, strings[18]);
            }
            throw e;
        }
        // An empty buffer returns without contacting RACF, so a second flush after a successful
        // one does nothing because the first reset the buffer.
        if (buffer.size() == 0) {
            if (debug != null) {
                debug.text(16384L, debugClass, strings[18], strings[21]);
                debug.exit(16384L, debugClass, strings[18]);
            }
            return;
        }

        ByteArrayInputStream bais = new ByteArrayInputStream(buffer.toByteArray());
        ObjectInputStream ois = null;

        try {
            // The digest starts primed with the password and a fixed suffix; wrapping the input in
            // a DigestInputStream makes every byte the ObjectInputStream reads update it. An
            // UnsupportedEncodingException from createDigest is already an IOException and passes
            // through unwrapped.
            messageDigest = createDigest(this.password);

        } catch (NoSuchAlgorithmException e) {
            IOException eDigest = new IOException(strings[20] + e.getMessage(), e);

            if (debug != null) {
                debug.exception(16384L, debugClass, strings[18], e);
                debug.exception(16384L, debugClass, strings[18], eDigest);
                debug.exit(16384L, debugClass, strings[18]);
            }
            throw eDigest;
        }

        try {
            // The ObjectInputStream constructor reads the serialization stream header at once, so
            // malformed data fails here and is wrapped in IOException.
            ois = new ObjectInputStream(new DigestInputStream(bais, messageDigest));
        } catch (Exception e) {
            IOException eOIS = new IOException(strings[26] + e.getMessage(), e);

            if (debug != null) {
                debug.exception(16384L, debugClass, strings[18], e);
                debug.exception(16384L, debugClass, strings[18], eOIS);
                debug.exit(16384L, debugClass, strings[18]);
            }
            throw eOIS;
        }

        // The header is read in this fixed order: signature object, magic, version, certificate
        // count, key count; any read or cast failure becomes one IOException.
        try {
            // First in the list is the signature as a String
            sig = (String) ois.readObject();

            // Next is the (hopefully) matching magic number
            magic = ois.readInt();

            // Next is the version number
            version = ois.readInt();

            // Followed by two integers, the count of certs and the count of
            // keys which are stored in the keystore
            certCount = ois.readInt();
            keyCount = ois.readInt();

            // Entries follow the header in order: first certCount certificate-only entries, then
            // keyCount entries with chains.
            totalCount = certCount + keyCount;

        } catch (Exception e) {
            IOException eRead = new IOException(strings[19] + e.getMessage(), e);

            if (debug != null) {
                debug.exception(16384L, debugClass, strings[18], e);
                debug.exception(16384L, debugClass, strings[18], eRead);
                debug.exit(16384L, debugClass, strings[18]);
            }
            throw eRead;
        }

        // Any one mismatch among magic, version or signature rejects the whole buffer before a
        // single record is built.
        if ((magic != MAGIC) || (version != FORMAT_VERSION) || (!sig.equals(signature))) {

            IOException e = new IOException(strings[23]);

            if (debug != null) {
                debug.exception(16384L, debugClass, strings[18], e);
                debug.exit(16384L, debugClass, strings[18]);
            }
            throw e;
        }

        // Every record from this flush is gathered in racfData and sent to RACF in one call at the
        // end.
        ByteArrayOutputStream racfData = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(racfData);

        // certificates collects the leading certificate of each chain entry; certsFromKeys
        // collects the remaining chain certificates for writeNewCertificates.
        Vector certificates = new Vector();
        Vector certsFromKeys = new Vector();

        // Process each entry, regardless of type (cert only or key/chain).
        for (int i = 0; i < totalCount; i++) {
            if (debug != null) {
                debug.text(16384L, debugClass, strings[18], strings[22] + i + "");
            }

            // Entries within the file are either a single cert or key and chain
            Object entryObject;

            try {
                entryObject = ois.readObject();

            } catch (Exception e) {
                IOException eRead = new IOException(strings[27] + e.getMessage(), e);

                if (debug != null) {
                    debug.exception(16384L, debugClass, strings[18], e);
                    debug.exception(16384L, debugClass, strings[18], eRead);
                    debug.exit(16384L, debugClass, strings[18]);
                }
                throw eRead;
            }

            // For example, with certCount 2 and keyCount 1, entries 0 and 1 go to writeEntry and
            // entry 2 goes to writeEntryWithChain.
            if (i < certCount) {
                writeEntry(entryObject, dos);

            } else {
                writeEntryWithChain(entryObject, dos, certificates, certsFromKeys);
            }
        }

        // Verify password if present and at least one entry present
        if ((password != null) && (totalCount != 0)) {
            // The digest now covers the password, the suffix and every byte read so far; the
            // stored digest follows the last entry and is read after digest() so its own bytes are
            // not hashed. The first differing byte throws, and since nothing has been sent yet, a
            // wrong password sends no records.
            byte computed[] = messageDigest.digest();
            byte actual[] = new byte[computed.length];
            ois.readFully(actual);
            for (int i = 0; i < computed.length; i++) {
                if (computed[i] != actual[i]) {
                    IOException e = new IOException(strings[24]);
                    if (debug != null) {
                        debug.exception(16384L, debugClass, strings[18], e);
                        debug.exit(16384L, debugClass, strings[18]);
                    }
                    throw e;
                }
            }
        }
        // Clean-up the buffer we used during object serialization.
        buffer.reset();

        // Now write certs from the certificate Vector.
        // writeNewCertificates() does not store certs more than once.
        // Total 'superceding' records written is keyCount + newCertCount.
        int newCertCount = writeNewCertificates(dos, certificates, certsFromKeys);

        writeRacfRecords(racfData, certCount, keyCount + newCertCount);

        if (debug != null) {
            debug.exit(16384L, debugClass, strings[18]);
        }
    }

    /*
     * Write RACFRecord out for given entry
     */
    private void writeEntry(Object entryObject, DataOutputStream dos) throws IOException {
        // Certificate-only entries yield a type 0x00 record that carries just the owner and alias,
        // with no certificate or key bytes.
        if (debug != null) {
            Object[] msgArgs = { entryObject, dos };
            debug.entry(16384L, debugClass, strings[40], msgArgs);
        }

        String owner = null;
        String alias = null;

        if (entryObject instanceof TrustedCertEntryRACF) {
            TrustedCertEntryRACF tce = (TrustedCertEntryRACF) entryObject;
            owner = tce.certOwner;
            alias = tce.alias;

        } else if (entryObject instanceof PrivateKeyEntryRACF) {
            PrivateKeyEntryRACF prke = (PrivateKeyEntryRACF) entryObject;
            owner = prke.certOwner;
            alias = prke.alias;

        } else {
            // Any other entry class stops the flush with an IOException.
            IOException e = new IOException(strings[41]);

            if (debug != null) {
                debug.exception(16384L, debugClass, strings[40], e);
                debug.exit(16384L, debugClass, strings[40]);
            }
            throw e;
        }

        writeRecord(dos, 0x00, owner, alias, null, null);

        if (debug != null) {
            debug.exit(16384L, debugClass, strings[40]);
        }
    }

    /**
     * Writes one record for a chain entry and queues its certificates for writeNewCertificates. A
     * trusted certificate gives a RACF_CERTAUTH record with the certificate and no key; a private
     * key gives a RACF_PERSONAL record with the first chain certificate and the decrypted key. The
     * record has an alias but no owner.
     */
    private void writeEntryWithChain(Object entryObject, DataOutputStream dos, Vector certificates,
            Vector certsFromKeys) throws IOException {
        if (debug != null) {
            Object[] msgArgs = { entryObject, dos, certificates, certsFromKeys };
            debug.entry(16384L, debugClass, strings[45], msgArgs);
        }

        byte[] encodedCert = null;
        byte[] encodedKey = null;
        int entryType = 0;
        int numCerts = 1;
        String alias = null;
        Certificate cert = null;
        Certificate[] chain = null;

        if (entryObject instanceof TrustedCertEntryRACF) {
            TrustedCertEntryRACF tce = (TrustedCertEntryRACF) entryObject;
            entryType = RACF.RACF_CERTAUTH;
            alias = tce.alias;
            cert = tce.cert;

        } else if (entryObject instanceof PrivateKeyEntryRACF) {
            PrivateKeyEntryRACF prke = (PrivateKeyEntryRACF) entryObject;
            entryType = RACF.RACF_PERSONAL;
            alias = prke.alias;
            // chain[0] is read directly, so a private key entry needs a chain of at least one
            // certificate.
            numCerts = prke.chain.length;
            cert = prke.chain[0];
            chain = prke.chain;
            // The key is decrypted with the stream's password before it is written.
            encodedKey = unwrapKey(prke.protectedKey);

        } else {
            IOException e = new IOException(strings[41]);

            if (debug != null) {
                debug.exception(16384L, debugClass, strings[45], e);
                debug.exit(16384L, debugClass, strings[45]);
            }
            throw e;
        }

        try {
            encodedCert = cert.getEncoded();

        } catch (CertificateEncodingException e) {
            IOException eEncoded = new IOException(strings[14] + e.getMessage(), e);

            if (debug != null) {
                debug.exception(16384L, debugClass, strings[45], e);
                debug.exception(16384L, debugClass, strings[45], eEncoded);
                debug.exit(16384L, debugClass, strings[45]);
            }
            throw eEncoded;
        }

        // Save the first cert of the chain that will get written in the
        // main part of the RACF data.
        certificates.add(cert);

        // Save any other certs that will get written in untagged cert
        // sections of the RACF data.
        for (int i = 1; i < numCerts; i++) {
            certsFromKeys.add(chain[i]);
        }

        // Owner is null here, so the record's owner length is 0.
        writeRecord(dos, entryType, null, alias, encodedCert, encodedKey);

        if (debug != null) {
            debug.exit(16384L, debugClass, strings[46]);
        }
    }

    private byte[] unwrapKey(byte[] wrappedKey) throws IOException {

        if (debug != null) {
            debug.entry(16384L, debugClass, strings[43], wrappedKey);
        }

        Key key;
        // The stored key is decrypted with a KeyProtector2 built from this stream's password, and
        // its encoded form is returned as the record's key bytes. Decryption or algorithm failures
        // become IOExceptions; other exceptions from parsing the encrypted data pass through
        // unchanged.
        KeyProtector2 kp = new KeyProtector2(password);
        try {
            key = kp.decryptPrivateKey(new EncryptedPrivateKeyInfo(wrappedKey));

        } catch (UnrecoverableKeyException e) {
            IOException eKey = new IOException(strings[42] + e.getMessage(), e);

            if (debug != null) {
                debug.exception(16384L, debugClass, strings[43], e);
                debug.exception(16384L, debugClass, strings[43], eKey);
                debug.exit(16384L, debugClass, strings[43]);
            }
            throw eKey;

        } catch (NoSuchAlgorithmException e) {
            IOException eKey = new IOException(strings[44] + e.getMessage(), e);

            if (debug != null) {
                debug.exception(16384L, debugClass, strings[43], e);
                debug.exception(16384L, debugClass, strings[43], eKey);
                debug.exit(16384L, debugClass, strings[43]);
            }
            throw eKey;
        }

        byte[] pkcs8key = key.getEncoded();
        if (debug != null) {
            debug.exit(16384L, debugClass, strings[43]);
        }
        return pkcs8key;
    }

    /*
     * Write new certificates used with private keys to RACF.
     */
    private int writeNewCertificates(DataOutputStream dos, Vector certificates, Vector certsFromKeys)
            throws IOException {
        if (debug != null) {
            Object[] msgArgs = { dos, certificates, certsFromKeys };
            debug.entry(16384L, debugClass, strings[15], msgArgs);
        }

        int numCertsWritten = 0;
        // Membership uses Vector.contains, which compares with equals, and each new certificate is
        // added to certificates at once. For example, with certificates [C] and certsFromKeys [A,
        // B, A], only A and B are written and 2 is returned.
        for (int i = 0; i < certsFromKeys.size(); i++) {
            if (!certificates.contains(certsFromKeys.elementAt(i))) {
                numCertsWritten++;
                certificates.add(certsFromKeys.elementAt(i));

                byte[] encodedCert = null;
                try {
                    encodedCert = ((Certificate) certsFromKeys.elementAt(i)).getEncoded();

                } catch (CertificateEncodingException e) {

                    IOException eEncoded = new IOException(strings[14] + e.getMessage(), e);

                    if (debug != null) {
                        debug.exception(16384L, debugClass, strings[15], e);
                        debug.exception(16384L, debugClass, strings[15], eEncoded);
                        debug.exit(16384L, debugClass, strings[15]);
                    }
                    throw eEncoded;
                }
                // Extra chain certificates become RACF_CERTAUTH records with no owner, alias or
                // key.
                writeRecord(dos, RACF.RACF_CERTAUTH, null, null, encodedCert, null);
            }
        }

        if (debug != null) {
            debug.exit(16384L, debugClass, strings[15], numCertsWritten);
        }
        return numCertsWritten;
    }

    /*
     * Write the un-wrapped byte array of data for a single record to the data stream.
     */
    private void writeRecord(DataOutputStream dos, int recType, String certOwner, String alias, byte[] encodedCert,
            byte[] ek) throws IOException {
        if (debug != null) {
            Object[] msgArgs = { dos, recType, certOwner, alias, encodedCert, ek };
            debug.entry(16384L, debugClass, strings[36], msgArgs);
        }
        // Each absent part has length 0 and is skipped below, so the header always describes
        // exactly the bytes that follow.
        int certOwnerLen = certOwner == null ? 00 : certOwner.length();
        int aliasLen = (alias == null) ? 00 : alias.length();
        int certLen = (encodedCert == null) ? 00 : encodedCert.length;
        int ekLen = (ek == null) ? 00 : ek.length;

        if (debug != null) {
            String str;
            str = strings[35] + alias + strings[30] + recType + strings[33] + certOwner + strings[31] + certOwnerLen
                    + strings[29] + aliasLen + strings[38] + certLen + strings[37] + ekLen + "";
            debug.text(16384L, debugClass, strings[36], str);
        }

        // Write the length of each piece which make-up the un-wrapped record
        dos.writeInt(recType);
        dos.writeInt(certOwnerLen);
        dos.writeInt(aliasLen);
        dos.writeInt(certLen);
        dos.writeInt(ekLen);

        // Write Certificate Owner if present (certOwnerLen > 00)
        if (certOwnerLen > 0) {
            try {
                // The byte count written is the character count, matching the length field written
                // above.
                dos.write(certOwner.getBytes(encoding), 0, certOwner.length());
            } catch (UnsupportedEncodingException e) {
                IOException eConv = new IOException(strings[32] + certOwner + strings[34] + e.getMessage());

                if (debug != null) {
                    debug.exception(16384L, debugClass, strings[36], e);
                    debug.exception(16384L, debugClass, strings[36], eConv);
                    debug.exit(16384L, debugClass, strings[36]);
                }
                throw eConv;
            }
        }

        // Write Alias if present (aliasLen > 00)
        if (aliasLen > 0) {
            try {
                // Same as the owner: the alias byte count is taken from its character count.
                dos.write(alias.getBytes(encoding), 0, alias.length());

            } catch (UnsupportedEncodingException e) {
                IOException eConv = new IOException(strings[28] + alias + strings[34] + e.getMessage());

                if (debug != null) {
                    debug.exception(16384L, debugClass, strings[36], e);
                    debug.exception(16384L, debugClass, strings[36], eConv);
                    debug.exit(16384L, debugClass, strings[36]);
                }
                throw eConv;
            }
        }

        // Write Certificate encoded data if present (certLen > 00)
        if (certLen > 0) {
            dos.write(encodedCert, 0, encodedCert.length);
        }

        // Write Encrypted key if present (ekLen > 00)
        if (ekLen > 0) {
            dos.write(ek, 0, ekLen);
        }

        if (debug != null) {
            debug.exit(16384L, debugClass, strings[36]);
        }

    }

    /**
     * Sends all gathered records to RACF under the encoded user id and profile name, together with
     * the plain-certificate count and the superseding-record count. Any exception from putRecords
     * becomes an IOException with the cause kept. Afterwards checkResults inspects the returned
     * results, and anything it throws passes through unchanged.
     */
    private void writeRacfRecords(ByteArrayOutputStream racfData, int certCount, int numSuperceding) throws IOException {
        if (debug != null) {
            Object[] msgArgs = { racfData, certCount, numSuperceding };
            debug.entry(16384L, debugClass, strings[1], msgArgs);
        }

        RACFResults results = new RACFResults();
        RACF racf = new RACF();
        // RACF-side debugging is turned on only when this class is tracing.
        if (debug != null) {
            racf.setDebug(true);
        }

        try {
            racf.putRecords(results, userIdBytes, profileNameBytes, certCount, numSuperceding, racfData.toByteArray());

        } catch (Exception e) {
            IOException eRacf = new IOException(strings[0] + e.getMessage(), e);

            if (debug != null) {
                debug.exception(16384L, debugClass, strings[1], e);
                debug.exception(16384L, debugClass, strings[1], eRacf);
                debug.exit(16384L, debugClass, strings[1]);
            }
            throw eRacf;
        }

        // Check the results returned by RACF
        results.checkResults();

        if (debug != null) {
            debug.exit(16384L, debugClass, strings[1]);
        }
    }

    /**
     * Create a MessageDigest message digest from the specified password.
     */
    private MessageDigest createDigest(char[] password) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        if (debug != null) {
            debug.entry(16384L, debugClass, strings[13]);
        }

        // Attempt to use the preferred provider first, but fall-back on
        // the default provider if it is not available.
        MessageDigest messageDigest;
        // The named provider is tried first; if it is missing, any provider with the algorithm is
        // used, and a missing algorithm propagates as NoSuchAlgorithmException.
        try {
            messageDigest = MessageDigest.getInstance(strings[11], strings[10]);

        } catch (NoSuchProviderException ne) {
            messageDigest = MessageDigest.getInstance(strings[11]);
        }
        // The digest employed is the 2 byte unicode of the
        // password string. However, simply using String.getBytes()
        // instead of the above will lop off the upper byte of each
        // 2 byte characters.

        // Create a 2 byte array of the password
        byte[] b = new byte[password.length * 2];
        int index = 0;
        for (int i = 0; i < password.length; i++) {
            b[index++] = (byte) (password[i] >> 8);
            b[index++] = (byte) password[i];
        }
        messageDigest.update(b);

        // Wipe-out the 2 byte array.
        for (int i = 0; i < b.length; i++) {
            b[i] = 0;
        }
        b = null;

        // Append the additional bytes
        b = strings[12].getBytes(strings[9]);
        messageDigest.update(b);
        if (debug != null) {
            debug.exit(16384L, debugClass, strings[13], messageDigest);
        }
        return messageDigest;
    }

    /**
     * Turns the string into a char array; when it has fewer than two characters, its first char is
     * XORed with 0x75 before decoding.
     */
    private static char[] toXorChars(String s) {
        char[] a = s.toCharArray();
        if (a.length < 2) {
            a[0] ^= 0x75;
        }
        return a;
    }

    /**
     * Changes the array in place from its last char back to the first, XORing each char with a key
     * picked by its index mod 5 (0x0a, 0x04, 0x04, 0x50, then 0x75); for example, index 5 uses
     * 0x0a and index 4 uses 0x75. The result is interned, so equal decoded strings share one
     * instance.
     */
    private static String xorDecode(char[] c) {
        int i = c.length;
        for (; 0 < i;) {
            switch ((i - 1) % 5) {
            case 0:
                c[i - 1] ^= 0x0a;
                break;
            case 1:
                c[i - 1] ^= 0x04;
                break;
            case 2:
                c[i - 1] ^= 0x04;
                break;
            case 3:
                c[i - 1] ^= 0x50;
                break;
            default:
                c[i - 1] ^= 0x75;
                break;
            }
            --i;
        }
        return new String(c).intern();
    }
}
