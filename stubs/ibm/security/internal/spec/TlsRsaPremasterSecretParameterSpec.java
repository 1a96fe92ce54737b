// Stands in for the outside runtime's class ibm.security.internal.spec.TlsRsaPremasterSecretParameterSpec: input of the TLS RSA premaster secret generator.
package ibm.security.internal.spec;

import java.security.spec.AlgorithmParameterSpec;

public class TlsRsaPremasterSecretParameterSpec implements AlgorithmParameterSpec {

    private final int majorVersion;
    private final int minorVersion;
    private final byte[] encodedSecret;

    /** encodedSecret: the premaster secret to give back, or null for a new random one. */
    public TlsRsaPremasterSecretParameterSpec(int majorVersion, int minorVersion, byte[] encodedSecret) {
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        this.encodedSecret = encodedSecret;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public byte[] getEncodedSecret() {
        return encodedSecret;
    }
}
