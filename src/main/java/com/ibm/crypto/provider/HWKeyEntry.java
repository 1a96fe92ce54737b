package com.ibm.crypto.provider;

import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * A private key read from a RACF key ring, protected by KeyProtector2 for
 * the store's load format, with its certificate chain.
 */
final class HWKeyEntry
{
    String alias;
    String certOwner;
    Date date;
    byte[] encToken;
    X509Certificate[] chain;
    int keyType;
}
