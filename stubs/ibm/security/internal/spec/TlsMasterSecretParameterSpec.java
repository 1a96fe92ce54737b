// Stands in for the outside runtime's class ibm.security.internal.spec.TlsMasterSecretParameterSpec: input of the TLS master secret generator.
package ibm.security.internal.spec;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;

/**
 * Holds the inputs read by a TLS master secret generator (premaster secret, protocol version,
 * client and server randoms, cipher name and PRF hash settings), each getter returning its stored
 * field as given.
 */
public class TlsMasterSecretParameterSpec implements AlgorithmParameterSpec {

    private final SecretKey premasterSecret;
    private final int majorVersion;
    private final int minorVersion;
    private final byte[] clientRandom;
    private final byte[] serverRandom;
    private final String cipherName;
    private final String prfHashAlg;
    private final int prfHashLength;
    private final int prfBlockSize;

    /** The PRF hash values are used by the TLS 1.2 PRF only. */
    public TlsMasterSecretParameterSpec(SecretKey premasterSecret, int majorVersion, int minorVersion,
        byte[] clientRandom, byte[] serverRandom, String cipherName, String prfHashAlg, int prfHashLength,
        int prfBlockSize) {
        this.premasterSecret = premasterSecret;
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        this.clientRandom = clientRandom;
        this.serverRandom = serverRandom;
        this.cipherName = cipherName;
        this.prfHashAlg = prfHashAlg;
        this.prfHashLength = prfHashLength;
        this.prfBlockSize = prfBlockSize;
    }

    public SecretKey getPremasterSecret() {
        return premasterSecret;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public byte[] getClientRandom() {
        return clientRandom;
    }

    public byte[] getServerRandom() {
        return serverRandom;
    }

    public String getCipherName() {
        return cipherName;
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
