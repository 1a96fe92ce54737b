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
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

//
// Implementation of the AES cipher.
//

public final class AESCipher extends CipherSpi implements AESConstants {

  // AES block size in bytes
  private static final int AES_BLOCK_SIZE = 16;

  // Buffer for holding back blocks (some mode have special
  // padding implementations that need access to previous
  // block(s))
  private byte[] buffer = null;
  // length of buffered data in buffer
  private int bufferedCount = 0;

  // number of extra buffered bytes
  private int holdbackSize = 0;

    
  /*
   * Stores how many bytes to add for padding at the end of the message.
   * Will range between 1 and the block size.
   * Used only when the processing unit is smaller than the AES block size
   * (use default length in other modes).
   */
  private int remainder = AES_BLOCK_SIZE;



  // Padding mechanism
  private Padding padding = null;

  // Block cipher engine. Either an instance of FeedbackCipher (
  // feedback cipher modes), or an instance of BlockCipher
  // (electronic codebook mode).
  private BlockCipher cipherMode = null;
  // mode ID; see the MODE_* constants below
  private int modeId;
    
    // boolean indicating whether decrypting or encrypting
  private boolean decrypting = false;

    // Mode of operation (used for exception messages)
  private static final int MODE_ECB = 0, MODE_CBC = 1, MODE_CFB = 2, MODE_OFB = 3, MODE_CTR = 4, MODE_PCBC=5, MODE_CTS = 6;

  // Key schedule shared with the mode engines
  private AesCipher keyState;

  // Message and name strings, stored XOR-encoded
  private static final String[] STRINGS;

  static {
    String[] encoded = {
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", ""
    };
    STRINGS = new String[encoded.length];
    for (int index = 0; index < encoded.length; index++) {
      char[] chars = encoded[index].toCharArray();
      for (int pos = 0; pos < chars.length; pos++) {
        int key;
        switch (pos % 5) {
          case 0:
            key = 5;
            break;
          case 1:
            key = 94;
            break;
          case 2:
            key = 32;
            break;
          case 3:
            key = 67;
            break;
          default:
            key = 123;
            break;
        }
        chars[pos] = (char) (chars[pos] ^ key);
      }
      STRINGS[index] = new String(chars).intern();
    }
  }

  /*
   * Default constructor: ECB mode with the default padding.
   */
  public AESCipher() {
        
    if (!IBMJCE.verifyClass(getClass())) {
        throw new SecurityException(STRINGS[6]);
    }

    try {
        initKeyState();
        blockSize = AES_BLOCK_SIZE;
        buffer = new byte[2*blockSize];
        modeId = MODE_ECB;
        ECBMode tmpcipher = new ECBMode();
        tmpcipher.setBlockCipher(keyState);
        cipherMode = tmpcipher;
        padding = new NoPadding(blockSize);
    } catch (NoSuchAlgorithmException ex) {
        }
    }
    
  /*
   * 模式，填充,
   */
    public AESCipher(String mode, String padding) throws NoSuchAlgorithmException, NoSuchPaddingException{

        
    if (!IBMJCE.verifyClass(getClass())) {
        throw new SecurityException(STRINGS[6]);
    }
    	
  		initKeyState();        
        blockSize = AES_BLOCK_SIZE;
      
        buffer = new byte[2*blockSize];
        if (mode.equalsIgnoreCase(STRINGS[22])) {
            modeId = MODE_ECB;
            ECBMode tmpcipher = new ECBMode();
            tmpcipher.setBlockCipher(keyState);
            cipherMode = tmpcipher;
        } else {
            engineSetMode(mode);
        }
        if (padding.equalsIgnoreCase(STRINGS[23])) {
            this.padding = new NoPadding(AES_BLOCK_SIZE);
        } else {
            engineSetPadding(padding);
        }}   
  

  // Create necessary key state objects
  private void initKeyState() {        
      keyState = new AesCipher();
  }

  // See JCE spec.
  protected void engineSetMode(String mode) throws NoSuchAlgorithmException 
  {
    // Special handling for NULL mode
    if (mode == null)
    {
            throw new NoSuchAlgorithmException(STRINGS[26]);
    }

    // Convert to upper case
    String upperMode = mode.toUpperCase(Locale.ENGLISH);
     
    if (upperMode.equals(STRINGS[22])) 
    {
      // nothing to change
    } else if (upperMode.equals(STRINGS[33])) 
    {
      modeId = MODE_CBC;
            CipherFeedbackMode tmpcipher = new CipherFeedbackMode();
            tmpcipher.setBlockCipher(keyState);
            cipherMode = tmpcipher;
              
    } else if (upperMode.equals(STRINGS[25])) 
    {
      modeId = MODE_CTS;
                        
            cipherMode = new CipherTextStealing(keyState);
            holdbackSize = 17;
            padding = null;
        } else if (upperMode.startsWith(STRINGS[28]))
        {
            modeId = MODE_CFB;
            blockSize = parseModeBits(mode, STRINGS[28].length(), AES_BLOCK_SIZE);
            OutputFeedbackMode tmpcipher = new OutputFeedbackMode(blockSize);
            tmpcipher.setBlockCipher(keyState);
            cipherMode = tmpcipher;
        } else if (upperMode.startsWith(STRINGS[30])) 
        {
            modeId = MODE_OFB;
            blockSize = parseModeBits(mode, STRINGS[30].length(), AES_BLOCK_SIZE);
            OFBMode ofbtmp = new OFBMode(blockSize);
            ofbtmp.setBlockCipher(keyState);
            cipherMode = ofbtmp;
        } else if (upperMode.equals(STRINGS[27])) 
        {
            modeId = MODE_CTR;
            PCBCMode tmpcipher = new PCBCMode();            
            tmpcipher.setBlockCipher(keyState);            
            cipherMode = tmpcipher;        
        } else if (upperMode.equals(STRINGS[32])) 
        {
            modeId = MODE_PCBC;
            PCBCMode tmpcipher = new PCBCMode();
            tmpcipher.setBlockCipher(keyState);
            cipherMode = tmpcipher;
        } else 
        {
            throw new NoSuchAlgorithmException(STRINGS[31] + mode + STRINGS[29]);
        }
    }

  private static int parseModeBits(String mode, int offset, int defaultKeyBitsSize) throws NoSuchAlgorithmException {
        int modeInByte = defaultKeyBitsSize;
        if (mode.length() > offset) {
            try {
                int modeInBit = Integer.valueOf(mode.substring(offset));
                modeInByte = modeInBit >> 3;                
                if (modeInBit % 8 != 0 || modeInByte > defaultKeyBitsSize) {
                    throw new NoSuchAlgorithmException(STRINGS[9] + mode);
                }              

            } catch (NumberFormatException ex) {
                throw new NoSuchAlgorithmException(STRINGS[11] + mode + STRINGS[10]);
            }
        }
        return modeInByte;
    }

  // See JCE spec.
  protected void engineSetPadding(String padding) throws NoSuchPaddingException {
    if (padding == null)
            throw new NoSuchPaddingException(STRINGS[35]);
    if (padding.equalsIgnoreCase(STRINGS[37])) 
    {
      this.padding = null;
    } else if (padding.equalsIgnoreCase(STRINGS[34])) 
    {
          if (cipherMode != null && (modeId == MODE_PCBC || modeId == MODE_CTS))
              throw new NoSuchPaddingException((modeId == MODE_PCBC ? STRINGS[32] : STRINGS[25]) + STRINGS[38]);
          this.padding = new ISO10126Padding(AES_BLOCK_SIZE);
        } else if (padding.equalsIgnoreCase(STRINGS[23])) {
            if (cipherMode != null && (modeId == MODE_PCBC || modeId == MODE_CTS)) {
                this.padding = null;
                throw new NoSuchPaddingException((modeId == MODE_PCBC ? STRINGS[32] : STRINGS[25]) + STRINGS[38]);
            }
        } else {
            throw new NoSuchPaddingException(STRINGS[36] + padding + STRINGS[10]);
        }
  }

    private int blockSize;
  // See JCE spec.
  protected int engineGetBlockSize() {
        return AES_BLOCK_SIZE;
  }

  // See JCE spec.
  protected int engineGetOutputSize(int inputLen) {
    inputLen += bufferedCount;

    if (padding == null)
      return inputLen;

    if (decrypting)
      return inputLen;
    else 
    {
      int retval;
      if (blockSize == AES_BLOCK_SIZE) 
      {
        retval = inputLen + padding.padLength(inputLen);
      } else 
      {
        if (inputLen < remainder) 
        {
          retval = remainder;
        } else 
        {
          retval = inputLen + AES_BLOCK_SIZE - ((inputLen - remainder) % AES_BLOCK_SIZE);
        }
      }
      return retval;
    }
  }

  // See JCE spec.
  protected byte[] engineGetIV() {
    if (modeId == MODE_ECB)
      return null;

    return ((FeedbackCipher)cipherMode).getIV();
  }

  /**
  * Returns the parameters used with this cipher.
  * The returned parameters may be the same that were used to initialize
  * this cipher, or may contain a combination of default and random
  * parameter values used by the underlying cipher implementation if this
  * cipher requires algorithm parameters but was not initialized with any.
  *
  * @return the parameters used with this cipher, or null if this cipher 
  * does not use parameters
  */
    protected AlgorithmParameters engineGetParameters() 
    {
        AlgorithmParameters params = null;
        if (modeId == MODE_ECB)
            return null;

        byte [] tmp = engineGetIV();
        if (tmp == null)
            return null;

        IvParameterSpec algParams = new IvParameterSpec(tmp);

        try {
            params = AlgorithmParameters.getInstance(STRINGS[20], STRINGS[18]);
        } catch (NoSuchAlgorithmException exc) {
            throw new RuntimeException(STRINGS[19]);
        } catch (NoSuchProviderException exc) {
            throw new RuntimeException(STRINGS[19]);
        }
        try 
        {
            params.init(algParams);
        } catch (InvalidParameterSpecException exc) 
        {
            throw new RuntimeException(STRINGS[21]);
        }
        return params;
    }

   // See JCE spec.
  protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException 
  {
      if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) 
      {
          //let AES know that we are decrypting in case
          //it cares
          
          if (modeId != MODE_ECB) 
          {
              throw new InvalidKeyException(STRINGS[4]);
          }
          decrypting = true;
      } else 
      {
          decrypting = false;
      }
      if (key == null)
          throw new InvalidKeyException(STRINGS[3]);
      
      // reset bufferedCount and remainder
      bufferedCount = 0;
      remainder = AES_BLOCK_SIZE;

      // ECB mode does not support IV
      if (modeId == MODE_ECB) 
      {
          cipherMode.init(key);
          keyState.expandKey();
          return;
      }
      if (modeId == MODE_PCBC)
          decrypting = false; // always create encryption keys

      byte[] iv = new byte[AES_BLOCK_SIZE];

      if (random == null)
          random = new SecureRandom();

      // Generate a random IV
      random.nextBytes(iv);
      IvParameterSpec spec = new IvParameterSpec(iv);
      try 
      {
          cipherMode.init(key, spec);
          keyState.expandKey();
      } catch (InvalidAlgorithmParameterException ex) {
      // should never happen
      }
  }

  // See JCE spec.
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException 
    {
        if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) 
        {
      //let AES know that we are decrypting in case
      //it cares
            if (modeId != MODE_ECB && params == null) {
                throw new InvalidAlgorithmParameterException(STRINGS[4]);
            }
            
            decrypting = true;
        } 
        else 
        {
            decrypting = false;
        }  
        
        if (key == null)
            throw new InvalidKeyException(STRINGS[3]);
      
        // reset bufferedCount and remainder
        bufferedCount = 0;
        remainder = AES_BLOCK_SIZE;

        //ECB mode does not support IV
        if (modeId == MODE_ECB) 
        {
            cipherMode.init(key);
            keyState.expandKey();
            return;
        }
       
        if (modeId == MODE_PCBC) 
        {
            decrypting = false; // always create encryption keys
        }
        if (params != null) 
        {
            if (!(params instanceof IvParameterSpec))
                throw new InvalidAlgorithmParameterException(STRINGS[5]);
            cipherMode.init(key, params);
            keyState.expandKey();
            return;
        }
        if (random == null) 
        {
            
            cipherMode.init(key);
            keyState.expandKey();
            return;

        } 
        else 
        {
         // Generate a random IV
            byte[] iv = new byte[AES_BLOCK_SIZE];
            random.nextBytes(iv);
            IvParameterSpec spec = new IvParameterSpec(iv);
            cipherMode.init(key, spec);
            keyState.expandKey();
        }
    }

  // See JCE spec.
  protected void engineInit (int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException 
  {
    IvParameterSpec spec = null;
    if (params != null) 
    {
      try 
      {
        spec = params.getParameterSpec(IvParameterSpec.class);
      }
      catch (InvalidParameterSpecException spe)
      {
        throw new InvalidAlgorithmParameterException(STRINGS[5]);
      }
    }
    engineInit(opmode, key, spec, random);
  }

  // See JCE spec.
  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
    byte[] retval = null;
    try 
    {
      byte[] rawret = new byte[engineGetOutputSize(inputLen)];
      int len = engineUpdate(input, inputOffset, inputLen, rawret, 0);
      if (len == rawret.length) 
      {
        retval = rawret;
      } else 
      {
        retval = new byte[len];
        System.arraycopy(rawret, 0, retval, 0, len);
      }
    } catch (ShortBufferException exc) 
    {
    // should never happen
    }
    return retval;
  }

  // See JCE spec.
  protected int engineUpdate(byte[] in, int inOfs, int inLen, byte[] out, int outOfs) throws ShortBufferException 
    {
    // If the input and output buffers are the same a copy has to be made of the
    // input.  The purpose of this copy will be to allow the input buffer to be
    // filled up.
    if ((in == out) &&
        ((inOfs == outOfs)
         || ((inOfs < outOfs) && (outOfs < inOfs + inLen))
         || ((inOfs > outOfs) && (inOfs < outOfs + engineGetOutputSize(inLen))))) 
    {
      byte[] tmpin = new byte[in.length];
      System.arraycopy(in, 0, tmpin, 0, in.length);
      in = tmpin;
    }
    // number of bytes available for processing
    int available = bufferedCount + inLen - holdbackSize;
    if (padding != null && decrypting) 
    {
      // hold back the last block for unpadding
      available -= AES_BLOCK_SIZE;
    }
    int outRemaining = (available > 0)
      ? (available - (available % blockSize))
      : 0;
    if ((out == null) || ((out.length - outOfs) < outRemaining)) 
    {
      throw new ShortBufferException(STRINGS[8] + outRemaining + STRINGS[7]);
    }
    if (outRemaining != 0) 
    {
      byte[] tempIn = new byte[outRemaining];
      // Need to determine whether or not any new data passed in
      // is used..  Reduce any bufferered data first before taking
      // from the input.
      int newBytes = outRemaining - bufferedCount;
      int oldBytes = bufferedCount;
      if (newBytes < 0) 
      {
        // there is more than enough bufferedCount
        newBytes = 0;
        oldBytes = outRemaining;
      }
      if (bufferedCount != 0) 
      {
        // copy the buffered bytes into the temp buffer. Leave the rest of the buffered
        // bytes inside the member buffer.
        System.arraycopy(buffer, 0, tempIn, 0, oldBytes);
      }
      if (newBytes > 0) 
      {
        System.arraycopy(in, inOfs, tempIn, oldBytes, newBytes);
      }
      try {
        if (decrypting) 
        {
          cipherMode.decrypt(tempIn, 0, outRemaining, out, outOfs);
        } else 
        {
          cipherMode.encrypt(tempIn, 0, outRemaining, out, outOfs);
        }
      } catch (IllegalBlockSizeException ex) 
      {
      // cannot happen
      }
      if (blockSize != AES_BLOCK_SIZE) 
      {
        if (outRemaining < remainder) 
        {
          remainder -= outRemaining;
        } else 
        {
          remainder = AES_BLOCK_SIZE - ((outRemaining - remainder) % AES_BLOCK_SIZE);
        }
      }
      inLen -= newBytes;
      inOfs += newBytes;
      outOfs += outRemaining;
      bufferedCount -= oldBytes;
      if (bufferedCount > 0) 
      {
        // move the buffered bytes to the beginning of the
        // buffer
        System.arraycopy(buffer, oldBytes, buffer, 0, bufferedCount);
      }
    }
    if (inLen > 0)
      System.arraycopy(in, inOfs, buffer, bufferedCount, inLen);
    bufferedCount += inLen;
    return (outRemaining < 0) ? 0 : outRemaining;
  }

  // See JCE spec.
  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException 
  {
    byte[] retval = null;
    try 
    {
      byte[] rawret = new byte[engineGetOutputSize(inputLen)];
      int outLen = engineDoFinal(input, inputOffset, inputLen, rawret, 0);
      if (outLen < rawret.length) 
      {
        retval = new byte[outLen];
        if (outLen != 0)
          System.arraycopy(rawret, 0, retval, 0, outLen);
      } else 
      {
        retval = rawret;
      }
    } catch (ShortBufferException ex) 
    {
    // should never happen
    }
    return retval;
  }

  // See JCE spec.
  protected int engineDoFinal(byte[] in, int inOfs, int inLen, byte[] out, int outOfs) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException 
  {
    // If the input and output buffers are the same a copy has to be made of the
    // input.  The purpose of this copy will be to allow the input buffer to be
    // filled up.
    
    if ((in == out) && ((inOfs == outOfs) || ((inOfs < outOfs) && (outOfs < inOfs + inLen)) || ((inOfs > outOfs) && (inOfs < outOfs + engineGetOutputSize(inLen))))) 
    {
        byte[] tmpin = new byte[in.length];
        System.arraycopy(in, 0, tmpin, 0, in.length);
        in = tmpin;
    }

    // calculate output size
    int totalInLen = bufferedCount + inLen;
    
    int outLen = 0;
    if (blockSize != AES_BLOCK_SIZE) 
    {
      if (totalInLen < remainder) 
      {
        remainder = remainder - totalInLen;
      } else 
      {
        remainder = AES_BLOCK_SIZE - ((totalInLen - remainder) % AES_BLOCK_SIZE);
    }
      outLen = remainder;
    } 
    else if (padding != null) 
    {
      outLen = padding.padLength(totalInLen);
    }
    if (remainder > 0 && remainder != AES_BLOCK_SIZE) 
    {
      if (padding != null && decrypting) 
      {
        throw new IllegalBlockSizeException(STRINGS[17]);
      }
    }
    int totalOutLen = totalInLen;
    if (!decrypting && padding != null) 
    {
      totalOutLen += outLen;
    }
    if ((out == null) || (((out.length - outOfs) < totalOutLen) && (!decrypting || (padding == null)))) 
    {
      throw new ShortBufferException(STRINGS[16] + (out.length - outOfs) + STRINGS[15] + totalOutLen + STRINGS[13]);
    }
    byte[] tmpOut = null;
    byte[] tmpIn = null;
    byte[] paddedIn = null;
    // do the actual encryption/decryption here
    if (padding != null && !decrypting) 
    {
        // Add the padding to the input data, then encrypt
        paddedIn = new byte[totalOutLen];
        if (bufferedCount != 0) 
        {
          System.arraycopy(buffer, 0, paddedIn, 0, bufferedCount);
        }
        if (inLen != 0) 
        {
          System.arraycopy(in, inOfs, paddedIn, bufferedCount, inLen);
        }
      padding.padWithLen(paddedIn, totalInLen, outLen);
      tmpOut = out;
      tmpIn = paddedIn;
      outLen = cryptBlocks(tmpIn, 0, tmpOut, outOfs, totalOutLen);
    } 
    else 
    {
      int outputOfs = outOfs;
      if (padding != null) 
      {
        // decrypt into a temporary buffer before unpadding
        tmpOut = new byte[totalInLen];
        outputOfs = 0;
      } 
      else 
      {
        tmpOut = out;
      }
      if (bufferedCount == 0) 
      {
        outLen = cryptBlocks(in, inOfs, tmpOut, outputOfs, inLen);
      } else 
      {
        tmpIn = new byte[totalInLen];
        System.arraycopy(buffer, 0, tmpIn, 0, bufferedCount);
        if (inLen != 0) 
        {
          System.arraycopy(in, inOfs, tmpIn, bufferedCount, inLen);
        }
        outLen = cryptBlocks(tmpIn, 0, tmpOut, outputOfs, totalInLen);
      }
      if (decrypting && padding != null) 
      {
        outLen = padding.unpad(tmpOut, 0, outLen);
        if (outLen < 0)
          throw new BadPaddingException(STRINGS[14]);
        if ((out.length - outOfs) < outLen)
          throw new ShortBufferException(STRINGS[16] + (out.length - outOfs) + STRINGS[15] + outLen + STRINGS[13]);
        for (int i = 0; i < outLen; i++)
          out[outOfs + i] = tmpOut[i];
      }
    }
    bufferedCount = 0;
    remainder = AES_BLOCK_SIZE;
    if (modeId != MODE_ECB) 
    {
      ((FeedbackCipher)cipherMode).reset();
    }
    return outLen;
  }

  /**
  * Encrypts or decrypts inLen bytes of in into out.
  * Returns the number of input bytes processed, or 0 if there is no input.
  */
  private int cryptBlocks(byte[] in, int inOfs, byte[] out, int outOfs, int inLen) throws IllegalBlockSizeException 
    {
        if (in == null || inLen == 0) 
        {
            return 0;
        }
        if ((modeId != MODE_CFB && modeId != MODE_OFB && modeId != MODE_CTR && modeId != MODE_PCBC && modeId != MODE_CTS) && (inLen % blockSize) != 0) 
        {
            if (padding != null) 
            {
                throw new IllegalBlockSizeException( STRINGS[2] + blockSize + STRINGS[0]);
            } 
            else 
            {
                throw new IllegalBlockSizeException( STRINGS[1] + blockSize + STRINGS[0]);
            }
        }
        if (decrypting) 
        {
            cipherMode.decryptFinal(in,inOfs,inLen,out,outOfs);
        } 
        else 
        {
            cipherMode.encryptFinal(in,inOfs,inLen,out,outOfs);
        }
        return inLen;
    }

  // See JCE spec.
  protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException 
  {
    byte[] retVal = null;
    byte[] encoding = null;
    try 
    {
      encoding = key.getEncoded();
      if ((encoding == null) || (encoding.length == 0))
        throw new InvalidKeyException(STRINGS[12]);
      // Do the final operation directly on the buffer
      retVal = engineDoFinal(encoding, 0, encoding.length);
    } catch (BadPaddingException ex) 
    {
    // should never happen
    }
    return retVal;
  }

  // See JCE spec.
  protected Key engineUnwrap(byte[] wrappedKey, String algName, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException 
  {
    byte[] encoding = null;
    try 
    {
      encoding = engineDoFinal(wrappedKey, 0, wrappedKey.length);
    } catch (BadPaddingException bpe)
    {
      throw new InvalidKeyException();
    } catch (IllegalBlockSizeException ibse) 
    {
      throw new InvalidKeyException();
    }
    Key key = null;
    switch (wrappedKeyType) 
    {
      case Cipher.PUBLIC_KEY:
        key = ConstructKeys.loadPublicKey(encoding, algName);
        break;
      case Cipher.PRIVATE_KEY:
        key = ConstructKeys.loadPrivateKey(encoding, algName);
        break;
      case Cipher.SECRET_KEY:
        key = ConstructKeys.createSecretKey(encoding, algName);
        break;
    }
    return key;
  }

  /**
  * Returns the size (in bits) of the key in this <code>CipherSpi</code>
  * object.  The size of the key is dependent upon the length of the byte 
  * encoding of the key.
  *
  * @param key The key whose size is to be determined
  *
  * @return the size (in bits) of the key in this <code>CipherSpi</code> 
  * object.  
  *
  * @exception InvalidKeyException If the key size is not a valid AES
  * key size.
  */
    protected int engineGetKeySize (Key key) throws InvalidKeyException 
    {
        byte[] encoding = key.getEncoded();
      
        if (!AesCipher.isValidKeySize((encoding.length))) 
        {
            throw new InvalidKeyException(STRINGS[24] +encoding.length +STRINGS[0]);
        }
        return encoding.length * 8;
    }
}
