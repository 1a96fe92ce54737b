/*
 * Builds DSA domain parameters p, q and g and hands them out as a cached AlgorithmParameters
 * object. The spec form of engineInit wraps caller-supplied values straight into that object. The
 * size form of engineInit records a modulus length and clears the cache. engineGenerateParameters
 * returns the cached object, or first runs generateParameterSet, which searches hash output for a
 * prime q and a prime p with q dividing p-1. It then picks a generator with findGenerator and
 * stores all three through initFromValues and initParams. Without any init call, keySize stays
 * 2048 and a new SecureRandom is created on first generation.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public class DSAParameterGenerator extends AlgorithmParameterGeneratorSpi
{
  /**
   * Filled once at class load; the static BigInteger fields below read from it, so it has to be
   * declared before them.
   */
  private static final String[] stringTable = { decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };
  
  private SecureRandom random;
  
  /**
   * Default used when only the spec form of engineInit, or no init at all, has run.
   */
  private int keySize = 2048;
  
  /**
   * Cached result; null means the next engineGenerateParameters call generates a fresh set.
   */
  private AlgorithmParameters params;
  
  // The fixed parameters by key size: p, q and g of 512, 768, 1024 and 2048 bits
  static final BigInteger p512 = new BigInteger(stringTable[12], 16);
  
  static final BigInteger q512 = new BigInteger(stringTable[13], 16);
  
  static final BigInteger g512 = new BigInteger(stringTable[16], 16);
  
  static final BigInteger p768 = new BigInteger(stringTable[9], 16);
  
  static final BigInteger q768 = new BigInteger(stringTable[14], 16);
  
  static final BigInteger g768 = new BigInteger(stringTable[15], 16);
  
  static final BigInteger p1024 = new BigInteger(stringTable[7], 16);
  
  static final BigInteger q1024 = new BigInteger(stringTable[5], 16);
  
  static final BigInteger g1024 = new BigInteger(stringTable[11], 16);
  
  static final BigInteger p2048 = new BigInteger(stringTable[8], 16);
  
  static final BigInteger q2048 = new BigInteger(stringTable[6], 16);
  
  static final BigInteger g2048 = new BigInteger(stringTable[10], 16);
  
  // Strings are stored masked with a repeating five-value XOR key
  private static String decode(String masked)
  {
    char[] chars = masked.toCharArray();
    // The key cycles with the index, so index 7 uses key 27 (7 % 5 = 2); XOR is its own inverse,
    // so the same loop both masks and unmasks.
    for (int index = 0; index < chars.length; index++)
    {
      int key;
      switch (index % 5)
      {
        case 0:
          key = 124;
          break;
        case 1:
          key = 75;
          break;
        case 2:
          key = 27;
          break;
        case 3:
          key = 78;
          break;
        default:
          key = 121;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
    }
    return new String(chars).intern();
  }
  
  protected AlgorithmParameters engineGenerateParameters()
  {
    // Once generated or initialised, the same object is returned on every call until engineInit
    // resets it.
    if (this.params == null) generateParameterSet();
    return this.params;
  }
  
  protected void engineInit(AlgorithmParameterSpec paramSpec, SecureRandom random)
    throws InvalidAlgorithmParameterException
  {
    this.random = random;
    initParams(paramSpec);
  }
  
  private void initParams(AlgorithmParameterSpec paramSpec) throws InvalidAlgorithmParameterException
  {
    AlgorithmParameters instance;
    try
    {
      instance = AlgorithmParameters.getInstance(stringTable[1], stringTable[0]);
    }
    catch (NoSuchAlgorithmException exception) {
      // Leaves no cached object, so engineGenerateParameters will try to generate a set instead.
      this.params = null;
      return;
    } catch (NoSuchProviderException exception) {
      throw new RuntimeException(exception.getMessage());
    }
    try
    {
      instance.init(paramSpec);
    }
    catch (InvalidParameterSpecException exception)
    {
      // The cause is not attached, so the original spec error message is lost.
      throw new InvalidAlgorithmParameterException();
    }
    this.params = instance;
  }
  
  protected void engineInit(int modlen, SecureRandom random)
  {
    // Accepts 512 to 2048 in steps of 64; for example 1000 is rejected because 1000 % 64 = 40.
    if ((modlen < 512) || (modlen > 2048) || (modlen % 64 != 0)) {
      throw new InvalidParameterException(stringTable[2]);
    }
    this.keySize = modlen;
    this.random = random;
    // Drops any earlier result so the new size takes effect on the next generation.
    this.params = null;
  }
  
  // Picks a random h in (1, p) and returns h^((p-1)/q) mod p, retrying until it is not 1
  private BigInteger findGenerator(BigInteger p, BigInteger q)
  {
    // Exact division, because generateParameterSet makes p - 1 a multiple of 2q.
    BigInteger j = p.subtract(BigInteger.ONE).divide(q);
    BigInteger g;
    do
    {
      BigInteger h;
      do {
        h = new BigInteger(p.bitLength(), this.random);
      } while (!(h.compareTo(p) < 0 && h.compareTo(BigInteger.ONE) > 0));
      // Since g^q = h^(p-1) = 1 mod p for prime p and q is prime, any g other than 1 has order
      // exactly q.
      g = h.modPow(j, p);
    } while (g.compareTo(BigInteger.ONE) == 0);
    return g;
  }
  
  private void initFromValues(BigInteger p, BigInteger q, BigInteger g)
  {
    try
    {
      initParams(new DSAParameterSpec(p, q, g));
    }
    catch (InvalidAlgorithmParameterException e)
    {
      // Values built here came from the generator itself, so a spec failure is treated as
      // unexpected.
      throw new RuntimeException(e.toString());
    }
  }
  
  private byte[] xorBytes(byte[] b1, byte[] b2) {
    // Both inputs are digests from the same MessageDigest, so they have equal length.
    byte[] result = new byte[b1.length];
    for (int y = 0; y < result.length; y++) {
      result[y] = ((byte)(b1[y] ^ b2[y]));
    }
    return result;
  }
  
  private void generateParameterSet() {
    BigInteger two = BigInteger.valueOf(2L);
    int n = 80;
    // Bit length of q: 256 for 2048-bit p, otherwise 160.
    int L = this.keySize == 2048 ? 256 : 160;
    BigInteger twoToLBitsMinus1 = two.pow(L);
    String digAlg = this.keySize == 2048 ? stringTable[3] : stringTable[4];
    // Number of hash blocks for p: 1024 gives 1 + 1023/160 = 7 blocks, with b = 1023 - 960 = 63
    // bits kept from the last one; 2048 gives 8 blocks and b = 255.
    int nplus1 = 1 + (this.keySize - 1) / L;
    int b = this.keySize - 1 - L * (nplus1 - 1);
    BigInteger twoToLenMinus1 = two.pow(this.keySize - 1);
    BigInteger twoToEMinus1 = two.pow(b);
    if (this.random == null) this.random = new SecureRandom();
    while (true)
    {
      // Seed is L/8 bytes, 20 for L = 160 and 32 for L = 256.
      byte[] seed = new byte[L / 8];
      this.random.nextBytes(seed);
      BigInteger S = new BigInteger(1, seed);
      MessageDigest md1;
      try
      {
        md1 = MessageDigest.getInstance(digAlg, stringTable[0]);
      }
      catch (NoSuchAlgorithmException exception)
      {
        throw new RuntimeException(exception.getMessage());
      } catch (NoSuchProviderException exception) {
        throw new RuntimeException(exception.getMessage());
      }
      md1.update(seed, 0, seed.length);
      byte[] UU = md1.digest();
      // Seed plus one, reduced mod 2^L, is hashed and XORed with the seed's own hash to form q.
      BigInteger U = S.add(BigInteger.ONE).mod(twoToLBitsMinus1);
      md1.reset();
      byte[] buf = U.toByteArray();
      md1.update(buf, 0, buf.length);
      byte[] hashOfU = md1.digest();
      byte[] mask = xorBytes(UU, hashOfU);
      BigInteger qCandidate = new BigInteger(1, mask);
      // Forces q odd and at least L bits long before the prime test.
      qCandidate = qCandidate.setBit(0).setBit(L - 1);
      if (qCandidate.isProbablePrime(n))
      {
        BigInteger q = qCandidate;
        // Each attempt hashes S + offset + j; offset advances by nplus1, so no hash input repeats
        // within one seed.
        BigInteger offset = two;
        int counter = 0;
        while (true)
        {
          BigInteger[] V = new BigInteger[nplus1];
          BigInteger VmodTwoToL = S.add(offset);
          for (int j = 0; j < nplus1; j++) {
            V[j] = new BigInteger(1, md1.digest(VmodTwoToL.add(BigInteger.valueOf(j)).mod(twoToLBitsMinus1).toByteArray()));
          }

          BigInteger W = V[0];
          for (int j = 1; j < nplus1 - 1; j++) {
            W = W.add(V[j].shiftLeft(j * L));
          }

          // Adding 2^(keySize-1) sets the top bit, so W has the full requested length.
          W = W.add(V[nplus1 - 1].mod(twoToEMinus1).shiftLeft((nplus1 - 1) * L)).add(twoToLenMinus1);

          // With r = (W mod 2q) - 1, p = W - r is congruent to 1 mod 2q; if W mod 2q is 0, r is -1
          // and p = W + 1.
          BigInteger r = W.mod(two.multiply(q)).subtract(BigInteger.ONE);

          BigInteger p = W.subtract(r);
          // The subtraction can drop p below 2^(keySize-1), so the length is checked again along
          // with primality.
          if ((p.compareTo(twoToLenMinus1) >= 0) && (p.isProbablePrime(n)))
          {
            BigInteger g = findGenerator(p, q);

            initFromValues(p, q, g);
            return;
          }
          counter++;
          
          // After 4096 failed p candidates the outer loop starts over with a new seed and a new q.
          if (counter == 4096) break;
          offset = offset.add(BigInteger.valueOf(nplus1 - 1)).add(BigInteger.ONE);
        }
      }
    }
  }
}
