// Stands in for the outside runtime's interface ibm.security.internal.interfaces.TlsMasterSecret: a TLS master secret key.
package ibm.security.internal.interfaces;

import javax.crypto.SecretKey;

public interface TlsMasterSecret extends SecretKey {

    /** The major version of the premaster secret, or -1. */
    int getMajorVersion();

    /** The minor version of the premaster secret, or -1. */
    int getMinorVersion();
}
