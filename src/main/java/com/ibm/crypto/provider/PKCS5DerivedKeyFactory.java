package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;

/**
 * Key factory for PKCS#5 derived keys.
 *
 * @see javax.crypto.SecretKey
 * @see javax.crypto.spec.SecretKeySpec
 * 
 * @see PKCS5DerivedKeySpec
 * @see PKCS5DerivedKey
 */
public final class PKCS5DerivedKeyFactory extends SecretKeyFactorySpi
{
	/**
     * Default constructor
     * @exception SecurityException is thrown if the provider check on this
     * class fails.
     */    
    public PKCS5DerivedKeyFactory() {
    	if (!IBMJCE.verifyClass(getClass())) 
	    	throw new SecurityException(strings[0]);
	}

    /**
     * Generates a secret key object using the supplied key specification. 
     * @param keySpec The specification of the key to be generated.
     * @return The new secret key.
     * @exception InvalidKeySpecException If the supplied specification 
     * is unsuitable for generating a secret key by this factory.
     */
    protected SecretKey engineGenerateSecret(KeySpec keySpec)
	throws InvalidKeySpecException
    {
		if ((keySpec == null) || (!(keySpec instanceof PKCS5DerivedKeySpec)))
            throw new InvalidKeySpecException (strings[3]);

		return (new PKCS5DerivedKey ((PKCS5DerivedKeySpec) keySpec));
	}

    /**
     * Returns a specification (key material) of the given key in the required format.
     * @param key The key.
     * @param keySpec The requested format in which the key material shall be
     * returned.
	 * @return The key material of the given key, in the necessary format.
     * @exception InvalidKeySpecException if the requested key specification is not
     * valid, or the key format is unknown.
     */ 
    protected KeySpec engineGetKeySpec(SecretKey key, Class keySpec)
		throws InvalidKeySpecException
    {
	try {
	    if ((key == null) || (!(key instanceof SecretKey)) || (!key.getFormat().equalsIgnoreCase(strings[2])))
			throw new InvalidKeySpecException(strings[1]);
	    
	    Class pKeySpec=Class.forName(strings[6]);

	    if ((keySpec == null) || (!pKeySpec.isAssignableFrom(keySpec)))
			throw new InvalidKeySpecException (strings[3]);

		byte[] tmpKey = key.getEncoded(), pass;
		DerInputStream derKeyData;

		try { derKeyData = new DerInputStream(tmpKey); derKeyData.getOctetString(); } catch (IOException e) { throw new InvalidKeySpecException(strings[4]); }
		try { pass = derKeyData.getOctetString(); } catch (IOException e) { throw new InvalidKeySpecException(strings[4]); }
		char cpPass[] = new char[pass.length];
		for (int i = 0; i < cpPass.length; i++) cpPass[i] = (char)((int)pass[i] & 0x7f);
		byte[] mSalt;

		try { mSalt = (derKeyData.getOctetString());} catch (IOException e) {throw new InvalidKeySpecException(strings[4]); }
		int mCount, mLen;


		try	{ mCount = derKeyData.getInteger().intValue(); } catch (IOException e) { throw new InvalidKeySpecException(strings[4]); }
		try { mLen = derKeyData.getInteger().intValue(); } catch (IOException e) { throw new InvalidKeySpecException(strings[4]); }
		String mName;
		try { mName = derKeyData.getDerValue().getPrintableString(); } catch (IOException e) { throw new InvalidKeySpecException(strings[4]); }
			
		//get key material
		PKCS5DerivedKeySpec spec = new PKCS5DerivedKeySpec (cpPass, mSalt, mCount, mLen, mName);
		Arrays.fill(cpPass, ' ');// clear char array of password for security reasons!!
		Arrays.fill(pass, (byte)0);

		return spec;

	    } catch (ClassNotFoundException clnfe) {
		throw new InvalidKeySpecException (strings[5] +clnfe.getMessage());
	    }
    }

    /**
     * Translates a key object, whose provider may be unknown or potentially
     * untrusted, into a corresponding key object of this factory.
     * @param key The key whose provider is unknown or untrusted.
     * @return The translated key.
     * @exception InvalidKeyException if the given key cannot be processed by this key factory.
     */ 
    protected SecretKey engineTranslateKey(SecretKey key)
	throws InvalidKeyException
    {
	try {
	    if (key == null)
		throw new InvalidKeyException(strings[1]);
	    
	    if (key instanceof PKCS5DerivedKey)
		return key; // already a key of this factory
	    
	    KeySpec keySpec = engineGetKeySpec(key, PKCS5DerivedKeySpec.class);
	    return engineGenerateSecret((PKCS5DerivedKeySpec)keySpec);
	    
	} catch (InvalidKeySpecException isex) {
	    throw new InvalidKeyException(strings[7] + isex.getMessage());
	}
    }
    
    // ///////////////////////////////////////////////////////////////////////
    // 
    //   ENCODED STRINGS
    //
    // ///////////////////////////////////////////////////////////////////////

	private static final String[] strings;

    static {
        // XOR-masked strings, decoded once at class load
        String[] encoded = { "", "", "", "", "", "", "", "" };
        int[] mask = { 113, 62, 121, 53, 59 };
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++)
                chars[i] = (char) (chars[i] ^ mask[i % mask.length]);
            strings[n] = new String(chars).intern();
        }
    }
}
