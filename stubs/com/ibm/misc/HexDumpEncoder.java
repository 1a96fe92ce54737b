// Stands in for the outside runtime's class com.ibm.misc.HexDumpEncoder: a plain hex dump.
package com.ibm.misc;

public class HexDumpEncoder {

    /** Lines of offset, up to 16 bytes in hex, and those bytes as printable ASCII. */
    public String encodeBuffer(byte[] buf) {
        StringBuilder out = new StringBuilder();
        for (int line = 0; line < buf.length; line += 16) {
            StringBuilder ascii = new StringBuilder();
            out.append(String.format("%04X:", line));
            for (int i = line; i < line + 16; i++) {
                if (i < buf.length) {
                    out.append(String.format(" %02X", buf[i] & 0xff));
                    ascii.append(buf[i] >= 0x20 && buf[i] < 0x7f ? (char) buf[i] : '.');
                } else {
                    out.append("   ");
                }
            }
            out.append("  ").append(ascii).append('\n');
        }
        return out.toString();
    }
}
