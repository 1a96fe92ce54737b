/*
 * Provides a password-based cipher that derives a three-key Triple DES key and IV from a password
 * key, a salt and an iteration count, then hands all data processing to an inner DESedeCipher. The
 * constructor fixes the inner cipher's mode and padding, so engineSetMode and engineSetPadding
 * only check requests against those names. An engineInit overload turns the key bytes into
 * password characters and runs PKCS12KeyDerivation twice, once for the key and once for the IV. It
 * then initialises the inner cipher, and every update, doFinal, wrap and unwrap call goes through
 * it. The salt and iterationCount fields kept from init are what engineGetParameters reports back.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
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

public final class PBEWithSHAAnd3KeyTripleDESCipher extends CipherSpi
{

  /**
   * Message and name texts, looked up by index; the static initializer fills all 17 entries and
   * assigns the array once.
   */
  private static final String[] strings;
  /**
   * Inner cipher that holds the derived key and IV after engineInit; every data method delegates
   * to it.
   */
  protected DESedeCipher cipher;
  /**
   * Null until the first engineInit, which is why engineGetParameters returns null before then.
   */
  protected byte salt[];
  protected int iterationCount;


  public PBEWithSHAAnd3KeyTripleDESCipher()
    throws NoSuchAlgorithmException, NoSuchPaddingException
  {
    // Default count, used when an init supplies no PBEParameterSpec and no earlier init has
    // changed it.
    iterationCount = 10;
    // The class check runs before the inner cipher is built, so a failed check leaves no usable
    // instance.
    if(!IBMJCE.verifyClass(getClass()))
      throw new SecurityException(strings[16]);
    cipher = new DESedeCipher();
    // Mode and padding use the same table entries (15 and 2) that engineSetMode and
    // engineSetPadding accept, keeping the two in agreement.
    cipher.engineSetMode(strings[15]);
    cipher.engineSetPadding(strings[2]);
  }

  protected void engineSetMode(String mode)
    throws NoSuchAlgorithmException
  {
    // A null mode or one matching the fixed name, ignoring case, is accepted without changing
    // anything; any other mode throws.
    if(mode != null && !mode.equalsIgnoreCase(strings[15]))
      throw new NoSuchAlgorithmException(strings[14] +
				         mode);
    else
      return;
  }

  protected void engineSetPadding(String padding)
    throws NoSuchPaddingException
  {
    // Same rule as engineSetMode: null or the fixed padding name passes, anything else throws.
    if(padding != null && !padding.equalsIgnoreCase(strings[2]))
      throw new NoSuchPaddingException(strings[1] +
				       padding);
    else
      return;
  }

  protected int engineGetBlockSize()
  {
    return cipher.engineGetBlockSize();
  }

  protected int engineGetOutputSize(int inputLen)
  {
    return cipher.engineGetOutputSize(inputLen);
  }

  protected byte[] engineGetIV()
  {
    return cipher.engineGetIV();
  }

  protected AlgorithmParameters engineGetParameters()
  {
    AlgorithmParameters algorithmparameters = null;
    if(salt == null)
      return null;
    // The spec is rebuilt from the current salt and count, so the result reflects the most recent
    // init.
    PBEParameterSpec pbeparameterspec = new PBEParameterSpec(salt, 
							     iterationCount);
    try
    {
      algorithmparameters = AlgorithmParameters.getInstance(
							   strings[7], 
							   strings[5]);
      algorithmparameters.init(pbeparameterspec);
    }
    catch(NoSuchAlgorithmException e)
    {
      // Checked lookup failures become unchecked exceptions because this SPI method declares none.
      throw new RuntimeException(strings[3]);
    }
    catch(InvalidParameterSpecException e)
    {
      throw new RuntimeException(pbeparameterspec.getClass() +
				 strings[4]);
    }
    catch(NoSuchProviderException e)
    {
      throw new RuntimeException(strings[6]);
    }
    return algorithmparameters;
  }

  protected void engineInit(int opmode, Key key, SecureRandom random)
    throws InvalidKeyException
  {
    // Without parameters a fresh random salt would be generated, which could never match the salt
    // used to encrypt, so decryption and unwrapping are refused here.
    if(opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
      throw new InvalidKeyException(strings[11]);
    try
    {
      engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
    }
    catch(InvalidAlgorithmParameterException invalidalgorithmparameterexception)
    {
      // The delegate's checked parameter exception is rethrown unchecked, since this overload may
      // only declare InvalidKeyException.
      throw new RuntimeException(invalidalgorithmparameterexception
				 .getMessage());
    }
  }

  protected void engineInit(int opmode, Key key, 
			    AlgorithmParameterSpec algorithmparameterspec, 
			    SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    byte encoded[] = null;
    // Decryption needs the caller's salt and count; only encryption or wrapping may fall back to a
    // generated salt.
    if((opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) &&
       algorithmparameterspec == null)
      throw new InvalidAlgorithmParameterException(strings[11]);
    try
    {
      // The algorithm name is upper-cased before the prefix test, so the match ignores case; a
      // null key is rejected the same way.
      if(key == null || !key.getAlgorithm().toUpperCase().startsWith(
                                strings[10]))
        throw new InvalidKeyException(strings[8]);
      encoded = key.getEncoded();
      if(algorithmparameterspec == null)
      {
        // A 20-byte random salt is generated, but iterationCount is left as is, so it stays 10 or
        // the value from an earlier init.
        salt = new byte[20];
        random.nextBytes(salt);
      } else
      if(algorithmparameterspec instanceof PBEParameterSpec)
      {
        // The spec's salt array is stored directly and later reported by engineGetParameters.
        salt = ((PBEParameterSpec)algorithmparameterspec).getSalt();
        iterationCount = ((PBEParameterSpec)algorithmparameterspec)
	         .getIterationCount();
      } else
      {
        throw new InvalidAlgorithmParameterException(strings[9]);
      }
      String hashAlgorithm = strings[12];
      // the key's encoded bytes are taken as 7-bit password characters
      char password[] = new char[encoded.length];
      for(int j = 0; j < password.length; j++)
        password[j] = (char)(encoded[j] & 0x7f);

      // The raw key bytes are zeroed as soon as the password characters exist.
      Arrays.fill(encoded, (byte)0);
      // id 1 derives the 24-byte key, id 2 the 8-byte IV
      byte keyBytes[] = PKCS12KeyDerivation.deriveKey(PKCS12KeyDerivation.KEY_MATERIAL_ID, hashAlgorithm, password, salt, 
						iterationCount, 24);
      DESedeKey desedekey = new DESedeKey(keyBytes);
      byte ivBytes[] = PKCS12KeyDerivation.deriveKey(PKCS12KeyDerivation.IV_MATERIAL_ID, hashAlgorithm, password, salt, iterationCount, 
						8);
      // Both derivations have now used the password, so it can be overwritten; clearing it earlier
      // would corrupt the IV derivation.
      Arrays.fill(password, ' ');
      // Exactly the first 8 derived bytes form the IV, one DES block.
      IvParameterSpec ivparameterspec = new IvParameterSpec(ivBytes, 0, 8);
      cipher.engineInit(opmode, desedekey, ivparameterspec, random);
    }
    catch(NoSuchAlgorithmException nosuchalgorithmexception)
    {
      // A missing hash algorithm is reported as a key problem, the only checked exception type
      // this path can raise besides parameter errors.
      throw new InvalidKeyException(nosuchalgorithmexception.toString());
    }
  }

  protected void engineInit(int opmode, Key key, 
			    AlgorithmParameters algorithmparameters, 
			    SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    AlgorithmParameterSpec algorithmparameterspec = null;
    // Null parameters pass a null spec on, so the decrypt and unwrap check in the spec overload
    // still applies.
    if(algorithmparameters != null)
      try
      {
        algorithmparameterspec = algorithmparameters.getParameterSpec(
							        PBEParameterSpec.class);
      }
      catch(InvalidParameterSpecException e)
      {
        // Parameters that cannot yield a PBEParameterSpec are rejected as invalid parameters.
        throw new InvalidAlgorithmParameterException(strings[13]);
      }
    engineInit(opmode, key, algorithmparameterspec, random);
  }

  protected byte[] engineUpdate(byte input[], int inputOffset, int inputLen)
  {
    // Processing goes straight to the inner cipher set up by engineInit with the derived key and
    // IV.
    return cipher.engineUpdate(input, inputOffset, inputLen);
  }

  protected int engineUpdate(byte input[], int inputOffset, int inputLen, byte output[], 
			     int outputOffset)
    throws ShortBufferException
  {
    return cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
  }

  protected byte[] engineDoFinal(byte input[], int inputOffset, int inputLen)
    throws IllegalBlockSizeException, BadPaddingException
  {
    return cipher.engineDoFinal(input, inputOffset, inputLen);
  }

  protected int engineDoFinal(byte input[], int inputOffset, int inputLen, byte output[], 
			      int outputOffset)
    throws ShortBufferException, IllegalBlockSizeException, 
          BadPaddingException
  {
    return cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
  }

  protected int engineGetKeySize(Key key)
    throws InvalidKeyException
  {
    // The key argument is ignored; three 56-bit DES keys give 3 × 56 = 168 effective bits.
    return 168;
  }

  protected byte[] engineWrap(Key key)
    throws IllegalBlockSizeException, InvalidKeyException
  {
    byte[] result = null;
    try
    {
      byte[] keyEnc = key.getEncoded();
      // A key with no encoding, or an empty one, cannot be wrapped.
      if( keyEnc == null ||  keyEnc.length == 0)
        throw new InvalidKeyException(strings[0]);
      // Wrapping is one final encryption of the key's encoded bytes through the inner cipher.
      result  = engineDoFinal(keyEnc,0,keyEnc.length);
    }
    catch(BadPaddingException bpe)
    {
      // should not happen
    }
    return result;
  }

  protected Key engineUnwrap(byte[] wrappedKey,  String wrappedKeyAlg,  int wrappedKeyType)
    throws InvalidKeyException, NoSuchAlgorithmException
  {
    Key result = null;
    byte[] enKey;
    try
    {
      // The wrapped bytes are decrypted in one final call; padding or block-length failures
      // surface only as an InvalidKeyException with no message.
      enKey  = engineDoFinal(wrappedKey,0,wrappedKey.length);
    }
    catch(BadPaddingException bpe)
    {
      throw new InvalidKeyException();
    }
    catch(IllegalBlockSizeException ibse)
    {
      throw new InvalidKeyException();
    }

    // The decrypted bytes are rebuilt by key type; a type other than these three leaves the result
    // null.
    switch(wrappedKeyType )
    {
      case Cipher.SECRET_KEY:
        result = ConstructKeys.createSecretKey(enKey,wrappedKeyAlg);
        break;
      case Cipher.PRIVATE_KEY:
        result = ConstructKeys.loadPrivateKey(enKey,wrappedKeyAlg);
        break;
      case Cipher.PUBLIC_KEY:
        result = ConstructKeys.loadPublicKey(enKey,wrappedKeyAlg);
        break;
    }
    return result;
  }

  static
  {
    // The table is filled by a state machine: next starts at -1, so the first pass takes the
    // default branch and writes entry 0. Each case k then writes entry k + 1 and moves to state k
    // + 1, until case 15 writes entry 16 and publishes the table.
    String[] table = new String[17];
    String[] current = table;
    int i = 0;
    String text = "";
    byte next = -1;
decode:
    do
    {
      int state = next;
      // strings are stored XOR-masked with a repeating 5-value key
      char chars[] = text.toCharArray();
      // Each character is XORed with a mask chosen by its position modulo 5; for example position
      // 7 gives 7 % 5 = 2 and mask 102.
      for(int k = 0; k < chars.length; k++)
      {
        int mask;
        switch(k % 5)
        {
        case 0:
          mask = 95;
          break;
        case 1:
          mask = 22;
          break;
        case 2:
          mask = 102;
          break;
        case 3:
          mask = 46;
          break;
        default:
          mask = 34;
          break;
        }
        chars[k] = (char)(chars[k] ^ mask);
      }
      // Interning makes equal decoded texts share one String instance.
      String decoded = new String(chars).intern();
      switch(state)
      {
      case 0: // '\0'
        table[i] = decoded;
        current = table;
        i = 2;
        text = "";
        next = 1;
        break;

      case 1: // '\001'
        table[i] = decoded;
        current = table;
        i = 3;
        text = "";
        next = 2;
        break;

      case 2: // '\002'
        table[i] = decoded;
        current = table;
        i = 4;
        text = "";
        next = 3;
        break;

      case 3: // '\003'
        table[i] = decoded;
        current = table;
        i = 5;
        text = "";
        next = 4;
        break;

      case 4: // '\004'
        table[i] = decoded;
        current = table;
        i = 6;
        text = "";
        next = 5;
        break;

      case 5: // '\005'
        table[i] = decoded;
        current = table;
        i = 7;
        text = "";
        next = 6;
        break;

      case 6: // '\006'
        table[i] = decoded;
        current = table;
        i = 8;
        text = "";
        next = 7;
        break;

      case 7: // '\007'
        table[i] = decoded;
        current = table;
        i = 9;
        text = "";
        next = 8;
        break;

      case 8: // '\b'
        table[i] = decoded;
        current = table;
        i = 10;
        text = "";
        next = 9;
        break;

      case 9: // '\t'
        table[i] = decoded;
        current = table;
        i = 11;
        text = "";
        next = 10;
        break;

      case 10: // '\n'
        table[i] = decoded;
        current = table;
        i = 12;
        text = "";
        next = 11;
        break;

      case 11: // '\013'
        table[i] = decoded;
        current = table;
        i = 13;
        text = "";
        next = 12;
        break;

      case 12: // '\f'
        table[i] = decoded;
        current = table;
        i = 14;
        text = "";
        next = 13;
        break;

      case 13: // '\r'
        table[i] = decoded;
        current = table;
        i = 15;
        text = "";
        next = 14;
        break;

      case 14: // '\016'
        table[i] = decoded;
        current = table;
        i = 16;
        text = "";
        next = 15;
        break;

      case 15: // '\017'
        table[i] = decoded;
        // Only this final state assigns the static field and leaves the labelled loop, so strings
        // is set once, after all 17 entries are filled.
        strings = table;
        break decode;

      default:
        table[i] = decoded;
        current = table;
        i = 1;
        text = "";
        next = 0;
        break;
      }
    } while(true);
  }
}
