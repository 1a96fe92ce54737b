/*
 * Key generator built on AESKeyGenerator, passing it a name from its decoded string table and the
 * number 64, and refusing construction when IBMJCE.verifyClass rejects the class.
 */
package com.ibm.crypto.provider;

public final class HmacSHA224KeyGenerator extends AESKeyGenerator {

    private static final String[] strings;

    // Decodes the string table.
    static {
        // Two slots: the first pass, with state -1, fills slot 0 and moves to state 0, which fills
        // slot 1 and publishes the array.
        String[] decoded = new String[2];
        int index = 0;
        String encoded = "";
        int state = -1;
        while(true) {
            char chars[] = encoded.toCharArray();
            for(int pos = 0; chars.length > pos; pos++) {
                char c = chars[pos];
                int mask;
                // The mask depends on the character position modulo 5.
                switch(pos % 5) {
                case 0:
                    mask = 84;
                    break;

                case 1:
                    mask = 54;
                    break;

                case 2:
                    mask = 94;
                    break;

                case 3:
                    mask = 57;
                    break;

                default:
                    mask = 116;
                    break;
                }
                chars[pos] = (char)(c ^ mask);
            }

            String s = (new String(chars)).intern();
            switch(state) {
            case 0:
                decoded[index] = s;
                strings = decoded;
                break;

            default:
                decoded[index] = s;
                index = 1;
                encoded = "";
                state = 0;
                continue;
            }
            break;
        }
    }

    /**
     * The super call must come first, so the verification check runs only after AESKeyGenerator's
     * constructor has returned; failure throws SecurityException with the table's first string.
     */
    public HmacSHA224KeyGenerator() {
        super(strings[1], 64);
        if(!IBMJCE.verifyClass(getClass()))
            throw new SecurityException(strings[0]);
    }
}
