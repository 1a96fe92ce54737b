// Stands in for the outside runtime's class com.ibm.security.x509.AlgIdRSA: the RSA AlgorithmIdentifier (NULL parameters).
package com.ibm.security.x509;

import com.ibm.security.util.ObjectIdentifier;

public class AlgIdRSA extends AlgorithmId {

    private static final long serialVersionUID = 1L;

    public AlgIdRSA() {
        super(new ObjectIdentifier("1.2.840.113549.1.1.1"), new byte[] { 0x05, 0x00 });
    }
}
