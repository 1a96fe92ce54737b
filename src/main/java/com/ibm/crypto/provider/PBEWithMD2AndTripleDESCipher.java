/*
 * Implements a password-based cipher service provider. A password key, an 8-byte salt and an
 * iteration count are run through a message digest to derive a 24-byte triple-DES key and an IV,
 * and all encryption work is then handed to an inner DESedeCipher. The three engineInit overloads
 * all funnel into the AlgorithmParameterSpec one, which sets the shared salt and iterationCount
 * fields that engineGetParameters later reports. Update, doFinal, block size, output size and IV
 * calls pass straight to the inner cipher, so engineInit must run before them. Algorithm names and
 * messages come from a string table filled by the static initializer.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

final public class PBEWithMD2AndTripleDESCipher extends CipherSpi
{
	/**
	 * Inner cipher that does all the block work; its mode and padding are fixed in the
	 * constructor, and each engineInit keys it anew.
	 */
	protected DESedeCipher cipher;
	/**
	 * Eight-byte salt chosen or accepted by the last engineInit; it stays null until then, which
	 * makes engineGetParameters return null.
	 */
	protected byte[] salt;
	/**
	 * Digest rounds per key half; an init with null parameters keeps the current value, which is
	 * 10 unless an earlier PBEParameterSpec changed it.
	 */
	protected int iterationCount = 10;

	public PBEWithMD2AndTripleDESCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
		// Construction fails with a SecurityException unless the provider's class check accepts
		// this class.
		if (!IBMJCE.verifyClass(getClass())) {
			throw new SecurityException(encodedStrings[7]);
		}
		this.cipher = new DESedeCipher();
		// The inner cipher's mode and padding use the same table entries that engineSetMode and
		// engineSetPadding accept, so those setters can only confirm this choice.
		this.cipher.engineSetMode(encodedStrings[5]);
		this.cipher.engineSetPadding(encodedStrings[0]);
	}
	
	final protected void engineSetMode(String modeName) throws NoSuchAlgorithmException{
		// Null or the one fixed mode name, compared ignoring case, is accepted and changes
		// nothing; any other name is rejected.
		if (modeName == null || modeName.equalsIgnoreCase(encodedStrings[5])) {
			return;
		}
		throw new NoSuchAlgorithmException(encodedStrings[4] + modeName);
	}
	
	final protected void engineSetPadding(String paddingName) throws NoSuchPaddingException{
		// As with the mode, only null or the fixed padding name passes, and nothing is changed
		// either way.
		if (paddingName == null || paddingName.equalsIgnoreCase(encodedStrings[0])) {
			return;
		}
		throw new NoSuchPaddingException(encodedStrings[1] + paddingName);
	}
	
	final protected int engineGetBlockSize(){
		return this.cipher.engineGetBlockSize();
	}
	
	final protected int engineGetOutputSize(int inputLength){
		return this.cipher.engineGetOutputSize(inputLength);
	}
	
	final protected byte[] engineGetIV(){
		return this.cipher.engineGetIV();
	}
	
	final protected AlgorithmParameters engineGetParameters() {
		PBEParameterSpec pbeParams = null;
		AlgorithmParameters params = null;
		
		// A null salt means no engineInit has run yet, so there are no parameters to report.
		if (this.salt == null) {
			return null;
		}
		
		pbeParams = new PBEParameterSpec(this.salt, this.iterationCount);
		
		try {
			String algName = encodedStrings[14];
			// The parameters object is looked up by algorithm and provider names from the table;
			// each lookup failure becomes an unchecked RuntimeException.
			params = AlgorithmParameters.getInstance(algName, encodedStrings[8]);
			params.init(pbeParams);
		} 
		catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(encodedStrings[15]);
		}
		catch (InvalidParameterSpecException e) {
			throw new RuntimeException(pbeParams.getClass() + encodedStrings[16]);
		}
		catch (NoSuchProviderException e) {
			throw new RuntimeException(encodedStrings[17]);
		}
		
		return params;
	}
	
	final protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		try {
			// Decryption and unwrapping need the original salt and count, which this overload
			// cannot supply, so they are refused here; other modes go on with a freshly generated
			// salt.
			if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
				throw new InvalidKeyException(encodedStrings[2]);
			} 
			else {
				this.engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
			}
		} 
		catch (InvalidAlgorithmParameterException e) {
			// With null parameters in these modes, the four-argument init raises none of its
			// parameter errors, so this catch only satisfies the checked signature.
			throw new RuntimeException(e.getMessage());
		}
	}
	
	final protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) 
	throws InvalidKeyException, InvalidAlgorithmParameterException {
		byte[] passwordBytes = null;
		byte[] key0 = null;
		byte[] tempBuf = null;
		IvParameterSpec iv = null;
		DESedeKey desKey = null;
		
		// Decrypting or unwrapping without parameters is refused, since a random salt would derive
		// a key unrelated to the one used for encryption.
		if ((opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) && params == null) {
			throw new InvalidAlgorithmParameterException(encodedStrings[2]);
		}
		
		try {
			// The key's algorithm name, upper-cased, must start with the table entry; the key's
			// encoded bytes then serve as the password.
			if (key == null || !key.getAlgorithm().toUpperCase().startsWith(encodedStrings[9])) {
				throw new InvalidKeyException(encodedStrings[12]);
			}
			passwordBytes = key.getEncoded();
			if (params == null) {
				// With no parameters, a new 8-byte salt is drawn from the caller's SecureRandom,
				// and iterationCount keeps its current value.
				this.salt = new byte[8];
				random.nextBytes(this.salt);
			} 
			else if (params instanceof PBEParameterSpec) {
				this.salt = ((PBEParameterSpec) params).getSalt();
				// The salt must be exactly 8 bytes because it is split into two 4-byte halves
				// below.
				if (this.salt.length != 8) {
					throw new InvalidAlgorithmParameterException(encodedStrings[13]);
				}
				this.iterationCount = ((PBEParameterSpec) params).getIterationCount();
			} 
			else {
				throw new InvalidAlgorithmParameterException(encodedStrings[10]);
			}
			MessageDigest md = MessageDigest.getInstance(encodedStrings[11], encodedStrings[8]);
			// Test for bad/weak salts
            	    int i = 0;
	            // Counts how many of the first four salt bytes equal the byte four places later; i
	            // reaches 4 only when both halves are identical, which would make the two
	            // derivation passes below produce the same digest.
	            while (i < 4 && this.salt[i] == this.salt[i + 4]) {
        	        i++;
            	    }
	            if (i == 4) {
        	        for (int k = 0; k < 2; k++) {
                	    byte tmp = this.salt[k];
	                    this.salt[k] = this.salt[3 - k];
        	            this.salt[2] = tmp;
                	}
            }
            // There is one pass per 4-byte salt half. Each pass starts from its half and, for
            // iterationCount rounds, digests the previous value followed by the password. digest()
            // resets md, so each round hashes only the previous result and the password.
            for (int j = 0; j < 2; j++) {
                tempBuf = new byte[this.salt.length / 2];
                System.arraycopy(this.salt, j * (this.salt.length / 2), tempBuf, 0, tempBuf.length);
                for (int k = 0; k < this.iterationCount; k++) {
                    md.update(tempBuf);
                    md.update(passwordBytes);
		    tempBuf = md.digest();
                }
                // The first pass's final digest fills key0 from offset 0; with a 16-byte digest,
                // that is key0[0..15].
                if (j == 0) {
                    key0 = new byte[24];
                    System.arraycopy(tempBuf, 0, key0, 0, tempBuf.length);
                }
		else {
                    // The second pass supplies the rest: its first half fills key0 after the first
                    // digest, and its second half becomes the IV. With a 16-byte digest, that adds
                    // 8 key bytes (16 + 8 = 24) and gives an 8-byte IV.
                    System.arraycopy(tempBuf, 0, key0, tempBuf.length, tempBuf.length / 2);
                    iv = new IvParameterSpec(tempBuf, tempBuf.length / 2, tempBuf.length / 2);
                }
		}
		    // The password copy is cleared once the key material is built.
		    java.util.Arrays.fill(passwordBytes, (byte) 0);
		    desKey = new DESedeKey(key0);
		    // The inner cipher is keyed with the derived key and IV in the requested mode; every
		    // later update and doFinal relies on this.
		    this.cipher.engineInit(opmode, desKey, iv, random);
		} 
		catch (NoSuchAlgorithmException e) {
	 	  throw new RuntimeException(e.getMessage());
		}
		catch (NoSuchProviderException e) {
			throw new RuntimeException(e.getMessage());
		}
	}
	
	final protected void engineInit(int opmode, Key key, AlgorithmParameters prms, SecureRandom random) 
	throws InvalidKeyException, InvalidAlgorithmParameterException {
		PBEParameterSpec params = null;
		if (prms != null) {
			try {
				// The parameters are converted to a PBEParameterSpec; a null object is passed on
				// as null, so it follows the same fresh-salt or refusal rules.
				params = prms.getParameterSpec(PBEParameterSpec.class);
			} 
			catch (InvalidParameterSpecException e) {
				throw new InvalidAlgorithmParameterException(encodedStrings[3]);
			}
		}
		this.engineInit(opmode, key, params, random);
	}
	
	final protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLength) {
		// The update and doFinal variants forward unchanged to the inner cipher, which holds all
		// buffering and padding state.
		return this.cipher.engineUpdate( input, inputOffset, inputLength);
	}
	
	final protected int engineUpdate(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) 
	throws ShortBufferException {
		return this.cipher.engineUpdate(input, inputOffset, inputLength, output, outputOffset);
	}
	
	final protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLength) 
	throws IllegalBlockSizeException, BadPaddingException {
		return this.cipher.engineDoFinal(input, inputOffset, inputLength);
	}
	
	final protected int engineDoFinal(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) 
	throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		return this.cipher.engineDoFinal(input, inputOffset, inputLength, output, outputOffset);
	}
	
	final protected int engineGetKeySize(Key key) throws InvalidKeyException {
		// Reports a fixed 168 whatever key is passed.
		return 168;
	}
	
	final protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
		byte[] result = null;
		try {
			byte[] encodedKey = key.getEncoded();
			// A key with no encoding cannot be wrapped; otherwise its encoded bytes are encrypted
			// in a single doFinal call.
			if (encodedKey == null || encodedKey.length == 0) {
				throw new InvalidKeyException(encodedStrings[6]);
			}
			result = this.engineDoFinal(encodedKey, 0, encodedKey.length);
		} 
		catch (BadPaddingException e) {
			// ignored; the result stays null
		}
		return result;
	}
	
	final protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) 
	throws InvalidKeyException, NoSuchAlgorithmException {
		byte[] encodedKey = null;
		Key result = null;
		
		try {
			// Padding or block-size failures while decrypting are both reported as an invalid key.
			encodedKey = this.engineDoFinal(wrappedKey, 0, wrappedKey.length);
		} 
		catch (BadPaddingException e) {
			throw new InvalidKeyException();
		} 
		catch (IllegalBlockSizeException e) {
			throw new InvalidKeyException();
		}
		
		// The decrypted bytes are rebuilt into a key of the requested type and algorithm; any
		// other type value leaves result null.
		switch (wrappedKeyType) {
			case Cipher.PUBLIC_KEY : {
				result = ConstructKeys.loadPublicKey(encodedKey, wrappedKeyAlgorithm);
			}
			break;
			case Cipher.PRIVATE_KEY : {
				result = ConstructKeys.loadPrivateKey(encodedKey, wrappedKeyAlgorithm);
			}
			break;
			case Cipher.SECRET_KEY : {
				result = ConstructKeys.createSecretKey(encodedKey, wrappedKeyAlgorithm);
			}
			break;
		}
		
		return result;
	}
	
	/**
	 * Table of algorithm names, the provider name and messages, indexed by the constants used
	 * above; it is filled once by the static initializer.
	 */
	private static final String[] encodedStrings;

    	static {
        // Eighteen slots, indices 0 to 17, all filled before the loop exits.
        String[] decoded = new String[18];
        int slot = 0;
        int state = -1;
	String source = "";
        decode:
        do {
            char[] ca = source.toCharArray();
            int capacity = ca.length;
            int position = 0;

            // each character is XOR-ed with a five-byte repeating mask
            for ( ; capacity > position; ++position) {
                // position % 5 picks the mask; for example, position 7 gives 7 % 5 = 2, which
                // selects 72.
                int mod = position % 5;
                char current = ca[position];
                int mask;
                switch (mod) {
                    case 0:
                        mask = 88;
                        break;
                    case 1:
                        mask = 31;
                        break;
                    case 2:
                        mask = 72;
                        break;
                    case 3:
                        mask = 21;
                        break;
                    default:
                        mask = 37;
                        break;
                }
                current = (char) (current ^ mask);
                ca[position] = current;
            }
            // Interned so that equal strings share one instance.
            String plain = new String(ca).intern();
            // Each result is stored and the state advances. Starting at state -1, the default case
            // fills slot 0; then state 0 fills slot 1, and each state n fills slot n + 1, until
            // state 16 fills slot 17 and leaves the loop.
            switch (state) {
                case 0:
                    decoded[slot] = plain;
                    slot = 2;
                    source = "";
                    state = 1;
                    break;
                case 1:
                    decoded[slot] = plain;
                    slot = 3;
                    source = "";
                    state = 2;
                    break;
                case 2:
                    decoded[slot] = plain;
                    slot = 4;
                    source = "";
                    state = 3;
                    break;
                case 3:
                    decoded[slot] = plain;
                    slot = 5;
                    source = "";
                    state = 4;
                    break;
                case 4:
                    decoded[slot] = plain;
                    slot = 6;
                    source = "";
                    state = 5;
                    break;
                case 5:
                    decoded[slot] = plain;
                    slot = 7;
                    source = "";
                    state = 6;
                    break;
                case 6:
                    decoded[slot] = plain;
                    slot = 8;
                    source = "";
                    state = 7;
                    break;
                case 7:
                    decoded[slot] = plain;
                    slot = 9;
                    source = "";
                    state = 8;
                    break;
                case 8:
                    decoded[slot] = plain;
                    slot = 10;
                    source = "";
                    state = 9;
                    break;
                case 9:
                    decoded[slot] = plain;
                    slot = 11;
                    source = "";
                    state = 10;
                    break;
                case 10:
                    decoded[slot] = plain;
                    slot = 12;
                    source = "";
                    state = 11;
                    break;
                case 11:
                    decoded[slot] = plain;
                    slot = 13;
                    source = "";
                    state = 12;
                    break;
                case 12:
                    decoded[slot] = plain;
                    slot = 14;
                    source = "";
                    state = 13;
                    break;
                case 13:
                    decoded[slot] = plain;
                    slot = 15;
                    source = "";
                    state = 14;
                    break;
                case 14:
                    decoded[slot] = plain;
                    slot = 16;
                    source = "";
                    state = 15;
                    break;
                case 15:
                    decoded[slot] = plain;
                    slot = 17;
                    source = "";
                    state = 16;
                    break;
                case 16:
                    decoded[slot] = plain;
                    break decode;
                default:
                    decoded[slot] = plain;
                    slot = 1;
                    source = "";
                    state = 0;
                    break;
            }
        } while (true);
        // The table is assigned only after all 18 slots are set, so the final static field is
        // never seen half-filled.
        encodedStrings = decoded;
    }
}
