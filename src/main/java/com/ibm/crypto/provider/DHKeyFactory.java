package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;

/**
 * This class implements the Diffie-Hellman key factory.
 */
public final class DHKeyFactory extends KeyFactorySpi {
  /**
   * Generates a public key object from the provided key specification.
   * <P>
   *
   * @param keySpec
   *            the specification (key material) of the public key.
   *
   * @return the public key.
   *
   * @exception InvalidKeySpecException
   *                if the given key specification is inappropriate for this
   *                key factory to produce a public key.
   */
  protected PublicKey engineGeneratePublic(KeySpec keySpec)
      throws InvalidKeySpecException {
    try {
      if (keySpec instanceof DHPublicKeySpec) {
        DHPublicKeySpec dhKeys = (DHPublicKeySpec) keySpec;

        return new DHPublicKey(dhKeys.getY(), dhKeys.getP(), dhKeys.getG());

      }
      else if (keySpec instanceof X509EncodedKeySpec) {
        return new DHPublicKey(((X509EncodedKeySpec) keySpec).getEncoded());

      }
      else {
        throw new InvalidKeySpecException(strings[0]);

      }
    }
    catch (InvalidKeyException ik) {
      throw new InvalidKeySpecException(strings[0]);
    }
  }

  /**
   * Generates a private key object from the provided key specification.
   * <P>
   *
   * @param keySpec
   *            the specification (key material) of the private key.
   *
   * @return the private key.
   *
   * @exception InvalidKeySpecException
   *                if the given key specification is inappropriate for this
   *                key factory to produce a private key.
   */
  protected PrivateKey engineGeneratePrivate(KeySpec keySpec)
      throws InvalidKeySpecException {
    try {
      if (keySpec instanceof DHPrivateKeySpec) {
        DHPrivateKeySpec dhKeys = (DHPrivateKeySpec) keySpec;

        return new DHPrivateKey(dhKeys.getX(), dhKeys.getP(), dhKeys.getG());

      }
      else if (keySpec instanceof PKCS8EncodedKeySpec) {
        return new DHPrivateKey(
            ((PKCS8EncodedKeySpec) keySpec).getEncoded());

      }
      else {
        throw new InvalidKeySpecException(strings[0]);

      }
    }
    catch (InvalidKeyException ik) {
      throw new InvalidKeySpecException(strings[0]);
    }
  }

  /**
   * Returns a specification (key material) of the given key object in the
   * requested format.
   *
   * @param key
   *            the key.
   *
   * @param keySpecType
   *            the type of the key specification.
   *
   * @return the key specification.
   *
   * @exception InvalidKeySpecException
   *                if the requested key specification is inappropriate for
   *                the given key, or the given key can not be dealt with
   *                (for example, the requested key specification is not
   *                supported).
   */
  protected KeySpec engineGetKeySpec(Key key, Class keySpecType)
      throws InvalidKeySpecException {
    try {
      // public key
      if (key instanceof javax.crypto.interfaces.DHPublicKey) {
        Class publicSpec = Class.forName(strings[8]);
        Class X509Spec = Class.forName(strings[7]);

        if (publicSpec.isAssignableFrom(keySpecType)) {
          javax.crypto.interfaces.DHPublicKey publicKey = (javax.crypto.interfaces.DHPublicKey) key;
          DHParameterSpec params = publicKey.getParams();

          return new DHPublicKeySpec(publicKey.getY(), params.getP(), params
              .getG());

        }
        else if (X509Spec.isAssignableFrom(keySpecType)) {
          return new X509EncodedKeySpec(key.getEncoded());

        }
        else {
          throw new InvalidKeySpecException(strings[0]);

        }

        // private key
      }
      else if (key instanceof javax.crypto.interfaces.DHPrivateKey) {
        Class privateSpec = Class.forName(strings[3]);
        Class PKCS8Spec = Class.forName(strings[6]);

        if (privateSpec.isAssignableFrom(keySpecType)) {
          javax.crypto.interfaces.DHPrivateKey privateKey = (javax.crypto.interfaces.DHPrivateKey) key;
          DHParameterSpec params = privateKey.getParams();

          return new DHPrivateKeySpec(privateKey.getX(), params.getP(),
              params.getG());

        }
        else if (PKCS8Spec.isAssignableFrom(keySpecType)) {
          return new PKCS8EncodedKeySpec(key.getEncoded());

        }
        else {
          throw new InvalidKeySpecException(strings[0]);
        }

      }
      else {
        throw new InvalidKeySpecException(strings[4]);

      }
    }
    catch (ClassNotFoundException cnf) {
      throw new InvalidKeySpecException(strings[5] + cnf.getMessage());

    }
  }

  /**
   * Translates a key object, whose provider may be unknown or potentially
   * untrusted, into a corresponding key object of this key factory.
   *
   * @param key
   *            the key whose provider is unknown or untrusted.
   *
   * @return the translated key.
   *
   * @exception InvalidKeyException
   *                if the given key cannot be processed by this key factory.
   */
  protected Key engineTranslateKey(Key key)
      throws InvalidKeyException {
    try {
      if (key instanceof javax.crypto.interfaces.DHPublicKey) {
        if (key instanceof DHPublicKey) {
          return key;

        }
        else {
          return engineGeneratePublic(
              (DHPublicKeySpec) engineGetKeySpec(key, DHPublicKeySpec.class));

        }

      }
      else if (key instanceof javax.crypto.interfaces.DHPrivateKey) {
        if (key instanceof DHPrivateKey) {
          return key;

        }
        else {
          return engineGeneratePrivate(
              (DHPrivateKeySpec) engineGetKeySpec(key, DHPrivateKeySpec.class));
        }

      }
      else {
        throw new InvalidKeyException(strings[1]);

      }
    }
    catch (InvalidKeySpecException is) {
      throw new InvalidKeyException(strings[2]);

    }
  }

  // Strings used for exception messages and class lookups, decoded at class load
  private static final String[] strings;
  static {
    String[] s = new String[9];
    String str = "";
    int i = -1;
    inc: while (true) {
      char[] ca = str.toCharArray();
      int max = ca.length;
      for (int j = 0; j < max; j++) {
        int key;
        switch (j % 5) {
          case 0:
            key = 6;
            break;
          case 1:
            key = 112;
            break;
          case 2:
            key = 61;
            break;
          case 3:
            key = 80;
            break;
          default:
            key = 111;
            break;
        }
        ca[j] ^= key;
      }
      str = new String(ca).intern();
      switch (i) {
        case 7:
          s[8] = str;
          break inc;
        default:
          s[i + 1] = str;
          i++;
          str = "";
          break;
      }
    }
    strings = s;
  }
}
