/*
 * Turns a binary results record from a RACF keyring service call into either a normal return or an
 * IOException with a readable message. checkResults reads four big-endian ints (caller function,
 * SAF call return code, SAF return code, RACF return code) from resultsBytes. It picks a message
 * from the string table by the return-code triple, lets function-specific tables override that
 * choice, and appends the userid and alias converted from EBCDIC by zByteArrayToString. All
 * message, class-name and code-page text comes from the table built in the static initializer
 * through prepareChars and xorDecode, and tracing goes to the shared Debug instance only when one
 * exists.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class RACFResults {
    /**
     * Results record of at least 16 bytes; null makes checkResults return at once without
     * reporting anything.
     */
    private byte[] resultsBytes = null;
    /**
     * EBCDIC-encoded identity bytes; when null, the matching segment is left out of the error
     * message entirely.
     */
    private byte[] useridBytes = null;
    private byte[] aliasBytes = null;

    /**
     * Function codes compared against the first int of the results record to select
     * function-specific messages; only functionDataRefresh also changes the action text.
     */
    private static final int functionNewRing = 7;
    private static final int functionDataPut = 8;
    private static final int functionDataRemove = 9;
    private static final int functionDataRefresh = 11;

    /**
     * Shared by all instances; every method tests it for null before tracing, so a null value
     * turns tracing off.
     */
    private static Debug debug;
    private static String className;
    private static String CodePage_Cp1047;
    /**
     * Message table read only by fixed index; it has 55 entries, and the constructor uses the last
     * one, index 54.
     */
    private static final String[] strings;

    static {
        // Every table entry passes through prepareChars and then xorDecode, the same path used for
        // the debug name, className and the code page name below.
        String[] table = new String[55];
        for (int i = 0; i < table.length; i++) {
            table[i] = xorDecode(prepareChars(""));
        }
        strings = table;
        debug = Debug.getInstance(xorDecode(prepareChars("")));
        className = xorDecode(prepareChars(""));
        CodePage_Cp1047 = xorDecode(prepareChars(""));
    }

    /**
     * RACFResults default ctor
     */
    public RACFResults() {
        // The constructor does nothing beyond tracing its entry and exit.
        if (debug != null) {
            debug.entry(16384L, className, strings[54]);
            debug.exit(16384L, className, strings[54]);
        }
    }

    /**
     * Reads the caller function and the three return codes from the results
     * bytes. Returns normally if there are no results bytes or if all return
     * codes are zero; otherwise throws an IOException describing the error.
     *
     * @throws IOException if the results indicate an error or cannot be read
     */
    public void checkResults() throws IOException {
        if (debug != null)
            debug.entry(16384L, className, strings[13]);
        // A missing results record counts as success rather than as an error.
        if (resultsBytes == null) {
            if (debug != null) {
                debug.text(16384L, className, strings[13], strings[9]);
                debug.exit(16384L, className, strings[13]);
            }
            return;
        }

        // DataInputStream reads big-endian 4-byte ints, so bytes 0-3 are the function, 4-7 the SAF
        // call code, 8-11 the SAF code and 12-15 the RACF code; for example 00000008 00000008
        // 00000008 00000020 reads as function 8 with codes 8/8/32.
        ByteArrayInputStream bis = new ByteArrayInputStream(resultsBytes);
        DataInputStream dis = new DataInputStream(bis);
        int callerFunction = 0;
        int safCallReturnCode = 0;
        int safReturnCode = 0;
        int racfReturnCode = 0;
        try {
            callerFunction = dis.readInt();
            safCallReturnCode = dis.readInt();
            safReturnCode = dis.readInt();
            racfReturnCode = dis.readInt();
            dis.close();
        } catch (IOException e) {
            if (debug != null)
                debug.exception(16384L, className, strings[13], e);
            throw new IOException(strings[33] + e.getMessage());
        }

        // Success depends only on the three return codes; the caller function is not examined on
        // this path.
        if ((safCallReturnCode == 0) && (safReturnCode == 0) && (racfReturnCode == 0)) {
            if (debug != null) {
                debug.text(16384L, className, strings[13], strings[19]);
                debug.exit(16384L, className, strings[13]);
            }
            return;
        }

        // Joins the three codes with the strings[4] separator, for example 8, 8 and 32 become "8",
        // separator, "8", separator, "32".
        String returnCodeString =
                "" + safCallReturnCode + strings[4] + safReturnCode + strings[4] + racfReturnCode + "";

        String useridS = zByteArrayToString(useridBytes);
        String aliasS = zByteArrayToString(aliasBytes);

        // Each identity segment is empty when its bytes are null, otherwise a label prefix
        // followed by the decoded text.
        String userid = (useridS == null) ? "" : strings[38] + useridS + "";
        String alias = (aliasS == null) ? "" : strings[34] + aliasS + "";

        String genericError = null;
        // Default action wording; only the functionDataRefresh branch replaces it.
        String action = new String(strings[6]);

        // Generic mapping applied before any function-specific one: the triple 4/0/0, or 8/8
        // combined with a RACF code from the listed set.
        if ((safCallReturnCode == 4) && (safReturnCode == 0) && (racfReturnCode == 0))
            genericError = new String(strings[11]);
        else {
            if ((safCallReturnCode == 8) && (safReturnCode == 8)) {
                switch (racfReturnCode) {

                    case 4:
                        genericError = new String(strings[12]);
                        break;

                    case 8:
                        genericError = new String(strings[24]);
                        break;

                    case 12:
                        genericError = new String(strings[15]);
                        break;

                    case 16:
                        genericError = new String(strings[47]);
                        break;

                    case 20:
                        genericError = new String(strings[16]);
                        break;

                    case 24:
                        genericError = new String(strings[7]);
                        break;

                    case 28:
                        genericError = new String(strings[8]);
                        break;

                    case 72:
                        genericError = new String(strings[26]);
                        break;
                }

            }

        }

        // Runs after the generic mapping, so any match here replaces the generic message. For
        // function 8 with 8/8/4 no case matches, so the generic strings[12] chosen above stays.
        switch (callerFunction) {
            case functionNewRing:
                if ((safCallReturnCode == 8) && (safReturnCode == 8)) {
                    switch (racfReturnCode) {
                        case 32:
                            genericError = new String(strings[36]);
                            break;

                        case 36:
                            genericError = new String(strings[37]);
                            break;

                        case 40:
                            genericError = new String(strings[25]);
                            break;

                        case 44:
                            genericError = new String(strings[45]);
                            break;
                    }
                }
                break;

            case functionDataPut:
                // The 4/4 pair is mapped only for functionDataPut and functionDataRemove, with a
                // single RACF code for functionDataRefresh; under any other function it falls
                // through to the fallback message.
                if ((safCallReturnCode == 4) && (safReturnCode == 4)) {
                    switch (racfReturnCode) {
                        case 0:
                            genericError = new String(strings[42]);
                            break;

                        case 4:
                            genericError = new String(strings[39]);
                            break;

                        case 8:
                            genericError = new String(strings[50]);
                            break;

                        case 12:
                            genericError = new String(strings[53]);
                            break;

                        case 16:
                            genericError = new String(strings[5]);
                            break;
                    }
                } else if ((safCallReturnCode == 8) && (safReturnCode == 8)) {
                    switch (racfReturnCode) {
                        case 32:
                            genericError = new String(strings[18]);
                            break;

                        case 36:
                            genericError = new String(strings[30]);
                            break;

                        case 40:
                            genericError = new String(strings[22]);
                            break;

                        case 44:
                            genericError = new String(strings[40]);
                            break;

                        case 48:
                            genericError = new String(strings[32]);
                            break;

                        case 52:
                            genericError = new String(strings[17]);
                            break;

                        case 56:
                            genericError = new String(strings[46]);
                            break;

                        case 60:
                            genericError = new String(strings[51]);
                            break;

                        case 64:
                            genericError = new String(strings[52]);
                            break;

                        case 68:
                            genericError = new String(strings[31]);
                            break;

                        case 76:
                            genericError = new String(strings[44]);
                            break;

                        case 80:
                            genericError = new String(strings[10]);
                            break;

                        case 84:
                            genericError = new String(strings[3]);
                            break;

                        case 92:
                            genericError = new String(strings[27]);
                            break;
                    }
                }
                break;

            case functionDataRemove:
                if ((safCallReturnCode == 4) && (safReturnCode == 4)) {
                    switch (racfReturnCode) {
                        case 0:
                            genericError = new String(strings[48]);
                            break;

                        case 4:
                            genericError = new String(strings[20]);
                            break;

                        case 8:
                            genericError = new String(strings[41]);
                            break;

                        case 12:
                            genericError = new String(strings[28]);
                            break;
                    }
                } else if ((safCallReturnCode == 8) && (safReturnCode == 8)) {
                    switch (racfReturnCode) {
                        case 32:
                            genericError = new String(strings[18]);
                            break;

                        case 36:
                            genericError = new String(strings[29]);
                            break;

                        case 40:
                            genericError = new String(strings[3]);
                            break;
                    }
                }
                break;

            case functionDataRefresh:
                // The action wording changes for this function whatever the return codes are, even
                // when the fallback message is used.
                action = new String(strings[43]);
                if ((safCallReturnCode == 4) && (safReturnCode == 4)) {
                    if (racfReturnCode == 0)
                        genericError = new String(strings[49]);
                }
                break;
        }

        // Fallback for any triple that no table matched, for example 12/0/0 under any function.
        if (genericError == null) {
            genericError = new String(strings[35]);
        }

        // The message order is prefix, action, error text, the function code after strings[14],
        // alias, userid, and then the return codes after strings[21].
        String msg =
                new String(strings[23] + action + genericError + strings[14] + callerFunction + ""
                        + alias + userid + strings[21] + returnCodeString);

        if (debug != null) {
            debug.text(16384L, className, strings[13], msg);
            debug.exit(16384L, className, strings[13]);
        }

        // Reaching this point always ends in an exception, because success returned earlier.
        throw new IOException(msg);
    }

    /**
     * Converts EBCDIC encoded bytes to a String using the CodePage_Cp1047
     * encoding. Returns null if the given bytes are null.
     */
    public static String zByteArrayToString(byte[] bytes) throws IOException {
        // Used by checkResults for the userid and alias, which may be null; a null input returns
        // null and does not throw.
        if (debug != null)
            debug.entry(16384L, className, strings[0]);
        String ebcdicString = null;
        if (bytes == null) {
            if (debug != null) {
                debug.text(16384L, className, strings[0], strings[2]);
                debug.exit(16384L, className, strings[0]);
            }
            return null;
        }

        try {
            // The charset-name constructor throws UnsupportedEncodingException when the runtime
            // lacks the named code page; it is rethrown as an IOException, so callers see a single
            // exception type.
            ebcdicString = new String(bytes, CodePage_Cp1047);
        } catch (UnsupportedEncodingException e) {
            if (debug != null)
                debug.exception(16384L, className, strings[0], e);
            throw new IOException(strings[1] + e);
        }

        if (debug != null)
            debug.exit(16384L, className, strings[0], ebcdicString);
        return ebcdicString;
    }

    /**
     * Gets a character array ready for xorDecode; the array it returns is the same one that
     * xorDecode changes in place.
     */
    private static char[] prepareChars(String s) {
        char[] chars = s.toCharArray();

        // For inputs shorter than two characters, the first character is XORed with 0x70 here and
        // then XORed again with the first key byte in xorDecode.
        if (chars.length < 2) {
            // Strings shorter than two chars get their first char xored once more
            chars[0] = (char) (chars[0] ^ (char) 0x70);
        }
        return (chars);
    }

    /**
     * Changes the array in place: position f is XORed with key byte f modulo 5, so for example
     * position 6 uses 0x4b.
     */
    private static String xorDecode(char[] chars) {
        char[]
                xorbytes =
                { 0x31, 0x4b, 0x13, 0x7b, 0x70 }; // xor key bytes, cycled over the chars
        int l = chars.length;
        int f = 0;
        while (f < l) {
            chars[f] = (char)(chars[f] ^ xorbytes[f % xorbytes.length]);
            f++;
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

}
