/*
 * Base for password-based key factories: it builds PBEKey objects tagged with the algorithm name a
 * subclass passes in, turns supported keys back into PBEKeySpec password specs, and translates
 * keys from elsewhere by that round trip. A static set of upper-cased algorithm names and a table
 * of message and class-name strings are both produced at class load by toMaskedChars followed by
 * unmaskToString. engineTranslateKey calls engineGetKeySpec and engineGenerateSecret, so the
 * checks in those methods also govern translation.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.HashSet;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This abstract class is the superclass for Password-based
 * Encryption Algorithm (PBE) key factories.  It contains 
 * methods to generate, inspect and translate keys.  
 */

abstract class PBEKeyFactoryBase extends SecretKeyFactorySpi
{

    private String algorithmName;
    /**
     * Names are stored upper-cased and key algorithms are upper-cased before lookup, so matching
     * ignores case; duplicates collapse, so the set holds at most sixteen names.
     */
    private static HashSet<String> supportedAlgorithms;

    static
    {
        supportedAlgorithms = new HashSet<String>(16);

        supportedAlgorithms.add(unmaskToString(toMaskedChars("")).toUpperCase());
        supportedAlgorithms.add(unmaskToString(toMaskedChars("")).toUpperCase());
        supportedAlgorithms.add(unmaskToString(toMaskedChars("")).toUpperCase());
        supportedAlgorithms.add(unmaskToString(toMaskedChars("")).toUpperCase());
        supportedAlgorithms.add(unmaskToString(toMaskedChars("")).toUpperCase());
        supportedAlgorithms.add(unmaskToString(toMaskedChars("")).toUpperCase());
        supportedAlgorithms.add(unmaskToString(toMaskedChars("")).toUpperCase());
        supportedAlgorithms.add(unmaskToString(toMaskedChars("")).toUpperCase());
        supportedAlgorithms.add(unmaskToString(toMaskedChars("")).toUpperCase());
        supportedAlgorithms.add(unmaskToString(toMaskedChars("")).toUpperCase());
        supportedAlgorithms.add(unmaskToString(toMaskedChars("")).toUpperCase());
        supportedAlgorithms.add(unmaskToString(toMaskedChars("")).toUpperCase());
        supportedAlgorithms.add(unmaskToString(toMaskedChars("")).toUpperCase());
        supportedAlgorithms.add(unmaskToString(toMaskedChars("")).toUpperCase());
        supportedAlgorithms.add(unmaskToString(toMaskedChars("")).toUpperCase());
        supportedAlgorithms.add(unmaskToString(toMaskedChars("")).toUpperCase());

    }

    public PBEKeyFactoryBase(String algorithmName)
    {
        // Construction fails with a SecurityException unless the provider's class check accepts
        // the concrete subclass.
        if (!IBMJCE.verifyClass(getClass()))
            throw new SecurityException(strings[1]);

        // Every key from engineGenerateSecret carries this name.
        this.algorithmName = algorithmName;
    }

    // Single-character strings get an extra mask on their only character.
    private static char[] toMaskedChars(String s)
    {
        char[] ms = s.toCharArray();
	// A single character is xored with 0x7b here and then with 28 at index 0 in unmaskToString.
	if (ms.length < 2)
	    ms[0] = (char) (ms[0] ^ (char) 0x7b);
        return ms;
    }

    // Decodes characters by xoring each with a rotating mask.
    private static String unmaskToString(char[] s)
    {
        // Works on the given array in place; the mask for index i is chosen by i % 5, so index 5
        // uses 28 again.
        for (int i = 0, j = s.length; i < j; i++)
        {
            int mask;
            switch (i % 5)
            {
                case 0:
                    mask = 28;
                    break;
                case 1:
                    mask = 103;
                    break;
                case 2:
                    mask = 96;
                    break;
                case 3:
                    mask = 27;
                    break;
                default:
                    mask = 123;
                    break;
            }
            s[i] = (char) (s[i] ^ mask);
        }
        return new String(s).intern();
    }

    /**
     * Generates a secret key from a <code>KeySpec</code>.
     */

    @Override
    protected SecretKey engineGenerateSecret(KeySpec spec) throws InvalidKeySpecException
    {
        // A null spec matches none of the three types and takes the exception branch.
        if (spec instanceof PBEKeySpec ||
            spec instanceof PKCS5DerivedKeySpec ||
	    spec instanceof SecretKeySpec)
        {
            return new PBEKey(spec,algorithmName);
        }
        else throw new InvalidKeySpecException(strings[0]);
    }

    /**
     * Returns a specification (key material) of the given key.
     */

    @Override
    protected KeySpec engineGetKeySpec(SecretKey key, Class keySpec) throws InvalidKeySpecException
    {
	try {
  	    // The key must be non-null, have an algorithm in the supported set, and report the
  	    // expected encoding format, compared ignoring case.
  	    if (key == null ||
                !(key instanceof SecretKey) ||
                !supportedAlgorithms.contains(key.getAlgorithm().toUpperCase()) ||
		!key.getFormat().equalsIgnoreCase(strings[4]))
            {
                throw new InvalidKeySpecException(strings[5]);
            }
            
            // The target spec class is loaded by name, and the requested keySpec must be that
            // class or a subtype of it.
            Class xSpec = Class.forName(strings[3]);
	    if (keySpec != null && xSpec.isAssignableFrom(keySpec))
            {
            	byte[] encoded = key.getEncoded();
            	char[] password = new char[encoded.length];
            	for (int i = 0 ; i < password.length ; i++)
                    password[i] = (char) (encoded[i]&0x7f);
            	KeySpec keySpec2 = new PBEKeySpec(password);
            	// The local password and encoded buffers are overwritten once the spec is built,
            	// so this method keeps no key material in them.
            	Arrays.fill(password,' ');
            	Arrays.fill(encoded,(byte)0);
            	return keySpec2;
            }
            else throw new InvalidKeySpecException(strings[0]);
        }
        catch (ClassNotFoundException e)
        {
            // A failed class lookup surfaces as an InvalidKeySpecException carrying the loader's
            // message.
            throw new InvalidKeySpecException(strings[2] + e.getMessage());
        }
    }

    /**
     * Translates a key of unknown provenance into a key of known provenance.
     */

    @Override
    protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException
    {
        try
        {
        	// Repeats the checks of engineGetKeySpec so an unsupported key fails with an
        	// InvalidKeyException.
        	if (key == null ||
               !supportedAlgorithms.contains(key.getAlgorithm().toUpperCase()) ||
               !key.getFormat().equalsIgnoreCase(strings[4]))
        	{
           		throw new InvalidKeyException(strings[5]);
                }
                
            SecretKey keySpec = null;
            // A PBEKey is returned unchanged; any other key is rebuilt from its password form as a
            // PBEKey carrying this factory's algorithm name.
            if (key instanceof PBEKey)
            	return key;
            else {
            	KeySpec s = engineGetKeySpec(key,PBEKeySpec.class);
            	keySpec = engineGenerateSecret((PBEKeySpec)s);
            }
            return keySpec;
        }
        catch (InvalidKeySpecException e)
        {
            // Spec errors from the round trip are rethrown as InvalidKeyException with a prefixed
            // message.
            throw new InvalidKeyException(strings[6] + e.getMessage());
        }
    }

    // Encoded strings...

    static final String[] strings = new String[7];
    static
    {
        String[] elementStrings = {
	    "",
            "",
            "",
            "",
            "",
            "",
            ""
        };

	for (int i = 0; i < elementStrings.length; i++) {
	    // Each entry goes through the same two-step mask as the supported algorithm names.
	    strings[i] = unmaskToString(toMaskedChars(elementStrings[i]));
	}
    }
}
