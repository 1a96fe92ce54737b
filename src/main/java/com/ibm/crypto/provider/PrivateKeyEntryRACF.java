package com.ibm.crypto.provider;

import java.io.Serializable;
import java.security.cert.Certificate;
import java.util.Date;

/**
 * A private key entry of a RACF key ring store: the key protected by
 * KeyProtector2 and its certificate chain. A null certOwner marks an entry
 * that is not in the key ring yet. JceRACFKeyStore writes it and
 * RACFOutputStream reads it back by serialization.
 */
final class PrivateKeyEntryRACF implements Serializable
{
    private static final long serialVersionUID = 1L;

    String alias;
    String certOwner;
    Date date;
    byte[] protectedKey;
    Certificate[] chain;
}
