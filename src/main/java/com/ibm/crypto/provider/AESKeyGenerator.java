/*
 * Generates random AES keys for the JCE key generator interface. The constructor fixes the
 * algorithm name and a byte length and refuses to build unless IBMJCE.verifyClass accepts the
 * class. The engineInit methods can replace the random source and, given a bit size, the length.
 * engineGenerateKey fills that many random bytes into a SecretKeySpec.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

class AESKeyGenerator extends KeyGeneratorSpi
{
  /**
   * Stays null until an engineInit call supplies a source or engineGenerateKey creates one, and is
   * then reused for later keys.
   */
  private SecureRandom random = null;
  private int keyLength;
  private String algorithm;
  private static final String[] strings;

  public AESKeyGenerator(String algorithm, int keyLength)
  {
    this.algorithm = algorithm;
    this.keyLength = keyLength;

    if (!IBMJCE.verifyClass(getClass()))
    {
      throw new SecurityException(strings[1]);
    }
  }

  @Override
  protected void engineInit(SecureRandom random)
  {
    this.random = random;
  }

  @Override
  protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random)
    throws InvalidAlgorithmParameterException
  {
    throw new InvalidAlgorithmParameterException(strings[2]);
  }

  @Override
  protected void engineInit(int keySize, SecureRandom random)
  {
    // Converts bits to bytes, rounding up: 128 gives 16, while 129 gives 17. The size is not
    // checked against valid AES lengths.
    this.keyLength = ((keySize + 7) / 8);
    engineInit(random);
  }

  @Override
  protected SecretKey engineGenerateKey()
  {
    // Without a caller-supplied source, the named algorithm is tried first and the default
    // SecureRandom is used if it is unavailable.
    if (this.random == null) {
      try {
        this.random = SecureRandom.getInstance(strings[0]);
      }
      catch (NoSuchAlgorithmException e)
      {
        this.random = new SecureRandom();
      }
    }

    // keyLength is used as a byte count, so the constructor's value is also taken as bytes.
    byte[] keyBytes = new byte[this.keyLength];
    this.random.nextBytes(keyBytes);
    return new SecretKeySpec(keyBytes, this.algorithm);
  }

  static
  {
    String[] encodedStrings = { "", "", "" };
    // strings are stored XOR-masked with a repeating five-value key
    for (int n = 0; n < encodedStrings.length; n++) {
      char[] chars = encodedStrings[n].toCharArray();
      for (int p = 0; p < chars.length; p++) {
        int mask;
        switch (p % 5) {
        case 0:
          mask = 65;
          break;
        case 1:
          mask = 89;
          break;
        case 2:
          mask = 38;
          break;
        case 3:
          mask = 62;
          break;
        default:
          mask = 22;
          break;
        }
        chars[p] = (char)(chars[p] ^ mask);
      }
      encodedStrings[n] = new String(chars).intern();
    }

    strings = encodedStrings;
  }
}
