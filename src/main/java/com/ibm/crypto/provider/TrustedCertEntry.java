package com.ibm.crypto.provider;

import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * A certificate authority's certificate read from a RACF key ring.
 */
final class TrustedCertEntry
{
    String alias;
    String certOwner;
    Date date;
    X509Certificate cert;
}
