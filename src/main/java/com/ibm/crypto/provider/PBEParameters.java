/*
 * Holds password-based encryption parameters, a salt and an iteration count, for the JCA
 * AlgorithmParameters framework, and converts them between a PBEParameterSpec, a DER encoding and
 * a readable dump. Either engineInit fills the two fields, and every getter reads them afterwards,
 * so an init has to come first; until then the salt is null. The DER form is a SEQUENCE holding an
 * OCTET STRING salt followed by an INTEGER count. engineGetEncoded writes that form and the
 * byte-array engineInit parses it back. Messages, labels and a class name come from the strings
 * table, which is built once when the class loads.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.PBEParameterSpec;

public final class PBEParameters extends AlgorithmParametersSpi {

    /**
     * Copied from the spec in the spec-based init; taken from the parsed DER contents in the
     * byte-based init.
     */
    private byte[] salt;
    private int iterationCount;

    protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {

        if (!(paramSpec instanceof PBEParameterSpec)) {
            throw new InvalidParameterSpecException(strings[5]);
        }
        // Cloning stops later changes to the caller's spec array from altering these parameters.
        this.salt = ((PBEParameterSpec) paramSpec).getSalt().clone();
        this.iterationCount = ((PBEParameterSpec) paramSpec).getIterationCount();
    }

    protected void engineInit(byte[] params) throws IOException {

        DerValue derp = null;

        try {
            derp = new DerValue(params);
            // Anything other than a SEQUENCE at the outer level is rejected before its contents
            // are read.
            if (derp.getTag() != DerValue.tag_Sequence) {
                throw new IOException(strings[3]);
            }
            // The content stream is reset before the salt and then the count are read from it in
            // that order, matching the order engineGetEncoded writes them.
            derp.getData().reset();
            this.salt = derp.getData().getOctetString();
            // The INTEGER is read as a BigInteger and narrowed with intValue, so only the low 32
            // bits of a wider value are kept.
            this.iterationCount = derp.getData().getInteger().intValue();

            // Check to make sure we have used all the data
            if (derp.getData().available() != 0) {
                throw new IOException(strings[4]);
            }
        } catch (NumberFormatException nfe) {
            // A NumberFormatException raised while parsing is turned into the IOException this
            // method declares.
            throw new IOException(strings[2]);
        }
    }

    protected void engineInit(byte[] params, String decodingMethod) throws IOException {

        // The decoding method name is ignored, so only the DER form is ever accepted.
        this.engineInit(params);
        return;
    }

    protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec) throws InvalidParameterSpecException {

        try {
            // The requested class passes only if it is the class named in the table or a subclass
            // of it, by isAssignableFrom.
            Class pbeSpec = Class.forName(strings[7]);
            if (!(pbeSpec.isAssignableFrom(paramSpec))) {
                throw new InvalidParameterSpecException(strings[5]);
            }
        } catch (ClassNotFoundException cnfe) {
            throw new InvalidParameterSpecException(strings[6] + cnfe.getMessage());
        }
        return new PBEParameterSpec(salt, iterationCount);
    }

    protected byte[] engineGetEncoded() throws IOException {

        // The salt and count go into temp first and are then wrapped as the contents of one
        // SEQUENCE; for example, an 8-byte salt with count 10 gives 30 0D 04 08 followed by the
        // salt, then 02 01 0A, for 15 bytes in total.
        DerOutputStream derp = new DerOutputStream();
        DerOutputStream temp = new DerOutputStream();
        temp.putOctetString(salt);
        temp.putInteger(BigInteger.valueOf(iterationCount));
        derp.write(DerValue.tag_Sequence, temp);
        return derp.toByteArray();
    }

    protected byte[] engineGetEncoded(String encodingMethod) throws IOException {
        // Any encoding method name yields the same DER bytes.
        return engineGetEncoded();
    }

    protected String engineToString() {

        String algName = strings[0];

        HexDumpEncoder hexDump = new HexDumpEncoder();
        String content = "";
        // The text is a label from the table and a hex dump of the salt, then a second label and
        // the count in decimal, ending with a newline.
        content = algName + hexDump.encodeBuffer(salt);
        content += "";
        content += strings[1] + (new BigInteger(iterationCount + "")).toString() + "\n";

        return content;
    }

    /**
     * Filled in order by the static block below and indexed directly by the methods above.
     */
    private static final String strings[];
    static {
        // Each pass XORs every char of the current input with a mask picked by its index modulo 5,
        // interns the result and stores it at the next slot. The default branch handles the first
        // pass, when state is -1, and states 0 to 6 fill the other seven slots. State 6 publishes
        // the array and ends the loop.
        String decoded[] = new String[8];
        int index = 0;
        String encoded = "";
        int state = -1;
        decode:
        do {
            char chars[] = encoded.toCharArray();
            int length = chars.length;
            for (int i = 0; i < length; i++) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 38;
                        break;
                    case 1:
                        mask = 115;
                        break;
                    case 2:
                        mask = 100;
                        break;
                    case 3:
                        mask = 125;
                        break;
                    default:
                        mask = 4;
                        break;
                }
                chars[i] ^= mask;
            }

            String value = (new String(chars)).intern();
            switch (state) {
                default:
                    decoded[index++] = value;
                    encoded = "";
                    state = 0;
                    break;

                case 0: // '\0'
                    decoded[index++] = value;
                    encoded = "";
                    state = 1;
                    break;

                case 1: // '\001'
                    decoded[index++] = value;
                    encoded = "";
                    state = 2;
                    break;

                case 2: // '\002'
                    decoded[index++] = value;
                    encoded = "";
                    state = 3;
                    break;

                case 3: // '\003'
                    decoded[index++] = value;
                    encoded = "";
                    state = 4;
                    break;

                case 4: // '\004'
                    decoded[index++] = value;
                    encoded = "";
                    state = 5;
                    break;

                case 5: // '\005'
                    decoded[index++] = value;
                    encoded = "";
                    state = 6;
                    break;

                case 6: // '\006'
                    decoded[index++] = value;
                    strings = decoded;
                    break decode;
            }
        } while (true);
    }
}
