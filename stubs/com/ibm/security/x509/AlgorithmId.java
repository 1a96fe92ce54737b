// Stands in for the outside runtime's class com.ibm.security.x509.AlgorithmId: an AlgorithmIdentifier (OID, optional parameters).
package com.ibm.security.x509;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.io.Serializable;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;

public class AlgorithmId implements Serializable {

    private static final long serialVersionUID = 1L;

    static final String DSA_OID = "1.2.840.10040.4.1";

    /** Standard names of the key algorithms whose keys are built on this class. */
    private static final String[][] NAMES = {
        { DSA_OID, "DSA" },
        { "1.2.840.113549.1.1.1", "RSA" },
        { "1.2.840.113549.1.3.1", "DH" },
        { "1.2.840.10045.2.1", "EC" } };

    /** The algorithm's object identifier. */
    protected ObjectIdentifier oid;
    /** The DER encoding of the parameters, or null when they are absent. */
    protected byte[] params;

    protected AlgorithmId() {
    }

    public AlgorithmId(ObjectIdentifier oid) {
        this(oid, null);
    }

    public AlgorithmId(ObjectIdentifier oid, byte[] encodedParams) {
        this.oid = oid;
        this.params = encodedParams;
    }

    /** Reads SEQUENCE { OID, parameters OPTIONAL }; DSA parameters give an AlgIdDSA. */
    public static AlgorithmId parse(DerValue val) throws IOException {
        if (val.getTag() != DerValue.tag_Sequence)
            throw new IOException("AlgorithmIdentifier is not a SEQUENCE");
        DerInputStream in = val.getData();
        ObjectIdentifier oid = in.getDerValue().getOID();
        DerValue params = in.available() == 0 ? null : in.getDerValue();
        if (in.available() != 0)
            throw new IOException("data after the AlgorithmIdentifier parameters");
        if (params == null)
            return new AlgorithmId(oid);
        if (oid.toString().equals(DSA_OID) && params.getTag() == DerValue.tag_Sequence) {
            DerInputStream pqg = params.getData();
            AlgIdDSA dsa = new AlgIdDSA(pqg.getInteger(), pqg.getInteger(), pqg.getInteger());
            if (pqg.available() != 0)
                throw new IOException("data after the DSA parameters");
            return dsa;
        }
        return new AlgorithmId(oid, params.toByteArray());
    }

    public void encode(DerOutputStream out) throws IOException {
        DerOutputStream tmp = new DerOutputStream();
        tmp.putOID(oid);
        if (params != null)
            tmp.writeBytes(params);
        out.write(DerValue.tag_Sequence, tmp);
    }

    /** The parameters from the installed providers, or null when absent or unknown to them. */
    public AlgorithmParameters getAlgParameters() {
        if (params == null)
            return null;
        try {
            AlgorithmParameters ap = AlgorithmParameters.getInstance(getName());
            ap.init(params);
            return ap;
        } catch (GeneralSecurityException | IOException e) {
            return null;
        }
    }

    /** The standard name of a known key algorithm, else the dotted OID. */
    public String getName() {
        for (String[] name : NAMES)
            if (name[0].equals(oid.toString()))
                return name[1];
        return oid.toString();
    }

    public ObjectIdentifier getOID() {
        return oid;
    }
}
