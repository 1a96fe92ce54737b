package com.ibm.crypto.provider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.SecureRandomSpi;

public class HASHDRBG extends SecureRandomSpi implements IHashDrbg {

    private static final long serialVersionUID = 2596920209735836086L;

    public static final int MIN_STRENGTH = 112;

    public static final int MAX_STRENGTH = 256;

    public static final int SHA1_MAX_STRENGTH = 128;

    public static final int SHA224_MAX_STRENGTH = 192;

    public static final int MIN_SEED_LENGTH = 440;
    public static final int MAX_SEED_LENGTH = 888;

    public static final String DEFAULT_DIGEST_ALG;
    public static final int DEFAULT_STRENGTH = MAX_STRENGTH;

    private static final int MIN_SEED_BYTES = MIN_SEED_LENGTH / 8;
    private static final int MAX_SEED_BYTES = MAX_SEED_LENGTH / 8;

    private static final long MAX_UNTIL_RESEED = 0x0001000000000000L;

    /**
     * The user chosen algorithm of this object. May or may not equal the underlying algorithm in the hash member.
     */
    protected String hashAlgName;
    /** the desired security strength of this object */
    protected int security_strength = 0;
    /** the security strength expressed as a number of bytes */
    protected int ss_bytes = 0;
    /**
     * The minimum number of bytes that must be in the initial_seed and the prediction resistant seeds (entropy input)
     **/
    protected int seed_byte_count;

    /** the entropy input */
    protected java.nio.ByteBuffer entropy;

    /** the actual digest algorithm currently used by this instance */
    protected java.security.MessageDigest hash;
    /**
     * The state length of the RBG is represented by seedlen. Ie the seed length (includes the key and init vector in a M block cipher)
     **/
    private int seedlen;
    /**
     * The out-block (out_len) length. (The message digest length for hashes.) Represented in bits because of convenience
     */
    private int outlenbits;
    /** internal state */
    protected byte[] V;
    /** internal state */
    protected byte[] C;

    protected long reseed_counter = 0L;

    protected java.security.SecureRandom sr;
    /**
     * True means the RBG supports full reseed. False means only partial reseeds can be done. (And full reseed is done by instantiation designated
     * as resisting.)
     **/
    protected boolean resistant;

    /** True means that {@link #init(String,int,ByteBuffer,boolean)} has been called */
    protected boolean initDone;

    private static final java.lang.String[] stringTable;
    static {
        String[] table = new String[15];
        DEFAULT_DIGEST_ALG = decode("");
        table[0] = decode("");
        table[1] = decode("");
        table[2] = decode("");
        table[3] = decode("");
        table[4] = decode("");
        table[5] = decode("");
        table[6] = decode("");
        table[7] = decode("");
        table[8] = decode("");
        table[9] = decode("");
        table[10] = decode("");
        table[11] = decode("");
        table[12] = decode("");
        table[13] = decode("");
        table[14] = decode("");
        stringTable = table;
    }

    /** Reverses the XOR masking of a stored string. */
    private static String decode(String targetString) {
        char targetChars[] = targetString.toCharArray();
        for (int index = 0; index < targetChars.length; index++) {
            int code = targetChars[index];
            switch (index % 5) {
            case 0:
                code ^= 0x55;
                break;

            case 1:
                code ^= 0xe;
                break;

            case 2:
                code ^= 0x7b;
                break;

            case 3:
                code ^= 0x7d;
                break;

            default:
                code ^= 0x12;
                break;
            }
            targetChars[index] = (char) code;
        }
        return new String(targetChars).intern();
    }

    /**
     * No-arg constructor for use as a SecureRandomSpi per the docs.
     */
    public HASHDRBG() {
        super();
    }

    /**
     * @param hashAlgName
     *            digest algorithm to use
     * @param requestedSecurityStrength
     *            requested security strength in bits
     */
    protected HASHDRBG(String hashAlgName, int requestedSecurityStrength) {
        security_strength = requestedSecurityStrength;
        if (requestedSecurityStrength < MIN_STRENGTH)
            throw new IllegalArgumentException(stringTable[5]);
        if (requestedSecurityStrength > MAX_STRENGTH)
            throw new IllegalArgumentException(stringTable[4]);
        this.hashAlgName = hashAlgName;
        try {
            hash = MessageDigest.getInstance(hashAlgName, stringTable[2]);
        } catch (Exception ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /** @see java.security.SecureRandomSpi#engineGenerateSeed(int) **/
    @Override
    protected byte[] engineGenerateSeed(int bytes) {
        byte[] seed = new byte[bytes];
        engineNextBytes(seed);
        return seed;
    }

    /** @see java.security.SecureRandomSpi#engineNextBytes(byte[]) **/
    @Override
    protected void engineNextBytes(byte[] buffer) {
        if (initDone == false) {
            // Calling setSeed(byte[]) on a fresh RBG is equivalent to an non-resisting instantiation method.
            if (hashAlgName == null)
                hashAlgName = HASHDRBG.DEFAULT_DIGEST_ALG;
            if (security_strength <= 0)
                security_strength = HASHDRBG.DEFAULT_STRENGTH;
            engineSetSeed(null);
        }
        final byte[] bytes = generate(buffer.length, false, null);
        if (bytes.length == buffer.length)
            System.arraycopy(bytes, 0, buffer, 0, bytes.length);
        else
            throw new IllegalStateException(stringTable[14]);
    }

    /** @see java.security.SecureRandomSpi#engineSetSeed(byte[]) **/
    @Override
    protected void engineSetSeed(byte[] seed) {
        if (seed == null) {
            seed = randomBytes(ss_bytes);
        }

        if (!initDone) {
            if (hashAlgName == null) {
                // maximum security strength
                init(HASHDRBG.DEFAULT_DIGEST_ALG, HASHDRBG.DEFAULT_STRENGTH, java.nio.ByteBuffer.wrap(seed), false);
            } else {
                init(hashAlgName, security_strength, ByteBuffer.wrap(seed), false);
            }
            if (seed.length < ss_bytes) {
                initDone = false;
                throw new IllegalArgumentException(stringTable[7] + ss_bytes + stringTable[6]);
            }
        } else
            entropy = java.nio.ByteBuffer.wrap(seed, 0, ss_bytes);

        if (reseed_counter < 1L) {
            byte[] myNonce = new byte[0];
            if (seed.length > ss_bytes) {
                myNonce = new byte[seed.length - ss_bytes];
                System.arraycopy(seed, ss_bytes, myNonce, 0, seed.length - ss_bytes);
            }
            instantiate(myNonce, null);
        } else {
            reseed(null);
        }
    }

    /** @see IHashDrbg#init(String,int,ByteBuffer,boolean) **/
    @Override
    public int init(String hashAlgorithm, int securityStrengthRequested, java.nio.ByteBuffer secrets, boolean supportsReseeding)
            throws IllegalArgumentException {
        if (hashAlgorithm == null || !hashAlgorithm.startsWith(stringTable[10]))
            throw new IllegalArgumentException(stringTable[9]);
        if (hashAlgName != null && !hashAlgName.equalsIgnoreCase(hashAlgorithm))
            throw new IllegalStateException(stringTable[13]);

        try {
            hash = MessageDigest.getInstance(hashAlgorithm, stringTable[2]);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }

        byte[] seed_raw = hash.digest();
        seed_byte_count = MIN_SEED_BYTES;
        seedlen = MIN_SEED_LENGTH;
        if ((seed_raw == null) || (seed_raw.length < 20))
            throw new IllegalArgumentException(stringTable[11]);
        outlenbits = seed_raw.length << 3;

        ss_bytes = securityStrengthRequested >> 3;
        if ((ss_bytes << 3) != securityStrengthRequested)
            throw new IllegalArgumentException(stringTable[12]);

        // Convert the security strength requested to the next higher lower approved value.
        // Check for a valid value for this configuration.
        if (securityStrengthRequested <= MIN_STRENGTH) {
            // assumes at least sha-1 hash lengths
            security_strength = MIN_STRENGTH;
        } else if (seed_raw.length == 20) { // SHA-1
            if (securityStrengthRequested > SHA1_MAX_STRENGTH)
                throw new IllegalArgumentException(stringTable[11]);
            security_strength = SHA1_MAX_STRENGTH;
        } else if (seed_raw.length == 28) {
            if (securityStrengthRequested > SHA224_MAX_STRENGTH)
                throw new IllegalArgumentException(stringTable[11]);
            if (securityStrengthRequested > MIN_STRENGTH && securityStrengthRequested <= SHA1_MAX_STRENGTH) {
                security_strength = SHA1_MAX_STRENGTH;
            } else if (securityStrengthRequested > SHA1_MAX_STRENGTH && securityStrengthRequested <= SHA224_MAX_STRENGTH) {
                security_strength = SHA224_MAX_STRENGTH;
            }
        } else {
            // sha-256 or bigger
            if (seed_raw.length > 32) {
                seed_byte_count = MAX_SEED_BYTES;
                seedlen = MAX_SEED_LENGTH;
            }
            if (securityStrengthRequested > MAX_STRENGTH)
                throw new IllegalArgumentException(stringTable[11]);
            if (securityStrengthRequested > MIN_STRENGTH && securityStrengthRequested <= SHA1_MAX_STRENGTH) {
                security_strength = SHA1_MAX_STRENGTH;
            } else if (securityStrengthRequested > SHA1_MAX_STRENGTH && securityStrengthRequested <= SHA224_MAX_STRENGTH) {
                security_strength = SHA224_MAX_STRENGTH;
            } else if (securityStrengthRequested > SHA224_MAX_STRENGTH && securityStrengthRequested <= MAX_STRENGTH) {
                security_strength = MAX_STRENGTH;
            }
        }
        entropy = secrets;
        resistant = supportsReseeding;
        initDone = true;
        return security_strength;
    }

    /** @see IHashDrbg#instantiate(byte[],byte[]) **/
    @Override
    public void instantiate(byte[] nonce, byte[] personalization_string) {
        int ps_len = 0;
        int nonce_len = 0;
        if (personalization_string != null)
            ps_len = personalization_string.length;

        if (nonce != null)
            nonce_len = nonce.length;

        // The user nonce follows the entropy immediately without delimiters.
        byte[] entropy2 = null;
        if (entropy != null && entropy.remaining() != 0) {
            entropy2 = new byte[ss_bytes];
            try {
                entropy.get(entropy2);
            } catch (Exception e) {
                throw new IllegalStateException(stringTable[3], e);
            }
        } else {
            entropy2 = randomBytes(0);
        }

        byte[] seed_material = new byte[entropy2.length + nonce_len + ps_len];
        System.arraycopy(entropy2, 0, seed_material, 0, entropy2.length);
        if (nonce_len > 0) {
            System.arraycopy(nonce, 0, seed_material, entropy2.length, nonce.length);
        }
        if (ps_len != 0) {
            System.arraycopy(personalization_string, 0, seed_material, entropy2.length + nonce_len, ps_len);
        }

        V = hashDerivation(hash, outlenbits, seed_material, seedlen);

        byte[] seed_input = new byte[V.length + 1];
        seed_input[0] = (byte) 0;
        System.arraycopy(V, 0, seed_input, 1, V.length);
        C = hashDerivation(hash, outlenbits, seed_input, seedlen);
        reseed_counter = 1L;
    }

    /** @see IHashDrbg#generate(int,boolean,byte[]) **/
    @Override
    public byte[] generate(int byteCount, boolean predictionResistantRequest, byte[] additionalInput) {
        int bitCount = byteCount << 3;
        if (predictionResistantRequest && !resistant)
            throw new IllegalArgumentException(HASHDRBG.stringTable[0]);

        if (reseed_counter >= MAX_UNTIL_RESEED || predictionResistantRequest) {
            // Mandatory reseed.
            reseed(additionalInput);
            additionalInput = null;
        }

        if (additionalInput != null) {
            // Add additional input into internal state.
            hash.update((byte) 0x02);
            hash.update(V);
            byte[] w = hash.digest(additionalInput);
            V = ByteAdder.add(seed_byte_count, V, w);
        }
        // Pass bits back to caller.
        int m = blockCount(bitCount, outlenbits);
        byte[] data = V.clone();

        ByteArrayOutputStream intermediate = new ByteArrayOutputStream();
        byte[] temp = null;
        for (int i = 1; i <= m; i++) {
            try {
                intermediate.write(hash.digest(data));
            } catch (IOException e) {
                throw new RuntimeException(e); // ouch, should *never* happen
            }
            data = ByteAdder.add(seed_byte_count, data, toBigEndianBytes(1));
        }
        byte[] result = intermediate.toByteArray();
        if (result.length > byteCount) {
            temp = new byte[byteCount];
            System.arraycopy(result, 0, temp, 0, byteCount);
            result = temp;
        }
        temp = null;

        hash.update((byte) 0x03);
        temp = hash.digest(V);
        V = ByteAdder.add(seed_byte_count, V, temp, C, toBigEndianBytes((int) reseed_counter));
        reseed_counter += 1L;

        return result;
    }

    /** @see IHashDrbg#reseed(byte[]) **/
    @Override
    public void reseed(byte[] additionalInput) {
        int add_len = 0;
        if (additionalInput != null)
            add_len = additionalInput.length;
        byte[] entropy_input = new byte[ss_bytes];
        try {
            entropy.get(entropy_input);
        } catch (Exception e) {
            throw new IllegalStateException(stringTable[3], e);
        }

        // Seed material is 0x01, V, the entropy input and the additional input, without delimiters.
        byte[] seed_input = new byte[1 + V.length + entropy_input.length + add_len];
        seed_input[0] = 0x01;
        int offset = 1;
        System.arraycopy(V, 0, seed_input, offset, V.length);
        offset += V.length;
        System.arraycopy(entropy_input, 0, seed_input, offset, entropy_input.length);
        offset += entropy_input.length;
        if (add_len != 0) {
            System.arraycopy(additionalInput, 0, seed_input, offset, add_len);
        }

        V = hashDerivation(hash, outlenbits, seed_input, seedlen);

        seed_input = new byte[V.length + 1];
        seed_input[0] = 0x00;
        System.arraycopy(V, 0, seed_input, 1, V.length);

        C = hashDerivation(hash, outlenbits, seed_input, seedlen); // C
        reseed_counter = 1L;
    }

    /**
     * Create seed_len bits of data using Hash_df derivation function
     * 
     * @param hash
     *            message digest to use
     * @param output_len_bits
     *            message digest length in bits
     * @param pre_entropy
     *            preceding entropy bytes
     * @param seedlength
     *            of seed material in bits
     * @return the derived number byte array
     */
    private byte[] hashDerivation(final MessageDigest hash, final int output_len_bits, final byte[] pre_entropy, int seedlength) {
        byte[] derived_data2 = null;
        int m = blockCount(seedlength, output_len_bits);
        int bytes_needed = seedlength + 7 >> 3;
        ByteArrayOutputStream derived_data = new ByteArrayOutputStream(bytes_needed);

        // HASH_DF (pre-entropy-bits, no-of-bits-to-return)
        for (int i = 1; i <= m; i++) {
            hash.update((byte) i);
            hash.update(toBigEndianBytes(seedlength));
            byte[] w = hash.digest(pre_entropy);
            try {
                derived_data.write(w);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        derived_data2 = derived_data.toByteArray();
        if (derived_data2.length > bytes_needed) {
            byte[] tmp = derived_data2;
            derived_data2 = new byte[bytes_needed];
            System.arraycopy(tmp, 0, derived_data2, 0, derived_data2.length);
            tmp = null;
        }
        return derived_data2;
    }

    /**
     * @param value
     *            integer to write
     * @param b
     *            buffer to write to
     * @param offset
     *            position of the first byte
     */
    private static final void writeIntBigEndian(int value, byte[] b, int offset) {
        b[offset] = (byte) (value >>> 24);
        b[offset + 1] = (byte) (value >>> 16);
        b[offset + 2] = (byte) (value >>> 8);
        b[offset + 3] = (byte) value;
    }

    /**
     * @param value
     *            integer to convert
     * @return buffer containing bytes as a big-endian integer
     */
    private static final byte[] toBigEndianBytes(int value) {
        byte[] ret = new byte[4];
        writeIntBigEndian(value, ret, 0);
        return ret;
    }

    /**
     * @param in_bits
     *            input size in bits
     * @param out_len_bits
     *            Hash length in bits
     * @return the integer value of the round up operation of in_bits/out_len_bits
     */
    private int blockCount(int in_bits, int out_len_bits) {
        if (out_len_bits <= 0) {
            throw new IllegalArgumentException(stringTable[8]);
        }

        // normalise input size
        if (in_bits < 0) {
            in_bits = -in_bits;
        }

        int m = in_bits / out_len_bits;
        if ((m * out_len_bits) != in_bits) {
            m++;
        }
        return m;
    }

    /**
     * Generation of secure random bytes using a random number generator
     * 
     * @param myBytes
     *            number of bytes; 256 if not positive
     * @return a byte array with myBytes random bytes
     */
    private byte[] randomBytes(int myBytes) {
        if (myBytes <= 0)
            myBytes = 256;
        if (sr == null) {
            try {
                sr = java.security.SecureRandom.getInstance(stringTable[1], stringTable[2]);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return sr.generateSeed(myBytes);
    }

}
