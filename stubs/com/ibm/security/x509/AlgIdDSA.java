// Stands in for the outside runtime's class com.ibm.security.x509.AlgIdDSA: the DSA AlgorithmIdentifier with p, q, g.
package com.ibm.security.x509;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;

public class AlgIdDSA extends AlgorithmId implements DSAParams {

    private static final long serialVersionUID = 1L;

    private final BigInteger p, q, g;

    public AlgIdDSA(BigInteger p, BigInteger q, BigInteger g) {
        this.p = p;
        this.q = q;
        this.g = g;
        oid = new ObjectIdentifier(DSA_OID);
        DerOutputStream pqg = new DerOutputStream();
        pqg.putInteger(p);
        pqg.putInteger(q);
        pqg.putInteger(g);
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.tag_Sequence, pqg);
        params = out.toByteArray();
    }

    public BigInteger getP() {
        return p;
    }

    public BigInteger getQ() {
        return q;
    }

    public BigInteger getG() {
        return g;
    }
}
