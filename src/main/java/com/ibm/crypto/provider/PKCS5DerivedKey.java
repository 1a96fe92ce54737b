package com.ibm.crypto.provider;

import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class is the implementation of the key material returned
 * by the PKCS5DerivedKeyFactory<p>
 *
 * @see SecretKey
 * @see SecretKeySpec
 * @see PKCS5DerivedKeySpec
 * @see PKCS5DerivedKeyFactory
 */
class PKCS5DerivedKey implements SecretKey {
    static final long serialVersionUID = 463050993315590179L;

    // Fields
    private String IBM_PROVIDER;  	
    private byte[] key; // the derived key
    private byte pwd[]; // password = pin
    private byte salt[];
    private int iCount, keyLen;
    private String encrFunction, algorithm;
    private Mac prf;

	/**
	 * Constructor. 
	 * @param keySpec Specifies the parmameters for the key.
	 * @exception InvalidKeySpecException is thrown if there is a problem
	 * creating the <code>PKCS5DerivedKey</code>.
	 */
    public PKCS5DerivedKey(PKCS5DerivedKeySpec keySpec)
	throws InvalidKeySpecException
    {
	IBM_PROVIDER= strings[5];
	
	// clone key spec data
	char[] cpPwd = null;
	int i = 0;

    	cpPwd = keySpec.getPassword();

	pwd = new byte[cpPwd.length];
	for(i = 0; i<cpPwd.length; i++) 
		pwd[i] = (byte)(cpPwd[i] & 0x7f);
	Arrays.fill(cpPwd, ' '); // clear char array for security reasons!!
    	
	salt = keySpec.getSalt();
	iCount = keySpec.getIterationCount();
	keyLen = keySpec.getKeyLength();
	encrFunction = keySpec.getEncryptionFunction();

	algorithm = keySpec.getEncryptionFunction();
	
	// derive specified key from password, salt and iteration counter
        if (encrFunction.equals(strings[6]) ||
            encrFunction.equals(strings[4]) ||
            encrFunction.equals(strings[3]))
           key = deriveWithDigest();
	else // derive with a MAC as pseudo-random function
           key = deriveWithMac();
	if (key == null) 
		throw new InvalidKeySpecException(strings[2]);
    }

    /* Derives the key by iterating a message digest over password and salt.
     * Returns null if no such digest is available.
     */
    private byte[] deriveWithDigest()
    {
	// concatenate PBE password and salt 
	byte buffer[] = new byte[pwd.length + salt.length];
	System.arraycopy(pwd, 0, buffer, 0, pwd.length);
	System.arraycopy(salt, 0, buffer, pwd.length, salt.length);
	
	// get MD from the preferred provider
	MessageDigest md = null;
	try {
	    md = MessageDigest.getInstance(encrFunction, IBM_PROVIDER);
	} catch (Exception e1) {
	    // try and get from another provider
	    try
	    {
		md = MessageDigest.getInstance(encrFunction);
	    } catch (Exception e2) {
		return null;
	    }
	}
		
	// derive key bits
			
	// execute digest-loop iCount times
	md.update(buffer);
	byte[] digest = md.digest();
	    
	for (int i=1; i<iCount; i++) {
	    md.update(digest);
	    digest = md.digest();
	}
		
	// clear buffers used for key generation
	Arrays.fill(buffer, (byte)0);
	    
	// finalize key
	byte wholeKey[] = new byte[keyLen];
	System.arraycopy(digest, 0, wholeKey, 0, keyLen);
	return wholeKey;
    }

    private byte[] deriveWithMac()
    throws InvalidKeySpecException
    {
	 try {
		prf = Mac.getInstance(encrFunction);
            } catch (NoSuchAlgorithmException e) {
		InvalidKeySpecException ex = new InvalidKeySpecException();
		ex.initCause(e);
		throw ex;
         } 
		     
         byte[] key = new byte[keyLen];
         int remaining = keyLen;

         try {
            int hLen = prf.getMacLength();
            int x = ((remaining+hLen-1) / hLen);
            int dkLen = remaining - (x-1)*hLen;

            byte[] tmp = new byte[hLen];
            byte[] U = new byte[hLen];
            SecretKeySpec mySpec = new SecretKeySpec(pwd, prf.getAlgorithm());
            prf.init(mySpec);

            int i;
            byte[] slen = new byte[4];
            for (int j=1; j<=x; j++) {
                prf.update(salt, 0, salt.length);
                slen[3] = (byte) j;
                slen[2] = (byte) ((j >> 8) & (0xff));
                slen[1] = (byte) ((j >> 16) & (0xff));
                slen[0] = (byte) ((j >> 24) & (0xff));
                prf.update(slen, 0, 4);
                prf.doFinal(tmp, 0);
		// copy temp result to result buffer
		System.arraycopy(tmp, 0, U, 0, tmp.length);

                for (i=2; i<=iCount; i++) {
                   prf.update(tmp, 0, tmp.length);
                   prf.doFinal(tmp, 0);
                   for (int k = 0; k < tmp.length; k++) {
			U[k] = (byte)((int)U[k] ^ (int)tmp[k]); 
		   }
                }
                if (j == x) {
                   System.arraycopy(U, 0, key, (j-1) * hLen, dkLen);
                } else {
                   System.arraycopy(U, 0, key, (j-1) * hLen, hLen);
                }
            }
         } catch (GeneralSecurityException gse) {
            throw new RuntimeException(strings[1]);
         }
         return key;
    }

    /**
     * Clear the key on GC
     */
    protected void finalize() {
		if(key != null) {
	    	Arrays.fill(key, (byte)0); // clear buffers used for key generation
			key = null;
		}
	
		if(pwd != null){
		    Arrays.fill(pwd, (byte)0);	
			pwd = null;
		}
    }

    /**
     * Returns the key together with its derivation parameters as a DER
     * sequence of values: the key, the password and the salt as octet
     * strings, the iteration count and the key length as integers and the
     * encryption function as a printable string.
     * @return The byte array representation of this Key, or null if encoding fails.
     */
    synchronized public byte[] getEncodedKey() {
	
	DerOutputStream out = new DerOutputStream();
	try {
	    out.putOctetString(key);
	    out.putOctetString(pwd);
	    out.putOctetString(salt);
	    out.putInteger(BigInteger.valueOf(iCount));
	    out.putInteger(BigInteger.valueOf(keyLen));
	    out.putPrintableString(encrFunction);
	}
	catch (IOException ex) {
	    return (null);
	}
	
	return out.toByteArray();
    }

    /**
     * Returns the algorithm name.
     * @return null.
     */
    public String getAlgorithm() {
	return null;
    }

	/**
	 * Get the string that specifies the encryption function used to create this key.
	 * @return The Encryption Function. 
	 */
    public String getEncryptionFunction() {
    	return (new String(encrFunction));
    }

    /**
     * Returns the byte array.
	 * @return The encoded key.
     */
    synchronized public byte[] getEncoded() {
	return key.clone();
    }

    /**
     * Returns the name of the format.
	 * @return The format name.
     */
    public String getFormat() {
	return strings[0];
    }

    /**
     * @return A HashCode for the hash.
     */
    public int hashCode() {
	int result = 0;

	for (int i=1;i<key.length; i++)
	    result = result + (key[i] * i);
	
	result = result ^ keyLen; /* equals compares the key bytes alone */
	return(result);
    }

    /**
     * compares to another hash object making sure this key and the other key are equal.
     * other key can be any object implemented based on SecretKey; the keys are
     * equal if their encodings match. Returns false if other key is null or 
     * does not match the other key.
     * @param other A hash that is being compared to this one.
     * @return Answer of the comparison.
     */
    public boolean equals(Object other)
    {
      boolean well;
      byte b[];
      
      if (other == this)
	return true;

      if (!(other instanceof SecretKey))
	return false;
	
      b = ((SecretKey)other).getEncoded();
      well = Arrays.equals(this.getEncoded(),b);
      Arrays.fill(b, (byte)0);
      return well;
    }

    // ///////////////////////////////////////////////////////////////////////
    // 
    //   ENCODED STRINGS
    //
    // ///////////////////////////////////////////////////////////////////////

    private static final String[] strings;

    static {
        // XOR-masked strings, decoded once at class load
        String[] encoded = { "", "", "", "", "", "", "" };
        int[] mask = { 104, 23, 108, 1, 82 };
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++)
                chars[i] = (char) (chars[i] ^ mask[i % mask.length]);
            strings[n] = new String(chars).intern();
        }
    }
}
