/*
 * Derives a 48-byte TLS master secret from a premaster secret and the client and server randoms,
 * acting as a JCE key generator that accepts only a TlsMasterSecretParameterSpec. engineInit must
 * run first: it checks the premaster key's format, flags hardware keys whose bytes can be
 * extracted, and packs the protocol version. engineGenerateKey then picks either the SSLv3 digest
 * construction or a TLS PRF from TlsPrfKeyGenerator. It wraps the output, together with the
 * premaster's version bytes, in a TlsMasterSecretKey. Messages and algorithm names come from
 * string tables built in static initializers.
 */
package com.ibm.crypto.provider;

import ibm.security.internal.interfaces.TlsMasterSecret;
import ibm.security.internal.spec.TlsMasterSecretParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class TlsMasterSecretGenerator extends KeyGeneratorSpi{

	private TlsMasterSecretParameterSpec parameterSpec;
	private int protocolVersion;
	/**
	 * Set during init when a PKCS11SecretKey's bytes can be wrapped into a key of the expected
	 * format, so generation re-wraps it before reading its bytes.
	 */
	private boolean needsKeyConversion = false;

	/**
	 * Construction fails with SecurityException unless IBMJCE.verifyClass accepts this class.
	 */
	public TlsMasterSecretGenerator(){
		if(!IBMJCE.verifyClass(getClass())){
			throw new SecurityException(strings[9]);
		}
	}

	/**
	 * Only the spec-based init is supported; init with just a random source or a key size always
	 * throws.
	 */
	@Override
	protected void engineInit(SecureRandom random){
		throw new InvalidParameterException(initErrorMessage);
	}

	@Override
	protected void engineInit(AlgorithmParameterSpec paramSpec, SecureRandom random) throws InvalidAlgorithmParameterException{
		if(!(paramSpec instanceof TlsMasterSecretParameterSpec)){
			throw new InvalidAlgorithmParameterException(initErrorMessage);
		}
		parameterSpec = (TlsMasterSecretParameterSpec)paramSpec;
		String keyFormat = parameterSpec.getPremasterSecret().getFormat();

		// A premaster key of another format is accepted only if it is a PKCS11SecretKey whose
		// extracted bytes, wrapped in a SecretKeySpec, report the expected format; any exception
		// in that check becomes InvalidAlgorithmParameterException.
		if(! strings[6].equals(keyFormat)){
			SecretKey premasterSecret = parameterSpec.getPremasterSecret();
			if(premasterSecret instanceof com.ibm.crypto.pkcs11impl.provider.PKCS11SecretKey){
				try{
					SecretKey softKey = new SecretKeySpec(premasterSecret.getEncoded(), premasterSecret.getAlgorithm());
					if(!strings[6].equals(softKey.getFormat())){
						throw new InvalidAlgorithmParameterException(strings[8]);
					}else{
						needsKeyConversion = true;
					}
				}catch (Exception ex){
					throw new InvalidAlgorithmParameterException(strings[8]);
				}
			}else{
				throw new InvalidAlgorithmParameterException(strings[8]);
			}
		}

		// Packs the version as major<<8|minor, so 3.1 gives 0x301; only 0x300 through 0x303 pass.
		protocolVersion = (parameterSpec.getMajorVersion() << 8) | parameterSpec.getMinorVersion();
		if((protocolVersion < 0x300) || (protocolVersion > 0x303)){
			throw new InvalidAlgorithmParameterException(strings[7]);
		}
	}

	@Override
	protected void engineInit(int keysize, SecureRandom random){
		throw new InvalidParameterException(initErrorMessage);
	}

	@Override
	protected SecretKey engineGenerateKey(){
		if(parameterSpec == null){
			throw new IllegalStateException(strings[2]);
		}

		SecretKey premasterSecret = parameterSpec.getPremasterSecret();
		//check if the premaster secret is a PKCS11SecretKey that needs to be converted
		if(needsKeyConversion && premasterSecret instanceof com.ibm.crypto.pkcs11impl.provider.PKCS11SecretKey){
			try{
				premasterSecret = new SecretKeySpec(premasterSecret.getEncoded(), premasterSecret.getAlgorithm());
			}catch (Exception ex){
				//on failure the original key is used
			}
		}
		// Version bytes are read only for a premaster whose algorithm equals strings[5], which
		// then needs at least two encoded bytes; otherwise both stay -1 in the result key.
		byte[] preMasterSecret = premasterSecret.getEncoded();
		int preMasterSecretMajorVersion = -1;
		int preMasterSecretMinorVersion = -1;

		if(premasterSecret.getAlgorithm().equals(strings[5])){
			preMasterSecretMajorVersion = preMasterSecret[0] & 0xFF;
			preMasterSecretMinorVersion = preMasterSecret[1] & 0xFF;
		}

		try{
			byte[] clientRandom = parameterSpec.getClientRandom();
			byte[] serverRandom = parameterSpec.getServerRandom();

			String cipherSuite = parameterSpec.getCipherName();
			byte[] masterSecret;
			// Versions below 0x301 use the SSLv3 construction unless the cipher name equals
			// strings[0] or strings[4], which sends them down the PRF branch instead.
			if(protocolVersion < 0x301 && !cipherSuite.toString().equals(strings[0]) && !cipherSuite.toString().equals(strings[4])){
				//SSLv3
				masterSecret = new byte[48];
				MessageDigest outerDigest = MessageDigest.getInstance(strings[1]);
				MessageDigest innerDigest = MessageDigest.getInstance(strings[3]);
				byte[] innerHash = new byte[20];

				// Multiple rounds
				for(int i=0; i<3; i++){
					// Each round hashes salt i, the premaster and both randoms into innerHash,
					// then hashes the premaster plus innerHash into 16 bytes at offset i<<4 (0,
					// 16, 32), filling all 48 bytes; a digest that does not fit its length
					// argument raises DigestException, rethrown as ProviderException.
					innerDigest.update(TlsPrfKeyGenerator.ssl3Salts[i]);
					innerDigest.update(preMasterSecret);
					innerDigest.update(clientRandom);
					innerDigest.update(serverRandom);
					innerDigest.digest(innerHash, 0, 20);
					outerDigest.update(preMasterSecret);
					outerDigest.update(innerHash);
					outerDigest.digest(masterSecret, i << 4, 16);
				}
			}else{
				// TLS PRF

				byte[] seed = TlsPrfKeyGenerator.concat(clientRandom, serverRandom);

				// 0x303 uses the TLS 1.2 PRF with the spec's hash algorithm, length and block
				// size; every other version reaching this branch uses the TLS 1.0 PRF, both with
				// an empty label.
				if(protocolVersion >= 0x303)
					masterSecret = TlsPrfKeyGenerator.tls12Prf(preMasterSecret, TlsPrfKeyGenerator.emptyLabel, seed,
							48, parameterSpec.getPRFHashAlg(), parameterSpec.getPRFHashLength(), parameterSpec.getPRFBlockSize());
				else masterSecret = TlsPrfKeyGenerator.tls10Prf(preMasterSecret, TlsPrfKeyGenerator.emptyLabel, seed, 48);
			}
			// The result key keeps this masterSecret array itself rather than a copy.
			return new TlsMasterSecretKey(masterSecret, preMasterSecretMajorVersion, preMasterSecretMinorVersion);
		}catch (NoSuchAlgorithmException ex){
			throw new ProviderException(ex);
		}catch (java.security.DigestException ex){
			throw new ProviderException(ex);
		}
	}

	private static final String initErrorMessage;
	private static final String[] strings;

	static{
		initErrorMessage = decode("");
		String[] decoded = new String[10];
		decoded[0] = decode("");
		decoded[1] = decode("");
		decoded[2] = decode("");
		decoded[3] = decode("");
		decoded[4] = decode("");
		decoded[5] = decode("");
		decoded[6] = decode("");
		decoded[7] = decode("");
		decoded[8] = decode("");
		decoded[9] = decode("");
		strings = decoded;
	}

	// XOR-decodes an obfuscated string literal
	private static String decode(String encoded){
		// Each char is XORed with a mask picked by its index mod 5, so the masks repeat every five
		// chars; the result is interned.
		char[] chars = encoded.toCharArray();
		for(int i = 0; i < chars.length; i++){
			int mask;
			switch(i % 5){
				case 0:
					mask = 51;
					break;
				case 1:
					mask = 93;
					break;
				case 2:
					mask = 89;
					break;
				case 3:
					mask = 69;
					break;
				default:
					mask = 77;
					break;
			}
			chars[i] = (char)(chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	/**
	 * Result key holding the derived bytes plus the premaster's version numbers, or -1 for each
	 * when they were not read; getEncoded hands out copies, so callers cannot alter the stored
	 * bytes.
	 */
	static final class TlsMasterSecretKey implements TlsMasterSecret{

		private final int majorVersion;
		private final int minorVersion;
		private byte[] key;

		TlsMasterSecretKey(byte[] keyBytes, int majorVer, int minorVer){
			key = keyBytes;
			majorVersion = majorVer;
			minorVersion = minorVer;
		}

		public int getMajorVersion(){
			return majorVersion;
		}

		public int getMinorVersion(){
			return minorVersion;
		}

		@Override
		public String getAlgorithm(){
			return strings[0];
		}

		@Override
		public String getFormat(){
			return strings[1];
		}

		@Override
		public byte[] getEncoded(){
			return key.clone();
		}

		private static final String[] strings;

		static{
			String[] decoded = new String[2];
			decoded[0] = decode("");
			decoded[1] = decode("");
			strings = decoded;
		}

		// XOR-decodes an obfuscated string literal
		private static String decode(String encoded){
			// Same cycling XOR as the outer decode, but with its own five masks.
			char[] chars = encoded.toCharArray();
			for(int i = 0; i < chars.length; i++){
				int mask;
				switch(i % 5){
					case 0:
						mask = 22;
						break;
					case 1:
						mask = 32;
						break;
					case 2:
						mask = 115;
						break;
					case 3:
						mask = 34;
						break;
					default:
						mask = 4;
						break;
				}
				chars[i] = (char)(chars[i] ^ mask);
			}
			return new String(chars).intern();
		}
	}
}
