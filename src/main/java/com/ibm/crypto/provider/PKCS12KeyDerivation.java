package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Arrays;

/**
 * Derives a PKCS12 key and/or initialization vector from a password, 
 * salt and iteration count.
 */
class PKCS12KeyDerivation
{

  
  // uniquely identifies a particular key derivation
  static final byte KEY_MATERIAL_ID = 0x01;
  static final byte IV_MATERIAL_ID = 0x02;
  
  static final String providerName;
  private static final String[] strings;

  // Strings are stored XOR-masked and unmasked at class initialization.
  static
  {
    providerName = decode("");
    strings = new String[] {
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode("")
    };
  }

  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int key;
      switch (i % 5)
      {
      case 0:
        key = 102;
        break;
      case 1:
        key = 54;
        break;
      case 2:
        key = 83;
        break;
      case 3:
        key = 37;
        break;
      default:
        key = 5;
        break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
  
  /**
   * Derives a key and/or IV according to the PBE scheme described
   * in PKCS12.
   * 
   * @param idByte A byte specifying what type of
   * material is derived (1, 2 or 3).
   * 
   * @param hashAlgorithm the hash (message digest) algorithm
   * to be used for the PBE encryption
   * 
   * @param password the password
   * 
   * @param salt the salt to use in the PBE encryption
   * 
   * @param iterationCount the number of iterations to be used in the PBE 
   * encryption.
   * 
   * @param keyLength The length of the output key buffer
   * 
   * @return the key
   */
  protected static byte[] deriveKey (byte idByte, 
      String hashAlgorithm,
      char[] password, 
      byte[] salt, 
      int iterationCount,
      int keyLength)
  throws NoSuchAlgorithmException 
  {
    if (!(idByte == KEY_MATERIAL_ID || idByte == IV_MATERIAL_ID 
        || idByte == 3 ))
      throw new IllegalArgumentException (strings[9] +
          idByte + strings[1]);
    
    if ((hashAlgorithm == null) || (hashAlgorithm.length()==0))
      throw new IllegalArgumentException (strings[2]);
    
    if (iterationCount <= 0) 
      throw new IllegalArgumentException (strings[3]);    
    
    if (keyLength <= 0)
      throw new IllegalArgumentException (strings[7]);
    
    int block_size = 0;
    int hash_size = 0;
    // get the hash size and block size of the hash algorithm
    if (hashAlgorithm.equalsIgnoreCase (strings[12]) 
        || hashAlgorithm.equalsIgnoreCase (strings[6])
        || hashAlgorithm.equalsIgnoreCase (strings[4])) {
      hash_size = 20;
      block_size = 64;
    }
    else {
      if (hashAlgorithm.equalsIgnoreCase (strings[0])
          || hashAlgorithm.equalsIgnoreCase (strings[8]))
      {
        hash_size = 16;
        block_size = 64;
      }
      else {
        throw new IllegalArgumentException (strings[11] 
            + hashAlgorithm + strings[10]);
      }
    }    
    // change password into bytes
    byte[] passwordBytes = passwordToBytes (password);
    MessageDigest digest = null;
    try 
    {
      digest = MessageDigest.getInstance (hashAlgorithm, providerName);
    }
    catch (NoSuchProviderException nspe)
    {
      throw new RuntimeException (strings[5]);
    }
    // c=ceil(keyLength/hash_size) and put into an integer
    
    int c = roundUp (keyLength, hash_size) / hash_size;
    
    // Construct our buffers
    byte[] dArray = new byte[block_size];
    int sLen = roundUp (salt.length, block_size);
    int pLen = roundUp (passwordBytes.length , block_size);
    byte [] iArray = new byte[sLen+pLen];
    byte[] output = new byte[keyLength];
    
    // Step 1: Construct a string D (the 'diversifier') by concatenating
    // v copies of ID.
    Arrays.fill (dArray, idByte);
    
    // Step 2: Concatenate copies of the salt together to create a string 
    // S of length v*ceiling(s/v) bits (the final copy of the salt may be 
    // trancated to create S).Note that if the salt is the empty string,
    // then so is S.
    fillRepeated (salt, iArray, 0, sLen); // S is 0 thru v-1.

    // Step 3: Concatenate copies of the password together to create 
    // another string P of length v*ceiling(p/v) bits(the final copy of
    // the password may be trancated to create P).  Note that if
    // the password is the empty string, then so is P.
    fillRepeated (passwordBytes, iArray, sLen, pLen); // P is v thru 2v-1.
    
    int curLen = keyLength;
    // Step 4: I=S||P is the concatenation of S and P.
    // For i=0,1...c-1, do the following: 
    // Set A(i) = H^(r)(D||I).
    for (int i = 0 ;i < c ; i++)
    {
      digest.update (dArray);
      digest.update (iArray);
      byte[] a_i = digest.digest ();
      
      for (int j = 1 ; j < iterationCount; j++)
        a_i = digest.digest (a_i);
      
      System.arraycopy (a_i, 0, output, i*hash_size, 
          Math.min (curLen, hash_size));
      
      if (i + 1 == c)
        break;
      
      /* Fill B with repeated copies of A(i), then for each block of
       * I of B's size, set the block to (block + B + 1) modulo 2^(8*v).
       */
      
      // fill b array.
      byte[] bArray = new byte[block_size];
      
      fillRepeated (a_i, bArray, 0, bArray.length);
      BigInteger bInt= (new BigInteger(1,bArray)).add(BigInteger.ONE);
      byte[] preBigIntConversion = null;

      byte[] topPortion = null;
      
      for (int k = 0; k < iArray.length; k+= block_size)
      {
        if (preBigIntConversion == null || 
            preBigIntConversion.length != block_size)
          preBigIntConversion = new byte[block_size];
        
        System.arraycopy (iArray, k, preBigIntConversion, 0, 
            preBigIntConversion.length);
        BigInteger iTmp = (new BigInteger(1,preBigIntConversion)).add(bInt);
        topPortion = iTmp.toByteArray();
       
        // if the array returned by toByteArray is bigger than block_size
        // get the trailing elements at the end off the array.
        // if the array is smaller than block_size then pad with zeros
        // after which we can store it in the appropriate place in i 
        int result = topPortion.length - block_size;
        if (result >= 0)
          System.arraycopy (topPortion, result, iArray, k, block_size);
        
        else if (result < 0) {
          for (int t = 0; t < - result; t++)
            iArray[k+t] = 0;
          System.arraycopy (topPortion, 0, iArray, 
              k + (-result), topPortion.length);
        }  
      }// for
      curLen -= hash_size;
    }// for (int i ...)
    
    
    // destroying all confidential information about the password
    Arrays.fill (passwordBytes, (byte)0);

    return output;    
  }

  /**
   * Rounds up to the next multiple of n, if not already a multiple of 
   * n.
   * 
   * @return the result of rounded up integer
   * 
   * @param x the integer to be rounded up to the next multiple of n, if it 
   * is not already a multiple of n
   * 
   * @param n rounds up to the next multiple of this
   */
  private static int roundUp(int x, int n){
    return n*( (x + n-1)/n );
  }

  
  /**
   * Fills len bytes of dest, starting at off1, with repeated copies of src.
   * @param src the byte buffer to copy from
   * @param dest the byte buffer to copy to
   * @param off1 offset in the destination buffer
   * @param len the number of bytes to fill
   */ 
  private static void fillRepeated (byte[] src, byte[] dest, int off1, int len)
  {
    // nothing to fill, e.g. for an empty salt or password
    if (len == 0)
      return;

    byte[] temp = src;

    int num = len / temp.length;
    int index = 0;
    
    for (int i = 0; i < num; i++) 
    {
      System.arraycopy (temp, 0, dest, off1 + index, src.length);
      index += src.length;
    }
    System.arraycopy (temp, 0, dest, off1 + index, len - index);
    return;
  }

  /**
   * Convert utf16 char arrays to byte arrays, with null terminator.
   * @param a the password to be converted to bytes
   * @return the converted array
   */ 
  private static byte [] passwordToBytes (char [] a)
  {
    byte [] b = new byte[0];
    
    if (a == null)
      return b;
    
    if (a.length > 0)
      b = new byte [(a.length+1) << 1];

    for (int i=0, bi=0; i<a.length; i++, bi+=2) 
    {
      b[bi] =  (byte)((a[i] >>> 8) & 0x000000FF);
      b[bi+1] = (byte)(a[i] & 0x000000FF);
    }
  
    return (b);
  }
}
