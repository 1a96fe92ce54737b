// Stands in for the outside runtime's class com.ibm.security.util.DerOutputStream: writes DER values one after another.
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

public class DerOutputStream extends ByteArrayOutputStream {

    private static final String PRINTABLE =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789 '()+,-./:=?";

    public DerOutputStream() {
    }

    public DerOutputStream(int size) {
        super(size);
    }

    public void putInteger(BigInteger i) {
        putValue(DerValue.tag_Integer, i.toByteArray());
    }

    public void putOctetString(byte[] octets) {
        putValue((byte) 0x04, octets);
    }

    /** A BIT STRING of whole bytes. */
    public void putBitString(byte[] bits) {
        byte[] content = new byte[bits.length + 1];
        System.arraycopy(bits, 0, content, 1, bits.length);
        putValue((byte) 0x03, content);
    }

    public void putPrintableString(String s) throws IOException {
        for (int i = 0; i < s.length(); i++)
            if (PRINTABLE.indexOf(s.charAt(i)) < 0)
                throw new IOException("not a PrintableString: " + s);
        putValue((byte) 0x13, s.getBytes(StandardCharsets.US_ASCII));
    }

    public void putOID(ObjectIdentifier oid) {
        putValue((byte) 0x06, oid.encode());
    }

    /** A SEQUENCE of the values' encodings. */
    public void putSequence(DerValue[] values) throws IOException {
        DerOutputStream seq = new DerOutputStream();
        for (DerValue value : values)
            seq.writeBytes(value.toByteArray());
        write(DerValue.tag_Sequence, seq);
    }

    /** A value of the given tag whose contents are the other stream's bytes. */
    public void write(byte tag, DerOutputStream content) {
        putValue(tag, content.toByteArray());
    }

    void putValue(byte tag, byte[] content) {
        write(tag);
        int len = content.length;
        if (len < 0x80) {
            write(len);
        } else {
            int n = len > 0xffffff ? 4 : len > 0xffff ? 3 : len > 0xff ? 2 : 1;
            write(0x80 | n);
            for (int i = n - 1; i >= 0; i--)
                write(len >>> (8 * i));
        }
        writeBytes(content);
    }
}
