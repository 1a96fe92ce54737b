/*
 * Produces an RSA premaster secret as a JCE key generator that accepts only a
 * TlsRsaPremasterSecretParameterSpec. engineInit stores the spec and the caller's SecureRandom.
 * engineGenerateKey must follow it and returns the spec's encoded secret if present, or else 48
 * random bytes stamped with the requested version, wrapped in a SecretKeySpec whose algorithm is
 * strings[2].
 */
package com.ibm.crypto.provider;

import ibm.security.internal.spec.TlsRsaPremasterSecretParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class TlsRsaPremasterSecretGenerator extends KeyGeneratorSpi{

	private TlsRsaPremasterSecretParameterSpec parameterSpec;
	private SecureRandom secureRandom;

	/**
	 * Construction fails with SecurityException unless IBMJCE.verifyClass accepts this class.
	 */
	public TlsRsaPremasterSecretGenerator(){
		if(!IBMJCE.verifyClass(getClass())){
			throw new SecurityException(strings[0]);
		}
	}

	/**
	 * Init without a parameter spec is rejected, whether given a random source or a key size.
	 */
	@Override
	protected void engineInit(SecureRandom random){
		throw new InvalidParameterException(initErrorMessage);
	}

	@Override
	protected void engineInit(AlgorithmParameterSpec paramSpec, SecureRandom random) throws InvalidAlgorithmParameterException{
		if(! (paramSpec instanceof TlsRsaPremasterSecretParameterSpec)){
			throw new InvalidAlgorithmParameterException(initErrorMessage);
		}
		parameterSpec = (TlsRsaPremasterSecretParameterSpec) paramSpec;
		// random may be null; generation then creates its own SecureRandom once and keeps it for
		// later calls.
		secureRandom = random;
	}

	@Override
	protected void engineInit(int keysize, SecureRandom random){
		throw new InvalidParameterException(initErrorMessage);
	}

	@Override
	protected SecretKey engineGenerateKey(){
		if (parameterSpec == null){
			throw new IllegalStateException(strings[1]);
		}

		byte[] preMasterSecret;

		// A secret supplied in the spec is used as is, with no length or version check.
		preMasterSecret = parameterSpec.getEncodedSecret();
		if(preMasterSecret == null){
			if(secureRandom == null){
				secureRandom = new SecureRandom();
			}

			preMasterSecret = new byte[48];
			secureRandom.nextBytes(preMasterSecret);
			// Overwrites the first two random bytes with the version, so major 3 and minor 3 give
			// bytes 3 and 3; the casts keep only the low 8 bits.
			preMasterSecret[0] = (byte)parameterSpec.getMajorVersion();
			preMasterSecret[1] = (byte)parameterSpec.getMinorVersion();
		}

		return new SecretKeySpec(preMasterSecret, strings[2]);
	}

	private static final String initErrorMessage;
	private static final String[] strings;

	static{
		initErrorMessage = decode("");
		String[] decoded = new String[3];
		decoded[0] = decode("");
		decoded[1] = decode("");
		decoded[2] = decode("");
		strings = decoded;
	}

	// XOR-decodes an obfuscated string literal
	private static String decode(String encoded){
		// XORs each char with a mask chosen by its index mod 5 and interns the result.
		char[] chars = encoded.toCharArray();
		for(int i = 0; i < chars.length; i++){
			int mask;
			switch(i % 5){
				case 0:
					mask = 50;
					break;
				case 1:
					mask = 40;
					break;
				case 2:
					mask = 16;
					break;
				case 3:
					mask = 119;
					break;
				default:
					mask = 11;
					break;
			}
			chars[i] = (char)(chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
}
