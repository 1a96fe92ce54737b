package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.AccessController;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import sun.security.action.GetPropertyAction;

/**
 * KeyFactory for RSA public and private keys. Converts between key
 * specifications and the RSA key classes of this provider, and checks
 * RSA key lengths.
 */
public final class RSAKeyFactory extends KeyFactorySpi {

    /*
     * Minimum modulus length
     */
    public final static int MIN_MODLEN = 512;

    /*
     * Maximum modulus length
     */
    public final static int MAX_MODLEN = 16384;
    public final static int MAX_MODLEN_RESTRICT_EXP = 3072;
    public final static int MAX_RESTRICTED_EXPLEN = 64;

private static final String[] strings = {
/*   0 */ decode(""),
/*   1 */ decode(""),
/*   2 */ decode(""),
/*   3 */ decode(""),
/*   4 */ decode(""),
/*   5 */ decode(""),
/*   6 */ decode(""),
/*   7 */ decode(""),
/*   8 */ decode(""),
/*   9 */ decode(""),
/*  10 */ decode(""),
/*  11 */ decode(""),
/*  12 */ decode(""),
/*  13 */ decode(""),
/*  14 */ decode(""),
/*  15 */ decode(""),
/*  16 */ decode(""),
/*  17 */ decode("")
};

    private final static boolean restrictedExponentMode = strings[17].equalsIgnoreCase(
		(String)AccessController.doPrivileged(new GetPropertyAction(strings[16], strings[17])));

    /* instance used to translate keys of other providers */
    private final static RSAKeyFactory INSTANCE = new RSAKeyFactory();

    /*
     * Method to check a key to see if we handle it.
     */
    public static RSAKey toRSAKey(Key key)
	    throws InvalidKeyException {
	if (key instanceof RSAPrivateCrtKey) {
	    java.security.interfaces.RSAPrivateCrtKey crtKey =
		(java.security.interfaces.RSAPrivateCrtKey)key;
	    if (crtKey.getCrtCoefficient() == null) {
		// degrade if no CRT param
		return new RSAPrivateKey(crtKey.getModulus(), 
			crtKey.getPrivateExponent());
	    }
	}
	if ((key instanceof RSAPrivateKey) 
		|| (key instanceof RSAPrivateCrtKey)
		|| (key instanceof RSAPublicKey)) {
	    return (RSAKey)key;
	} else { /* translate keys of other providers */
	    return (RSAKey) (INSTANCE.engineTranslateKey(key));
	}
    }

    /**
     * Check the length of the modulus.
     */
    public static void checkKeyLengths(int modulusLen, BigInteger exponent, 
	    int minLength, int maxLength)
	    throws InvalidKeyException {

	if (minLength > 0) {
	    if (modulusLen < minLength) {
		throw new InvalidKeyException(strings[13] + minLength + strings[11]);
	    }
	}
	if (maxLength > MAX_MODLEN) {   // restrict to MAX
	    maxLength = MAX_MODLEN;
	} 
	if (modulusLen > maxLength) {
	    throw new InvalidKeyException(strings[15] + maxLength + strings[12]);
	}
	if (restrictedExponentMode) { 
	    if (exponent != null && 
		    (modulusLen > MAX_MODLEN_RESTRICT_EXP)
		    && (exponent.bitLength() > MAX_RESTRICTED_EXPLEN)) {
		throw new InvalidKeyException(strings[14]);
	    }
	}
    }

    static void checkModulusBits(int nBits, BigInteger exponent) 
	    throws InvalidKeyException {
	// we use a 8-bit granularity for key sizes, round to 8 bits
	nBits = (nBits + 7) & ~7;
	checkKeyLengths(nBits, exponent, MIN_MODLEN, Integer.MAX_VALUE);
    }

    /**
     * Generates a public key object from the provided key specification
     * (key material).
     *
     * @param keySpec the specification (key material) of the public key
     *
     * @return the public key
     *
     * @exception InvalidKeySpecException if an error occurs
     */
    @Override
    protected PublicKey engineGeneratePublic(KeySpec keySpec)
	    throws InvalidKeySpecException {

	try {
	    if (keySpec instanceof RSAPublicKeySpec) {
		RSAPublicKeySpec ks = (RSAPublicKeySpec)keySpec;
		return new RSAPublicKey(ks.getModulus(), ks.getPublicExponent());
	    }
	    if (keySpec instanceof X509EncodedKeySpec) {
		byte[] encoded = ((X509EncodedKeySpec)keySpec).getEncoded();
		return new RSAPublicKey(encoded);
	    }
	} catch (InvalidKeyException e) {
	    throw new InvalidKeySpecException(strings[0] + e.getMessage());
	}
	
	throw new InvalidKeySpecException(strings[1]);
    }

    /**
     * Generates a private key object from the provided key specification
     * (key material).
     *
     * @param keySpec the specification (key material) of the private key
     *
     * @return the private key
     *
     * @exception InvalidKeySpecException if an error occurs
     */
    @Override
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec)
	    throws InvalidKeySpecException {

	try {
	    if (keySpec instanceof PKCS8EncodedKeySpec) {
		try {
		    return new RSAPrivateCrtKey(((PKCS8EncodedKeySpec)keySpec).getEncoded());
		} catch (InvalidKeyException e) {
		    // must be non-CRT format
		    return new RSAPrivateKey(((PKCS8EncodedKeySpec)keySpec).getEncoded());
		}
	    } else if (keySpec instanceof RSAPrivateCrtKeySpec) {
		RSAPrivateCrtKeySpec ks = (RSAPrivateCrtKeySpec)keySpec;
		return new RSAPrivateCrtKey(ks.getModulus(),
			ks.getPrivateExponent(),
			ks.getPublicExponent(),
			ks.getPrimeP(),
			ks.getPrimeQ(),
			ks.getPrimeExponentP(),
			ks.getPrimeExponentQ(),
			ks.getCrtCoefficient());
	    } else if (keySpec instanceof RSAPrivateKeySpec) {
		RSAPrivateKeySpec ks = (RSAPrivateKeySpec)keySpec;
		return new RSAPrivateKey(ks.getModulus(), 
			ks.getPrivateExponent());
	    } 
	} catch (InvalidKeyException e) {
	    throw new InvalidKeySpecException(strings[0] + e.getMessage());
	}
	
	throw new InvalidKeySpecException(strings[1]);
    }

    /**
     * Returns a specification (key material) of the given key object.
     * <code>keySpec</code> identifies the specification class in which
     * the key material should be returned. It could, for example, be
     * <code>DSAPublicKeySpec.class</code>, to indicate that the
     * key material should be returned in an instance of the
     * <code>DSAPublicKeySpec</code> class.
     *
     * @param key the key
     * @param keySpec the specification class in which
     * the key material should be returned
     *
     * @return the underlying key specification (key material) in an instance
     * of the requested specification class.
     *
     * @exception InvalidKeySpecException if the requested key specification is
     * inappropriate for the given key, or the given key cannot be dealt
     * with (e.g., the given key has an unrecognized algorithm or format).
     */
    @Override
    protected KeySpec engineGetKeySpec(Key key, Class keySpec)
	    throws InvalidKeySpecException {

	try {
	    if (key instanceof java.security.interfaces.RSAPublicKey) {
		Class rsaPublicKeySpecClass = Class.forName(strings[10]);
		Class x509EncodedKeySpecClass = Class.forName(strings[7]);

		if (rsaPublicKeySpecClass.isAssignableFrom(keySpec)) {
		    java.security.interfaces.RSAPublicKey rsaKey = 
			(java.security.interfaces.RSAPublicKey)key;
		    return new RSAPublicKeySpec(
			rsaKey.getModulus(), 
			rsaKey.getPublicExponent());

		} else if (x509EncodedKeySpecClass.isAssignableFrom(keySpec)) {
		    return new X509EncodedKeySpec(key.getEncoded());
		} else {
		    throw new InvalidKeySpecException(strings[1]);
		}
	    } else if (key instanceof java.security.interfaces.RSAPrivateCrtKey) {
		Class rsaPrivateCrtKeySpecClass = Class.forName(strings[6]);
		Class pkcs8EncodedKeySpecClass = Class.forName(strings[8]);

		if (rsaPrivateCrtKeySpecClass.isAssignableFrom(keySpec)) {
		    java.security.interfaces.RSAPrivateCrtKey rsaKey = 
			(java.security.interfaces.RSAPrivateCrtKey)key;
		    return new RSAPrivateCrtKeySpec(
			rsaKey.getModulus(), 
			rsaKey.getPublicExponent(),
			rsaKey.getPrivateExponent(),
			rsaKey.getPrimeP(),
			rsaKey.getPrimeQ(),
			rsaKey.getPrimeExponentP(),
			rsaKey.getPrimeExponentQ(),
			rsaKey.getCrtCoefficient());

		} else if (pkcs8EncodedKeySpecClass.isAssignableFrom(keySpec)) {
		    return new PKCS8EncodedKeySpec(key.getEncoded());
		} else {
		    throw new InvalidKeySpecException(strings[1]);
		}
	    } else if (key instanceof java.security.interfaces.RSAPrivateKey) {
		Class rsaPrivateKeySpecClass = Class.forName(strings[4]);
		Class pkcs8EncodedKeySpecClass = Class.forName(strings[8]);

		if (rsaPrivateKeySpecClass.isAssignableFrom(keySpec)) {
		    java.security.interfaces.RSAPrivateKey rsaKey = 
			(java.security.interfaces.RSAPrivateKey)key;
		    return new RSAPrivateKeySpec(
			rsaKey.getModulus(), 
			rsaKey.getPrivateExponent());

		} else if (pkcs8EncodedKeySpecClass.isAssignableFrom(keySpec)) {
		    return new PKCS8EncodedKeySpec(key.getEncoded());
		} else {
		    throw new InvalidKeySpecException(strings[1]);
		}
	    } else {
		throw new InvalidKeySpecException(strings[5]);
	    }
	} catch (ClassNotFoundException e) {
	    throw new InvalidKeySpecException(strings[9] + e.getMessage());
	}
    }

    /**
     * Translates a key object, whose provider may be unknown or potentially
     * untrusted, into a corresponding key object of this key factory.
     *
     * @param key the key whose provider is unknown or untrusted
     *
     * @return the translated key
     *
     * @exception InvalidKeyException if the given key cannot be processed
     * by this key factory.
     */
    @Override
    protected Key engineTranslateKey(Key key)
	    throws InvalidKeyException {

	try {
	    if (key instanceof java.security.interfaces.RSAPublicKey) {
		if (key instanceof RSAPublicKey) {
		    // nothing to do
		    return key;
		} else {
		    RSAPublicKeySpec keySpec = (RSAPublicKeySpec)engineGetKeySpec(key, RSAPublicKeySpec.class);
		    return engineGeneratePublic(keySpec);
		}
	    } else if (key instanceof java.security.interfaces.RSAPrivateCrtKey) {
		if (key instanceof RSAPrivateCrtKey) {
		    // nothing to do
		    return key;
		} else {
		    RSAPrivateKeySpec keySpec = (RSAPrivateKeySpec)engineGetKeySpec(key, RSAPrivateCrtKeySpec.class);
		    return engineGeneratePrivate(keySpec);
		}
	    } else if (key instanceof java.security.interfaces.RSAPrivateKey) {
		if (key instanceof RSAPrivateKey) {
		    // nothing to do
		    return key;
		} else {
		    RSAPrivateKeySpec keySpec = (RSAPrivateKeySpec)engineGetKeySpec(key, RSAPrivateKeySpec.class);
		    return engineGeneratePrivate(keySpec);
		}
	    } else {
		throw new InvalidKeyException(strings[2]);
	    }
	} catch (InvalidKeySpecException e) {
	    throw new InvalidKeyException(strings[3] + e.getMessage());
	}
    }

    // strings are stored masked and unmasked on class load
    private static String decode(String s) {
	char[] chars = s.toCharArray();
	for (int i = 0; i < chars.length; i++) {
	    int mask;
	    switch (i % 5) {
	    case 0:
		mask = 74;
		break;
	    case 1:
		mask = 83;
		break;
	    case 2:
		mask = 67;
		break;
	    case 3:
		mask = 101;
		break;
	    default:
		mask = 84;
		break;
	    }
	    chars[i] = (char) (chars[i] ^ mask);
	}
	return new String(chars).intern();
    }
}
