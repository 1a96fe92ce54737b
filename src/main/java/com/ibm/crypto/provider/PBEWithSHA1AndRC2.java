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
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

public final class PBEWithSHA1AndRC2 extends CipherSpi
{
  protected int iterationCount = 10;
  protected byte[] salt;
  protected RC2 rc2Cipher;
  private static final String[] STRINGS;

  public PBEWithSHA1AndRC2()
    throws NoSuchAlgorithmException, NoSuchPaddingException
  {
    if (!IBMJCE.isTrustedClass(super.getClass()))
    {
      throw new SecurityException(STRINGS[7]);
    }
    this.rc2Cipher = new RC2(STRINGS[5], STRINGS[6]);
  }

  protected void engineSetMode(String paramString)
    throws NoSuchAlgorithmException
  {
    if ((paramString == null) || (paramString.equalsIgnoreCase(STRINGS[5])))
    {
      return;
    }
    throw new NoSuchAlgorithmException(STRINGS[8] + paramString);
  }

  protected void engineSetPadding(String paramString)
    throws NoSuchPaddingException
  {
    if ((paramString == null) || (paramString.equalsIgnoreCase(STRINGS[6])))
    {
      return;
    }
    throw new NoSuchPaddingException(STRINGS[17] + paramString);
  }

  protected int engineGetBlockSize()
  {
    return this.rc2Cipher.engineGetBlockSize();
  }

  protected int engineGetOutputSize(int paramInt)
  {
    return this.rc2Cipher.engineGetOutputSize(paramInt);
  }

  protected byte[] engineGetIV()
  {
    return this.rc2Cipher.engineGetIV();
  }

  protected AlgorithmParameters engineGetParameters()
  {
    AlgorithmParameters localAlgorithmParameters = null;

    if (this.salt == null)
    {
      return null;
    }
    PBEParameterSpec localPBEParameterSpec = new PBEParameterSpec(this.salt, this.iterationCount);
    try
    {
      localAlgorithmParameters = AlgorithmParameters.getInstance(STRINGS[4], STRINGS[3]);

      localAlgorithmParameters.init(localPBEParameterSpec);
    } catch (NoSuchAlgorithmException localNoSuchAlgorithmException) {
      throw new RuntimeException(STRINGS[0]);
    }
    catch (InvalidParameterSpecException localInvalidParameterSpecException)
    {
      throw new RuntimeException(localPBEParameterSpec.getClass() + STRINGS[1]);
    }
    catch (NoSuchProviderException localNoSuchProviderException)
    {
      throw new RuntimeException(STRINGS[2]);
    }
    return localAlgorithmParameters;
  }

  protected void engineInit(int paramInt, Key paramKey, SecureRandom paramSecureRandom) throws InvalidKeyException
  {
    // decryption and unwrapping need the salt and iteration count from parameters
    if ((paramInt == 2) || (paramInt == 4))
    {
      throw new InvalidKeyException(STRINGS[11]);
    }
    try
    {
      engineInit(paramInt, paramKey, (AlgorithmParameterSpec)null, paramSecureRandom);
    }
    catch (InvalidAlgorithmParameterException localInvalidAlgorithmParameterException) {
      throw new RuntimeException(localInvalidAlgorithmParameterException.getMessage());
    }
  }

  protected void engineInit(int paramInt, Key paramKey, AlgorithmParameterSpec paramAlgorithmParameterSpec, SecureRandom paramSecureRandom)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if (((paramInt == 2) || (paramInt == 4)) && (paramAlgorithmParameterSpec == null))
    {
      throw new InvalidAlgorithmParameterException(STRINGS[11]);
    }try
    {
      if ((paramKey == null) || (!paramKey.getAlgorithm().toUpperCase().startsWith(STRINGS[14])))
      {
        throw new InvalidKeyException(STRINGS[15]);
      }if (paramAlgorithmParameterSpec == null)
      {
        this.salt = new byte[8];
        paramSecureRandom.nextBytes(this.salt);
      }
      else {
        if (!(paramAlgorithmParameterSpec instanceof PBEParameterSpec)) {
          throw new InvalidAlgorithmParameterException(STRINGS[12]);
        }
        this.salt = ((PBEParameterSpec)paramAlgorithmParameterSpec).getSalt();
        if (this.salt.length != 8) {
          throw new InvalidAlgorithmParameterException(STRINGS[10]);
        }
        this.iterationCount = ((PBEParameterSpec)paramAlgorithmParameterSpec).getIterationCount();
      }

      // derive key and IV by iterated hashing of password bytes followed by salt
      byte[] arrayOfByte1 = paramKey.getEncoded();
      byte[] arrayOfByte2 = new byte[arrayOfByte1.length + this.salt.length];
      System.arraycopy(arrayOfByte1, 0, arrayOfByte2, 0, arrayOfByte1.length);

      Arrays.fill(arrayOfByte1, (byte)0);
      System.arraycopy(this.salt, 0, arrayOfByte2, arrayOfByte1.length, this.salt.length);

      MessageDigest localMessageDigest = MessageDigest.getInstance(STRINGS[13], STRINGS[3]);

      byte[] arrayOfByte3 = arrayOfByte2;
      for (int i = 0; i < this.iterationCount; i++)
      {
        localMessageDigest.update(arrayOfByte3);
        arrayOfByte3 = localMessageDigest.digest();
      }

      Arrays.fill(arrayOfByte2, (byte)0);

      RC2SecretKey localRC2SecretKey = new RC2SecretKey(arrayOfByte3);
      IvParameterSpec localIvParameterSpec = new IvParameterSpec(arrayOfByte3, 8, 8);

      this.rc2Cipher.engineInit(paramInt, localRC2SecretKey, localIvParameterSpec, paramSecureRandom);
    } catch (NoSuchAlgorithmException localNoSuchAlgorithmException) {
      throw new RuntimeException(localNoSuchAlgorithmException.getMessage());
    }
    catch (NoSuchProviderException localNoSuchProviderException)
    {
      throw new RuntimeException(localNoSuchProviderException.getMessage());
    }
  }

  protected void engineInit(int paramInt, Key paramKey, AlgorithmParameters paramAlgorithmParameters, SecureRandom paramSecureRandom) throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    PBEParameterSpec localPBEParameterSpec = null;
    if (paramAlgorithmParameters != null)
    {
      try {
        localPBEParameterSpec = paramAlgorithmParameters.getParameterSpec(PBEParameterSpec.class);
      }
      catch (InvalidParameterSpecException localInvalidParameterSpecException)
      {
        throw new InvalidAlgorithmParameterException(STRINGS[16]);
      }
    }
    engineInit(paramInt, paramKey, localPBEParameterSpec, paramSecureRandom);
  }

  protected byte[] engineUpdate(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
  {
    return this.rc2Cipher.engineUpdate(paramArrayOfByte, paramInt1, paramInt2);
  }

  protected int engineUpdate(byte[] paramArrayOfByte1, int paramInt1, int paramInt2, byte[] paramArrayOfByte2, int paramInt3)
    throws ShortBufferException
  {
    return this.rc2Cipher.engineUpdate(paramArrayOfByte1, paramInt1, paramInt2, paramArrayOfByte2, paramInt3);
  }

  protected byte[] engineDoFinal(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
    throws IllegalBlockSizeException, BadPaddingException
  {
    return this.rc2Cipher.engineDoFinal(paramArrayOfByte, paramInt1, paramInt2);
  }

  protected int engineDoFinal(byte[] paramArrayOfByte1, int paramInt1, int paramInt2, byte[] paramArrayOfByte2, int paramInt3)
    throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
  {
    return this.rc2Cipher.engineDoFinal(paramArrayOfByte1, paramInt1, paramInt2, paramArrayOfByte2, paramInt3);
  }

  protected int engineGetKeySize(Key paramKey)
    throws InvalidKeyException
  {
    return 128;
  }

  protected byte[] engineWrap(Key paramKey)
    throws IllegalBlockSizeException, InvalidKeyException
  {
    byte[] arrayOfByte1 = null;
    try
    {
      byte[] arrayOfByte2 = paramKey.getEncoded();
      if ((arrayOfByte2 == null) || (arrayOfByte2.length == 0)) {
        throw new InvalidKeyException(STRINGS[9]);
      }
      arrayOfByte1 = engineDoFinal(arrayOfByte2, 0, arrayOfByte2.length);
    }
    catch (BadPaddingException localBadPaddingException)
    {
    }return arrayOfByte1;
  }

  protected Key engineUnwrap(byte[] paramArrayOfByte, String paramString, int paramInt)
    throws InvalidKeyException, NoSuchAlgorithmException
  {
    Key localObject = null;
    byte[] arrayOfByte = null;
    try
    {
      arrayOfByte = engineDoFinal(paramArrayOfByte, 0, paramArrayOfByte.length);
    }
    catch (BadPaddingException localBadPaddingException)
    {
      throw new InvalidKeyException();
    }
    catch (IllegalBlockSizeException localIllegalBlockSizeException)
    {
      throw new InvalidKeyException();
    }

    switch (paramInt)
    {
    case 3:
      localObject = ConstructKeys.createSecretKey(arrayOfByte, paramString);
      break;
    case 1:
      localObject = ConstructKeys.loadPublicKey(arrayOfByte, paramString);
      break;
    case 2:
      localObject = ConstructKeys.loadPrivateKey(arrayOfByte, paramString);
    }

    return localObject;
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
      arrayOfString[i] = new String(chars).intern();
    }

    STRINGS = arrayOfString;
  }
}
