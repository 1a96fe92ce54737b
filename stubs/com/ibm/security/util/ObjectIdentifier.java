// Stands in for the outside runtime's class com.ibm.security.util.ObjectIdentifier: an ASN.1 object identifier.
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class ObjectIdentifier implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String dotted;

    /** From the dotted form, e.g. "1.2.840.10040.4.1". */
    public ObjectIdentifier(String dotted) {
        if (!dotted.matches("[0-2](\\.(0|[1-9][0-9]{0,17}))+"))
            throw new IllegalArgumentException("not an object identifier: " + dotted);
        this.dotted = dotted;
        if (dotted.charAt(0) != '2' && Long.parseLong(dotted.split("\\.")[1]) > 39)
            throw new IllegalArgumentException("not an object identifier: " + dotted);
    }

    /** From the contents of a DER OBJECT IDENTIFIER. */
    ObjectIdentifier(byte[] content) throws IOException {
        if (content.length == 0 || content[content.length - 1] < 0)
            throw new IOException("bad DER OBJECT IDENTIFIER");
        StringBuilder sb = new StringBuilder();
        long value = 0;
        for (byte b : content) {
            if (value > (Long.MAX_VALUE >>> 7))
                throw new IOException("DER OBJECT IDENTIFIER arc too large");
            value = (value << 7) | (b & 0x7f);
            if (b < 0)
                continue;
            if (sb.length() == 0) {
                int first = value < 80 ? (int) (value / 40) : 2;
                sb.append(first).append('.').append(value - 40 * first);
            } else {
                sb.append('.').append(value);
            }
            value = 0;
        }
        dotted = sb.toString();
    }

    /** The contents of its DER encoding. */
    byte[] encode() {
        String[] arcs = dotted.split("\\.");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 1; i < arcs.length; i++) {
            long value = Long.parseLong(arcs[i]) + (i == 1 ? 40 * Long.parseLong(arcs[0]) : 0);
            int shift = 0;
            while (shift < 63 && (value >>> (shift + 7)) != 0)
                shift += 7;
            for (; shift > 0; shift -= 7)
                out.write((int) (value >>> shift) | 0x80);
            out.write((int) value & 0x7f);
        }
        return out.toByteArray();
    }

    @Override
    public String toString() {
        return dotted;
    }
}
