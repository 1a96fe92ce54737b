/*
 * Implements a password-based cipher: it derives an RC2 key and IV from a password and a salt,
 * then sends all data through an inner RC2 cipher. Every engineInit variant ends in the
 * spec-taking one, which picks or generates the salt, runs the iterated digest and initializes
 * rc2Cipher. Update, doFinal, wrap and unwrap then delegate to that inner cipher. The fields salt
 * and iterationCount are shared between init and engineGetParameters, so parameters only exist
 * after an init.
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

public final class PBEWithSHA1AndRC2 extends CipherSpi
{
  /**
   * Default used when no parameters are given; a supplied PBEParameterSpec overwrites it.
   */
  protected int iterationCount = 10;
  /**
   * Stays null until the first successful init, which leaves it exactly 8 bytes long.
   */
  protected byte[] salt;
  protected RC2 rc2Cipher;
  private static final String[] STRINGS;

  public PBEWithSHA1AndRC2()
    throws NoSuchAlgorithmException, NoSuchPaddingException
  {
    // The class check runs before the inner cipher is built, so a failed check leaves no RC2
    // instance.
    if (!IBMJCE.verifyClass(super.getClass()))
    {
      throw new SecurityException(STRINGS[7]);
    }
    // The inner cipher is built with STRINGS[5] and STRINGS[6], the same names engineSetMode and
    // engineSetPadding accept, so those setters can only confirm this fixed setup.
    this.rc2Cipher = new RC2(STRINGS[5], STRINGS[6]);
  }

  protected void engineSetMode(String mode)
    throws NoSuchAlgorithmException
  {
    // A null mode, or one matching STRINGS[5] in any letter case, is accepted as a no-op; any
    // other mode throws.
    if ((mode == null) || (mode.equalsIgnoreCase(STRINGS[5])))
    {
      return;
    }
    throw new NoSuchAlgorithmException(STRINGS[8] + mode);
  }

  protected void engineSetPadding(String padding)
    throws NoSuchPaddingException
  {
    if ((padding == null) || (padding.equalsIgnoreCase(STRINGS[6])))
    {
      return;
    }
    throw new NoSuchPaddingException(STRINGS[17] + padding);
  }

  protected int engineGetBlockSize()
  {
    return this.rc2Cipher.engineGetBlockSize();
  }

  protected int engineGetOutputSize(int inputLen)
  {
    return this.rc2Cipher.engineGetOutputSize(inputLen);
  }

  protected byte[] engineGetIV()
  {
    return this.rc2Cipher.engineGetIV();
  }

  protected AlgorithmParameters engineGetParameters()
  {
    AlgorithmParameters params = null;

    // With no salt yet there is nothing to describe, so callers get null instead of parameters.
    if (this.salt == null)
    {
      return null;
    }
    // Lets an encrypting caller read back a generated salt and the count so a later decryption can
    // rebuild the same key.
    PBEParameterSpec pbeSpec = new PBEParameterSpec(this.salt, this.iterationCount);
    try
    {
      params = AlgorithmParameters.getInstance(STRINGS[4], STRINGS[3]);

      params.init(pbeSpec);
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(STRINGS[0]);
    }
    catch (InvalidParameterSpecException e)
    {
      throw new RuntimeException(pbeSpec.getClass() + STRINGS[1]);
    }
    catch (NoSuchProviderException e)
    {
      throw new RuntimeException(STRINGS[2]);
    }
    return params;
  }

  protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException
  {
    // decryption and unwrapping need the salt and iteration count from parameters
    if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE))
    {
      throw new InvalidKeyException(STRINGS[11]);
    }
    try
    {
      engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
    }
    catch (InvalidAlgorithmParameterException e) {
      throw new RuntimeException(e.getMessage());
    }
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    // Decryption cannot invent a salt, because it must match the one used to encrypt, so
    // parameters are required here as well.
    if (((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) && (params == null))
    {
      throw new InvalidAlgorithmParameterException(STRINGS[11]);
    }try
    {
      // The algorithm name is compared in upper case, so any key whose name starts with
      // STRINGS[14] passes regardless of letter case.
      if ((key == null) || (!key.getAlgorithm().toUpperCase().startsWith(STRINGS[14])))
      {
        throw new InvalidKeyException(STRINGS[15]);
      }if (params == null)
      {
        // Only the encrypt and wrap path reaches this branch; a fresh 8-byte salt is drawn and
        // iterationCount keeps its current value.
        this.salt = new byte[8];
        random.nextBytes(this.salt);
      }
      else {
        if (!(params instanceof PBEParameterSpec)) {
          throw new InvalidAlgorithmParameterException(STRINGS[12]);
        }
        this.salt = ((PBEParameterSpec)params).getSalt();
        // The salt length is checked after it is stored, so a rejected spec can still have
        // replaced the previous salt.
        if (this.salt.length != 8) {
          throw new InvalidAlgorithmParameterException(STRINGS[10]);
        }
        this.iterationCount = ((PBEParameterSpec)params).getIterationCount();
      }

      // derive key and IV by iterated hashing of password bytes followed by salt
      byte[] passwordBytes = key.getEncoded();
      // The password bytes come first and the salt follows; for example, a 5-byte password gives a
      // 13-byte buffer with the salt at offsets 5 to 12.
      byte[] passwordAndSalt = new byte[passwordBytes.length + this.salt.length];
      System.arraycopy(passwordBytes, 0, passwordAndSalt, 0, passwordBytes.length);

      // The copy already uses passwordBytes.length, and zeroing changes contents, not length, so
      // the salt offset stays correct.
      Arrays.fill(passwordBytes, (byte)0);
      System.arraycopy(this.salt, 0, passwordAndSalt, passwordBytes.length, this.salt.length);

      MessageDigest md = MessageDigest.getInstance(STRINGS[13], STRINGS[3]);

      byte[] hash = passwordAndSalt;
      // The first round digests the password and salt, and each later round digests only the
      // previous output; with the default count of 10, ten digests run in sequence.
      for (int i = 0; i < this.iterationCount; i++)
      {
        md.update(hash);
        hash = md.digest();
      }

      Arrays.fill(passwordAndSalt, (byte)0);

      RC2SecretKey rc2Key = new RC2SecretKey(hash);
      // The IV takes bytes 8 to 15 of the final digest, and those bytes are also part of the key
      // material passed to RC2SecretKey.
      IvParameterSpec iv = new IvParameterSpec(hash, 8, 8);

      this.rc2Cipher.engineInit(opmode, rc2Key, iv, random);
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(e.getMessage());
    }
    catch (NoSuchProviderException e)
    {
      throw new RuntimeException(e.getMessage());
    }
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    PBEParameterSpec pbeSpec = null;
    if (params != null)
    {
      try {
        pbeSpec = params.getParameterSpec(PBEParameterSpec.class);
      }
      catch (InvalidParameterSpecException e)
      {
        throw new InvalidAlgorithmParameterException(STRINGS[16]);
      }
    }
    // A null AlgorithmParameters becomes a null spec, so the null-parameter rules of the
    // spec-taking init apply unchanged.
    engineInit(opmode, key, pbeSpec, random);
  }

  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
  {
    return this.rc2Cipher.engineUpdate(input, inputOffset, inputLen);
  }

  protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    throws ShortBufferException
  {
    return this.rc2Cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
  }

  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
    throws IllegalBlockSizeException, BadPaddingException
  {
    return this.rc2Cipher.engineDoFinal(input, inputOffset, inputLen);
  }

  protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
  {
    return this.rc2Cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
  }

  protected int engineGetKeySize(Key key)
    throws InvalidKeyException
  {
    // The same size is returned for every key; the key argument is not read.
    return 128;
  }

  protected byte[] engineWrap(Key key)
    throws IllegalBlockSizeException, InvalidKeyException
  {
    byte[] wrappedKey = null;
    try
    {
      byte[] encodedKey = key.getEncoded();
      if ((encodedKey == null) || (encodedKey.length == 0)) {
        throw new InvalidKeyException(STRINGS[9]);
      }
      // The wrapped form is just the key's encoding run through doFinal, so the cipher must
      // already be set up in wrap mode.
      wrappedKey = engineDoFinal(encodedKey, 0, encodedKey.length);
    }
    catch (BadPaddingException e)
    {
    }return wrappedKey;
  }

  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
    throws InvalidKeyException, NoSuchAlgorithmException
  {
    Key key = null;
    byte[] encodedKey = null;
    try
    {
      // Padding and block-size failures are reported as InvalidKeyException, so callers see one
      // kind of error for a bad wrapped key.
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

    // The key type picks the ConstructKeys loader that rebuilds the key object from the decrypted
    // encoding and the given algorithm name.
    switch (wrappedKeyType)
    {
    case Cipher.SECRET_KEY:
      key = ConstructKeys.createSecretKey(encodedKey, wrappedKeyAlgorithm);
      break;
    case Cipher.PUBLIC_KEY:
      key = ConstructKeys.loadPublicKey(encodedKey, wrappedKeyAlgorithm);
      break;
    case Cipher.PRIVATE_KEY:
      key = ConstructKeys.loadPrivateKey(encodedKey, wrappedKeyAlgorithm);
    }

    return key;
  }

  // string table, decoded by XOR with a repeating five-value pattern
  static
  {
    String[] encoded = {
      "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", ""
    };
    String[] arrayOfString = new String[18];
    for (int i = 0; i < encoded.length; i++)
    {
      char[] chars = encoded[i].toCharArray();
      for (int j = 0; j < chars.length; j++)
      {
        int mask;
        // The mask depends on the character's position modulo 5; for example, index 7 gives 7 % 5
        // = 2, which selects 107.
        switch (j % 5)
        {
        case 0:
          mask = 37;
          break;
        case 1:
          mask = 117;
          break;
        case 2:
          mask = 107;
          break;
        case 3:
          mask = 125;
          break;
        default:
          mask = 49;
          break;
        }
        chars[j] = (char)(chars[j] ^ mask);
      }
      // Interning makes each decoded entry the canonical instance of its string.
      arrayOfString[i] = new String(chars).intern();
    }

    STRINGS = arrayOfString;
  }
}
