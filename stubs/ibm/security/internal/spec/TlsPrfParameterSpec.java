// Stands in for the outside runtime's class ibm.security.internal.spec.TlsPrfParameterSpec: input of the TLS PRF key generators.
package ibm.security.internal.spec;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;

public class TlsPrfParameterSpec implements AlgorithmParameterSpec {

    private final SecretKey secret;
    private final String label;
    private final byte[] seed;
    private final int outputLength;
    private final String prfHashAlg;
    private final int prfHashLength;
    private final int prfBlockSize;

    /** secret may be null; the PRF hash values are used by the TLS 1.2 PRF only. */
    public TlsPrfParameterSpec(SecretKey secret, String label, byte[] seed, int outputLength, String prfHashAlg,
        int prfHashLength, int prfBlockSize) {
        this.secret = secret;
        this.label = label;
        this.seed = seed;
        this.outputLength = outputLength;
        this.prfHashAlg = prfHashAlg;
        this.prfHashLength = prfHashLength;
        this.prfBlockSize = prfBlockSize;
    }

    public SecretKey getSecret() {
        return secret;
    }

    public String getLabel() {
        return label;
    }

    public byte[] getSeed() {
        return seed;
    }

    public int getOutputLength() {
        return outputLength;
    }

    public String getPRFHashAlg() {
        return prfHashAlg;
    }

    public int getPRFHashLength() {
        return prfHashLength;
    }

    public int getPRFBlockSize() {
        return prfBlockSize;
    }
}
