package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

public final class PBEWithMD5AndRC2 extends CipherSpi {
  protected RC2     rc2Cipher;
  protected byte[]  salt;
  protected int     iterationCount = 10;
  private static final String[] encodedStrings = new String[] {
    decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
    decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
    decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
  };

  /*
   * Decodes an obfuscated string by XOR-ing each char with a repeating 5-value key.
   */
  private static String decode(String s) {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0:
          mask = 106;
          break;
        case 1:
          mask = 42;
          break;
        case 2:
          mask = 115;
          break;
        case 3:
          mask = 19;
          break;
        default:
          mask = 16;
          break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }

  public PBEWithMD5AndRC2()
    throws NoSuchAlgorithmException, NoSuchPaddingException {
    if(!IBMJCE.verifyClass(getClass())) {
      throw new SecurityException(encodedStrings[0]);
    }

    rc2Cipher = new RC2(encodedStrings[2],
                        encodedStrings[1]);
  }

  /*
   * To set the mode.
   */
  protected void engineSetMode(String mode)
    throws NoSuchAlgorithmException {
    // This is the only mode. This method is here to be ignored nicely quietly.
    if (mode != null && !mode.equalsIgnoreCase (encodedStrings[2])) {
      throw new NoSuchAlgorithmException (encodedStrings[17] + mode);
    }
  }

  /*
   * To set the padding.
   */
  protected void engineSetPadding(String padding)
    throws NoSuchPaddingException {
    // This is the only padding. This method is here to be ignored nicely quietly.
    if (padding != null && !padding.equalsIgnoreCase (encodedStrings[1])) {
      throw new NoSuchPaddingException (encodedStrings[16] + padding);
    }
  }

  /*
   * Returns the block size of the chosen algorithm.
   *
   * @return size of block
   */
  protected int engineGetBlockSize() {
    return rc2Cipher.engineGetBlockSize ();
  }

  /*
   * Returns the length of the output buffer needed for an update
   * or doFinal operation with an input buffer of the given size.
   *
   * @param inputLen    the length in bytes of the input
   * @return            the length in bytes of the output
   */
  protected int engineGetOutputSize(int inputLen) {
    return rc2Cipher.engineGetOutputSize (inputLen);
  }

  /*
   * Get the Initialization Vector, if any.
   *
   * @return IV, or null if none
   */
  protected byte[] engineGetIV() {
    return rc2Cipher.engineGetIV ();
  }

  /*
   * Gets the parameters used with this cipher.
   */
  protected AlgorithmParameters engineGetParameters() {
    if (salt == null) return null;
    PBEParameterSpec spec = new PBEParameterSpec (salt, iterationCount);

    try {
      AlgorithmParameters params = AlgorithmParameters.getInstance(encodedStrings[9], encodedStrings[7]);
      params.init(spec);
      return params;
    } catch (NoSuchAlgorithmException e) {
      // Shouldn't happen.
      throw new RuntimeException (encodedStrings[6]);
    } catch (InvalidParameterSpecException e) {
      throw new RuntimeException (spec.getClass() + encodedStrings[8]);
    } catch (NoSuchProviderException e) {
      throw new RuntimeException (encodedStrings[5]);
    }
  }

  /*
   * Initialize this cipher
   *
   * @param opmode mode of operation
   * @param key    the key
   * @param sr     source of randomness
   */

  protected void engineInit(int opmode, Key key, SecureRandom sr)
    throws InvalidKeyException {
    if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
      throw new InvalidKeyException (encodedStrings[14]);

    try {
      engineInit (opmode, key, (AlgorithmParameterSpec)null, sr);
    } catch (InvalidAlgorithmParameterException e) {
      throw new RuntimeException (e.getMessage());
    }
  }
  protected void engineInit(int opmode, Key key,
                            AlgorithmParameterSpec params,
                            SecureRandom sr)
    throws InvalidKeyException, InvalidAlgorithmParameterException {
    if ((opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
        && params == null)
      throw new InvalidAlgorithmParameterException (encodedStrings[14]);

    try {
      if (key == null || !key.getAlgorithm().toUpperCase().startsWith(encodedStrings[13])) {
        throw new InvalidKeyException(encodedStrings[12]);
      }

      // Split out the salt
      if (params == null) {
        salt = new byte[8];
        sr.nextBytes (salt);
      } else {
        if (!(params instanceof PBEParameterSpec)) {
          throw new InvalidAlgorithmParameterException(encodedStrings[11]);
        }
        salt = ((PBEParameterSpec)params).getSalt();
        if (salt.length != 8) {
          throw new InvalidAlgorithmParameterException(encodedStrings[10]);
        }
        iterationCount = ((PBEParameterSpec)params).getIterationCount();
      }

      // Original key, followed by salt
      byte[] start = key.getEncoded();
      byte[] both = new byte[start.length + salt.length];
      System.arraycopy(start, 0, both, 0, start.length);
      Arrays.fill(start, (byte) 0);
      System.arraycopy(salt, 0, both, start.length, salt.length);

      // Make the key and init the cipher with it
      MessageDigest md = MessageDigest.getInstance(encodedStrings[15], encodedStrings[7]);

      byte[] digest = both;

      for (int i = 0; i < iterationCount; i++) {
        md.update(digest);
        digest = md.digest();
      }

      Arrays.fill(both, (byte) 0);
      RC2SecretKey k = new RC2SecretKey(digest);

      AlgorithmParameterSpec ap = new IvParameterSpec(digest, 8, 8);
      rc2Cipher.engineInit(opmode, k, ap, sr);

    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(e.getMessage());
    } catch (NoSuchProviderException e) {
      throw new RuntimeException(e.getMessage());
    }
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameters params,
                            SecureRandom sr)
    throws InvalidKeyException, InvalidAlgorithmParameterException {
    PBEParameterSpec spec = null;
    if (params != null) {
      try {
        spec = params.getParameterSpec (PBEParameterSpec.class);
      } catch (InvalidParameterSpecException e) {
        throw new InvalidAlgorithmParameterException (encodedStrings[3]);
      }
    }
    engineInit (opmode, key, spec, sr);
  }

  /*
   * Performs encryption or decryption operation
   *
   * @param input   input buffer
   * @param offset  offset in input buffer
   * @param len     length of input
   * @return        new output buffer.
   */
  protected byte[] engineUpdate(byte[] input, int offset, int len) {
    return rc2Cipher.engineUpdate (input, offset, len);
  }

  /*
   * Performs encryption or decryption operation
   *
   * @param input       input buffer
   * @param offset      offset in input buffer
   * @param len         length of input
   * @param output      the buffer for the result
   * @param outputOffset offset in output buffer
   * @return        number of bytes stored
   * @exception ShortBufferException    if given output buffer is too small
   */
  protected int engineUpdate(byte[] input, int offset, int len,
                             byte[] output, int outputOffset)
    throws ShortBufferException {
    return rc2Cipher.engineUpdate (input, offset, len, output, outputOffset);
  }

  /*
   * Performs encryption or decryption operation
   *
   * @param input   input buffer
   * @param offset  offset in input buffer
   * @param len     length of input
   * @return        new output buffer.
   * @exception BadPaddingException     if input is not properly padded
   */
  protected byte[] engineDoFinal(byte[] input, int offset, int len)
    throws IllegalBlockSizeException, BadPaddingException {
    return rc2Cipher.engineDoFinal (input, offset, len);
  }

  /*
   * Performs encryption or decryption operation
   *
   * @param input       input buffer
   * @param offset      offset in input buffer
   * @param len         length of input
   * @param output      the buffer for the result
   * @param outputOffset offset in output buffer
   * @return        number of bytes stored
   * @exception ShortBufferException    if given output buffer is too small
   * @exception BadPaddingException     if input is not properly padded
   */
  protected int engineDoFinal(byte[] input, int offset, int len,
                              byte[] output, int outputOffset)
    throws ShortBufferException, IllegalBlockSizeException, BadPaddingException{
    return rc2Cipher.engineDoFinal (input, offset, len, output, outputOffset);
  }

  /*
   * Returns the effective key size.
   */
  protected int engineGetKeySize (Key k)
    throws InvalidKeyException {
    // effective key size hardwired to 128
    return 128;
  }

  /*
   * Wrap a key
   *
   * @param key     key to be wrapped
   */
  protected byte[] engineWrap(Key key)
    throws IllegalBlockSizeException, InvalidKeyException {
    byte[] result = null;
    try {
      byte[] data = key.getEncoded();
      if(data == null || data.length == 0)
        throw new InvalidKeyException(encodedStrings[4]);
      result = engineDoFinal (data, 0, data.length);  // padding follows doFinal logic
    } catch(BadPaddingException ex) {
      // won't happen
    }
    return result;
  }

  /*
   * Unwrap a previously wrapped key
   *
   * @param wrappedKey the key to be unwrapped.
   * @param _algName   the algorithm of the wrapped key
   * @param wrappedKeyType  the type of the key to be unwrapped
   */
  protected Key engineUnwrap (byte[] wrappedKey, String _algName,
                              int wrappedKeyType)
    throws InvalidKeyException, NoSuchAlgorithmException {
    byte[] data = null;

    Key key = null;

    try {
      data = engineDoFinal (wrappedKey, 0, wrappedKey.length);
    } catch (BadPaddingException e) {
      throw new InvalidKeyException ();
    } catch(IllegalBlockSizeException e){
      throw new InvalidKeyException ();
    }

    switch(wrappedKeyType){
      case Cipher.PUBLIC_KEY:
        key = ConstructKeys.loadPublicKey(data, _algName);
        break;
      case Cipher.PRIVATE_KEY:
        key = ConstructKeys.loadPrivateKey(data, _algName);
        break;
      case Cipher.SECRET_KEY:
        key = ConstructKeys.createSecretKey(data, _algName);
        break;
    }

    return key;
  }
}
