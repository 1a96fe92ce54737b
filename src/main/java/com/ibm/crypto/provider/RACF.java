/*
 * Wraps a native library that is loaded once when the class initializes, and records in
 * IsAvailable whether that load worked. The native methods take a keyring name and owner, plus a
 * label or certificate bytes, to read records, write a certificate and private key, or check
 * trust. Callers should test IsAvailable before calling any native method.
 */
package com.ibm.crypto.provider;

import java.util.Hashtable;

public class RACF {

    /**
     * The key type codes have gaps, so they cannot be treated as a dense range.
     */
    public static final int RACF_SOFTWARE_KEY = 1;
    public static final int RACF_ICSF_KEY = 2;
    public static final int RACF_PCICC_KEY = 3;
    public static final int RACF_DSA_KEY = 4;
    public static final int RACF_DH_KEY = 6;
    public static final int RACF_SOFTWARE_ECC_KEY = 7;
    public static final int RACF_PKDS_ECC_KEY = 9;
    public static final int RACF_TKDS_RSA_KEY = 11;
    public static final int RACF_TKDS_ECC_KEY = 13;
    public static final int RACF_TKDS_DSA_KEY = 14;

    /**
     * RACF_CERTAUTH has the same value as RACF_ICSF_KEY, so the meaning of a value depends on
     * which field it came from.
     */
    public static final int RACF_CERTAUTH = 2;
    public static final int RACF_PERSONAL = 8;

    /**
     * If this is false, calling a native method throws UnsatisfiedLinkError.
     */
    public static boolean IsAvailable;
    private byte[] mycert = null;
    private byte[] mykey = null;
    private int mykeytype = 0;
    private Hashtable certentries = new Hashtable();
    private Hashtable keyentries = new Hashtable();
    private Hashtable RACFentries = new Hashtable();
    public boolean debug = false;

    
    static {
        // Decode the native library name with a repeating five-value XOR key
        char[] prot = "".toCharArray();
        int endIndex = prot.length;
        for (int i=0; i<endIndex; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 120;
                    break;
                case 1:
                    key = 5;
                    break;
                case 2:
                    key = 20;
                    break;
                case 3:
                    key = 112;
                    break;
                default:
                    key = 97;
                    break;
            }
            prot[i] ^= key;
        }
	String name = new String(prot).intern();

	// Catching Throwable keeps a missing or blocked library from failing class initialization; the
	// failure shows only through IsAvailable.
	try {
	    System.loadLibrary(name);
	    IsAvailable = true;
	} catch (Throwable thr) {
	    IsAvailable = false;
	}
    }

    public native void TestLibrary();
    public native int getRecords(String keyRingName,
				 String keyRingOwner, String Label);
    public native int putRecords(RACFResults certs,
	byte[] privkey, byte[] cacerts, int Type, int keyLength, byte[] label);
    public native boolean isTrusted(String keyRingName,
				 String keyRingOwner, byte[] Cert);

    /**
     * The live table is returned, not a copy, so changes by callers affect this instance.
     */
    public Hashtable getRACFHashtable() {
	return RACFentries;
    }

    public void setDebug(boolean d) {
	this.debug = d;
    }
}
