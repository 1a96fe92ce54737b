// Stands in for the outside runtime's class com.ibm.jit.Crypto: the JIT's AES hardware hook, with no hardware, so AES runs in software.
package com.ibm.jit;

public class Crypto {

    private static final Crypto CRYPTO = new Crypto();

    public static Crypto getCrypto() {
        return CRYPTO;
    }

    public boolean isAESSupportedByHardware() {
        return false;
    }

    public boolean doAESInHardware(byte[] in, int inOff, int len, byte[] out, int outOff, int[] key, int rounds,
        boolean encrypt) {
        return false;
    }

    public boolean expandAESKeyInHardware(byte[] key, int[] expandedKey, int rounds) {
        return false;
    }
}
