package com.ibm.crypto.provider;

import ibm.security.internal.spec.TlsPrfParameterSpec;

import java.io.UnsupportedEncodingException;
import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * TlsPrf KeyGenerator.
 *
 * @see javax.crypto.KeyGeneratorSpi
 */
abstract class TlsPrfKeyGenerator extends KeyGeneratorSpi
{

  // Empty anchor
  private static final byte[] emptyAnchor  = new byte[0];
  static final byte[]          emptyLabel   = new byte[0];
  static final byte[]          emptySeed    = new byte[0];
  static final byte[]          emptySecret  = new byte[0];
  
  // Empty Input Secret and Empty Output Key.
  static final byte[] emptyKey    = new byte[0];
  static final byte[] emptyData   = new byte[0];

  
  private static final byte[] ipad64    = filledBytes ((byte) 0x36, 64);
  private static final byte[] ipad128   = filledBytes ((byte) 0x36, 128);
  private static final byte[] ipad384   = filledBytes ((byte) 0x36, 128);
  
  private static final byte[] opad64    = filledBytes ((byte) 0x5c, 64);
  private static final byte[] opad128   = filledBytes ((byte) 0x5c, 128);
  private static final byte[] opad384   = filledBytes ((byte) 0x5c, 128);

  
  static final byte[][] ssl3Salts = createSsl3Salts();

  private static final String initErrorMessage;
  private static final String[] strings;
  private TlsPrfParameterSpec spec;

  // Strings are stored XOR-masked and unmasked at class initialization.
  static
  {
    initErrorMessage = decode("");
    strings = new String[] {
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode("")
    };
  }

  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int key;
      switch (i % 5)
      {
      case 0:
        key = 78;
        break;
      case 1:
        key = 45;
        break;
      case 2:
        key = 93;
        break;
      case 3:
        key = 66;
        break;
      default:
        key = 118;
        break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  /**
   * FillBytes returns a byte array of length n with all bytes set to value b.
   *  @return byte[] representing the filled byte-array.
   */
  static byte[] filledBytes(byte b, int n) {
    byte output[] = new byte[n];
    Arrays.fill(output, b);
    return (output);
  }

  static byte[] concat(byte[] b1, byte[] b2) {
    int l1 = b1.length;
    int l2 = b2.length;
    byte[] newb = new byte[l1 + l2];
    System.arraycopy(b1, 0, newb, 0, l1);
    System.arraycopy(b2, 0, newb, l1, l2);
    return newb;
  }

  /**
   * Create the salt values:
   *    "A", "BB", "CCC", ...
   *
   * @return An array of byte arrays, where the [0] contains a byte array of 1 capital A,
   *         the [1] contains a byte array of 2 capital B values, and so on.
   */
  private static byte[][] createSsl3Salts()
  {
    byte[][] salts = new byte[10][];
    for (int i = 0; i < salts.length; i++)
    {
      int repetitions = i + 1;
      byte[] value = new byte[repetitions];
      Arrays.fill(value, (byte) (65 + i));
      salts[i] = value;
    }

    return salts;
  }

  /**
   * Constructor for the TLS PRF key generator.
   */
  public TlsPrfKeyGenerator()
  {
    // Check JCE authenticity
    if (!IBMJCE.verifyClass(getClass()))
    {
      throw new SecurityException(strings[2]);
    }
  }

  /**
   * This method is not supported by the TLS PRF key generator. An
   * InvalidParameterException is thrown if this method is called.
   *
   * @param random
   *        A source of randomness.
   *
   * @exception InvalidParameterException Always thrown.
   */
  @Override
  protected void engineInit(SecureRandom random)
  {
    throw new InvalidParameterException(initErrorMessage);
  }

  /**
   * Stores the pseudo-random function inputs (i.e., the secret, label, and seed)
   * expected by the TLS PRF key generator.
   *
   * @param params
   *        A TlsPrfParameterSpec object with the pseudo-random function
   *        inputs.
   * @param random
   *        A source of randomness. The TLS PRF is a deterministic algorithm, so
   *        this argument is not used.
   *
   * @exception InvalidAlgorithmParameterException
   *            if the params argument is not a TlsPrfParameterSpec object,
   *            or its secret does not have the expected format.
   */
  @Override
  protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidAlgorithmParameterException
  {
    if (!(params instanceof TlsPrfParameterSpec))
    {
      throw new InvalidAlgorithmParameterException(initErrorMessage);
    }
    spec = (TlsPrfParameterSpec) params;

    SecretKey secret = spec.getSecret();
    if ((secret != null) && !TlsPrfKeyGenerator.strings[1].equals(secret.getFormat()))
    {
      throw new InvalidAlgorithmParameterException(TlsPrfKeyGenerator.strings[0]);
    }
  }

  /**
   * This method is not supported by the TLS PRF key generator. An
   * InvalidParameterException is thrown if this method is called.
   *
   * @param keysize
   *        The size of the key to generate, in bits.
   * @param random
   *        A source of randomness.
   *
   * @exception InvalidParameterException
   *            Always thrown.
   */
  @Override
  protected void engineInit(int keysize, SecureRandom random)
  {
    throw new InvalidParameterException(initErrorMessage);
  }

  /**
   * Computes a secret key using the TLS pseudo-random function (PRF) with the
   * secret, label, and seed data passed to the engineInit method through the
   * TlsPrfParameterSpec class.
   *
   * @return SecretKey
   *         A secret key whose encoding is the computed pseudo-random
   *         function output truncated to the length requested by the caller.
   * @param tls12 boolean indicates TLS12 protocol based PRF values.
   * @exception IllegalStateException
   *            - if the TLS PRF is called without first setting valid input
   *              parameters with the engineInit method.
   *
   */
  SecretKey deriveKey(boolean tls12)
  {
    if (spec == null)
    {
      throw new IllegalStateException(TlsPrfKeyGenerator.strings[7]);
    }

    try
    {
      SecretKey secret = spec.getSecret();
      byte[] secretValue = (secret == null ? null : secret.getEncoded());
      byte[] labelBytes = spec.getLabel().getBytes(TlsPrfKeyGenerator.strings[5]);

      int length = spec.getOutputLength();
      byte[] key = (tls12) ? tls12Prf(secretValue, labelBytes, spec.getSeed(), length, spec.getPRFHashAlg(),
                                      spec.getPRFHashLength(), spec.getPRFBlockSize())
                           : tls10Prf(secretValue, labelBytes, spec.getSeed(), length);

      return new SecretKeySpec(key, TlsPrfKeyGenerator.strings[4]);
    }
    catch (GeneralSecurityException e)
    {
      throw new ProviderException(TlsPrfKeyGenerator.strings[6], e);
    }
    catch (UnsupportedEncodingException e)
    {
      throw new ProviderException(TlsPrfKeyGenerator.strings[6], e);
    }
  }
  
  /**
   * TLSv1.2 PRF with a caller-selected hash algorithm.
   * <p/>
   * Calculate p_hash(secret, label + seed)
   * 
   * @param  secret  secret value
   * @param  label   label value
   * @param  seed    seed value
   * @param  length  number of bytes to be returned.
   * @param  hashAlg Hash algorithm to be used for this prf.
   * @param  hashLen The byte length of hash algorithm.
   * @param  blkSize Block size of the hash algorithm.
   * 
   * @return prf value.
   *
   * @exception  NoSuchAlgorithmException
   *                  if no or an unavailable hash algorithm is specified.
   * @exception  DigestException
   *                  if the block size is not supported.
   */
  static byte[] tls12Prf(byte[] secret, byte[] label, byte[] seed,
      int length, String hashAlg, int hashLen, int blkSize)
          throws NoSuchAlgorithmException, DigestException
  {
    if (hashAlg == null)
    {
      throw new NoSuchAlgorithmException(strings[10]);
    }
    
    return pHash(secret, label, seed, length,
        MessageDigest.getInstance(hashAlg), hashLen, blkSize);
  }

  /**
   * General algorithm used for the TLS 1.2 PRF, taking empty secrets into
   * account.
   *
   * @return A byte array containing the pseudo-random bits.
   *
   * @param secret
   *        The secret shared between the client and server.
   * @param label
   *        The label value passed to the TLS PRF.
   * @param seed
   *        The seed data passed to the TLS PRF.
   * @param length
   *        The number of bytes the caller wants to be returned from the PRF.
   * @param digest
   *        The hash, used for cyclic calculation.
   * @param hashSize
   *        The digest length.
   * @param blockSize
   *        The hash block size.
   *
   * @exception DigestException
   *            if hash block size is different to pre-defined IPAD and OPAD.
   */
  static byte[] pHash(byte[] secret, byte[] label, byte[] seed,
      int length, MessageDigest digest, int hashSize, int blockSize)
          throws DigestException
  {
    byte[] ipad;
    byte[] opad;

    if (secret == null)
    {
      secret = emptyAnchor;
    }

    if (secret.length > blockSize)
    {
      secret = digest.digest(secret);
    }

    byte[] output = new byte[length];

    switch (blockSize)
    {
    case 64:
      ipad = ipad64.clone();
      opad = opad64.clone();
      break;
    case 128:
      ipad = ipad128.clone();
      opad = opad128.clone();
      break;
    case 384:
      ipad = ipad384.clone();
      opad = opad384.clone();
      break;
    default:    // All combination are not supported, so fail here.
      throw new DigestException(TlsPrfKeyGenerator.strings[3]);
    }

    expandHmac(digest, hashSize, secret, 0, secret.length, label, seed, output, ipad, opad);    

    return output;
  }

  /**
   * Calculates the TLS 1.0 TLS PRF.
   * <p/>
   * The expansion of the first half of the secret is XORed with the
   * expansion of the second half.
   *
   * @return prf value.
   * @param secret byte[]  secret value
   * @param label  byte[]  label value
   * @param seed   byte[]  seed value
   * @param length int     number of bytes to be returned
   * @exception  NoSuchAlgorithmException if a hash algorithm is unavailable.
   * @exception  DigestException if a digest computation fails.
   */
  static byte[] tls10Prf(byte[] secret, byte[] label, byte[] seed,
                         int length) throws NoSuchAlgorithmException,
                                            DigestException
  {
    MessageDigest firstHalfDigest = MessageDigest.getInstance(TlsPrfKeyGenerator.strings[8]);
    MessageDigest secondHalfDigest = MessageDigest.getInstance(TlsPrfKeyGenerator.strings[9]);
    
    return tls10PHash(secret, label, seed, length, firstHalfDigest, secondHalfDigest);
  }

  /**
   * Calculates the PRF value
   *
   * @return prf value.
   *
   * @param secret  secret value
   * @param label   label value
   * @param seed    seed value
   * @param length  number of bytes to be returned
   * @param firstHalfDigest  digest with 16-byte output, keyed by the first half of the secret
   * @param secondHalfDigest digest with 20-byte output, keyed by the second half of the secret
   *
   * @exception  DigestException if a digest computation fails.
   */
  static byte[] tls10PHash(byte[] secret, byte[] label, byte[] seed,
      int length, MessageDigest firstHalfDigest, MessageDigest secondHalfDigest)
          throws DigestException
  {
    if (secret == null)
    {
      secret = emptyAnchor;
    }

    int partLen = secret.length >> 1;
    partLen += (secret.length & 1);

    byte[] firstHalfData = new byte[length];
    byte[] secondHalfData = new byte[length];

    // a half longer than the 64-byte pad is hashed first, as HMAC does with a long key
    byte[] firstHalf = Arrays.copyOfRange(secret, 0, partLen);
    byte[] secondHalf = Arrays.copyOfRange(secret, secret.length - partLen, secret.length);
    if (partLen > 64)
    {
      firstHalf = firstHalfDigest.digest(firstHalf);
      secondHalf = secondHalfDigest.digest(secondHalf);
    }

    expandHmac(firstHalfDigest, 16, firstHalf, 0, firstHalf.length, label, seed, firstHalfData, ipad64.clone(), opad64.clone());
    expandHmac(secondHalfDigest, 20, secondHalf, 0, secondHalf.length, label, seed, secondHalfData, ipad64.clone(), opad64.clone());

    for (int i = 0; i < firstHalfData.length; i++)
    {
      firstHalfData[i] ^= secondHalfData[i];
    }

    return firstHalfData;
  }
  
  /**
   * Calculates the PRF value
   *
   * @return prf value.
   *
   * @param digest  MessageDigest  hash algorithm object
   * @param digestSize   int       digest size in bytes
   * @param secret  byte[]         secret value
   * @param off     int            start index in secret bytes
   * @param len     int            bytes length in secret byte for iteration
   * @param label   byte[]         label
   * @param cT      byte[]         seed
   * @param buffer  byte[]         pre-allocated bytes for output
   * @param ipad    byte[]         IPAD
   * @param opad    byte[]         OPAD
   *
   * @exception  DigestException if a digest computation fails.
   */
  private static void expandHmac(MessageDigest digest, int digestSize,
      byte[] secret, int off, int len, byte[] label, byte[] cT, byte[] buffer,
      byte[] ipad, byte[] opad) throws DigestException
  {
    /*
     * Algorithm to expand secret, seed and label value:
     * HMAC_Hash(secret, A(1) + label + seed) +
     * HMAC_Hash(secret, A(2) + label + seed) +
     * ... ...
     * where,
     *    A(0) = label + seed
     *    A(i) = HMAC_hash(secret, A(i-1))
     */

    // XOR secret with iPad and oPad values
    for (int i = 0; i < len; i++)
    {
      ipad[i] ^= secret[i + off];
      opad[i] ^= secret[i + off];
    }
    
    int sLen = digestSize;
    byte[] sTemp = new byte[sLen];
    byte[] salt = null;

    int curLen = 0;
    int totalLen = buffer.length;
    
    while (totalLen > 0)
    {
      // Pass 1: Calculate salt for this iteration.
      digest.update(ipad);
      if (salt == null)
      {
        digest.update(label);
        digest.update(cT);
      }
      else
      {
        digest.update(salt);
      }
      digest.digest(sTemp, 0, sLen);

      // Pass 2:  Generate output value.
      digest.update(opad);
      digest.update(sTemp);
      if (salt == null)
      {
        salt = new byte[sLen];
      }
      digest.digest(salt, 0, sLen);

      digest.update(ipad);
      digest.update(salt);
      digest.update(label);
      digest.update(cT);
      digest.digest(sTemp, 0, sLen);

      digest.update(opad);
      digest.update(sTemp);
      digest.digest(sTemp, 0, sLen);

      int l = Math.min(sLen, totalLen);
      // XOR the new output bytes into the existing buffer.
      for (int i = 0; i < l; buffer[curLen++] ^= sTemp[i++]);

      totalLen -= l;
    }
  }

  /**
   * The TLS 1.0 and 1.1 PRF key generator.
   */
  public static final class TlsPrf extends TlsPrfKeyGenerator
  {
    @Override
    protected SecretKey engineGenerateKey()
    {
      return deriveKey(false);
    }
  }

  /**
   * The TLS 1.2 PRF key generator, with the hash named by the parameters.
   */
  public static final class Tls12Prf extends TlsPrfKeyGenerator
  {
    @Override
    protected SecretKey engineGenerateKey()
    {
      return deriveKey(true);
    }
  }
}
