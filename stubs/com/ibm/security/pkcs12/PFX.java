// Stands in for the outside runtime's class com.ibm.security.pkcs12.PFX: a PKCS#12 file, read and written through BouncyCastle.
package com.ibm.security.pkcs12;

import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.CertBag;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SafeBag;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.bc.BcDefaultDigestProvider;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagFactory;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilderProvider;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;

public class PFX {

    private static final Provider BC = new BouncyCastleProvider();

    private PKCS12PfxPdu pdu;
    /** Bags written as they are: the shrouded keys, encrypted already. */
    private final List<PKCS12SafeBag> plainBags = new ArrayList<>();
    /** Bags that protect encrypts: certificates and plain keys. */
    private final List<PKCS12SafeBag> protectedBags = new ArrayList<>();

    public PFX() {
    }

    public PFX(byte[] encoded) throws IOException {
        pdu = new PKCS12PfxPdu(encoded);
    }

    public boolean verifyMac(char[] password) {
        try {
            return pdu.hasMac()
                && pdu.isMacValid(new BcPKCS12MacCalculatorBuilderProvider(BcDefaultDigestProvider.INSTANCE), password);
        } catch (PKCSException e) {
            return false;
        }
    }

    public String[] getFriendlyNames(char[] password) throws PKCSException {
        return bags(password, null, bag -> true).stream().map(PFX::friendlyName).filter(Objects::nonNull).distinct()
            .toArray(String[]::new);
    }

    public Certificate[] getCertificates(char[] password) throws PKCSException, CertificateException {
        return certificates(password, bag -> true);
    }

    public Certificate[] getCertificatesByFriendlyName(char[] password, String friendlyName)
        throws PKCSException, CertificateException {
        return certificates(password, bag -> friendlyName.equals(friendlyName(bag)));
    }

    /** The certificates with this local key id, or null when there is none. */
    public Certificate[] getCertificatesByLocalKeyId(char[] password, byte[] localKeyId)
        throws PKCSException, CertificateException {
        Certificate[] certs = certificates(password, bag -> Arrays.equals(localKeyId, localKeyId(bag)));
        return certs.length == 0 ? null : certs;
    }

    public PrivateKeyInfo[] getPrivateKeys(char[] password) throws PKCSException, IOException {
        return privateKeys(password, bag -> true);
    }

    public PrivateKeyInfo[] getPrivateKeysByFriendlyName(char[] password, String friendlyName)
        throws PKCSException, IOException {
        return privateKeys(password, bag -> friendlyName.equals(friendlyName(bag)));
    }

    public EncryptedPrivateKeyInfo[] getShroudedKeys(char[] password) throws PKCSException, IOException {
        return shroudedKeys(password, bag -> true);
    }

    public EncryptedPrivateKeyInfo[] getShroudedKeysByFriendlyName(char[] password, String friendlyName)
        throws PKCSException, IOException {
        return shroudedKeys(password, bag -> friendlyName.equals(friendlyName(bag)));
    }

    public byte[] getLocalKeyIdOfPrivateKey(PrivateKeyInfo key, char[] password) throws PKCSException, IOException {
        return localKeyId(first(password, PKCSObjectIdentifiers.keyBag, key.getEncoded()));
    }

    public byte[] getLocalKeyIdOfShroudedKey(EncryptedPrivateKeyInfo key, char[] password)
        throws PKCSException, IOException {
        return localKeyId(first(password, PKCSObjectIdentifiers.pkcs8ShroudedKeyBag, key.encode()));
    }

    public String getFriendlyNameOfShroudedKey(EncryptedPrivateKeyInfo key, char[] password)
        throws PKCSException, IOException {
        return friendlyName(first(password, PKCSObjectIdentifiers.pkcs8ShroudedKeyBag, key.encode()));
    }

    public void addShroudedKey(EncryptedPrivateKeyInfo key, String friendlyName, byte[] localKeyId) throws IOException {
        plainBags.add(bag(PKCSObjectIdentifiers.pkcs8ShroudedKeyBag, ASN1Primitive.fromByteArray(key.encode()),
            friendlyName, localKeyId));
    }

    public void addPrivateKey(PrivateKey key, String friendlyName, byte[] localKeyId) throws IOException {
        protectedBags.add(bag(PKCSObjectIdentifiers.keyBag, ASN1Primitive.fromByteArray(key.getEncoded()),
            friendlyName, localKeyId));
    }

    public void addCertificate(Certificate cert, String friendlyName, byte[] localKeyId) throws CertificateException {
        protectedBags.add(bag(PKCSObjectIdentifiers.certBag,
            new CertBag(PKCSObjectIdentifiers.x509Certificate, new DEROctetString(cert.getEncoded())),
            friendlyName, localKeyId));
    }

    /**
     * Encrypts the certificates and plain keys (PBES2, AES-256) and adds an HMAC-SHA256 MAC, both from the
     * password. The empty algorithm name stands for these defaults.
     */
    public void protect(String algorithm, char[] password) throws Exception {
        if (!algorithm.isEmpty())
            throw new IllegalArgumentException("unknown protection algorithm: " + algorithm);
        PKCS12PfxPduBuilder builder = new PKCS12PfxPduBuilder();
        for (PKCS12SafeBag bag : plainBags)
            builder.addData(bag);
        if (!protectedBags.isEmpty())
            builder.addEncryptedData(
                new JcePKCSPBEOutputEncryptorBuilder(NISTObjectIdentifiers.id_aes256_CBC).setProvider(BC).build(password),
                protectedBags.toArray(new PKCS12SafeBag[0]));
        pdu = builder.build(new BcPKCS12MacCalculatorBuilder(new SHA256Digest(),
            new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE)), password);
    }

    public void encode(OutputStream out) throws IOException {
        out.write(pdu.getEncoded(ASN1Encoding.DER));
    }

    /** The bags of the type (null: any) that the predicate takes, decrypting encrypted contents with the password. */
    private List<PKCS12SafeBag> bags(char[] password, ASN1ObjectIdentifier type, Predicate<PKCS12SafeBag> which)
        throws PKCSException {
        List<PKCS12SafeBag> found = new ArrayList<>();
        for (ContentInfo info : pdu.getContentInfos()) {
            PKCS12SafeBagFactory factory = info.getContentType().equals(PKCSObjectIdentifiers.encryptedData)
                ? new PKCS12SafeBagFactory(info, new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(BC).build(password))
                : new PKCS12SafeBagFactory(info);
            for (PKCS12SafeBag bag : factory.getSafeBags())
                if ((type == null || bag.getType().equals(type)) && which.test(bag))
                    found.add(bag);
        }
        return found;
    }

    private PKCS12SafeBag first(char[] password, ASN1ObjectIdentifier type, byte[] encoded)
        throws PKCSException, IOException {
        ASN1Primitive value = ASN1Primitive.fromByteArray(encoded);
        List<PKCS12SafeBag> found = bags(password, type, bag -> bag.toASN1Structure().getBagValue().toASN1Primitive().equals(value));
        return found.isEmpty() ? null : found.get(0);
    }

    private Certificate[] certificates(char[] password, Predicate<PKCS12SafeBag> which)
        throws PKCSException, CertificateException {
        List<Certificate> certs = new ArrayList<>();
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        for (PKCS12SafeBag bag : bags(password, PKCSObjectIdentifiers.certBag, which))
            if (bag.getBagValue() instanceof X509CertificateHolder)
                try {
                    certs.add(factory.generateCertificate(
                        new ByteArrayInputStream(((X509CertificateHolder) bag.getBagValue()).getEncoded())));
                } catch (IOException e) {
                    throw new CertificateException(e);
                }
        return certs.toArray(new Certificate[0]);
    }

    private PrivateKeyInfo[] privateKeys(char[] password, Predicate<PKCS12SafeBag> which)
        throws PKCSException, IOException {
        List<PrivateKeyInfo> keys = new ArrayList<>();
        for (PKCS12SafeBag bag : bags(password, PKCSObjectIdentifiers.keyBag, which))
            keys.add(new PrivateKeyInfo(bag.toASN1Structure().getBagValue().toASN1Primitive().getEncoded(ASN1Encoding.DER)));
        return keys.toArray(new PrivateKeyInfo[0]);
    }

    private EncryptedPrivateKeyInfo[] shroudedKeys(char[] password, Predicate<PKCS12SafeBag> which)
        throws PKCSException, IOException {
        List<EncryptedPrivateKeyInfo> keys = new ArrayList<>();
        for (PKCS12SafeBag bag : bags(password, PKCSObjectIdentifiers.pkcs8ShroudedKeyBag, which))
            keys.add(new EncryptedPrivateKeyInfo(
                bag.toASN1Structure().getBagValue().toASN1Primitive().getEncoded(ASN1Encoding.DER)));
        return keys.toArray(new EncryptedPrivateKeyInfo[0]);
    }

    private static PKCS12SafeBag bag(ASN1ObjectIdentifier type, ASN1Encodable value, String friendlyName,
        byte[] localKeyId) {
        ASN1EncodableVector attributes = new ASN1EncodableVector();
        if (friendlyName != null)
            attributes.add(new Attribute(PKCS12SafeBag.friendlyNameAttribute, new DERSet(new DERBMPString(friendlyName))));
        if (localKeyId != null)
            attributes.add(new Attribute(PKCS12SafeBag.localKeyIdAttribute, new DERSet(new DEROctetString(localKeyId))));
        return new PKCS12SafeBag(new SafeBag(type, value, attributes.size() == 0 ? null : new DERSet(attributes)));
    }

    private static ASN1Encodable attribute(PKCS12SafeBag bag, ASN1ObjectIdentifier type) {
        if (bag != null && bag.getAttributes() != null)
            for (Attribute attribute : bag.getAttributes())
                if (attribute.getAttrType().equals(type))
                    return attribute.getAttrValues().getObjectAt(0);
        return null;
    }

    private static String friendlyName(PKCS12SafeBag bag) {
        ASN1Encodable value = attribute(bag, PKCS12SafeBag.friendlyNameAttribute);
        return value instanceof ASN1String ? ((ASN1String) value).getString() : null;
    }

    private static byte[] localKeyId(PKCS12SafeBag bag) {
        ASN1Encodable value = attribute(bag, PKCS12SafeBag.localKeyIdAttribute);
        return value == null ? null : ASN1OctetString.getInstance(value).getOctets();
    }
}
