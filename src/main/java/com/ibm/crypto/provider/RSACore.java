package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.interfaces.RSAKey;
import java.util.Map;
import java.util.WeakHashMap;

import javax.crypto.BadPaddingException;

/**
	This class provides the core RSA operations, raw RSA and raw RSA
	using CRT.
	There are only static methods; blinding parameters are cached
	per modulus.
	<p>
	The RSA operations implemented here only do the basic RSA operation
	and do not perform any padding or other transformations. The caller
	is responsible for application the correct padding and transformation.
 */
public final class RSACore {

    private RSACore() {
	// empty
    }

    /**
     * Return the maximum size of an RSA crypto operation with this key in
     * bytes. This is the size of the modulus, rounded up to the next byte.
     */
    public static int getByteLength(BigInteger modulus) {
	int n = modulus.bitLength();
	return (n + 7) >> 3;
    }

    public static int getByteLength(RSAKey key) {
	return getByteLength(key.getModulus());
    }

    private static final boolean enabled = true;

    private static final Map<BigInteger, BlindingParamsCache> blindingCache =
	new WeakHashMap<BigInteger, BlindingParamsCache>();
	
    //
    // Low-level RSA OS operations.
    //
    // The private key operations (decrypt, sign) are blinded to protect
    // against timing attacks.
    //
    public static byte[] convert(byte[] b, int ofs, int len) {
	if ((ofs == 0) && (len == b.length)) {
	    return b;
	} else {
	    byte[] t = new byte[len];
	    System.arraycopy(b, ofs, t, 0, len);
	    return t;
	}
    }
    
    public static byte[] rsa(byte[] msg, java.security.interfaces.RSAPublicKey key)
	    throws BadPaddingException {
	return rawRsa(msg, key.getModulus(), key.getPublicExponent());
	
    }
    
    public static byte[] rsa(byte[] msg, java.security.interfaces.RSAPrivateKey key)
	    throws BadPaddingException {
	if (key instanceof java.security.interfaces.RSAPrivateCrtKey) {
	    return rawCrtRsa(msg, (java.security.interfaces.RSAPrivateCrtKey)key);
	} else {
	    return rawRsaBlinded(msg, key.getModulus(), key.getPrivateExponent());
	}
    }

    private static byte[] rawRsa (byte[] msg, BigInteger n, BigInteger e) 
	    throws BadPaddingException {
	BigInteger c = toRange(msg, n);
	BigInteger m = c.modPow(e, n);
	return toFixedLengthBytes(m, getByteLength(n));
    }

    // use blinding for private operation
    private static byte[] rawRsaBlinded(byte[] msg, BigInteger n, BigInteger d) 
	    throws BadPaddingException {
	BigInteger c = toRange(msg, n);
	BlindingParams bp = getBlindingParams(null, d, n);
	BigInteger mu = c.multiply(bp.blindingFactor).mod(n);
	BigInteger mp = mu.modPow(d, n);
	mp = mp.multiply(bp.unblindingFactor).mod(n);
	return toFixedLengthBytes(mp, getByteLength(n));
    }

    // use CRT and blinding, needs private key for calculations
    private static byte[] rawCrtRsa(byte[] msg, java.security.interfaces.RSAPrivateCrtKey key) 
	    throws BadPaddingException {
	BigInteger n = key.getModulus();
	BigInteger c = toRange(msg, n);
	BigInteger p = key.getPrimeP();
	BigInteger q = key.getPrimeQ();
	BigInteger dp = key.getPrimeExponentP();
	BigInteger dq = key.getPrimeExponentQ();
	BigInteger qInv = key.getCrtCoefficient();
	BlindingParams bp = getBlindingParams(key.getPublicExponent(),
		key.getPrivateExponent(), n);
	BigInteger mu = c.multiply(bp.blindingFactor).mod(n);
	BigInteger vp = mu.modPow(dp, p);
	BigInteger vq = mu.modPow(dq, q);
	BigInteger t = vp.subtract(vq);
	if (t.signum() < 0) {
	    t = t.add(p);
	}
	BigInteger h = t.multiply(qInv).mod(p);
	BigInteger glue = h.multiply(q);
	BigInteger u = glue.add(vq);
	u = u.multiply(bp.unblindingFactor).mod(n);
	return toFixedLengthBytes(u, getByteLength(n));
    }

    // return c as a BigInteger, < n, from a byte[] 
    private static BigInteger toRange(byte[] msg, BigInteger n) 
	    throws BadPaddingException {
	BigInteger c = new BigInteger(1, msg);
	if (c.compareTo(n) >= 0) {
	    throw new BadPaddingException(badPaddingMessage);
	}
	return c;
    }
    
    // convert a BigInteger to a byte[] of fixed length sz
    // if needed, shrink by stripping leading bytes or expand
    // by prepending zeroes
    private static byte[] toFixedLengthBytes(BigInteger bi, int sz) {
	byte[] b = bi.toByteArray();
	int n = b.length;
	if (n == sz) {
	    return b;
	} else if ((n == sz + 1) && (b[0] == 0)) {
	    // skip sign byte
	    byte[] t = new byte[sz];
	    System.arraycopy(b, 1, t, 0, sz);
	    return t;
	} else {
	    // sanity check, we should never end up here
	    assert n < sz;
	    byte[] t = new byte[sz];
	    System.arraycopy(b, 0, t, sz - n, n);
	    return t;
	}
    }
    
    private static final String badPaddingMessage = decode("");

    // return BlindingParams, creating a new cache if no suitable
    // value can be found in the cache
    private static BlindingParams getBlindingParams(BigInteger e, BigInteger d,
	    BigInteger n) {
	BlindingParams bp = null;
	BlindingParamsCache cache = null;
	synchronized (blindingCache) {
	    cache = blindingCache.get(n);
	}
	if (cache == null) {
	    cache = new BlindingParamsCache(e, d, n);
	    synchronized (blindingCache) {
		if (blindingCache.get(n) == null) {
		    blindingCache.put(n, cache);
		}
	    }
	}
	bp = cache.getBlindingParams(e, d, n);
	if (bp == null) {
	    // cache could not supply parameters, use a new one
	    BlindingParamsCache cache2 = new BlindingParamsCache(e, d, n);
	    synchronized (blindingCache) {
		if (blindingCache.get(n) != null) {
		    blindingCache.put(n, cache2);
		}
	    }
	    bp = cache2.getBlindingParams(e, d, n);
	}
	return bp;
    }

    // strings are stored masked and unmasked on class load
    private static String decode(String s) {
	char[] chars = s.toCharArray();
	for (int i = 0; i < chars.length; i++) {
	    int mask;
	    switch (i % 5) {
	    case 0:
		mask = 76;
		break;
	    case 1:
		mask = 62;
		break;
	    case 2:
		mask = 51;
		break;
	    case 3:
		mask = 54;
		break;
	    default:
		mask = 80;
		break;
	    }
	    chars[i] = (char) (chars[i] ^ mask);
	}
	return new String(chars).intern();
    }

}
