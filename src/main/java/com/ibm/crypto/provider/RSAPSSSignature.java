/*
 * Implements RSA-PSS signatures as a JCA SignatureSpi. Update calls feed the message into a
 * digest. engineSign encodes that hash into a PSS encoded message and applies the private-key RSA
 * operation. engineVerify applies the public-key operation and checks the recovered encoding
 * against the hash. Each init method records the modulus size, from which emBits and emLength are
 * derived and shared by encodeSignature and decodeSignature, and both of them hash eight zero
 * bytes, the message hash and the salt, then mask the data block through mgf1. An init method must
 * run before signing or verifying, since the sizes, padding object and key come from it.
 */
package com.ibm.crypto.provider;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;

/**
 * Holds one key at a time: initializing for verify clears the private key, and initializing for
 * sign clears the public key.
 */
public class RSAPSSSignature extends SignatureSpi {
    /**
     * Set from JCAUtil in engineInitVerify and the one-argument engineInitSign; encodeSignature
     * draws the salt bytes from it.
     */
    protected SecureRandom secureRandom;
    /**
     * Bit length of the current key's modulus; engineVerify turns it into the expected signature
     * size as (bits + 7) / 8 bytes.
     */
    double modulusBits = 0;
    /**
     * Bytes needed to hold emBits, e.g. a 2048-bit modulus gives emBits 2047 and emLength
     * ceil(2047 / 8) = 256.
     */
    private int emLength;
    /**
     * Modulus bits minus one, so the encoded message as an integer stays below the modulus.
     */
    private double emBits;
    
    // message digest
    private MessageDigest digest;
    /**
     * Replaced by a fresh instance on each mgf1 call, using the MGF1 digest named in paramSpec.
     */
    private MessageDigest mgfDigest;
    // flag indicating whether the digest is reset
    private boolean digestReset;
    
    /**
     * Built with PAD_NONE for the key's byte length; only engineVerify uses it, to unpad the raw
     * RSA result.
     */
    private RSAPadding padding;
    
    // private and public key
    private RSAPrivateKey privateKey;
    private RSAPublicKey publicKey;
    
    /**
     * Supplies the digest name, MGF name and parameters, and salt length; the salt length drives
     * the size checks in encodeSignature and decodeSignature.
     */
    PSSParameterSpec paramSpec = PSSParameterSpec.DEFAULT;
    
    
    /**
     * A digest the platform cannot supply is reported as a ProviderException, since this
     * constructor cannot throw checked exceptions.
     */
    RSAPSSSignature(PSSParameterSpec pss) {
        this.paramSpec = pss;
        try {
            digest = MessageDigest.getInstance(pss.getDigestAlgorithm());
        } catch (NoSuchAlgorithmException e) {
            throw new ProviderException(e);
        }
        digestReset = true;
    }
    
    public RSAPSSSignature() {
        // Default parameters: MGF1 with SHA-1, a 20-byte salt and trailer field 1, with the digest
        // and MGF names taken from the strings table.
        this(new PSSParameterSpec(strings[2], strings[1], MGF1ParameterSpec.SHA1, 20, 1));
    }
    
    // converts the public key and sets up the encoded message sizes
    @Override
    protected void engineInitVerify(PublicKey verificationKey)
            throws InvalidKeyException {
        
        // Converts any RSA public key into this provider's form, or throws InvalidKeyException.
        RSAPublicKey pk = (RSAPublicKey) RSAKeyFactory.toRSAKey(verificationKey);
        this.privateKey = null;
        this.publicKey = pk;
        secureRandom = JCAUtil.getSecureRandom();
        this.modulusBits = pk.getModulus().bitLength();
        // Same size derivation as engineInitSign, e.g. a 2049-bit modulus gives emBits 2048 and
        // emLength 256.
        emBits = modulusBits - 1;
        emLength = (int) Math.ceil(emBits / 8);
        initWithKey(pk, secureRandom);
    }
    
    
    @Override
    protected void engineInitSign(PrivateKey signingKey)
            throws InvalidKeyException {
        
        // Stores the random source in the field first, because encodeSignature reads salt from the
        // field and not from the padding object.
        secureRandom = JCAUtil.getSecureRandom();
        engineInitSign(signingKey, secureRandom);
    }
    
    // verify the validity of the signing key
    @Override
    protected void engineInitSign(PrivateKey signingKey, SecureRandom sr)
            throws InvalidKeyException {
        
        // Computes the same sizes as engineInitVerify but keeps only the private key.
        RSAPrivateKey rkey = (RSAPrivateKey) RSAKeyFactory.toRSAKey(signingKey);
        this.modulusBits = rkey.getModulus().bitLength();
        emBits = modulusBits - 1;
        emLength = (int) Math.ceil(emBits / 8);
        this.privateKey = rkey;
        this.publicKey = null;
        initWithKey(rkey, sr);
    }
    
    private void initWithKey(java.security.interfaces.RSAKey key,
            SecureRandom sr) throws InvalidKeyException {
        // Byte length of the modulus, which sizes the padding object.
        int length = RSACore.getByteLength(key);
        try {
            padding = RSAPadding.getInstance(RSAPadding.PAD_NONE, length, sr);
        } catch (InvalidAlgorithmParameterException iape) {
            throw new InvalidKeyException(iape.getMessage());
        }
        // Discards any data fed in under a previous key.
        resetDigest();
    }
    
    // calls digest.reset() setting digestReset flag.
    private void resetDigest() {
        digest.reset();
        digestReset = true;
    }
    
    // calls digest.digest() setting digestReset flag.
    private byte[] finishDigest() {
        // MessageDigest.digest also resets the digest, so the next message starts clean.
        digestReset = true;
        return digest.digest();
    }
    
    @Override
    protected void engineUpdate(byte b) throws SignatureException {
        digest.update(b);
        digestReset = false;
    }
    
    @Override
    protected void engineUpdate(byte[] b, int off, int len)
            throws SignatureException {
        digest.update(b, off, len);
        digestReset = false;
    }
    
    @Override
    protected void engineUpdate(ByteBuffer byteBuffer) {
        digest.update(byteBuffer);
        digestReset = false;
    }
    
    @Override
    protected byte[] engineSign() throws SignatureException {
        // Finishes the hash of everything passed to engineUpdate since the last init, sign or
        // verify.
        byte[] mHash = finishDigest();
        
        try {
            
            byte[] EM = encodeSignature(mHash);
            
            // Raw private-key RSA operation on the emLength-byte encoded message.
            return RSACore.rsa(EM, this.privateKey);
        } catch (GeneralSecurityException e) {
            // Wraps key, parameter and padding failures from encoding as a SignatureException.
            throw new SignatureException(strings[0], e);
        }
        
    }
    
    @Override
    protected boolean engineVerify(byte[] signature) throws SignatureException {
        byte[] em;
        // The digest is finished before the length checks, so the message data is consumed even
        // when the signature is rejected.
        byte[] mHash = finishDigest();
        // The signature must have exactly as many bytes as the modulus, e.g. 256 for a 2048-bit
        // key.
        if (signature.length != RSACore.getByteLength(publicKey)) {
            throw new SignatureException(strings[11] + signature.length
                    + strings[12] + RSACore.getByteLength(publicKey));
        }
        // Repeats the size check using the stored modulusBits, rounding up to whole bytes.
        int size2 = (int) modulusBits;
        size2 = (size2 + 7) / 8; /* size is eLength */
        if (signature.length != size2) {
            throw new SignatureException(strings[11] + signature.length
                    + strings[12] + RSACore.getByteLength(publicKey));
        }
        try {
            // Public-key RSA operation recovers the encoded message, then the padding object
            // strips it to its value bytes.
            byte[] signatureBuffer = RSACore.rsa(signature, publicKey);
            em = padding.unpad(signatureBuffer);
            
            // A recovered value longer than emLength cannot be a valid encoding, so verification
            // fails quietly.
            if (em.length > emLength) {
                return false;
            }
            // Shorter values lost leading zero bytes; restoring them lets decodeSignature use
            // fixed offsets from the end.
            if (em.length < emLength) {
                /* left-pad the encoded message with zeros */
                byte[] tmp = new byte[emLength];
                System.arraycopy(em, 0, tmp, emLength - em.length, em.length);
                em = tmp;
            }
            return decodeSignature(em, mHash);
        } catch (BadPaddingException bpe) {
            // occurs if the app has used the wrong RSA public key
            // or if sig bytes have been tampered with
            return false;
        } catch (InvalidKeyException ike) {
            // Key and parameter problems are errors in setup rather than a bad signature, so they
            // are thrown instead of returning false.
            throw new SignatureException(ike.getMessage(), ike);
        } catch (InvalidAlgorithmParameterException iape) {
            throw new SignatureException(iape.getMessage(), iape);
        } catch (IOException e) {
            throw new SignatureException(strings[10], e);
        }
    }
    
    @Override
    @Deprecated
    protected void engineSetParameter(String param, Object value)
            throws InvalidParameterException {
        // The string-based parameter API is not supported; engineSetParameter with a
        // PSSParameterSpec is the supported path.
        throw new UnsupportedOperationException(strings[8]);
    }
    
    @Override
    @Deprecated
    protected Object engineGetParameter(String param)
            throws InvalidParameterException {
        throw new UnsupportedOperationException(strings[9]);
    }
    
    @Override
    protected void engineSetParameter(AlgorithmParameterSpec params)
            throws InvalidAlgorithmParameterException {
        
        // Rejects null and every spec type other than PSSParameterSpec.
        if (!(params instanceof PSSParameterSpec)) {
            throw new InvalidAlgorithmParameterException();
        }
        try {
            // The digest is swapped before paramSpec changes, so an unknown digest name leaves
            // both unchanged; the salt size is only checked later, at sign or verify time.
            digest = MessageDigest.getInstance(((PSSParameterSpec) params).getDigestAlgorithm());
        } catch (NoSuchAlgorithmException e) {
            throw new InvalidAlgorithmParameterException(e);
        }
        paramSpec = (PSSParameterSpec) params;
        
    }
    
    
    
    /**
     * Main Signature operation
     * 
     * @param mHash message hash
     * @return Encoded signature
     * @throws InvalidKeyException
     * @throws InvalidAlgorithmParameterException
     * @throws BadPaddingException
     */
    public byte[] encodeSignature(byte[] mHash) throws InvalidKeyException,
    InvalidAlgorithmParameterException, BadPaddingException {
        
        // The encoding needs room for the hash, the salt, the 0x01 separator and the 0xBC trailer,
        // e.g. SHA-256 with a 32-byte salt needs emLength of at least 66.
        if (emLength < mHash.length + paramSpec.getSaltLength() + 2) {
            throw new InvalidKeyException(strings[3]);
        }
        
        // The salt is fresh random bytes on each call, so signing the same message twice gives
        // different signatures.
        byte[] salt = new byte[paramSpec.getSaltLength()];
        secureRandom.nextBytes(salt);
        
        byte[] m2 = new byte[8];
        m2[0] = 0;
        m2[1] = 0;
        m2[2] = 0;
        m2[3] = 0;
        m2[4] = 0;
        m2[5] = 0;
        m2[6] = 0;
        m2[7] = 0;
        
        // Bytes 0 to 7 keep Java's default zero value, forming the eight-zero prefix; the message
        // hash and salt follow.
        byte[] m3 = new byte[m2.length + mHash.length + salt.length];
        
        System.arraycopy(mHash, 0, m3, m2.length, mHash.length);
        System.arraycopy(salt, 0, m3, m2.length + mHash.length, salt.length);
        
        // Resetting here is needed because the same digest object also hashes the message between
        // signatures.
        digest.reset();
        digest.update(m3);
        byte[] h = digest.digest();
        
        // Zero padding length, e.g. 256 - 32 - 32 - 2 = 190 for emLength 256, a 32-byte hash and a
        // 32-byte salt.
        byte[] PS = new byte[emLength - h.length - salt.length - 2];
        int i = 0;
        for (i = 0; i < PS.length; i++) {
            PS[i] = (byte) (0x00);
        }
        
        // Data block DB is the padding, a 0x01 byte and the salt, e.g. 190 + 1 + 32 = 223 bytes.
        byte[] DB = new byte[emLength - h.length - 1];
        if (PS.length > 0) {
            System.arraycopy(PS, 0, DB, 0, PS.length);
        }
        
        // After the loop, i equals PS.length, so 0x01 lands just past the padding and the salt
        // follows it.
        DB[i++] = (byte) (0x01);
        
        System.arraycopy(salt, 0, DB, i, salt.length);
        
        // The mask length equals the DB length, so every DB byte is masked.
        byte[] dbMask = mgf1(h, new byte[PS.length + 1 + salt.length].length);
        
        
        byte[] maskedDB = new byte[PS.length + 1 + salt.length];
        i = 0;
        for (byte b : dbMask) {
            // The left index is evaluated before DB[i++], so both arrays use the same position
            // before i advances.
            maskedDB[i] = (byte) (b ^ DB[i++]);
        }
        
        // Count of unused high bits in the first byte, e.g. 8 * 256 - 2047 = 1, which keeps mask
        // 0xFF >>> 1 = 0x7F.
        int bits = (8 * emLength) - ((int) emBits);
        
        if (bits > 0x00) {
            //AND operation
            maskedDB[0] = (byte) (maskedDB[0] & (byte) (0xFF >>> bits));
        }
        
        // Layout is maskedDB, then the hash h, then the 0xBC trailer, e.g. 223 + 32 + 1 = 256
        // bytes.
        byte[] EM = new byte[emLength];
        System.arraycopy(maskedDB, 0, EM, 0, maskedDB.length);
        
        System.arraycopy(h, 0, EM, maskedDB.length, h.length);
        EM[maskedDB.length + h.length] = (byte) (0xBC);
        return EM;
        
    }
    
    /**
     * Reverses encodeSignature on a left-padded, emLength-byte em and returns whether its hash
     * matches one recomputed from mHash and the recovered salt.
     */
    public boolean decodeSignature(byte[] em, byte[] mHash)
            throws IOException, SignatureException, InvalidKeyException,
            InvalidAlgorithmParameterException, BadPaddingException {
        
        // Same minimum-size rule as encodeSignature, but reported as bad padding so engineVerify
        // returns false.
        if (emLength < mHash.length + 2 + paramSpec.getSaltLength()) {
            throw new BadPaddingException(strings[19]);
            
        }
        // the trailer byte must be 0xBC
        int b = (em[emLength - 1] & 0xff) ^ 0xbc;
        // A nonzero result means the last byte was not 0xBC.
        if (b != 0) {
            throw new BadPaddingException(strings[19]);
        }
        
        // Splits em using the message hash length as the hash length, e.g. 223 bytes of maskedDB
        // and 32 bytes of h for emLength 256.
        byte[] maskedDB = Arrays.copyOfRange(em, 0, emLength - mHash.length - 1);
        byte[] h = Arrays.copyOfRange(em, maskedDB.length, emLength - 1);
        
        int zbits = (8 * emLength) - ((int) emBits);
        
        
        // For zbits 1, shift is 7 and (byte) (0xFF << 7) is 0x80, so a set top bit in maskedDB[0]
        // is rejected.
        int shift = 8 - zbits;
        if (shift > 0 && (maskedDB[0] & (byte) (0xFF << shift)) != 0) {
            throw new SignatureException(strings[18]);
        }
        
        // Regenerates the same mask as encoding, since it is seeded by the same h and sized to the
        // DB length.
        byte[] dbMask = mgf1(h, new byte[emLength - h.length - 1].length);
        
        int i = 0;
        byte[] DB = new byte[dbMask.length];
        for (byte b2 : dbMask) {
            // Same index order as in encodeSignature: maskedDB[i++] is read at i before i
            // advances, after DB[i] is chosen.
            DB[i] = (byte) (b2 ^ maskedDB[i++]);
        }
        
        
        // Clears the unused high bits so a byte that passed the check above compares cleanly
        // against the expected zero padding.
        int bits = (8 * emLength) - ((int) emBits);
        if (bits > 0x00) {
            //AND operation
            DB[0] = (byte) (DB[0] & (byte) (0xFF >>> bits));
        }
        
        // Check that the padding string PS does not contain any nonzero octets.
        int psL = emLength - h.length - paramSpec.getSaltLength() - 2;
        if (psL > 0) {
            for (i = 0; i < psL; i++) {
                if (DB[i] != 0x00) {
                    throw new BadPaddingException(strings[18]);
                }
            }
        }
        // The byte right after the zero padding must be the 0x01 separator.
        if (DB[psL] != 0x01) {
            throw new BadPaddingException(strings[18]);
        }
        
        // Everything after the separator is taken as the salt.
        byte[] salt = Arrays.copyOfRange(DB, psL + 1, DB.length);
        
        
        byte[] m2 = new byte[8];
        m2[0] = 0;
        m2[1] = 0;
        m2[2] = 0;
        m2[3] = 0;
        m2[4] = 0;
        m2[5] = 0;
        m2[6] = 0;
        m2[7] = 0;
        
        byte[] m3 = new byte[m2.length + mHash.length + salt.length];
        
        System.arraycopy(m2, 0, m3, 0, m2.length);
        System.arraycopy(mHash, 0, m3, m2.length, mHash.length);
        System.arraycopy(salt, 0, m3, m2.length + mHash.length, salt.length);
        
        digest.reset();
        digest.update(m3);
        byte[] h2 = digest.digest();
        
        // The signature is valid only if the recomputed hash equals the h carried in the encoding.
        return Arrays.equals(h, h2);
        
    }
    
    /**
     * MGF1 Mask Generation Function based on a hash function
     */
    private byte[] mgf1(byte[] mgfSeed, int maskLen)
            throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException {
        
        // Produces maskLen bytes by hashing the seed followed by a four-byte counter, taking
        // blocks in counter order.
        String digestAlgo = paramSpec.getDigestAlgorithm();
        String mgfAlgo = paramSpec.getMGFAlgorithm();
        String mgfDigestAlgo = null;
        
        // Only the MGF name that matches strings[1], ignoring case, is accepted; it is the same
        // name the default constructor passes.
        if (!mgfAlgo.equalsIgnoreCase(strings[1])) {
            throw new InvalidAlgorithmParameterException(strings[5] + mgfAlgo);
        }
        
        // Without MGF parameters, the MGF uses the signature's own digest; otherwise it uses the
        // digest named in the MGF1ParameterSpec.
        if (paramSpec.getMGFParameters() == null) {
            mgfDigestAlgo = digestAlgo;
        } else {
            mgfDigestAlgo = ((MGF1ParameterSpec) paramSpec.getMGFParameters()).getDigestAlgorithm();
        }
        
        try {
            mgfDigest = MessageDigest.getInstance(mgfDigestAlgo);
        } catch (NoSuchAlgorithmException e) {
            throw new InvalidKeyException(strings[4] + digestAlgo + strings[6], e);
        }
        
        byte mask[] = new byte[maskLen];
        
        int mgfHLen = mgfDigest.getDigestLength();
        
        // Number of hash blocks, rounded up, e.g. maskLen 223 with 32-byte hashes gives 6 full
        // blocks plus 1, so 7.
        int n = maskLen / mgfHLen;
        if (maskLen % mgfHLen > 0) {
            n = n + 1;
        }
        
        byte[] buffer = new byte[4];
        
        byte[] tmp = new byte[mgfDigest.getDigestLength()];
        
        for (int i = 0; i < n; i++) {
            
            // The counter is written as a big-endian 32-bit value, e.g. block 1 gives 00 00 00 01.
            buffer[0] = (byte) (i >>> 24);
            buffer[1] = (byte) (i >>> 16);
            buffer[2] = (byte) (i >>> 8);
            buffer[3] = (byte) i;
            
            mgfDigest.update(mgfSeed, 0, mgfSeed.length);
            
            mgfDigest.update(buffer);
            
            try {
                // Writing the output also resets mgfDigest, so each block hashes only the seed and
                // its own counter.
                mgfDigest.digest(tmp, 0, tmp.length);
            } catch (DigestException e) {
                throw new BadPaddingException(e.toString());
            }
            
            for (int j = 0; j < tmp.length; j++) {
                // The last block is cut short, e.g. block 6 of a 223-byte mask copies only 31 of
                // its 32 bytes.
                if ((i * mgfHLen + j) >= maskLen) {
                    break;
                }
                mask[i * mgfHLen + j] = tmp[j];
            }
            
        }
        return mask;
    }
    
    @Override
    protected AlgorithmParameters engineGetParameters() throws InvalidParameterException {
        
        AlgorithmParameters ap = null;
        
        // Returns null rather than an empty parameters object when no spec is set.
        if (paramSpec == null) {
            return null;
        }
        
        try {
            // Builds parameters from the provider and algorithm names in the strings table;
            // failures surface as unchecked RuntimeExceptions.
            ap = AlgorithmParameters.getInstance(strings[17], strings[13]);
        } catch (NoSuchAlgorithmException ae) {
            ae.printStackTrace();
            throw new RuntimeException(strings[15] + ae.getMessage());
        } catch (NoSuchProviderException pe) {
            throw new RuntimeException(strings[14]);
        }
        
        try {
            ap.init(paramSpec);
        } catch (InvalidParameterSpecException e) {
            e.printStackTrace();
            throw new RuntimeException(strings[16] + e.getMessage());
            
        }
        
        return ap;
    }
    
    /**
     * Writes each byte as two characters from the strings[7] alphabet, high nibble first, e.g.
     * three bytes give six characters.
     */
    String toHex(byte a[]) {
        String chars = strings[7];
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < a.length; i++) {
            buf.append(chars.charAt((a[i] & 0xf0) >> 4));
            buf.append(chars.charAt((a[i] & 0x0f) >> 0));
        }
        return buf.toString();
    }
    
    private static final String[] strings;
    
    static {
        // Each table entry is decoded once, at class load time, before any constructor runs.
        String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            strings[n] = decode(encoded[n]);
        }
    }
    
    // XORs each char with a repeating five-value key
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 31;
                    break;
                case 1:
                    key = 48;
                    break;
                case 2:
                    key = 109;
                    break;
                case 3:
                    key = 24;
                    break;
                default:
                    key = 78;
                    break;
            }
            // XOR with the same key restores the input, so decode is its own inverse.
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning returns the shared canonical instance of each decoded string.
        return new String(chars).intern();
    }
}
