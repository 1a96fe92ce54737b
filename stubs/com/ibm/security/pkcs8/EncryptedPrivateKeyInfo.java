// Stands in for the outside runtime's class com.ibm.security.pkcs8.EncryptedPrivateKeyInfo: a password-encrypted PKCS#8 key.
package com.ibm.security.pkcs8;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.security.Provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;

public class EncryptedPrivateKeyInfo {

    private static final Provider BC = new BouncyCastleProvider();

    private final AlgorithmId algid;
    private final byte[] encryptedData;

    /** Reads SEQUENCE { AlgorithmIdentifier, OCTET STRING }. */
    public EncryptedPrivateKeyInfo(byte[] encoded) throws IOException {
        DerValue val = new DerValue(encoded);
        if (val.getTag() != DerValue.tag_Sequence)
            throw new IOException("not an EncryptedPrivateKeyInfo");
        algid = AlgorithmId.parse(val.getData().getDerValue());
        encryptedData = val.getData().getOctetString();
        if (val.getData().available() != 0)
            throw new IOException("data after the encrypted key");
    }

    public EncryptedPrivateKeyInfo(AlgorithmId algid, byte[] encryptedData) {
        this.algid = algid;
        this.encryptedData = encryptedData.clone();
    }

    /** The PKCS#8 encoding of the key, decrypted (PKCS#5 or PKCS#12 password-based encryption) through BouncyCastle. */
    public byte[] decrypt(char[] password) throws Exception {
        return new PKCS8EncryptedPrivateKeyInfo(encode())
            .decryptPrivateKeyInfo(new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(BC).build(password)).getEncoded();
    }

    public byte[] encode() throws IOException {
        DerOutputStream tmp = new DerOutputStream();
        algid.encode(tmp);
        tmp.putOctetString(encryptedData);
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.tag_Sequence, tmp);
        return out.toByteArray();
    }

    public AlgorithmId getAlgorithmId() {
        return algid;
    }

    public byte[] getEncryptedData() {
        return encryptedData.clone();
    }
}
