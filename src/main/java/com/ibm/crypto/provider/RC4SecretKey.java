/*
 * Represents an RC4 secret key as a byte array, reports algorithm and format names drawn from
 * messages, and returns copies of the bytes from getEncoded.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;

import javax.crypto.SecretKey;

final class RC4SecretKey
  implements SecretKey
{
  /**
   * Fixed serialization identifier, so serialized forms keep matching this class.
   */
  static final long serialVersionUID = -5823718662294584643L;
  private byte[] key;
  private static final String[] messages;
  
  /**
   * Copies key[offset..] and requires 1 to 256 bytes there; an offset equal to key.length leaves
   * zero bytes and is rejected.
   */
  public RC4SecretKey(byte[] key, int offset)
    throws InvalidKeyException
  {
    if ((key == null) || (key.length - offset < 1)) {
      throw new InvalidKeyException(messages[2]);
    }
    if (key.length - offset > 256) {
      throw new InvalidKeyException(messages[1]);
    }
    int len = key.length - offset;
    this.key = new byte[len];
    System.arraycopy(key, offset, this.key, 0, len);
  }
  
  /**
   * Only rejects null; no length check is made, and the given array itself becomes the stored key.
   */
  public RC4SecretKey(byte[] key) throws InvalidKeyException {
    if (key == null)
      throw new InvalidKeyException(messages[4]);
    this.key = key;
  }
  
  public String getAlgorithm() {
    return new String(messages[0]);
  }
  
  public String getFormat() {
    return new String(messages[3]);
  }
  
  /**
   * Returns a clone, so callers who edit the result leave the key unchanged.
   */
  public byte[] getEncoded() {
    return key.clone();
  }
  
  // Decodes the message table.
  static
  {
    String[] encoded = { "", "", "", "", "" };
    String[] table = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++) {
      char[] chars = encoded[n].toCharArray();
      for (int pos = 0; pos < chars.length; pos++) {
        int mask;
        switch (pos % 5) {
        case 0: mask = 45; break;
        case 1: mask = 56; break;
        case 2: mask = 94; break;
        case 3: mask = 96; break;
        default: mask = 66; break;
        }
        chars[pos] = (char)(chars[pos] ^ mask);
      }
      table[n] = new String(chars).intern();
    }
    messages = table;
  }
}
