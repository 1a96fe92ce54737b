package com.ibm.crypto.provider;

import ibm.security.internal.interfaces.TlsMasterSecret;

final class TlsMasterSecretGenerator$TlsMasterSecretKey implements TlsMasterSecret{

	private final int majorVersion;
	private final int minorVersion;
	private byte[] key;

	TlsMasterSecretGenerator$TlsMasterSecretKey(byte[] keyBytes, int majorVer, int minorVer){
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
