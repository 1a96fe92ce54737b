package com.ibm.crypto.provider;

import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.DHGenParameterSpec;
import javax.crypto.spec.DHParameterSpec;

/**
 * This class generates parameters for the Diffie-Hellman algorithm.
 */
public final class DHParameterGenerator extends AlgorithmParameterGeneratorSpi {
  private int primeSize = 1024;

  private int exponentSize = 0;

  private java.security.SecureRandom random;

  /**
   * Constructs a Diffie-Hellman parameter generator. Algorithm-specific
   * parameters for the parameter generator may be set after creation of the
   * generator by calling the {@link #engineInit engineInit} method.
   */
  public DHParameterGenerator() {
  }

  /**
   * Initializes this parameter generator for a certain size. The size must
   * be a multiple of 64 between 256 and 2048.
   *
   * @param keysize
   *            the size of the prime number in bits.
   *            <P>
   *
   * @param random
   *            the source of randomness.
   */
  protected void engineInit(int keysize, java.security.SecureRandom random) {
    if ((keysize < 256) || (keysize > 2048) || (keysize % 64 != 0))
      throw new InvalidParameterException(strings[8]);

    primeSize = keysize;

    this.random = random; // may be null
  }

  /**
   * Initializes this parameter generator with a set of algorithm-specific
   * parameter generation values.
   *
   * @param genParamSpec
   *            the set of algorithm-specific parameter generation values.
   *            The caller must provide a <code>DHGenParameterSpec</code> to
   *            this method.
   *
   * @param random
   *            not used by this method.
   *            <P>
   *
   * @exception InvalidAlgorithmParameterException
   *                if the given parameter generation values are
   *                inappropriate for this parameter generator.
   */
  protected void engineInit(AlgorithmParameterSpec genParamSpec,
      java.security.SecureRandom random)
      throws InvalidAlgorithmParameterException {
    if (!(genParamSpec instanceof DHGenParameterSpec))
      throw new InvalidAlgorithmParameterException(strings[6]);

    DHGenParameterSpec spec = (DHGenParameterSpec) genParamSpec;
    primeSize = spec.getPrimeSize();
    if ((primeSize < 256) || (primeSize > 2048) || (primeSize % 64 != 0))
      throw new InvalidAlgorithmParameterException(strings[7]);

    exponentSize = spec.getExponentSize();
    if (exponentSize <= 0)
      throw new InvalidAlgorithmParameterException(strings[5]);

    if (exponentSize >= primeSize)
      throw new InvalidAlgorithmParameterException(strings[4]);
  }

  /**
   * Generates the parameters.
   *
   * @return the new AlgorithmParameters object.
   */
  protected AlgorithmParameters engineGenerateParameters() {
    if (exponentSize == 0)
      exponentSize = primeSize - 1; // the default exponent size is
    // primeSize-1 bits

    if (random == null) {
      try {
        random = java.security.SecureRandom.getInstance(strings[3]);
      }
      catch (NoSuchAlgorithmException pe) {
        random = new java.security.SecureRandom();
      }
    }

    try {
      AlgorithmParameterGenerator apg = AlgorithmParameterGenerator.getInstance(strings[0], strings[2]);

      apg.init(primeSize, random);

      AlgorithmParameters ap = apg.generateParameters();

      DSAParameterSpec dsaParamSpec = ap
          .getParameterSpec(DSAParameterSpec.class);

      DHParameterSpec spec; // DH parameters

      if (exponentSize > 0)
        spec = new DHParameterSpec(dsaParamSpec.getP(),
            dsaParamSpec.getG(), exponentSize);
      else
        spec = new DHParameterSpec(dsaParamSpec.getP(),
            dsaParamSpec.getG());

      AlgorithmParameters params = AlgorithmParameters.getInstance(strings[1], strings[2]);
      params.init(spec);
      return params;

    }
    catch (InvalidParameterSpecException pe2) {
      throw new RuntimeException(pe2.getMessage());

    }
    catch (NoSuchAlgorithmException nse) {
      throw new RuntimeException(nse.getMessage());

    }
    catch (NoSuchProviderException nspe) {
      throw new RuntimeException(nspe.getMessage());
    }
  }
  
  // Strings used for exception messages and service lookups, decoded at class load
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
            key = 30;
            break;
          case 1:
            key = 81;
            break;
          case 2:
            key = 91;
            break;
          case 3:
            key = 37;
            break;
          default:
            key = 18;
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
