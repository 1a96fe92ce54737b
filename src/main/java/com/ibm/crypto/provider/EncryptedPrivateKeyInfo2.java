/*
 * Parses or builds a DER SEQUENCE holding an algorithm identifier followed by an octet string of
 * encrypted key bytes. The byte-array constructor checks that layout and keeps a copy of its
 * input. The other constructor leaves the encoding empty, so getEncoded builds it on first use and
 * caches it. equals and hashCode both work on those encoded bytes, so they agree.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.util.Arrays;

class EncryptedPrivateKeyInfo2 {

    private AlgorithmId algorithmId;
    private byte[] encryptedData;
    private byte[] encoded;

    public EncryptedPrivateKeyInfo2(byte[] encoded)
                                throws IOException
    {
        if (encoded == null)
            throw new IllegalArgumentException(strings[2]);

        // check private key syntax
        DerValue val = new DerValue(encoded);
        // Only a SEQUENCE is accepted, before any field is read.
        if (val.getTag() != DerValue.tag_Sequence)
            throw new IOException(strings[0]);
        // Fields come from one data stream in order: the algorithm id first, then the octet
        // string.
        this.algorithmId
            = AlgorithmId.parse(val.getData().getDerValue());
        this.encryptedData = val.getData().getOctetString();
        // Any bytes left after the octet string make the input invalid.
        if (val.getData().available() != 0)
            throw new IOException(strings[1]);
        // A copy is kept, so later changes to the caller's array cannot alter the cached encoding.
        this.encoded = encoded.clone();
    }

    public EncryptedPrivateKeyInfo2(AlgorithmId algid, byte[] encryptedData) {
        // The algorithm id is stored as given, and the encoding stays null until getEncoded builds
        // it.
        this.algorithmId = algid;
        this.encryptedData = encryptedData.clone();
    }

    public AlgorithmId getAlgorithmId() {
        return this.algorithmId;
    }

    public byte[] getEncryptedData() {
        return this.encryptedData.clone();
    }

    public byte[] getEncoded()
                throws IOException
    {
        if (this.encoded != null)
            return this.encoded.clone();
        DerOutputStream out = new DerOutputStream();
        DerOutputStream tmp = new DerOutputStream();
        // The write order matches the parse order in the first constructor, and tmp is then
        // wrapped as a SEQUENCE.
        this.algorithmId.encode(tmp);
        tmp.putOctetString(this.encryptedData);
        out.write(DerValue.tag_Sequence, tmp);
        this.encoded = out.toByteArray();
        return this.encoded.clone();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof EncryptedPrivateKeyInfo2)) {
            return false;
        }
        try {
            byte thisEncoded[] = this.getEncoded();
            byte thatEncoded[] = ((EncryptedPrivateKeyInfo2)obj).getEncoded();
            // If either side fails to encode, the catch below treats the objects as unequal.
            if (thisEncoded.length != thatEncoded.length)
                return false;
            for (int i = 0; i < thisEncoded.length; i++) {
                if (thisEncoded[i] != thatEncoded[i])
                    return false;
            }
        } catch (IOException ioe) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        try {
            // Hashes the same bytes that equals compares, and falls back to 0 if encoding fails.
            return Arrays.hashCode(this.getEncoded());
        } catch (IOException ioe) {
            return 0;
        }
    }

    /*
     * Reverses the XOR obfuscation of the string literals.
     */
    private static String decode(String s) {
        // Each character is XORed with one of five keys chosen by its index modulo 5, so index 7
        // uses the key for remainder 2.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 8;
                    break;
                case 1:
                    key = 46;
                    break;
                case 2:
                    key = 23;
                    break;
                case 3:
                    key = 120;
                    break;
                default:
                    key = 43;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private static final String[] strings = {/* 0 */ decode(""),
/* 1 */ decode(""),
/* 2 */ decode(""),

};
}
