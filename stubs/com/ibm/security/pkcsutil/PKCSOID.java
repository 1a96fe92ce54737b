// Stands in for the outside runtime's class com.ibm.security.pkcsutil.PKCSOID: PKCS object identifiers.
package com.ibm.security.pkcsutil;

import com.ibm.security.util.ObjectIdentifier;

public class PKCSOID {

    /** pbeWithSHAAnd3-KeyTripleDES-CBC (PKCS#12). */
    public static final ObjectIdentifier PBEWITHSHAAND3KEYTRIPLEDESCBC_OID = new ObjectIdentifier("1.2.840.113549.1.12.1.3");
}
