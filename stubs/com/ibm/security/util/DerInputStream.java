// Stands in for the outside runtime's class com.ibm.security.util.DerInputStream: a cursor over a run of DER values.
package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DerInputStream {

    private final byte[] buf;
    private final int start;
    private final int end;
    private int pos;

    public DerInputStream(byte[] data) throws IOException {
        this(data, 0, data.length);
    }

    DerInputStream(byte[] buf, int start, int end) {
        this.buf = buf;
        this.start = start;
        this.end = end;
        this.pos = start;
    }

    public BigInteger getInteger() throws IOException {
        return getDerValue().getInteger();
    }

    public byte[] getOctetString() throws IOException {
        return getDerValue().getOctetString();
    }

    /** The elements of the next value, a SEQUENCE. */
    public DerValue[] getSequence(int sizeHint) throws IOException {
        DerInputStream in = getDerValue().toDerInputStream();
        List<DerValue> values = new ArrayList<>(sizeHint);
        while (in.available() > 0)
            values.add(in.getDerValue());
        return values.toArray(new DerValue[0]);
    }

    /** The next value, of any tag (single-byte tags, definite lengths). */
    public DerValue getDerValue() throws IOException {
        if (end - pos < 2)
            throw new IOException("no DER value left");
        byte tag = buf[pos];
        if ((tag & 0x1f) == 0x1f)
            throw new IOException("multi-byte DER tag");
        int p = pos + 1;
        int len = buf[p++] & 0xff;
        if (len > 0x7f) {
            int n = len & 0x7f;
            if (n == 0 || n > 4 || n > end - p)
                throw new IOException("bad DER length");
            for (len = 0; n > 0; n--)
                len = (len << 8) | (buf[p++] & 0xff);
        }
        if (len < 0 || len > end - p)
            throw new IOException("DER value runs past the end of the data");
        pos = p + len;
        return new DerValue(tag, Arrays.copyOfRange(buf, p, pos));
    }

    public int available() {
        return end - pos;
    }

    public void reset() {
        pos = start;
    }
}
