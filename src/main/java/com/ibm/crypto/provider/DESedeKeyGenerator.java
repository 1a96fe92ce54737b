/*
 * Generates triple-DES keys: engineInit records a random source and key size, and
 * engineGenerateKey fills a 24-byte buffer, sets DES parity on each 8-byte block via
 * DESKeyGenerator.setParityBit and wraps it in a DESedeKey. Size 168 yields three independent
 * blocks; 112, or no size set, yields two blocks with the first repeated as the third.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class DESedeKeyGenerator extends KeyGeneratorSpi {

  private SecureRandom random;
  /**
   * Zero until engineInit(int, SecureRandom) succeeds; any value other than 168 selects the
   * two-block form.
   */
  private int keySize;

  /**
   * @exception SecurityException if the provider check on this class fails.
   */
  public DESedeKeyGenerator() {
    if (!IBMJCE.verifyClass(getClass()))
      throw new SecurityException(MESSAGES[0]);
  }

  @Override
  protected void engineInit(SecureRandom random) {
    this.random = random;
  }

  @Override
  protected void engineInit(AlgorithmParameterSpec algorithmparameterspec, SecureRandom securerandom)
      throws InvalidAlgorithmParameterException {
    // Parameter specs are never accepted.
    throw new InvalidAlgorithmParameterException(MESSAGES[1]);
  }

  @Override
  protected void engineInit(int keySize, SecureRandom random) {
    // Only 112 and 168 pass; 128, for example, throws before any state changes.
    if (keySize != 112 && keySize != 168)
      throw new InvalidParameterException(MESSAGES[3]);
    this.keySize = keySize;
    engineInit(random);
  }

  @Override
  protected SecretKey engineGenerateKey() {
    // Without a random source, the first call creates one by algorithm name from the message
    // table, falling back to the default SecureRandom, and keeps it for later calls.
    if (this.random == null) {
      try {
        this.random = SecureRandom.getInstance(MESSAGES[2]);
      } catch (NoSuchAlgorithmException e) {
        this.random = new SecureRandom();
      }
    }
    byte[] bytes = new byte[24];
    if (this.keySize == 168) {
      this.random.nextBytes(bytes);
      DESKeyGenerator.setParityBit(bytes, 0);
      DESKeyGenerator.setParityBit(bytes, 8);
      DESKeyGenerator.setParityBit(bytes, 16);
    } else // 112 bits, also used when no key size was set
    {
      byte[] tmp = new byte[16];
      this.random.nextBytes(tmp);
      DESKeyGenerator.setParityBit(tmp, 0);
      DESKeyGenerator.setParityBit(tmp, 8);
      System.arraycopy(tmp, 0, bytes, 0, tmp.length);
      // Copying the first 8 bytes to offset 16 makes the third block equal the first, so random
      // K1K2 becomes K1K2K1.
      System.arraycopy(tmp, 0, bytes, 16, 8);
      Arrays.fill(tmp, (byte) 0x00);
    }
    DESedeKey desedeKey = null;
    try {
      desedeKey = new DESedeKey(bytes);
    } catch (InvalidKeyException e) {
      // engineGenerateKey declares no checked exceptions, so a key rejected by DESedeKey is
      // rethrown unchecked.
      throw new RuntimeException(e.getMessage());
    }
    Arrays.fill(bytes, (byte) 0x00);
    return desedeKey;
  }

  private static final String[] MESSAGES;

  static {
    String[] encoded = { "", "", "", "" };
    MESSAGES = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      MESSAGES[i] = decode(encoded[i]);
    }
  }

  // XOR-decodes an obfuscated message string
  private static String decode(String s) {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int k;
      switch (i % 5) {
        case 0: k = 106; break;
        case 1: k = 121; break;
        case 2: k = 124; break;
        case 3: k = 39; break;
        default: k = 55; break;
      }
      chars[i] = (char) (chars[i] ^ k);
    }
    return new String(chars).intern();
  }
}
