package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.DHGenParameterSpec;
import javax.crypto.spec.DHParameterSpec;

/**
 * This class generates public/private Diffie-Hellman key pairs.
 */
public final class DHKeyPairGenerator extends KeyPairGeneratorSpi {
  private int primeSize = 1024;

  private java.security.SecureRandom random = null;

  private BigInteger publicValue;

  private BigInteger privateValue;

  private BigInteger prime = null;

  private BigInteger generator = null;

  private int exponentSize = 0;

  /**
   * Initializes this DH key pair generator for a certain keysize and source
   * of randomness.
   *
   * @param keysize
   *            a multiple of 64 between 256 and 2048, for 'p', the prime
   *            size.
   *
   * @param random
   *            the source of randomness for generating the parameters.
   *            <P>
   */
  public void initialize(int keysize, java.security.SecureRandom random) {
    if ((keysize < 256) || (keysize > 2048) || (keysize % 64 != 0))
      throw new InvalidParameterException(strings[5]);

    primeSize = keysize;
    exponentSize = 0;
    prime = null;
    generator = null;

    this.random = random; // may be null
  }

  /**
   * Initializes this DH key pair generator with a set of algorithm
   * parameters and a source of randomness.
   *
   * @param params
   *            the key generation parameters to initialize this generator
   *            with. These parameters must be an instance of
   *            DHParameterSpec, and must contain a prime modulus and base
   *            generator to use in generating the public/private key pair.
   *            It also can contain an exponent size indicating the bit
   *            length of the private key.
   *
   * @param random
   *            the source of randomness for generating the public/private
   *            key pair
   *
   * @exception InvalidAlgorithmParameterException
   *                if the key generation parameters are inappropriate for
   *                the generator.
   */
  public void initialize(AlgorithmParameterSpec params, java.security.SecureRandom random)
      throws InvalidAlgorithmParameterException {
    if (!(params instanceof DHParameterSpec))
      throw new InvalidAlgorithmParameterException(strings[1]);

    prime = ((DHParameterSpec) params).getP();
    primeSize = prime.bitLength();
    if ((primeSize < 256) || (primeSize > 2048) || (primeSize % 64 != 0))
      throw new InvalidAlgorithmParameterException(strings[2]);

    generator = ((DHParameterSpec) params).getG();

    exponentSize = ((DHParameterSpec) params).getL();

    this.random = random; // may be null

    if ((exponentSize != 0) && (exponentSize > primeSize))
      throw new InvalidAlgorithmParameterException(strings[0]);

  }

  /**
   * Generates a DH key pair.
   *
   * @return the new DH key pair.
   */
  public KeyPair generateKeyPair() {
    try {
      if (random == null) {
        try {
          random = java.security.SecureRandom.getInstance(strings[4], strings[3]);
        }
        catch (NoSuchAlgorithmException ne) {
          random = new java.security.SecureRandom();
        }
        catch (NoSuchProviderException pe) {
          random = new java.security.SecureRandom();
        }
      }
      // make sure the exponent is reasonable
      if (exponentSize <= 0) {
        exponentSize = Math.max(384, primeSize >> 1); // at least 384
        // bits, or half
        // the primeSize
        exponentSize = Math.min(exponentSize, primeSize); // <=
        // primeSize
      }

      if ((prime == null) || (generator == null)) {
        DHGenParameterSpec dhps = new DHGenParameterSpec(primeSize,
            exponentSize);
        DHParameterGenerator pg = new DHParameterGenerator();

        pg.engineInit(dhps, null);

        AlgorithmParameters ap = pg.engineGenerateParameters();
        DHParameterSpec dhParams = ap
            .getParameterSpec(DHParameterSpec.class);

        prime = dhParams.getP();
        generator = dhParams.getG();
      }

      // the private value must lie in [1, p-2]
      BigInteger upperBound = prime.subtract(BigInteger.valueOf(2));

      do {
        privateValue = new BigInteger(exponentSize, random);
      }
      while ((privateValue.compareTo(BigInteger.ONE) < 0)
          || (privateValue.compareTo(upperBound) > 0));

      // y = g^x mod p
      publicValue = generator.modPow(privateValue, prime);

      DHPublicKey publicKey = new DHPublicKey(publicValue, prime, generator,
          exponentSize);
      DHPrivateKey privateKey = new DHPrivateKey(privateValue, prime,
          generator, exponentSize);

      return new KeyPair(publicKey, privateKey);
    }
    catch (InvalidAlgorithmParameterException ae) {
      throw new RuntimeException(ae.getMessage());
    }
    catch (InvalidParameterSpecException ie) {
      throw new RuntimeException(ie.getMessage());
    }
    catch (InvalidKeyException ke) {
      throw new RuntimeException(ke.getMessage());
    }
  }
  
  // Strings used for exception messages and service lookups, decoded at class load
  private static final String[] strings;
  static {
    String[] s = new String[6];
    String str = "";
    int i = -1;
    inc: while (true) {
      char[] ca = str.toCharArray();
      int max = ca.length;
      for (int j = 0; j < max; j++) {
        int key;
        switch (j % 5) {
          case 0:
            key = 69;
            break;
          case 1:
            key = 67;
            break;
          case 2:
            key = 125;
            break;
          case 3:
            key = 28;
            break;
          default:
            key = 90;
            break;
        }
        ca[j] ^= key;
      }
      str = new String(ca).intern();
      switch (i) {
        case 4:
          s[5] = str;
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
