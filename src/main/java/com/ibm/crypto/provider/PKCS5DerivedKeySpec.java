package com.ibm.crypto.provider;

import java.security.spec.KeySpec;
import java.util.Arrays;

/**
 * This class specifies the parameters from which a PKCS #5 key is derived.
 * @see KeySpec
 */
public class PKCS5DerivedKeySpec implements KeySpec {
    private char[] password; // ok to store it as char array
    private byte[] salt;
    private int  iterationCount;
    private int keyLength;
    private String encryptionFunction;
	
    /**
     * Constructor to create a PKCS5DerivedKeySpec.
     * @param password The password/pin used to derive the key.
     * @param salt The salt value.
     * @param iterationCount The iteration count.
     * @param keyLength The length of the desired key in bits.
     * @param encryptionFunction The encryption function.
     * @exception IllegalArgumentException if any of the the password, encryption
     * function or the iteration count are not valid.
     */
    public PKCS5DerivedKeySpec (char[] password, byte[] salt,
      				int iterationCount, int keyLength,
      				String encryptionFunction) {
    	if ((password == null)||(password.length == 0))
	  		throw new IllegalArgumentException(strings[6]);

    	this.password = password.clone();

    	if ((encryptionFunction == null)||(encryptionFunction.length() == 0))
	  		throw new IllegalArgumentException(strings[7]);
    	this.encryptionFunction = new String(encryptionFunction);

    	if (salt == null)
	  		throw new IllegalArgumentException(strings[8]);
   
		 if ((this.encryptionFunction.equals(strings[10])||(this.encryptionFunction.equals(strings[5])) || (this.encryptionFunction.equals(strings[3]))))
    	{
			if(salt.length != 8)
  				throw new IllegalArgumentException(strings[1]);
    	}
    	else
    	{
			if(salt.length < 8)
  				throw new IllegalArgumentException(strings[4]);
    	}
    
    	this.salt = salt; // ok, salt can be shared

    	if (iterationCount < 1)
	  		throw new IllegalArgumentException(strings[9]);

    	this.iterationCount = iterationCount;
    
    	if (keyLength > 128 && (encryptionFunction.equals(strings[10]) || encryptionFunction.equals(strings[5]))) 
		{
      		throw new IllegalArgumentException(strings[0] + keyLength + strings[2] + encryptionFunction + "");
		}
		
		if (keyLength > 160 && encryptionFunction.equals(strings[3])) 
		{
				throw new IllegalArgumentException(strings[0] + keyLength + strings[2] + encryptionFunction + "");
		}

		/* 
		 * The key length is given in bits and stored in bytes.
		 */
		this.keyLength = keyLength/8;
    }

    /**
     * Returns the password (in this case, a pin) from which the key wll be derived.
     * @return A copy of the password.
	 */
    public final synchronized char[] getPassword() {
    	return this.password.clone();
    }
   
    /**
     * Returns the salt.
     * @return The salt.
     */
    public final byte[] getSalt() {
		return this.salt.clone();
    }
   
    /**
     * Returns the iteration count.
     * @return The iteration count.
	 */
    public final int getIterationCount() {
	    return iterationCount;
    } 

    /**
     * Returns the key length.
     * @return The key length in bytes.
     */
    public final int getKeyLength() {
		return keyLength;
    } 

    /**
     * Returns the name of the algorithm.
     * @return null.
     */
    public final String getAlgorithm() {
    	return null;
    } 

    /**
     * Returns the encryption function.
     * @return The encryption function.
     */
    public final String getEncryptionFunction() {
    	return (new String(encryptionFunction));
    }  
   
    /**
     * Clear the Spec on GC
     */
    protected void finalize() {
		if(password != null) {
	   		Arrays.fill(password, ' '); // clear buffers used for key generation
			password = null;
  		}
    }

    // ///////////////////////////////////////////////////////////////////////// 
    //   ENCODED STRINGS 
    // 
    // ///////////////////////////////////////////////////////////////////////

	private static final String[] strings;

    static {
        // XOR-masked strings, decoded once at class load
        String[] encoded = { "", "", "", "", "", "", "", "", "", "", "" };
        int[] mask = { 122, 104, 106, 110, 51 };
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++)
                chars[i] = (char) (chars[i] ^ mask[i % mask.length]);
            strings[n] = new String(chars).intern();
        }
    }
}
