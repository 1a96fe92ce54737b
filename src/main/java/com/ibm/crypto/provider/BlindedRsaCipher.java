/*
 * Removes a multiplicative blinding factor from a value using an RSA public exponent and modulus.
 * setA supplies the blinding base. decrypt multiplies its input by the modular inverse of that
 * base raised to the public exponent. The inverse comes from computeInverse, a binary extended
 * Euclidean routine that uses isEven for its parity tests and writes into the blindingInverse
 * field instead of returning a value. The static initializer fills the message table and the debug
 * handles by running literals through toChars and decode. Calls go constructor, then setA, then
 * decrypt, and trace output appears only when a debugger exists and traceEnabled is true.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;

import java.math.BigInteger;

class BlindedRsaCipher {
    /**
     * Divisor used by computeInverse for every halving step.
     */
    private static final BigInteger two;
    private BigInteger modulus;
    private BigInteger publicExponent;
    /**
     * Scratch value in decrypt, overwritten on each call and left holding the last unblinded
     * number.
     */
    private BigInteger blindedValue;
    /**
     * Null until setA runs; decrypt dereferences it first, so calling decrypt before setA throws
     * NullPointerException.
     */
    private BigInteger blindingBase;
    /**
     * Written only by computeInverse and read by decrypt right after that call.
     */
    private BigInteger blindingInverse;
    static byte[] emptyBytes;
    BigInteger cachedModulus;
    byte[] cachedBytes;
    int cachedLength;
    private static Debug debugger;
    private static String debugClass;
    /**
     * Every trace call also needs a non-null debugger; while this is false, the methods make no
     * Debug calls at all.
     */
    private boolean traceEnabled = false;
    /**
     * Message table read by the trace calls; the static initializer fills slots 0 to 7.
     */
    private static final String[] strings;

    static {
        String[] decoded = new String[8];
        String[] target = decoded;
        int index = 0;
        String encoded = ""; //$NON-NLS-1$
        // Step -1 selects the default case, which fills slot 0; each case stores its value, loads
        // the next literal and moves to the next step, so steps 0 to 6 fill slots 1 to 7 in order.
        int step = -1;
        decoding: while (true) {
            String value = decode(toChars(encoded));
            switch (step) {
                case 0: {
                    target[index] = value;
                    target = decoded;
                    index = 2;
                    encoded = ""; //$NON-NLS-1$
                    step = 1;
                    continue decoding;
                }
                case 1: {
                    target[index] = value;
                    target = decoded;
                    index = 3;
                    encoded = ""; //$NON-NLS-1$
                    step = 2;
                    continue decoding;
                }
                case 2: {
                    target[index] = value;
                    target = decoded;
                    index = 4;
                    encoded = ""; //$NON-NLS-1$
                    step = 3;
                    continue decoding;
                }
                case 3: {
                    target[index] = value;
                    target = decoded;
                    index = 5;
                    encoded = ""; //$NON-NLS-1$
                    step = 4;
                    continue decoding;
                }
                case 4: {
                    target[index] = value;
                    target = decoded;
                    index = 6;
                    encoded = ""; //$NON-NLS-1$
                    step = 5;
                    continue decoding;
                }
                case 5: {
                    target[index] = value;
                    target = decoded;
                    index = 7;
                    encoded = ""; //$NON-NLS-1$
                    step = 6;
                    continue decoding;
                }
                case 6: {
                    target[index] = value;
                    break;
                }
                default: {
                    target[index] = value;
                    target = decoded;
                    index = 1;
                    encoded = ""; //$NON-NLS-1$
                    step = 0;
                    continue decoding;
                }
            }
            // Step 6 leaves the switch with break, and this break then ends the loop.
            break;
        }
        strings = decoded;
        two = new BigInteger(""); //$NON-NLS-1$
        emptyBytes = new byte[0];
        String debugEncoded = ""; //$NON-NLS-1$
        // The first pass matches no case, so its value names the Debug instance; the second pass,
        // at step 0, stores debugClass and leaves the loop.
        int debugStep = -1;
        debugDecoding: while (true) {
            String value = decode(toChars(debugEncoded));
            switch (debugStep) {
                case 0: {
                    debugClass = value;
                    break debugDecoding;
                }
            }
            debugger = Debug.getInstance(value);
            debugEncoded = ""; //$NON-NLS-1$
            debugStep = 0;
        }
    }

    public BlindedRsaCipher(BigInteger publicExponent, BigInteger modulus) {
        if (debugger != null && this.traceEnabled) {
            Object[] args = new Object[]{publicExponent, modulus};
            BlindedRsaCipher.debugger.entry(16384L, debugClass, strings[1], args);
            BlindedRsaCipher.debugger.text(16384L, debugClass, strings[1], strings[2]);
            BlindedRsaCipher.debugger.text(16384L, debugClass, strings[1], strings[0]);
        }
        // Stores the key parts only; the blinding base must still come from setA before decrypt.
        this.publicExponent = publicExponent;
        this.modulus = modulus;
        if (debugger != null && this.traceEnabled) {
            BlindedRsaCipher.debugger.exit(16384L, debugClass, strings[1]);
        }
    }

    public byte[] decrypt(byte[] inputBuffer) {
        if (debugger != null && this.traceEnabled) {
            Object[] args = new Object[]{inputBuffer};
            BlindedRsaCipher.debugger.entry(16384L, debugClass, strings[6], args);
            BlindedRsaCipher.debugger.text(16384L, debugClass, strings[6], strings[2]);
            BlindedRsaCipher.debugger.text(16384L, debugClass, strings[6], strings[0]);
        }
        byte[] leadingZero = {0};
        // Inverts base^e mod n modulo n; the argument is already below the modulus, so
        // computeInverse swaps the pair and treats the modulus as u.
        this.computeInverse(this.blindingBase.modPow(this.publicExponent, this.modulus), this.modulus);
        this.blindedValue = BigIntegerUtil.fromUnsignedBytes(inputBuffer);
        // Multiplying by the inverse of base^e and reducing mod n removes the factor: if the input
        // is m·base^e mod n, the result is m.
        this.blindedValue = this.blindedValue.multiply(this.blindingInverse);
        this.blindedValue = this.blindedValue.mod(this.modulus);
        byte[] result = this.blindedValue.toByteArray();
        // Only a result whose first byte is 2 gets a zero byte prepended; any other leading byte,
        // including a 0 sign byte added by toByteArray, is returned unchanged.
        if (result[0] == 2) {
            if (debugger != null && this.traceEnabled) {
                BlindedRsaCipher.debugger.text(16384L, debugClass, strings[6], strings[7]);
            }
            // Restores the leading zero byte that toByteArray drops
            result = BigIntegerUtil.concatBytes(leadingZero, result);
        }
        if (debugger != null && this.traceEnabled) {
            BlindedRsaCipher.debugger.exit(16384L, debugClass, strings[6], result);
        }
        return result;
    }

    /**
     * The base is read again on every decrypt, so one base serves any number of calls until setA
     * replaces it.
     */
    public void setA(byte[] bytes) {
        if (debugger != null && this.traceEnabled) {
            Object[] args = new Object[]{bytes};
            BlindedRsaCipher.debugger.entry(16384L, debugClass, strings[5], args);
        }
        this.blindingBase = BigIntegerUtil.fromUnsignedBytes(bytes);
        if (debugger != null && this.traceEnabled) {
            BlindedRsaCipher.debugger.exit(16384L, debugClass, strings[5]);
        }
    }

    /**
     * Tests parity through getLowestSetBit: a nonzero even number has its lowest set bit above 0
     * and an odd one at 0, while zero reports -1, so zero also counts as even here.
     */
    private boolean isEven(BigInteger number) {
        boolean even;
        int lowestSetBit;
        if (debugger != null && this.traceEnabled) {
            Object[] args = new Object[]{number};
            BlindedRsaCipher.debugger.entry(16384L, debugClass, strings[4], args);
        }
        if (0 != (lowestSetBit = number.getLowestSetBit())) {
            even = true;
        } else {
            even = false;
        }
        if (debugger != null && this.traceEnabled) {
            BlindedRsaCipher.debugger.exit(16384L, debugClass, strings[4]);
        }
        return even;
    }

    // Binary extended Euclidean algorithm over u and v; the result is stored in blindingInverse
    private void computeInverse(BigInteger u, BigInteger v) {
        if (debugger != null && this.traceEnabled) {
            Object[] args = new Object[]{u, v};
            BlindedRsaCipher.debugger.entry(16384L, debugClass, strings[3], args);
        }
        // Orders the pair so u ≥ v; decrypt's call therefore makes u the modulus and v the value
        // to invert.
        if (u.compareTo(v) == -1) {
            BigInteger tmp = u;
            u = v;
            v = tmp;
        }
        BigInteger scale = BigInteger.ONE;
        // Halves both while both are even; scale starts at one and gains one per halving, so with
        // an odd u or v it stays at one.
        do {
            if (!(this.isEven(u) && this.isEven(v))) break;
            u = u.divide(two);
            v = v.divide(two);
            scale = scale.add(BigInteger.ONE);
        } while (true);
        // The two triples keep u1·u − u2·v = u3 and t1·u − t2·v = t3; the start values meet this,
        // since 1·u − 0·v = u and v·u − (u−1)·v = v.
        BigInteger u1 = BigInteger.ONE;
        BigInteger u2 = BigInteger.ZERO;
        BigInteger u3 = u;
        BigInteger t1 = v;
        BigInteger t2 = u.subtract(BigInteger.ONE);
        BigInteger t3 = v;
        while (true) {
            if (this.isEven(u3)) {
                // Adding v to u1 and u to u2 leaves u1·u − u2·v unchanged; it runs when either is
                // odd, before all three values are halved together.
                if (!(this.isEven(u1) && this.isEven(u2))) {
                    u1 = u1.add(v);
                    u2 = u2.add(u);
                }
                u1 = u1.divide(two);
                u2 = u2.divide(two);
                u3 = u3.divide(two);
            }
            // Exchanges the triples as whole units, so each relation still pairs with its own
            // three values.
            if (this.isEven(t3) || u3.compareTo(t3) == -1) {
                BigInteger tmp1 = u1;
                u1 = t1;
                t1 = tmp1;
                BigInteger tmp2 = u2;
                u2 = t2;
                t2 = tmp2;
                BigInteger tmp3 = u3;
                u3 = t3;
                t3 = tmp3;
            }
            if (!this.isEven(u3)) {
                // Raises u1 and u2 by v and u, which keeps the relation, until neither is below
                // its t counterpart, so the subtraction cannot go negative.
                while (u1.compareTo(t1) == -1 || u2.compareTo(t2) == -1) {
                    u1 = u1.add(v);
                    u2 = u2.add(u);
                }
                u1 = u1.subtract(t1);
                u2 = u2.subtract(t2);
                u3 = u3.subtract(t3);
                // Subtracting one relation from the other keeps the same form; the loop ends once
                // t3 is no longer positive.
                if (t3.compareTo(BigInteger.ZERO) != 1) break;
            }
        }
        do {
            // Removes whole multiples of (v, u) from (u1, u2) while both stay at or above them;
            // the relation holds throughout.
            if (!(v.compareTo(u1) != 1 && u.compareTo(u2) != 1)) break;
            u1 = u1.subtract(v);
            u2 = u2.subtract(u);
        } while (true);
        u1.multiply(scale);
        BigInteger scaledU2 = u2.multiply(scale);
        u3.multiply(scale);
        // If the relation ends as u1·u − u2·v = 1, then v·(u − u2) ≡ 1 mod u; for u = 7 and v = 3,
        // 7·1 − 3·2 = 1 gives u2 = 2 and an inverse of 5, and 3·5 = 15 ≡ 1 mod 7.
        this.blindingInverse = u.subtract(scaledU2);
        if (debugger != null && this.traceEnabled) {
            BlindedRsaCipher.debugger.exit(16384L, debugClass, strings[3]);
        }
    }

    /**
     * Flips the only character of a one-character string with 0x2F before decode; longer strings
     * pass through unchanged.
     */
    private static char[] toChars(String string) {
        char[] chars = string.toCharArray();
        if (chars.length < 2) {
            int first = 0;
            chars[first] = (char)(chars[first] ^ 0x2F);
        }
        return chars;
    }

    /**
     * XORs each character in place with a mask that repeats every five positions and returns the
     * interned result; the array passed in is changed.
     */
    private static String decode(char[] chars) {
        char[] buffer = chars;
        int length = buffer.length;
        int index = 0;
        while (length > index) {
            int mask;
            char c = buffer[index];
            switch (index % 5) {
                case 0: {
                    mask = 43;
                    break;
                }
                case 1: {
                    mask = 127;
                    break;
                }
                case 2: {
                    mask = 12;
                    break;
                }
                case 3: {
                    mask = 21;
                    break;
                }
                default: {
                    mask = 47;
                }
            }
            buffer[index] = (char)(c ^ mask);
            ++index;
        }
        return new String(buffer).intern();
    }
}
