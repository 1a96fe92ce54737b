/*
 * Implements the RC4 stream cipher as a cipher service provider. engineInit turns the key bytes
 * into a 256-entry permutation in state and keeps a copy in initialState. processBytes then walks
 * keyStreamI and keyStreamJ through that permutation and XORs one keystream byte into each input
 * byte, so encryption and decryption are the same operation. Update calls carry the permutation
 * and both counters forward, while every doFinal rewinds them to the post-key state, so the next
 * message starts the keystream afresh. Wrapping and unwrapping reuse doFinal on encoded key bytes.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

public final class RC4 extends CipherSpi
{
  /**
   * Current permutation of 0..255, changed by every processed byte.
   */
  private int[] state;
  /**
   * The permutation as it stood right after key scheduling; doFinal clones it back into state.
   */
  private int[] initialState;
  
  private static final String[] messages;
  /**
   * keyStreamI and keyStreamJ are the two keystream indexes, each kept in 0..255 and reset to 0 on
   * init and after doFinal.
   */
  private short keyStreamI;
  private short keyStreamJ;
  
  public RC4()
  {
    if (!IBMJCE.verifyClass(getClass())) {
      throw new SecurityException(messages[2]);
    }
    
  }
  
  /**
   * Only a null mode is accepted; any named mode is rejected.
   */
  public void engineSetMode(String mode) throws NoSuchAlgorithmException {
    if (mode != null) {
      throw new NoSuchAlgorithmException(messages[1]);
    }
  }
  
  public void engineSetPadding(String padding) throws NoSuchPaddingException {
    throw new NoSuchPaddingException(messages[4]);
  }
  
  protected int engineGetBlockSize()
  {
    return 0;
  }
  
  /**
   * A stream cipher emits exactly one byte per input byte, so 10 input bytes need 10 output bytes.
   */
  protected int engineGetOutputSize(int inputLen)
  {
    return inputLen;
  }
  
  protected byte[] engineGetIV()
  {
    return null;
  }
  
  protected AlgorithmParameters engineGetParameters()
  {
    return null;
  }
  
  /**
   * The operation mode and random source are ignored, because the same keystream both encrypts and
   * decrypts.
   */
  protected void engineInit(int opmode, Key key, SecureRandom random)
    throws InvalidKeyException
  {
    byte[] t = new byte[256];
    short j = 0;
    
    if (key == null) {
      throw new InvalidKeyException(messages[7]);
    }
    
    // Only keys reporting the algorithm name held in messages[6] are accepted.
    if (!key.getAlgorithm().equals(messages[6])) {
      throw new InvalidKeyException(messages[8]);
    }
    byte[] k = key.getEncoded();
    int keyLen = k.length;
    
    state = new int[256];
    short i = 0;
    // Sets state to the identity permutation and fills t by repeating the key; with a 5-byte key,
    // t[7] is k[7 % 5] = k[2].
    for (; i < 256; i = (short)(i + 1)) {
      state[i] = i;
      t[i] = k[i % keyLen];
    }
    for (i = 0; i < 256; i = (short)(i + 1)) {
      // t holds signed bytes, so the sum can be negative; mod lifts it into 0..255, so -3 becomes
      // 253 rather than Java's -3.
      j = (short)mod(j + state[i] + t[i], 256);
      swap(state, i, j);
    }
    // Saved so doFinal can restart the keystream without running the key schedule again.
    initialState = state.clone();
    keyStreamI = 0;
    keyStreamJ = 0;
  }
  
  /**
   * Parameters are ignored, since RC4 takes none.
   */
  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    engineInit(opmode, key, random);
  }
  
  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    engineInit(opmode, key, random);
  }
  
  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
    byte[] output = new byte[inputLen];
    try {
      engineUpdate(input, inputOffset, inputLen, output, 0);
    } catch (ShortBufferException exception) {}
    return output;
  }
  
  /**
   * The permutation and counters persist across calls, so updates of 3 and then 4 bytes give the
   * same output as one update of 7 bytes.
   */
  protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    throws ShortBufferException
  {
    if (inputLen > output.length - outputOffset) {
      throw new ShortBufferException(messages[5]);
    }
    processBytes(input, inputOffset, inputLen, output, outputOffset);
    return inputLen;
  }
  
  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
    throws IllegalBlockSizeException, BadPaddingException
  {
    byte[] output = null;
    try {
      output = new byte[inputLen];
      engineDoFinal(input, inputOffset, inputLen, output, 0);
    } catch (ShortBufferException exception) {}
    return output;
  }
  
  protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    throws IllegalBlockSizeException, ShortBufferException, BadPaddingException
  {
    // A null input is treated as empty, so doFinal then only resets the keystream.
    if (input == null) {
      inputLen = 0;
    }
    if (output.length - outputOffset < inputLen) {
      throw new ShortBufferException(messages[3]);
    }
    processBytes(input, inputOffset, inputLen, output, outputOffset);
    // Rewinds to the post-key state so the next operation under this init restarts from the first
    // keystream byte.
    state = initialState.clone();
    keyStreamI = 0;
    keyStreamJ = 0;
    return inputLen;
  }
  
  /**
   * Generates one keystream byte per input byte and XORs it in, reading in[inOff + i] just before
   * writing out[outOff + i].
   */
  private void processBytes(byte[] in, int inOff, int len, byte[] out, int outOff)
  {
    // Copy the input first when it overlaps the output region.
    if ((in == out) && ((inOff == outOff) || ((inOff < outOff) && (outOff < inOff + len)) || ((inOff > outOff) && (inOff < outOff + engineGetOutputSize(len)))))
    {
      // When in == out and the output starts inside the input, writes would overwrite bytes not
      // yet read: with inOff 0 and outOff 2, the first write replaces the byte read at i = 2.
      // Reading from a full copy avoids that.
      byte[] tempIn = new byte[in.length];
      System.arraycopy(in, 0, tempIn, 0, in.length);
      in = tempIn;
    }
    
    for (int i = 0; i < len; i++) {
      // State entries lie in 0..255, so these sums are never negative and % 256 is enough.
      keyStreamI = (short)((keyStreamI + 1) % 256);
      keyStreamJ = (short)((keyStreamJ + state[keyStreamI]) % 256);
      swap(state, keyStreamI, keyStreamJ);
      // The keystream byte is state[(state[i] + state[j]) % 256], taken after the swap.
      out[(outOff + i)] = ((byte)(in[(inOff + i)] ^ state[((short)((state[keyStreamI] + state[keyStreamJ]) % 256))]));
    }
  }
  
  /**
   * Java's % keeps the sign of the dividend, so a negative result gets d added back.
   */
  private int mod(int num, int d)
  {
    return num < 0 ? num % d + d : num % d;
  }
  
  private void swap(int[] temp, int i, int j) {
    int tempVal = temp[i];
    temp[i] = temp[j];
    temp[j] = tempVal;
  }
  
  protected int engineGetKeySize(Key key)
    throws InvalidKeyException
  {
    // Reports bits, so a 16-byte encoding gives 128.
    return key.getEncoded().length * 8;
  }
  
  /**
   * Encrypts the key's encoded bytes through doFinal, so each wrap starts at the beginning of the
   * keystream; a null or empty encoding is rejected.
   */
  protected byte[] engineWrap(Key key)
    throws IllegalBlockSizeException, InvalidKeyException
  {
    byte[] keyVal = null;
    try {
      keyVal = key.getEncoded();
      if ((keyVal != null) && (keyVal.length != 0))
        keyVal = engineDoFinal(keyVal, 0, keyVal.length);
      else
        throw new InvalidKeyException(messages[0]);
    } catch (BadPaddingException exception) {}
    return keyVal;
  }
  
  /**
   * Decrypts through doFinal and then rebuilds a key by type; a type other than the three handled
   * leaves key null.
   */
  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
    throws InvalidKeyException, NoSuchAlgorithmException
  {
    Key key = null;
    byte[] encVal = null;
    try {
      encVal = engineDoFinal(wrappedKey, 0, wrappedKey.length);
    } catch (BadPaddingException e) {
      throw new InvalidKeyException();
    } catch (IllegalBlockSizeException e) {
      throw new InvalidKeyException();
    }
    switch (wrappedKeyType) {
    case Cipher.PUBLIC_KEY:
      key = ConstructKeys.loadPublicKey(encVal, wrappedKeyAlgorithm);
      break;
    case Cipher.PRIVATE_KEY:
      key = ConstructKeys.loadPrivateKey(encVal, wrappedKeyAlgorithm);
      break;
    case Cipher.SECRET_KEY:
      key = ConstructKeys.createSecretKey(encVal, wrappedKeyAlgorithm);
    }
    
    return key;
  }
  
  // Decodes the message table.
  static
  {
    String[] encoded = { "", "", "", "", "", "", "", "", "" };
    String[] table = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++) {
      char[] chars = encoded[n].toCharArray();
      for (int pos = 0; pos < chars.length; pos++) {
        int mask;
        switch (pos % 5) {
        case 0: mask = 76; break;
        case 1: mask = 119; break;
        case 2: mask = 43; break;
        case 3: mask = 42; break;
        default: mask = 11; break;
        }
        chars[pos] = (char)(chars[pos] ^ mask);
      }
      table[n] = new String(chars).intern();
    }
    messages = table;
  }
}
