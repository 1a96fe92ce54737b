/*
 * Implements a password-based cipher that turns a key and a salt into an RC2 key and IV, then
 * hands all data processing to an RC2 instance. Each engineInit variant funnels into the one
 * taking an AlgorithmParameterSpec. That method picks or generates the salt, sets the iteration
 * count, hashes the key bytes plus salt repeatedly, and initializes the RC2 object. Update,
 * doFinal, block size, output size and IV calls are passed straight to that object. Salt and
 * iteration count are kept as fields so engineGetParameters can report them after init, and wrap
 * and unwrap reuse engineDoFinal on encoded key bytes.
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

// Notes about the implementation:
// - The key and IV of the underlying RC2 cipher are derived by digesting the
//   encoded key followed by the salt, repeated iterationCount times.
// - The keySize is always 128 bits.
public final class PBEWithMD2AndRC2
extends CipherSpi {
  /**
   * Underlying RC2 engine that every data call is forwarded to; it is built in the constructor and
   * is set up with a key and IV only when engineInit runs.
   */
  protected RC2 cipher;
  /**
   * Null until engineInit runs; while it is null, engineGetParameters returns null.
   */
  protected byte[] salt;
  /**
   * Used as-is when engineInit gets no parameter spec, so a freshly generated salt is paired with
   * 10 iterations; a supplied spec overwrites it.
   */
  protected int iterationCount = 10;
  private static final String[] decodedStrings;
  static {
    String[] encoded = {
      "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", ""
    };
    String[] s = new String[18];
    for (int i = 0; i < s.length; i++) {
      // each string is stored XORed with a repeating five-character key
      char[] c = encoded[i].toCharArray();
      int l = c.length;
      for (int k = 0; l > k; k++)
        c[k] ^= k%5 == 3 ? 0x65 : k%5 == 2 ? 0x30 : k%5 == 1 ? 0x11 : k%5 == 0 ? 0x71 : 0x66;
      s[i] = new String(c).intern();
    }
    decodedStrings = s;
  }
 /**
  *  Constructs a PBEWithMD2AndRC2.
  * @exception NoSuchAlgorithmException algorithm not found
  * @exception NoSuchPaddingException padding not found
  */
  public PBEWithMD2AndRC2() 
  throws NoSuchAlgorithmException, NoSuchPaddingException {
    // Construction fails with a SecurityException unless the provider's class check passes, and
    // this happens before the RC2 object is created.
    if (!IBMJCE.verifyClass(getClass())) throw new SecurityException(decodedStrings[13]);
    cipher = new RC2(decodedStrings[4], decodedStrings[11]);
  }

  protected void engineSetMode(String string)
  throws NoSuchAlgorithmException {
    // A null mode is accepted, as is the one mode name the RC2 object was created with, compared
    // without regard to case; any other name is rejected.
    if (string != null && !string.equalsIgnoreCase(decodedStrings[4]))
      throw new NoSuchAlgorithmException(decodedStrings[3]+string);
  }

  protected void engineSetPadding(String string)
  throws NoSuchPaddingException {
    // Same rule as engineSetMode: only null or the padding name passed to the RC2 constructor is
    // allowed.
    if (string != null && !string.equalsIgnoreCase(decodedStrings[11]))
      throw new NoSuchPaddingException(decodedStrings[12]+string);
  }

  protected int engineGetBlockSize() {
    return cipher.engineGetBlockSize();
  }

  protected int engineGetOutputSize(int i) {
    return cipher.engineGetOutputSize(i);
  }

  protected byte[] engineGetIV() {
    return cipher.engineGetIV();
  }

  protected AlgorithmParameters engineGetParameters() {
    if (salt == null)
       return null;
    // Reports the salt and iteration count in effect, so a caller who let encryption generate the
    // salt can hand them to the decrypting side.
    PBEParameterSpec spec = new PBEParameterSpec(salt, iterationCount);
    AlgorithmParameters result = null;
    try {
      result = AlgorithmParameters.getInstance(
               decodedStrings[15], decodedStrings[10]); 
      result.init(spec);
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(decodedStrings[14]);
    } catch (InvalidParameterSpecException e) {
      throw new RuntimeException(spec.getClass()+decodedStrings[17]);
    } catch (NoSuchProviderException e) {
      throw new RuntimeException(decodedStrings[16]);
    }
    return result;
  }

  protected void engineInit(int mode, Key key,
                            SecureRandom random)
  throws InvalidKeyException {
    // Without a parameter object there is no salt to recover, so decryption and unwrapping are
    // refused here. The other modes continue with a null spec, which makes the main engineInit
    // generate a salt.
    if (mode == Cipher.DECRYPT_MODE || mode == Cipher.UNWRAP_MODE)
       throw new InvalidKeyException(decodedStrings[0]);
    try {
      engineInit(mode, key, (AlgorithmParameterSpec) null, random);
    } catch (InvalidAlgorithmParameterException e) {
      throw new RuntimeException(e.getMessage());
    }
  }

  protected void engineInit(int mode, Key key,
                            AlgorithmParameterSpec paramSpec,
                            SecureRandom random)
  throws InvalidKeyException, InvalidAlgorithmParameterException {

    // Decryption and unwrapping need the salt and iteration count
    if ((mode == Cipher.DECRYPT_MODE || mode == Cipher.UNWRAP_MODE) && 
        (paramSpec == null))
          throw new InvalidAlgorithmParameterException(decodedStrings[0]);
    try {
      // The key's algorithm name is upper-cased before the prefix test, so the check ignores case;
      // a null key is rejected before getAlgorithm is called.
      if (key == null || 
          !key.getAlgorithm().toUpperCase().
           startsWith(decodedStrings[9]))
         throw new InvalidKeyException(decodedStrings[8]);
      // With no spec, a fresh 8-byte salt comes from the caller's SecureRandom, and the iteration
      // count keeps its current field value.
      if (paramSpec == null) {
        salt = new byte[8];
        random.nextBytes(salt);
      } else {
        if (!(paramSpec instanceof PBEParameterSpec) ) 
           throw new InvalidAlgorithmParameterException(decodedStrings[7]);
        salt = ((PBEParameterSpec) paramSpec).getSalt();
        // Only 8-byte salts are accepted, matching the length generated when no spec is given.
        if (salt.length != 8)
           throw new InvalidAlgorithmParameterException(decodedStrings[6]);
        iterationCount = 
          ((PBEParameterSpec) paramSpec).getIterationCount();
      }			

      // Prepare the data to the message digest 
      byte [] keyBytes = key.getEncoded();
      // For example, a 5-byte encoded key gives a 13-byte buffer, with key bytes at 0 to 4 and
      // salt at 5 to 12.
      byte [] data = new byte [keyBytes.length + salt.length];
      System.arraycopy(keyBytes, 0, data, 0, keyBytes.length);
      // keyBytes is zeroed right after being copied, so the encoded key remains only in data,
      // which is cleared once hashing is done.
      Arrays.fill(keyBytes, (byte) 0);
      System.arraycopy(salt, 0, data, keyBytes.length, salt.length);

      // Run the digest algorithm 
      MessageDigest digest = 
        MessageDigest.getInstance(decodedStrings[5],
                                  decodedStrings[10]);
      byte [] result = data;
      // Each round digests the previous output. With 10 iterations, key plus salt is hashed once
      // and the digest is then rehashed nine times; digest() resets the object between rounds.
      for (int i = 0; i < iterationCount; i++) {
        digest.update(result);
        result = digest.digest();
      } 

      // Clear the temporary buffer holding the key bytes and salt
      Arrays.fill(data, (byte) 0);

      // Package it up as SecretKey, IV, and Mode init underlying RC2 Cipher
      RC2SecretKey rc2key = new RC2SecretKey(result);
      // The same digest supplies both the RC2 key and, from its bytes 8 to 15, the IV; a digest
      // shorter than 16 bytes would make IvParameterSpec throw.
      IvParameterSpec rc2iv = new IvParameterSpec(result, 8, 8);
      cipher.engineInit(mode, rc2key, rc2iv, random);

    } catch (NoSuchAlgorithmException e) {
      // A failed digest lookup is turned into an unchecked exception, since engineInit's signature
      // does not declare these exceptions.
      throw new RuntimeException(e.getMessage()); 
    } catch (NoSuchProviderException e) {
      throw new RuntimeException(e.getMessage()); 
    }
  }

  protected void engineInit(int mode, Key key,
                            AlgorithmParameters params,
                            SecureRandom random)
  throws InvalidKeyException, InvalidAlgorithmParameterException {
    PBEParameterSpec paramSpec = null;
    if (params != null)
      try {
        // A parameter object that cannot yield a PBEParameterSpec is rejected; a null one passes
        // through as a null spec.
        paramSpec = params.getParameterSpec(PBEParameterSpec.class);
      } catch (InvalidParameterSpecException ex) {
        throw new InvalidAlgorithmParameterException(decodedStrings[1]);
      }
    engineInit(mode, key, paramSpec, random);
  }

  /**
   * Data calls go straight to the RC2 object, so they act on whatever key and IV the last
   * engineInit set up.
   */
  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
    return cipher.engineUpdate(input, inputOffset, inputLen);
  }

  protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
                             byte[] output, int outputOffset)
  throws ShortBufferException {
    return 
      cipher.engineUpdate(input, inputOffset, inputLen, 
                          output, outputOffset);
  } 

  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
  throws IllegalBlockSizeException, BadPaddingException {
    return cipher.engineDoFinal(input, inputOffset, inputLen);
  }

  protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
                              byte[] output, int outputOffset)
  throws ShortBufferException,
         IllegalBlockSizeException, BadPaddingException {
    return cipher.engineDoFinal(input, inputOffset, inputLen, 
                                output, outputOffset);
  }

  protected int engineGetKeySize(Key key)
  throws InvalidKeyException {
    // The size is fixed and does not depend on the key passed in.
    return 128;
  }

  protected byte[] engineWrap(Key key)
  throws IllegalBlockSizeException, InvalidKeyException {
    try {
      byte[] data = key.getEncoded();
      if (data == null || data.length == 0)
         throw new InvalidKeyException(decodedStrings[2]);
      // Wrapping runs the key's encoded bytes through the same engineDoFinal used for data, and a
      // padding failure is reported as a null result.
      return engineDoFinal(data, 0, data.length);
    } catch (BadPaddingException e) {
      return null;
    }
  }

  protected Key engineUnwrap(byte[] wrappedKey,
                             String algorithm,
                             int type)
  throws InvalidKeyException, NoSuchAlgorithmException {
    Key result = null;
    try {
      // The wrapped bytes are decrypted in one engineDoFinal call and rebuilt into a key according
      // to type. A type other than the three listed leaves the result null, and padding or
      // block-size failures surface as an InvalidKeyException with no message.
      byte[] data = engineDoFinal(wrappedKey, 0, wrappedKey.length);
      switch (type) {
        case Cipher.SECRET_KEY:
          result = ConstructKeys.createSecretKey(data, algorithm);
          break;
        case Cipher.PUBLIC_KEY:
          result = ConstructKeys.loadPublicKey(data, algorithm);
          break;
        case Cipher.PRIVATE_KEY:
          result = ConstructKeys.loadPrivateKey(data, algorithm);
          break;
      }
    } catch (BadPaddingException e) {
      throw new InvalidKeyException();
    } catch (IllegalBlockSizeException e) {
      throw new InvalidKeyException();
    }
    return result;
  }
}
