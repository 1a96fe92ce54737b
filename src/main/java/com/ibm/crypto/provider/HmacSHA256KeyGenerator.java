/*
 * Key generator built on AESKeyGenerator, passing it a name from its decoded string table and the
 * number 64, and refusing construction when IBMJCE.verifyClass rejects the class.
 */
package com.ibm.crypto.provider;

public final class HmacSHA256KeyGenerator extends AESKeyGenerator {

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
                    mask = 109;
                    break;

                case 1:
                    mask = 46;
                    break;

                case 2:
                    mask = 82;
                    break;

                case 3:
                    mask = 41;
                    break;

                default:
                    mask = 117;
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
     * constructor has returned; failure throws SecurityException with the table's second string.
     */
    public HmacSHA256KeyGenerator() {
        super(strings[0], 64);
        if(!IBMJCE.verifyClass(getClass()))
            throw new SecurityException(strings[1]);
    }
}
