// Stands in for the outside runtime's class com.ibm.security.util.DerValue: one DER tag-length-value.
package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class DerValue {

    public static final byte tag_Integer = 0x02;
    public static final byte tag_Sequence = 0x30;

    private final byte tag;
    private final byte[] content;
    private DerInputStream data;

    /** Parses exactly one DER value. */
    public DerValue(byte[] encoded) throws IOException {
        DerInputStream in = new DerInputStream(encoded);
        DerValue value = in.getDerValue();
        if (in.available() != 0)
            throw new IOException("data after the DER value");
        tag = value.tag;
        content = value.content;
    }

    /** A value from its tag and its already encoded contents. */
    public DerValue(byte tag, byte[] content) {
        this.tag = tag;
        this.content = content;
    }

    public byte getTag() {
        return tag;
    }

    /** The one cursor over the contents: each call answers the same stream. */
    public DerInputStream getData() {
        if (data == null)
            data = new DerInputStream(content, 0, content.length);
        return data;
    }

    public DerInputStream toDerInputStream() throws IOException {
        expect(tag_Sequence);
        return getData();
    }

    public BigInteger getInteger() throws IOException {
        expect(tag_Integer);
        if (content.length == 0)
            throw new IOException("empty DER INTEGER");
        return new BigInteger(content);
    }

    public ObjectIdentifier getOID() throws IOException {
        expect((byte) 0x06);
        return new ObjectIdentifier(content);
    }

    public String getPrintableString() throws IOException {
        expect((byte) 0x13);
        return new String(content, StandardCharsets.US_ASCII);
    }

    /** The bytes of a BIT STRING that has no unused bits. */
    public byte[] getBitString() throws IOException {
        expect((byte) 0x03);
        if (content.length == 0 || content[0] != 0)
            throw new IOException("DER BIT STRING with unused bits");
        return Arrays.copyOfRange(content, 1, content.length);
    }

    byte[] getOctetString() throws IOException {
        expect((byte) 0x04);
        return content.clone();
    }

    public byte[] toByteArray() throws IOException {
        DerOutputStream out = new DerOutputStream();
        out.putValue(tag, content);
        return out.toByteArray();
    }

    private void expect(byte expected) throws IOException {
        if (tag != expected)
            throw new IOException("DER tag " + expected + " expected, found " + tag);
    }
}
