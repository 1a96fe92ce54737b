// Stands in for the outside runtime's class com.ibm.crypto.pkcs11impl.provider.PKCS11SecretKey: a secret key held by a PKCS#11 token.
package com.ibm.crypto.pkcs11impl.provider;

import javax.crypto.SecretKey;

public abstract class PKCS11SecretKey implements SecretKey {
}
