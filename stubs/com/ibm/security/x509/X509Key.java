// Stands in for the outside runtime's class com.ibm.security.x509.X509Key: a public key in the X.509 SubjectPublicKeyInfo encoding.
package com.ibm.security.x509;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.PublicKey;

public class X509Key implements PublicKey {

    private static final long serialVersionUID = 1L;

    /** The key's algorithm identifier. */
    protected AlgorithmId algid;
    /** The key bits: the contents of the subjectPublicKey BIT STRING. */
    protected byte[] key;
    private byte[] encodedKey;

    public X509Key() {
    }

    /** Builds SEQUENCE { algid, BIT STRING key }. */
    protected void encode() throws IOException {
        DerOutputStream tmp = new DerOutputStream();
        algid.encode(tmp);
        tmp.putBitString(key);
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.tag_Sequence, tmp);
        encodedKey = out.toByteArray();
    }

    /** Reads algid and key from a SubjectPublicKeyInfo, then the subclass's key bits. */
    protected void decode(byte[] encoded) throws InvalidKeyException {
        try {
            DerValue val = new DerValue(encoded);
            if (val.getTag() != DerValue.tag_Sequence)
                throw new InvalidKeyException("not a SubjectPublicKeyInfo");
            algid = AlgorithmId.parse(val.getData().getDerValue());
            key = val.getData().getDerValue().getBitString();
            if (val.getData().available() != 0)
                throw new InvalidKeyException("data after the public key");
            parseKeyBits();
        } catch (IOException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
        encodedKey = encoded.clone();
    }

    /** Reads the algorithm-specific key from the key bits. */
    protected void parseKeyBits() throws IOException, InvalidKeyException {
    }

    public String getAlgorithm() {
        return algid.getName();
    }

    public String getFormat() {
        return "X.509";
    }

    public byte[] getEncoded() {
        return encodedKey == null ? null : encodedKey.clone();
    }
}
