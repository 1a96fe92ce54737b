/*
 * Implements a password-based cipher that turns a password key and an 8-byte salt into a DES key
 * and IV, then hands all data processing to an inner DESCipher. The spec-taking engineInit derives
 * that key material: it fixes the salt and iteration count, repeatedly digests password plus salt,
 * and initialises the inner cipher with the result. The other init overloads funnel into it.
 * Update, final, IV and size calls forward to the inner cipher, so they need an init first. Wrap
 * and unwrap reuse engineDoFinal.
 */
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

public final class PBEWithMD5AndDESCipher extends CipherSpi
{
  /**
   * Replaced only when a PBEParameterSpec is supplied, so an init without parameters keeps the
   * count from the previous init.
   */
  protected int iterationCount = 10;
  protected DESCipher cipher;
  /**
   * Null until the first init, which makes engineGetParameters return null.
   */
  protected byte[] salt;

  public PBEWithMD5AndDESCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
    // The class check runs before the inner cipher is built; the mode and padding names given to
    // DESCipher are the table entries engineSetMode and engineSetPadding accept.
    if (!IBMJCE.verifyClass(getClass()))
      throw new SecurityException(lookupStrings[2]);
    this.cipher = new DESCipher(lookupStrings[0], lookupStrings[1]);
  }

  protected void engineSetMode(String mode)
    throws NoSuchAlgorithmException
  {
    // Only one mode name is accepted, compared case-insensitively; null is ignored.
    if ((mode != null) && (!mode.equalsIgnoreCase(lookupStrings[0])))
      throw new NoSuchAlgorithmException(lookupStrings[3] + mode);
  }

  protected void engineSetPadding(String padding)
    throws NoSuchPaddingException
  {
    if ((padding != null) && (!padding.equalsIgnoreCase(lookupStrings[1])))
      throw new NoSuchPaddingException(lookupStrings[9] + padding);
  }

  protected int engineGetBlockSize()
  {
    return this.cipher.engineGetBlockSize();
  }

  protected int engineGetOutputSize(int inputLen)
  {
    return this.cipher.engineGetOutputSize(inputLen);
  }

  protected byte[] engineGetIV()
  {
    return this.cipher.engineGetIV();
  }

  protected AlgorithmParameters engineGetParameters()
  {
    if (this.salt == null)
      return null;
    PBEParameterSpec pbeSpec = new PBEParameterSpec(this.salt, this.iterationCount);
    try
    {
      AlgorithmParameters params = AlgorithmParameters.getInstance(lookupStrings[5], lookupStrings[8]);
      params.init(pbeSpec);
      return params;
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new RuntimeException(lookupStrings[6]);
    }
    catch (InvalidParameterSpecException e)
    {
      throw new RuntimeException(pbeSpec.getClass() + lookupStrings[4]);
    }
    catch (NoSuchProviderException e)
    {
      throw new RuntimeException(lookupStrings[7]);
    }
  }

  protected void engineInit(int opmode, Key key, SecureRandom random)
    throws InvalidKeyException
  {
    // Decryption and unwrapping need the salt and count used for encryption, which this overload
    // cannot receive, so they are refused; encryption passes null parameters so a fresh salt is
    // drawn.
    if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE))
      throw new InvalidKeyException(lookupStrings[10]);
    try
    {
      engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
    }
    catch (InvalidAlgorithmParameterException e)
    {
      throw new RuntimeException(e.getMessage());
    }
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if (((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) && (params == null))
      throw new InvalidAlgorithmParameterException(lookupStrings[10]);
    try
    {
      // The key's algorithm name, upper-cased, must begin with a fixed prefix from the string
      // table; a null key fails the same check.
      if ((key == null) || (!key.getAlgorithm().toUpperCase().startsWith(lookupStrings[15])))
        throw new InvalidKeyException(lookupStrings[14]);
      if (params == null)
      {
        // With no parameters, a random 8-byte salt comes from the caller's SecureRandom and the
        // current iteration count is kept.
        this.salt = new byte[8];
        random.nextBytes(this.salt);
      }
      else if ((params instanceof PBEParameterSpec))
      {
        this.salt = ((PBEParameterSpec)params).getSalt();
        if (this.salt.length != 8)
          throw new InvalidAlgorithmParameterException(lookupStrings[16]);
        this.iterationCount = ((PBEParameterSpec)params).getIterationCount();
      }
      else
      {
        throw new InvalidAlgorithmParameterException(lookupStrings[13]);
      }
      byte[] passwordBytes = key.getEncoded();
      byte[] passwordAndSalt = new byte[passwordBytes.length + this.salt.length];
      System.arraycopy(passwordBytes, 0, passwordAndSalt, 0, passwordBytes.length);
      // The password copy is zeroed as soon as it sits in the combined buffer.
      Arrays.fill(passwordBytes, (byte)0);
      System.arraycopy(this.salt, 0, passwordAndSalt, passwordBytes.length, this.salt.length);
      MessageDigest md = MessageDigest.getInstance(lookupStrings[17], lookupStrings[8]);
      byte[] hash = passwordAndSalt;
      // Each round digests only the previous result, since digest() resets the MessageDigest; with
      // the default count of 10, a 5-byte password plus 8-byte salt (13 bytes) is hashed once,
      // then that digest nine more times.
      for (int i = 0; i < this.iterationCount; i++)
      {
        md.update(hash);
        hash = md.digest();
      }
      Arrays.fill(passwordAndSalt, (byte)0);
      DESKey desKey = new DESKey(hash);
      // Bytes 8 to 15 of the final hash become the IV, so the digest must yield at least 16 bytes;
      // DESKey receives the whole hash.
      IvParameterSpec iv = new IvParameterSpec(hash, 8, 8);
      this.cipher.engineInit(opmode, desKey, iv, random);
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new RuntimeException(e.getMessage());
    }
    catch (NoSuchProviderException e)
    {
      throw new RuntimeException(e.getMessage());
    }
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    // Null parameters pass on as a null spec, so encryption then draws a random salt and
    // decryption is refused.
    PBEParameterSpec pbeSpec = null;
    try
    {
      if (params != null)
        pbeSpec = params.getParameterSpec(PBEParameterSpec.class);
    }
    catch (InvalidParameterSpecException e)
    {
      throw new InvalidAlgorithmParameterException(lookupStrings[11]);
    }
    engineInit(opmode, key, pbeSpec, random);
  }

  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
  {
    return this.cipher.engineUpdate(input, inputOffset, inputLen);
  }

  protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    throws ShortBufferException
  {
    return this.cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
  }

  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
    throws IllegalBlockSizeException, BadPaddingException
  {
    return this.cipher.engineDoFinal(input, inputOffset, inputLen);
  }

  protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
  {
    return this.cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
  }

  protected int engineGetKeySize(Key key)
    throws InvalidKeyException
  {
    // Reports 56 whatever key is passed.
    return 56;
  }

  protected byte[] engineWrap(Key key)
    throws IllegalBlockSizeException, InvalidKeyException
  {
    byte[] wrappedKey = null;
    try
    {
      byte[] encodedKey = key.getEncoded();
      // A key with no encoding is rejected; otherwise its encoded bytes are encrypted by
      // engineDoFinal on the already initialised cipher.
      if ((encodedKey == null) || (encodedKey.length == 0))
        throw new InvalidKeyException(lookupStrings[12]);
      wrappedKey = engineDoFinal(encodedKey, 0, encodedKey.length);
    }
    catch (BadPaddingException e)
    {
    }
    return wrappedKey;
  }

  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
    throws InvalidKeyException, NoSuchAlgorithmException
  {
    byte[] encodedKey = null;
    try
    {
      // Padding or length failures while decrypting surface as an invalid key.
      encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
    }
    catch (BadPaddingException e)
    {
      throw new InvalidKeyException();
    }
    catch (IllegalBlockSizeException e)
    {
      throw new InvalidKeyException();
    }
    Key key = null;
    // ConstructKeys rebuilds the key by its type; any other type value leaves key null, which is
    // returned.
    switch (wrappedKeyType)
    {
    case Cipher.PUBLIC_KEY:
      key = ConstructKeys.loadPublicKey(encodedKey, wrappedKeyAlgorithm);
      break;
    case Cipher.PRIVATE_KEY:
      key = ConstructKeys.loadPrivateKey(encodedKey, wrappedKeyAlgorithm);
      break;
    case Cipher.SECRET_KEY:
      key = ConstructKeys.createSecretKey(encodedKey, wrappedKeyAlgorithm);
    }
    return key;
  }

  private static final String[] lookupStrings;

  static
  {
    // Each entry is decoded once at class load; other code picks entries by their position in this
    // table.
    String[] encodedStrings = {
      "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", ""
    };
    lookupStrings = new String[encodedStrings.length];
    for (int i = 0; i < encodedStrings.length; i++)
      lookupStrings[i] = decodeString(encodedStrings[i]);
  }

  // Removes the repeating five-value XOR mask from a string table entry.
  private static String decodeString(String paramString)
  {
    char[] arrayOfChar = paramString.toCharArray();
    for (int i = 0; i < arrayOfChar.length; i++)
    {
      int mask;
      // The mask depends only on the position modulo 5, so character 7 uses the case-2 mask 78.
      switch (i % 5)
      {
      case 0:
        mask = 122;
        break;
      case 1:
        mask = 74;
        break;
      case 2:
        mask = 78;
        break;
      case 3:
        mask = 26;
        break;
      default:
        mask = 99;
        break;
      }
      arrayOfChar[i] = (char)(arrayOfChar[i] ^ mask);
    }
    // The decoded text is interned before being returned.
    return new String(arrayOfChar).intern();
  }
}
