/*
 * Supplies RC4 secret keys by delegating to an AESKeyGenerator built with the name in messages[1]
 * and the value 16. Initialization with a random source or a key size passes straight through, and
 * key generation returns whatever the delegate produces. Initialization from a parameter spec is
 * always refused.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class RC4KeyGenerator extends KeyGeneratorSpi
{
  /**
   * The delegate that does all the generating, created once per instance in the constructor.
   */
  private AESKeyGenerator generator;
  private static final String[] messages;
  
  public RC4KeyGenerator() {
    if (!IBMJCE.verifyClass(getClass())) {
      throw new SecurityException(messages[0]);
    }
    generator = new AESKeyGenerator(messages[1], 16);
  }
  
  protected void engineInit(SecureRandom random) {
    generator.engineInit(random);
  }
  
  protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
    throws InvalidAlgorithmParameterException
  {
    // Throws for every spec, including null.
    throw new InvalidAlgorithmParameterException(messages[2]);
  }
  
  protected void engineInit(int keysize, SecureRandom random) {
    generator.engineInit(keysize, random);
  }
  
  protected SecretKey engineGenerateKey() {
    return generator.engineGenerateKey();
  }
  
  // Decodes the message table.
  static
  {
    String[] encoded = { "", "", "" };
    String[] table = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++) {
      char[] chars = encoded[n].toCharArray();
      for (int pos = 0; pos < chars.length; pos++) {
        int mask;
        switch (pos % 5) {
        case 0: mask = 73; break;
        case 1: mask = 111; break;
        case 2: mask = 31; break;
        case 3: mask = 122; break;
        default: mask = 79; break;
        }
        chars[pos] = (char)(chars[pos] ^ mask);
      }
      table[n] = new String(chars).intern();
    }
    messages = table;
  }
}
