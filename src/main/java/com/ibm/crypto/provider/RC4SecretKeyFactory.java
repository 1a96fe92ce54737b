/*
 * Converts between RC4 secret keys and key specifications. engineGenerateSecret builds an
 * RC4SecretKey from either an RC4KeySpec or a SecretKeySpec. engineGetKeySpec goes the other way
 * after checking the key's algorithm and format names, choosing the spec class by loading class
 * names held in messages. engineTranslateKey turns any matching secret key into an RC4SecretKey.
 * All three share the static messages table for names and error texts.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

public final class RC4SecretKeyFactory extends SecretKeyFactorySpi
{
  private static final String[] messages;
  
  public RC4SecretKeyFactory() {
    if (!IBMJCE.verifyClass(getClass())) {
      throw new SecurityException(messages[9]);
    }
    
  }
  
  /**
   * Both spec kinds pass their bytes to the one-argument RC4SecretKey constructor; any other spec
   * type, or null, raises InvalidKeySpecException.
   */
  protected SecretKey engineGenerateSecret(KeySpec keySpec)
    throws InvalidKeySpecException
  {
    RC4SecretKey key = null;
    try {
      if ((keySpec != null) && (((keySpec instanceof RC4KeySpec)) || ((keySpec instanceof SecretKeySpec))))
      {
        if ((keySpec instanceof RC4KeySpec)) {
          RC4KeySpec rc4KeySpec = (RC4KeySpec)keySpec;
          key = new RC4SecretKey(rc4KeySpec.getKey());
        }
        else {
          SecretKeySpec secretKeySpec = (SecretKeySpec)keySpec;
          key = new RC4SecretKey(secretKeySpec.getEncoded());
        }
      }
      else throw new InvalidKeySpecException(messages[4]);
    }
    catch (InvalidKeyException e) {}
    return key;
  }
  
  protected KeySpec engineGetKeySpec(SecretKey key, Class keySpec) throws InvalidKeySpecException
  {
    KeySpec result = null;
    try {
      // Algorithm and format names are compared, ignoring case, against messages[3] and
      // messages[1].
      if ((key == null) || (!(key instanceof SecretKey)) || (!key.getAlgorithm().equalsIgnoreCase(messages[3])) || (!key.getFormat().equalsIgnoreCase(messages[1])))
      {
        throw new InvalidKeySpecException(messages[2]);
      }
      Class rc4c = Class.forName(messages[6]);
      Class skc = Class.forName(messages[5]);
      // isAssignableFrom asks whether the requested class is the loaded class or one of its
      // subtypes; the RC4KeySpec case is tried first.
      if ((keySpec != null) && (rc4c.isAssignableFrom(keySpec))) {
        result = new RC4KeySpec(key.getEncoded());
      }
      else if ((keySpec != null) && (skc.isAssignableFrom(keySpec)))
        result = new SecretKeySpec(key.getEncoded(), messages[3]);
      else
        throw new InvalidKeySpecException(messages[4]);
    } catch (InvalidKeyException exception) {
      // An encoding the RC4KeySpec constructor rejects, such as an empty one or one over 256
      // bytes, surfaces here as InvalidKeySpecException.
      throw new InvalidKeySpecException(messages[7]);
    } catch (ClassNotFoundException e) {
      throw new InvalidKeySpecException(messages[8] + e.getMessage());
    }
    return result;
  }
  
  protected SecretKey engineTranslateKey(SecretKey key)
    throws InvalidKeyException
  {
    RC4SecretKey result = null;
    try {
      // Same name checks as in engineGetKeySpec.
      if ((key == null) || (!key.getAlgorithm().equalsIgnoreCase(messages[3])) || (!key.getFormat().equalsIgnoreCase(messages[1])))
      {
        throw new InvalidKeyException(messages[2]);
      }
      // An RC4SecretKey is returned as it is rather than rebuilt.
      if ((key instanceof RC4SecretKey)) {
        result = (RC4SecretKey)key;
      }
      else {
        result = new RC4SecretKey(key.getEncoded());
      }
    } catch (InvalidKeyException exception) {
      // Every InvalidKeyException raised in the block, including the name-check failure, is
      // replaced by one carrying messages[0].
      throw new InvalidKeyException(messages[0]);
    }
    return result;
  }
  
  // Decodes the message table.
  static
  {
    String[] encoded = { "", "", "", "", "", "", "", "", "", "" };
    String[] table = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++) {
      char[] chars = encoded[n].toCharArray();
      for (int pos = 0; pos < chars.length; pos++) {
        int mask;
        switch (pos % 5) {
        case 0: mask = 114; break;
        case 1: mask = 8; break;
        case 2: mask = 41; break;
        case 3: mask = 51; break;
        default: mask = 10; break;
        }
        chars[pos] = (char)(chars[pos] ^ mask);
      }
      table[n] = new String(chars).intern();
    }
    messages = table;
  }
}
