// Stands in for the outside runtime's class com.ibm.security.pkcs8.PrivateKeyInfo: a private key in the PKCS#8 encoding.
package com.ibm.security.pkcs8;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

public class PrivateKeyInfo implements PrivateKey {

    private static final long serialVersionUID = 1L;

    /** The key's algorithm identifier. */
    protected AlgorithmId algid;
    /** The key bits: the contents of the privateKey OCTET STRING. */
    protected byte[] key;
    private byte[] attributes;
    private byte[] encodedKey;

    public PrivateKeyInfo() {
    }

    public PrivateKeyInfo(byte[] encoded) throws IOException {
        decode(encoded);
    }

    /** attributes: the encoded [0] attributes, or null. */
    public PrivateKeyInfo(AlgorithmId algid, byte[] key, byte[] attributes) throws IOException {
        this.algid = algid;
        this.key = key.clone();
        this.attributes = attributes;
        encode();
    }

    public AlgorithmId getAlgorithmId() {
        return algid;
    }

    public byte[] getKeyBytes() {
        return key.clone();
    }

    /** The key made from the encoding by the provider's KeyFactory of the key's algorithm. */
    public static Key parseKey(DerValue val, String provider) throws IOException {
        byte[] encoded = val.toByteArray();
        try {
            return KeyFactory.getInstance(new PrivateKeyInfo(encoded).getAlgorithm(), provider)
                .generatePrivate(new PKCS8EncodedKeySpec(encoded));
        } catch (GeneralSecurityException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** Builds SEQUENCE { INTEGER 0, algid, OCTET STRING key, [0] attributes OPTIONAL }. */
    protected void encode() throws IOException {
        DerOutputStream tmp = new DerOutputStream();
        tmp.putInteger(BigInteger.ZERO);
        algid.encode(tmp);
        tmp.putOctetString(key);
        if (attributes != null)
            tmp.writeBytes(attributes);
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.tag_Sequence, tmp);
        encodedKey = out.toByteArray();
    }

    /** Reads algid and key from a PKCS#8 PrivateKeyInfo, then the subclass's key bits. */
    protected void decode(byte[] encoded) throws IOException {
        DerValue val = new DerValue(encoded);
        if (val.getTag() != DerValue.tag_Sequence)
            throw new IOException("not a PKCS#8 PrivateKeyInfo");
        DerInputStream in = val.getData();
        if (in.getInteger().signum() != 0)
            throw new IOException("unknown PKCS#8 version");
        algid = AlgorithmId.parse(in.getDerValue());
        key = in.getOctetString();
        if (in.available() != 0) {
            DerValue attrs = in.getDerValue();
            if (attrs.getTag() != (byte) 0xa0 || in.available() != 0)
                throw new IOException("data after the private key");
            attributes = attrs.toByteArray();
        }
        encodedKey = encoded.clone();
        parseKeyBits();
    }

    /** Reads the algorithm-specific key from the key bits. */
    protected void parseKeyBits() throws IOException {
    }

    public String getAlgorithm() {
        return algid.getName();
    }

    public String getFormat() {
        return "PKCS#8";
    }

    public byte[] getEncoded() {
        return encodedKey == null ? null : encodedKey.clone();
    }
}
