package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class DHKeyAgreement
    extends KeyAgreementSpi
    implements KeyAgreementMarker {

      // Set once a public value is available for computing the secret
  private boolean secretReady = false;

      // Internal DH parameters
  private BigInteger p = null;
  private BigInteger g = null;
      // Internal DH state
  private BigInteger privateValue;
  private BigInteger publicValue;



  /**
   * @exception SecurityException if the provider check on this class fails.
   */
  public DHKeyAgreement() {
    if (!IBMJCE.verifyClass(getClass()))
      throw new SecurityException(MESSAGES[4]);
  }


  @Override
  protected void engineInit(Key key, SecureRandom random) throws InvalidKeyException {
    try {
      engineInit(key, null, random);
    } catch (InvalidAlgorithmParameterException e) {
    }
  }


  @Override
  protected void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
    this.secretReady = false;

    this.p = null;
    this.g = null;

          // Get Parameters if any were supplied and
          // they are DH Parameters

        if (params != null &&
        !(params instanceof DHParameterSpec))
      throw new InvalidAlgorithmParameterException(MESSAGES[1]);


      // Get private Value from key which must be a DH Private Key
    if (!(key instanceof javax.crypto.interfaces.DHPrivateKey))
      throw new InvalidKeyException(MESSAGES[3]);
    javax.crypto.interfaces.DHPrivateKey dhPrivateKey = (javax.crypto.interfaces.DHPrivateKey)key;

          // Set P and G from params if present
    if (params != null) {
      p = ((DHParameterSpec)params).getP();
      g = ((DHParameterSpec)params).getG();
    }
          // Extract P and G from the key if present
    BigInteger keyP = dhPrivateKey.getParams().getP();
    BigInteger keyG = dhPrivateKey.getParams().getG();

      // If any discrepency between keys and params
    if (p != null && keyP != null && !p.equals(keyP))
      throw new InvalidKeyException(MESSAGES[2]);
    if (g != null && keyG != null && !g.equals(keyG))
      throw new InvalidKeyException(MESSAGES[2]);
    if (p == null && keyP == null ||
    g == null && keyG == null)
      throw new InvalidKeyException(MESSAGES[0]);

    if (keyP != null)
        p = keyP;
    if (keyG != null)
        g = keyG;

    this.privateValue = dhPrivateKey.getX();
  }


  @Override
  protected Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException, IllegalStateException
  {
            // Get public Value from key which must be a DH Public Key
        if (!(key instanceof javax.crypto.interfaces.DHPublicKey))
      throw new InvalidKeyException(MESSAGES[7]);
    javax.crypto.interfaces.DHPublicKey dhPublicKey = (javax.crypto.interfaces.DHPublicKey)key;

          // Ensure that the engine is properly initialized
        if (p == null || g == null)
      throw new IllegalStateException(MESSAGES[8]);

          // Extract P and G from the key if present
    BigInteger keyP = dhPublicKey.getParams().getP();
    BigInteger keyG = dhPublicKey.getParams().getG();

      // If any discrepency between keys and params
    if (keyP != null && !p.equals(keyP))
            throw new InvalidKeyException(MESSAGES[2]);
    if (keyG != null && !g.equals(keyG))
            throw new InvalidKeyException(MESSAGES[2]);

      // Validate the public key
    KeyUtil.validate(dhPublicKey);

    this.publicValue = dhPublicKey.getY();
    this.secretReady = true;

    if (lastPhase == false) {
      byte[] secret = engineGenerateSecret();
      return new DHPublicKey(new BigInteger(1, secret), p, g);
    } else
      return null;
  }

  @Override
  protected byte[] engineGenerateSecret() throws IllegalStateException {

          // Stop without any work if not ready
    if (!this.secretReady)
      throw new IllegalStateException(MESSAGES[6]);

          // Reset secretReady
    this.secretReady = false;


          // Do the calculation
    BigInteger         n = p; // Modulus

        int byteLen = (n.bitLength() + 7) >>> 3;

        byte[] retval = this.publicValue.modPow(this.privateValue, n).toByteArray();

    if (retval.length == byteLen)
        return retval;

        byte[] newArray = new byte[byteLen];

    if (retval.length < byteLen)
        System.arraycopy(retval, 0, newArray, byteLen - retval.length, retval.length);
    else if (retval.length == byteLen + 1 && retval[0] == 0)
        System.arraycopy(retval, 1, newArray, 0, byteLen);
    else
            throw new ProviderException(MESSAGES[5]);

        return newArray;
  }

  @Override
  protected int engineGenerateSecret(byte[] sharedSecret, int offset) throws IllegalStateException, ShortBufferException
  {
          // Stop without any work if not ready
    if (!this.secretReady)
      throw new IllegalStateException(MESSAGES[6]);


    if (sharedSecret == null)
            throw new ShortBufferException(MESSAGES[10]);

          // Get the secret generated
    byte[] secret = engineGenerateSecret();

    if (sharedSecret.length - offset < secret.length) {

            // If I stopped here then the current secret data would
            // be lost.  Because we will have finished creating it
            // uselessly.  So we will reset secretReady
            this.secretReady = true;

            throw new ShortBufferException(MESSAGES[9]);
    }

    System.arraycopy(secret, 0, sharedSecret, offset, secret.length);

    return secret.length;
  }

  @Override
  protected SecretKey engineGenerateSecret(String algorithm) throws IllegalStateException, NoSuchAlgorithmException, InvalidKeyException {

    if (algorithm == null)
      throw new NoSuchAlgorithmException(MESSAGES[13]);

    byte[] secret = engineGenerateSecret();

        if (algorithm.equalsIgnoreCase(MESSAGES[12])) {
            return new DESKey(secret);
        }
    if (algorithm.equalsIgnoreCase(MESSAGES[17]) || algorithm.equalsIgnoreCase(MESSAGES[18])) {
      return new DESedeKey(secret);
    }
    else if (algorithm.equalsIgnoreCase(MESSAGES[11])) {
      int keysize = secret.length < 56 ? secret.length : 56;
      return new SecretKeySpec(secret, 0, keysize, MESSAGES[11]);
    }
    else if (algorithm.equalsIgnoreCase(MESSAGES[14])) {
            int keysize = secret.length;
            // grab the largest keysize possible for the given input value
            SecretKeySpec retval = null;
            for (int i = AESConstants.AES_KEYSIZES.length - 1; retval == null && i >= 0; i--) {
                if (keysize >= AESConstants.AES_KEYSIZES[i]) {
                    keysize = AESConstants.AES_KEYSIZES[i];
                    retval = new SecretKeySpec(secret, 0, keysize, MESSAGES[14]);
                }
            }
            if(retval == null)
                throw new InvalidKeyException(MESSAGES[16]);
            else
                return retval;
    }
    else if (algorithm.equals(MESSAGES[15]))
      return new SecretKeySpec(KeyUtil.trimZeroes(secret), MESSAGES[15]);
    else
      throw new NoSuchAlgorithmException(MESSAGES[19] + algorithm);
  }

  private static final String [] MESSAGES;

  static {
    String[] encoded = {
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", ""
    };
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
        case 0: k = 99; break;
        case 1: k = 35; break;
        case 2: k = 29; break;
        case 3: k = 9; break;
        default: k = 122; break;
      }
      chars[i] = (char) (chars[i] ^ k);
    }
    return new String(chars).intern();
  }
}
