/*
 * Holds raw RC4 key bytes as a key specification, copying them from an offset into a private array
 * and handing out clones, so callers cannot change the stored key.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

public class RC4KeySpec
  implements KeySpec
{
  private byte[] key;
  private static final String[] messages;
  
  public RC4KeySpec(byte[] key) throws InvalidKeyException {
    this(key, 0);
  }
  /**
   * Checks run in this order: null, empty, nothing left after the offset, then more than 256 bytes
   * left. A 300-byte array with offset 50 keeps 250 bytes, while offset 40 leaves 260 and is
   * rejected.
   */
  public RC4KeySpec(byte[] key, int offset) throws InvalidKeyException {
    if (key == null)
      throw new InvalidKeyException(messages[3]);
    if (key.length == 0) {
      throw new InvalidKeyException(messages[2]);
    }
    if (key.length - offset < 1) {
      throw new InvalidKeyException(messages[1]);
    }
    if (key.length - offset > 256) {
      throw new InvalidKeyException(messages[0]);
    }
    this.key = new byte[key.length - offset];
    System.arraycopy(key, offset, this.key, 0, key.length - offset);
  }
  
  public byte[] getKey() {
    return key.clone();
  }
  
  // Decodes the message table.
  static
  {
    String[] encoded = { "", "", "", "" };
    String[] table = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++) {
      char[] chars = encoded[n].toCharArray();
      for (int pos = 0; pos < chars.length; pos++) {
        int mask;
        switch (pos % 5) {
        case 0: mask = 55; break;
        case 1: mask = 54; break;
        case 2: mask = 60; break;
        case 3: mask = 76; break;
        default: mask = 66; break;
        }
        chars[pos] = (char)(chars[pos] ^ mask);
      }
      table[n] = new String(chars).intern();
    }
    messages = table;
  }
}
