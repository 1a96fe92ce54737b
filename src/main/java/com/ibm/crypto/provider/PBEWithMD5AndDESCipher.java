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

public final class PBEWithMD5AndDESCipher extends CipherSpi
{
  protected int iterationCount = 10;
  protected DESCipher cipher;
  protected byte[] salt;

  public PBEWithMD5AndDESCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
    if (!IBMJCE.isVerified(getClass()))
      throw new SecurityException(lookupStrings[2]);
    this.cipher = new DESCipher(lookupStrings[0], lookupStrings[1]);
  }

  protected void engineSetMode(String paramString)
    throws NoSuchAlgorithmException
  {
    if ((paramString != null) && (!paramString.equalsIgnoreCase(lookupStrings[0])))
      throw new NoSuchAlgorithmException(lookupStrings[3] + paramString);
  }

  protected void engineSetPadding(String paramString)
    throws NoSuchPaddingException
  {
    if ((paramString != null) && (!paramString.equalsIgnoreCase(lookupStrings[1])))
      throw new NoSuchPaddingException(lookupStrings[9] + paramString);
  }

  protected int engineGetBlockSize()
  {
    return this.cipher.engineGetBlockSize();
  }

  protected int engineGetOutputSize(int paramInt)
  {
    return this.cipher.engineGetOutputSize(paramInt);
  }

  protected byte[] engineGetIV()
  {
    return this.cipher.engineGetIV();
  }

  protected AlgorithmParameters engineGetParameters()
  {
    if (this.salt == null)
      return null;
    PBEParameterSpec localPBEParameterSpec = new PBEParameterSpec(this.salt, this.iterationCount);
    try
    {
      AlgorithmParameters localAlgorithmParameters = AlgorithmParameters.getInstance(lookupStrings[5], lookupStrings[8]);
      localAlgorithmParameters.init(localPBEParameterSpec);
      return localAlgorithmParameters;
    }
    catch (NoSuchAlgorithmException localNoSuchAlgorithmException)
    {
      throw new RuntimeException(lookupStrings[6]);
    }
    catch (InvalidParameterSpecException localInvalidParameterSpecException)
    {
      throw new RuntimeException(localPBEParameterSpec.getClass() + lookupStrings[4]);
    }
    catch (NoSuchProviderException localNoSuchProviderException)
    {
      throw new RuntimeException(lookupStrings[7]);
    }
  }

  protected void engineInit(int paramInt, Key paramKey, SecureRandom paramSecureRandom)
    throws InvalidKeyException
  {
    if ((paramInt == 2) || (paramInt == 4))
      throw new InvalidKeyException(lookupStrings[10]);
    try
    {
      engineInit(paramInt, paramKey, (AlgorithmParameterSpec)null, paramSecureRandom);
    }
    catch (InvalidAlgorithmParameterException localInvalidAlgorithmParameterException)
    {
      throw new RuntimeException(localInvalidAlgorithmParameterException.getMessage());
    }
  }

  protected void engineInit(int paramInt, Key paramKey, AlgorithmParameterSpec paramAlgorithmParameterSpec, SecureRandom paramSecureRandom)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if (((paramInt == 2) || (paramInt == 4)) && (paramAlgorithmParameterSpec == null))
      throw new InvalidAlgorithmParameterException(lookupStrings[10]);
    try
    {
      if ((paramKey == null) || (!paramKey.getAlgorithm().toUpperCase().startsWith(lookupStrings[15])))
        throw new InvalidKeyException(lookupStrings[14]);
      if (paramAlgorithmParameterSpec == null)
      {
        this.salt = new byte[8];
        paramSecureRandom.nextBytes(this.salt);
      }
      else if ((paramAlgorithmParameterSpec instanceof PBEParameterSpec))
      {
        this.salt = ((PBEParameterSpec)paramAlgorithmParameterSpec).getSalt();
        if (this.salt.length != 8)
          throw new InvalidAlgorithmParameterException(lookupStrings[16]);
        this.iterationCount = ((PBEParameterSpec)paramAlgorithmParameterSpec).getIterationCount();
      }
      else
      {
        throw new InvalidAlgorithmParameterException(lookupStrings[13]);
      }
      byte[] arrayOfByte1 = paramKey.getEncoded();
      byte[] arrayOfByte2 = new byte[arrayOfByte1.length + this.salt.length];
      System.arraycopy(arrayOfByte1, 0, arrayOfByte2, 0, arrayOfByte1.length);
      Arrays.fill(arrayOfByte1, (byte)0);
      System.arraycopy(this.salt, 0, arrayOfByte2, arrayOfByte1.length, this.salt.length);
      MessageDigest localMessageDigest = MessageDigest.getInstance(lookupStrings[17], lookupStrings[8]);
      byte[] arrayOfByte3 = arrayOfByte2;
      for (int i = 0; i < this.iterationCount; i++)
      {
        localMessageDigest.update(arrayOfByte3);
        arrayOfByte3 = localMessageDigest.digest();
      }
      Arrays.fill(arrayOfByte2, (byte)0);
      DESKey localSecretKey = new DESKey(arrayOfByte3);
      IvParameterSpec localIvParameterSpec = new IvParameterSpec(arrayOfByte3, 8, 8);
      this.cipher.engineInit(paramInt, localSecretKey, localIvParameterSpec, paramSecureRandom);
    }
    catch (NoSuchAlgorithmException localNoSuchAlgorithmException)
    {
      throw new RuntimeException(localNoSuchAlgorithmException.getMessage());
    }
    catch (NoSuchProviderException localNoSuchProviderException)
    {
      throw new RuntimeException(localNoSuchProviderException.getMessage());
    }
  }

  protected void engineInit(int paramInt, Key paramKey, AlgorithmParameters paramAlgorithmParameters, SecureRandom paramSecureRandom)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    PBEParameterSpec localPBEParameterSpec = null;
    try
    {
      if (paramAlgorithmParameters != null)
        localPBEParameterSpec = (PBEParameterSpec)paramAlgorithmParameters.getParameterSpec(PBEParameterSpec.class);
    }
    catch (InvalidParameterSpecException localInvalidParameterSpecException)
    {
      throw new InvalidAlgorithmParameterException(lookupStrings[11]);
    }
    engineInit(paramInt, paramKey, localPBEParameterSpec, paramSecureRandom);
  }

  protected byte[] engineUpdate(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
  {
    return this.cipher.engineUpdate(paramArrayOfByte, paramInt1, paramInt2);
  }

  protected int engineUpdate(byte[] paramArrayOfByte1, int paramInt1, int paramInt2, byte[] paramArrayOfByte2, int paramInt3)
    throws ShortBufferException
  {
    return this.cipher.engineUpdate(paramArrayOfByte1, paramInt1, paramInt2, paramArrayOfByte2, paramInt3);
  }

  protected byte[] engineDoFinal(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
    throws IllegalBlockSizeException, BadPaddingException
  {
    return this.cipher.engineDoFinal(paramArrayOfByte, paramInt1, paramInt2);
  }

  protected int engineDoFinal(byte[] paramArrayOfByte1, int paramInt1, int paramInt2, byte[] paramArrayOfByte2, int paramInt3)
    throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
  {
    return this.cipher.engineDoFinal(paramArrayOfByte1, paramInt1, paramInt2, paramArrayOfByte2, paramInt3);
  }

  protected int engineGetKeySize(Key paramKey)
    throws InvalidKeyException
  {
    return 56;
  }

  protected byte[] engineWrap(Key paramKey)
    throws IllegalBlockSizeException, InvalidKeyException
  {
    byte[] arrayOfByte = null;
    try
    {
      byte[] arrayOfByte2 = paramKey.getEncoded();
      if ((arrayOfByte2 == null) || (arrayOfByte2.length == 0))
        throw new InvalidKeyException(lookupStrings[12]);
      arrayOfByte = engineDoFinal(arrayOfByte2, 0, arrayOfByte2.length);
    }
    catch (BadPaddingException localBadPaddingException)
    {
    }
    return arrayOfByte;
  }

  protected Key engineUnwrap(byte[] paramArrayOfByte, String paramString, int paramInt)
    throws InvalidKeyException, NoSuchAlgorithmException
  {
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
    Key localKey = null;
    switch (paramInt)
    {
    case 1:
      localKey = ConstructKeys.loadPublicKey(arrayOfByte, paramString);
      break;
    case 2:
      localKey = ConstructKeys.loadPrivateKey(arrayOfByte, paramString);
      break;
    case 3:
      localKey = ConstructKeys.createSecretKey(arrayOfByte, paramString);
    }
    return localKey;
  }

  private static final String[] lookupStrings;

  static
  {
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
    return new String(arrayOfChar).intern();
  }
}
