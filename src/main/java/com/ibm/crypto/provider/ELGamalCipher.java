package com.ibm.crypto.provider;

import com.ibm.misc.Debug;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

// ElGamal cipher engine working with Diffie-Hellman keys

public final class ELGamalCipher extends CipherSpi {
    private int opMode;
    private ElGamalCipher encryptor; // encrypt using this engine
    private BlindedRsaCipher decryptor; // decrypt using this engine
    private byte[] pending = new byte[0];
    private byte[] ephemeralA = null;
    private int blockSize = 0;

    // the debug facility used for trace output
    private static Debug debug;

    private static String className;

    private int padding = 0;

    private java.security.SecureRandom random = null;
    private boolean traceEnabled = false; // set to true to enable trace output

    // an array of message strings used by this class
    private static final String[] messages;
    static {
            String[] table = new String[34];
            String[] toobig = table;
            int ontoobig = 0;
            String bigchars = "";
            int state = -1;
            strings: while (true) {
                char[] chars = toXorChars(bigchars);
                String item = fromXorChars(chars);
                switch (state) {
                default:
                    toobig[ontoobig] = item;
                    toobig = table;
                    ontoobig = 1;
                    bigchars = "";
                    state = 0;
                    continue strings;
                case 0:
                    toobig[ontoobig] = item;
                    toobig = table;
                    ontoobig = 2;
                    bigchars = "";
                    state = 1;
                    continue strings;
                case 1:
                    toobig[ontoobig] = item;
                    toobig = table;
                    ontoobig = 3;
                    bigchars = "";
                    state = 2;
                    continue strings;
                case 2:
                    toobig[ontoobig] = item;
                    toobig = table;
                    ontoobig = 4;
                    bigchars = "";
                    state = 3;
                    continue strings;
                case 3:
                    toobig[ontoobig] = item;
                    toobig = table;
                    ontoobig = 5;
                    bigchars = "";
                    state = 4;
                    continue strings;
                case 4:
                    toobig[ontoobig] = item;
                    toobig = table;
                    ontoobig = 6;
                    bigchars = "";
                    state = 5;
                    continue strings;
                case 5:
                    toobig[ontoobig] = item;
                    toobig = table;
                    ontoobig = 7;
                    bigchars = "";
                    state = 6;
                    continue strings;
                case 6:
                    toobig[ontoobig] = item;
                    toobig = table;
                    ontoobig = 8;
                    bigchars = "";
                    state = 7;
                    continue strings;
                case 7:
                    toobig[ontoobig] = item;
                    toobig = table;
                    ontoobig = 9;
                    bigchars = "";
                    state = 8;
                    continue strings;
                case 8:
                    toobig[ontoobig] = item;
                    toobig = table;
                    ontoobig = 10;
                    bigchars = "";
                    state = 9;
                    continue strings;
                case 9:
                    toobig[ontoobig] = item;
                    toobig = table;
                    ontoobig = 11;
                    bigchars = "";
                    state = 10;
                    continue strings;
                case 10:
                    toobig[ontoobig] = item;
                    toobig = table;
                    ontoobig = 12;
                    bigchars = "";
                    state = 11;
                    continue strings;
                case 11:
                    toobig[ontoobig] = item;
                    toobig = table;
                    ontoobig = 13;
                    bigchars = "";
                    state = 12;
                    continue strings;
                case 12:
                    toobig[ontoobig] = item;
                    toobig = table;
                    ontoobig = 14;
                    bigchars = "";
                    state = 13;
                    continue strings;
                case 13:
                    toobig[ontoobig] = item;
                    toobig = table;
                    ontoobig = 15;
                    bigchars = "";
                    state = 14;
                    continue strings;
                case 14:
                    toobig[ontoobig] = item;
                    toobig = table;
                    ontoobig = 16;
                    bigchars = "";
                    state = 15;
                    continue strings;
                case 15:
                    toobig[ontoobig] = item;
                    toobig = table;
                    ontoobig = 17;
                    bigchars = "";
                    state = 16;
                    continue strings;
                case 16:
                    toobig[ontoobig] = item;
                    toobig = table;
                    ontoobig = 18;
                    bigchars = "";
                    state = 17;
                    continue strings;
                case 17:
                    toobig[ontoobig] = item;
                    toobig = table;
                    ontoobig = 19;
                    bigchars = "";
                    state = 18;
                    continue strings;
                case 18:
                    toobig[ontoobig] = item;
                    toobig = table;
                    ontoobig = 20;
                    bigchars = "";
                    state = 19;
                    continue strings;
                case 19:
                    toobig[ontoobig] = item;
                    toobig = table;
                    ontoobig = 21;
                    bigchars = "";
                    state = 20;
                    continue strings;
                case 20:
                    toobig[ontoobig] = item;
                    toobig = table;
                    ontoobig = 22;
                    bigchars = "";
                    state = 21;
                    continue strings;
                case 21:
                    toobig[ontoobig] = item;
                    toobig = table;
                    ontoobig = 23;
                    bigchars = "";
                    state = 22;
                    continue strings;
                case 22:
                    toobig[ontoobig] = item;
                    toobig = table;
                    ontoobig = 24;
                    bigchars = "";
                    state = 23;
                    continue strings;
                case 23:
                    toobig[ontoobig] = item;
                    toobig = table;
                    ontoobig = 25;
                    bigchars = "";
                    state = 24;
                    continue strings;
                case 24:
                    toobig[ontoobig] = item;
                    toobig = table;
                    ontoobig = 26;
                    bigchars = "";
                    state = 25;
                    continue strings;
                case 25:
                    toobig[ontoobig] = item;
                    toobig = table;
                    ontoobig = 27;
                    bigchars = "";
                    state = 26;
                    continue strings;
                case 26:
                    toobig[ontoobig] = item;
                    toobig = table;
                    ontoobig = 28;
                    bigchars = "";
                    state = 27;
                    continue strings;
                case 27:
                    toobig[ontoobig] = item;
                    toobig = table;
                    ontoobig = 29;
                    bigchars = "";
                    state = 28;
                    continue strings;
                case 28:
                    toobig[ontoobig] = item;
                    toobig = table;
                    ontoobig = 30;
                    bigchars = "";
                    state = 29;
                    continue strings;
                case 29:
                    toobig[ontoobig] = item;
                    toobig = table;
                    ontoobig = 31;
                    bigchars = "";
                    state = 30;
                    continue strings;
                case 30:
                    toobig[ontoobig] = item;
                    toobig = table;
                    ontoobig = 32;
                    bigchars = "";
                    state = 31;
                    continue strings;
                case 31:
                    toobig[ontoobig] = item;
                    toobig = table;
                    ontoobig = 33;
                    bigchars = "";
                    state = 32;
                    continue strings;
                case 32: {
                    toobig[ontoobig] = item;
                    messages = table;
                    // decode the debug component name, then the class name
                    String traceChars = "";
                    int traceState = -1;
                    while (true) {
                        String traceItem = fromXorChars(toXorChars(traceChars));
                        switch (traceState) {
                        case 0:
                            className = traceItem;
                            break strings;
                        default:
                            debug = Debug.getInstance(traceItem);
                            traceChars = "";
                            traceState = 0;
                            continue;
                        }
                    }
                }
                }
            }
    }

    /**
     * Not supported: initializing with algorithm parameters always fails.
     * 
     * @exception RuntimeException
     *                Always thrown.
     */
    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params,
            java.security.SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        // if the debug option is enabled
        if ((debug != null) && traceEnabled) {
            // display trace information
            Object[] inserts = new Object[] { opmode, key, params, random };
            debug.entry(16384L, className, messages[7], inserts);
            debug.text(16384L, className, messages[7], messages[29]);
            debug.exit(16384L, className, messages[7]);
        }
        throw new RuntimeException(messages[29]);
    }

    //
    // Not supported: initializing with an AlgorithmParameterSpec always fails.
    //
    // @param opmode int specifying the operation mode of this cipher
    // @param key java.security.Key to use for cipher operations
    // @param params AlgorithmParameterSpec containing additional parameters
    // @param random The source of randomness
    // @exception RuntimeException Always thrown
    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, java.security.SecureRandom random) {
        // if the debug option is enabled
        if ((debug != null) && traceEnabled) {
            // display trace information
            Object[] inserts = new Object[] { opmode, key, params, random };
            debug.entry(16384L, className, messages[7], inserts);
            debug.text(16384L, className, messages[7], messages[6]);
            debug.exit(16384L, className, messages[7]);
        }
        throw new RuntimeException(messages[6]);
    }

    //
    // Initializes this cipher with a key and a given source of randomness.
    //
    // @param opmode Integer specifying the operation mode of this cipher
    // @param key java.security.Key to use for cipher operations
    // @param random The source of randomness
    // @exception InvalidKeyException If the key is of an incompatible type
    @Override
    protected void engineInit(int opmode, Key key, java.security.SecureRandom random) throws InvalidKeyException {
        // if the debug option is enabled
        if ((debug != null) && traceEnabled) {
            // display trace information
            Object[] inserts = new Object[] { opmode, key, random };
            debug.entry(16384L, className, messages[7], inserts);
        }
        // if key is NULL
        if (key == null) {
            // if the debug option is enabled
            if ((debug != null) && traceEnabled) {
                // display trace information
                debug.text(16384L, className, messages[7], messages[25]);
                debug.exit(16384L, className, messages[7]);
            }
            throw new InvalidKeyException(messages[25]);
        }
        ephemeralA = null;
        encryptor = null;
        decryptor = null;
        pending = new byte[0];
        blockSize = 0;
        opMode = opmode;
        this.random = random;
        // if we are going to encrypt data
        if (opMode == Cipher.ENCRYPT_MODE) {
            // if key is NOT a PublicKey
            if (!(key instanceof javax.crypto.interfaces.DHPublicKey)) {
                // if the debug option is enabled
                if ((debug != null) && traceEnabled) {
                    // display trace information
                    debug.text(16384L, className, messages[7], messages[27]);
                    debug.exit(16384L, className, messages[7]);
                }
                throw new InvalidKeyException(messages[27]);
            }
            javax.crypto.interfaces.DHPublicKey pub = (javax.crypto.interfaces.DHPublicKey)key;
            BigInteger n = pub.getParams().getP();
            blockSize = BigIntegerUtil.toUnsignedBytes(n).length;
            // if the block size is too big or small
            if (blockSize < 128 || blockSize > 512 || blockSize % 8 != 0) {
                // throw an exception
                throw new InvalidKeyException(messages[26] + blockSize + messages[28]);
            }
            // initialize encryption engine
            encryptor = new ElGamalCipher(pub.getY(), n, pub.getParams().getG(), blockSize, this.random);
        } else {
            if (!(key instanceof javax.crypto.interfaces.DHPrivateKey)) {
                // if the debug option is enabled
                if ((debug != null) && traceEnabled) {
                    // display trace information
                    debug.text(16384L, className, messages[7], messages[24]);
                    debug.exit(16384L, className, messages[7]);
                }
                throw new InvalidKeyException(messages[24]);
            }
            javax.crypto.interfaces.DHPrivateKey priv = (javax.crypto.interfaces.DHPrivateKey)key;
            BigInteger n = priv.getParams().getP();
            blockSize = BigIntegerUtil.toUnsignedBytes(n).length;
            // if the block size is too big or small
            if (blockSize < 128 || blockSize > 512 || blockSize % 8 != 0) {
                // throw an exception
                throw new InvalidKeyException(messages[26] + blockSize + messages[28]);
            }
            // initialize decryption engine
            decryptor = new BlindedRsaCipher(priv.getX(), n);
        }
        // if the debug option is enabled
        if ((debug != null) && traceEnabled) {
            // display trace information
            debug.exit(16384L, className, messages[7]);
        }
    }

    //
    // Returns the cipher parameters used with this cipher
    //
    // @return always null
    @Override
    protected AlgorithmParameters engineGetParameters() {
        // if the debug option is enabled
        if ((debug != null) && traceEnabled) {
            // display trace information
            debug.entry(16384L, className, messages[30]);
            debug.exit(16384L, className, messages[30], null);
        }
        // not supported
        return null;
    }

    //
    // Returns the initialization vector for this cipher (not supported)
    //
    // @exception RuntimeException Always thrown
    @Override
    protected byte[] engineGetIV() {
        // if the debug option is enabled
        if ((debug != null) && traceEnabled) {
            // display trace information
            debug.entry(16384L, className, messages[9]);
            debug.text(16384L, className, messages[9], messages[8]);
            debug.exit(16384L, className, messages[9]);
        }
        // throw an exception
        throw new RuntimeException(messages[8]);
    }

    //
    // Returns the length of the output buffer needed.
    //
    // @param inputLen The length of the next update or doFinal operation.
    // @return size of the output buffer required
    // @exception IllegalStateException If the cipher has not been initialized
    @Override
    protected int engineGetOutputSize(int inputLen) {
        // if the debug option is enabled
        if ((debug != null) && traceEnabled) {
            // display trace information
            Object[] inserts = new Object[] { inputLen };
            debug.entry(16384L, className, messages[10], inserts);
        }
        // if the engine has not been initialized
        if (encryptor == null && decryptor == null) {
            // if the debug option is enabled
            if ((debug != null) && traceEnabled) {
                // display trace information
                debug.text(16384L, className, messages[10], messages[5]);
                debug.exit(16384L, className, messages[10]);
            }
            // throw an exception
            throw new IllegalStateException(messages[5]);
        }
        // if the data does not fit into a single block
        if (inputLen + pending.length > blockSize - 10) {
            // set desired length
            int length = blockSize * 2 + (inputLen + pending.length) / (blockSize - 10)
                    * blockSize;
            //
            // if the debug option is enabled
            if ((debug != null) && traceEnabled) {
                // display trace information
                debug.exit(16384L, className, messages[10], length);
            }
            //
            // return desired length
            return length;
        }
        // set desired length
        int length = blockSize * 2;
        // if the debug option is enabled
        if ((debug != null) && traceEnabled) {
            // display trace information
            debug.exit(16384L, className, messages[10], length);
        }
        // return desired length
        return length;
    }

    //
    // Returns the block size (in number of bytes)
    //
    // @return block size (in number of bytes)
    @Override
    protected int engineGetBlockSize() {
        // if the debug option is enabled
        if ((debug != null) && traceEnabled) {
            // display trace information
            debug.entry(16384L, className, messages[23]);
            debug.exit(16384L, className, messages[23], blockSize);
        }
        // return the block size
        return blockSize;
    }

    //
    // Continues a multiple-part encryption/decryption operation.
    //
    // @param input The input buffer
    // @param inputOffset The offset in input where the data to be encrypted
    // begins.
    // @param inputLength The number of bytes to be encrypted
    // @output output The output buffer
    // @outputOffset The offset in output where the ciphertext will be stored.
    // @return The number of bytes stored in output
    // @exception ShortBufferException If the given output buffer is too small
    // to hold the result
    // @see #engineUpdate(byte[],int,int)
    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) throws ShortBufferException {
        // if the debug option is enabled
        if ((debug != null) && traceEnabled) {
            // display trace information
            Object[] inserts = new Object[] { input, inputOffset, inputLength, output, outputOffset };
            debug.entry(16384L, className, messages[1], inserts);
        }
        byte[] tmp = engineUpdate(input, inputOffset, inputLength);
        // if no data was returned
        if (tmp == null || tmp.length == 0) {
            return 0;
        }
        // if the buffer is too large
        if (tmp.length > output.length - outputOffset) {
            // if the debug option is enabled
            if ((debug != null) && traceEnabled) {
                // display trace information
                debug.text(16384L, className, messages[1], messages[2]
                        + (output.length - outputOffset) + messages[3] + tmp.length);
                debug.exit(16384L, className, messages[1]);
            }
            // throw an exception
            throw new ShortBufferException(messages[2] + (output.length - outputOffset)
                    + messages[3] + tmp.length + messages[0]);
        }
        // copy data to the output buffer
        System.arraycopy(tmp, 0, output, outputOffset, tmp.length);
        // if the debug option is enabled
        if ((debug != null) && traceEnabled) {
            // display trace information
            debug.exit(16384L, className, messages[1], tmp.length);
        }
        // return the length of data returned
        return tmp.length;
    }

    //
    // Continues a multiple-part encryption/decryption operation.
    //
    // @param input The input buffer
    // @param inputOffset The offset in input where the data to be encrypted
    // begins.
    // @param inputLength The number of bytes to be encrypted
    // @return A new byte array with the ciphertext data
    // @see #engineUpdate(byte[],int,int,byte[],int)
    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLength) {
        // if the debug option is enabled
        if ((debug != null) && traceEnabled) {
            // display trace information
            Object[] inserts = new Object[] { input, inputOffset, inputLength };
            debug.entry(16384L, className, messages[1], inserts);
        }
        // if the engine has not been initialized
        if ((encryptor == null) && (decryptor == null)) {
            // if the debug option is enabled
            if ((debug != null) && traceEnabled) {
                // display trace information
                debug.text(16384L, className, messages[1], messages[5]);
                debug.exit(16384L, className, messages[1]);
            }
            // throw an exception
            throw new IllegalStateException(messages[5]);
        }
        byte[] in = BigIntegerUtil.subBytes(input, inputOffset, inputLength);
        byte[] result = transform(in);
        // if the debug option is enabled
        if ((debug != null) && traceEnabled) {
            // display trace information
            debug.exit(16384L, className, messages[1]);
        }
        // return the buffer
        return result;
    }

    //
    // Encrypts or decrypts data in a single-part operation
    //
    // @param input The input buffer
    // @param inputOffset The offset in input where the data to be encrypted
    // or decrypted begins.
    // @param inputLength The number of bytes to be processed
    // @output output The output buffer
    // @outputOffset The offset in output where the ciphertext will be stored.
    // @return The number of bytes stored in output
    // @exception BadPaddingException If the padding of the input is invalid
    // @exception ShortBufferException If the given output buffer is too small
    // @exception IllegalBlockSizeException If the input data cannot be
    // processed as a whole
    // @see #engineDoFinal(byte[],int,int)
    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) throws IllegalBlockSizeException, ShortBufferException, BadPaddingException {
        // if the debug option is enabled
        if ((debug != null) && traceEnabled) {
            // display trace information
            Object[] inserts = new Object[] { input, inputOffset, inputLength, output, outputOffset };
            debug.entry(16384L, className, messages[4], inserts);
        }
        byte[] tmp = engineDoFinal(input, inputOffset, inputLength);
        // if the buffer is too large
        if (tmp.length > output.length - outputOffset) {
            // if the debug option is enabled
            if ((debug != null) && traceEnabled) {
                // display trace information
                debug.text(16384L, className, messages[4], messages[2]
                        + (output.length - outputOffset) + messages[3] + tmp.length);
                debug.exit(16384L, className, messages[4]);
            }
            // throw an exception
            throw new ShortBufferException(messages[2] + (output.length - outputOffset)
                    + messages[3] + tmp.length + messages[0]);
        }
        // copy data to the output buffer
        System.arraycopy(tmp, 0, output, outputOffset, tmp.length);
        // if the debug option is enabled
        if ((debug != null) && traceEnabled) {
            // display trace information
            debug.exit(16384L, className, messages[4], tmp.length);
        }
        // return the length of data returned
        return tmp.length;
    }

    //
    // Encrypts or decrypts data in a single-part operation
    //
    // @param input The input buffer
    // @param inputOffset The offset in input where the data to be encrypted or
    // decrypted begins.
    // @param inputLength The number of bytes to be processed
    // @return A new byte array with the ciphertext data
    // @exception BadPaddingException If the padding of the input is invalid
    // @exception IllegalBlockSizeException If the input data cannot be
    // processed as a whole
    // @see #engineDoFinal(byte[],int,int,byte[],int)
    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLength) throws IllegalBlockSizeException, BadPaddingException {
        // if the debug option is enabled
        if ((debug != null) && traceEnabled) {
            // display trace information
            Object[] inserts = new Object[] { input, inputOffset, inputLength };
            debug.entry(16384L, className, messages[4], inserts);
        }
        // if the engine has not been initialized
        if (encryptor == null && decryptor == null) {
            // if the debug option is enabled
            if ((debug != null) && traceEnabled) {
                // display trace information
                debug.text(16384L, className, messages[4], messages[5]);
                debug.exit(16384L, className, messages[4]);
            }
            // throw an exception
            throw new IllegalStateException(messages[5]);
        }
        byte[] result;
        if (input != null) {
            byte[] data = engineUpdate(input, inputOffset, inputLength);
            byte[] data2 = finish();
            /* Free up space. These have already been consumed or copied to result */
            ephemeralA = null;
            encryptor = null;
            decryptor = null;
            pending = new byte[0];
            blockSize = 0;
            // if the debug option is enabled
            if ((debug != null) && traceEnabled) {
                // display trace information
                debug.exit(16384L, className, messages[4]);
            }
            //
            return BigIntegerUtil.concatBytes(data, data2);
        }
        result = finish();
        /* Free up space. These have already been consumed or copied to result */
        ephemeralA = null;
        encryptor = null;
        decryptor = null;
        pending = new byte[0];
        blockSize = 0;
        // if the debug option is enabled
        if ((debug != null) && traceEnabled) {
            // display trace information
            debug.exit(16384L, className, messages[4]);
        }
        //
        return result;
    }

    // buffers the input and processes every complete block that is pending
    private byte[] transform(byte[] data) {
        if (debug != null && traceEnabled) {
            Object[] inserts = new Object[1];
            inserts[0] = data;
            debug.entry(16384L, className, messages[22], inserts);
        }
        byte[] returnVal = new byte[0];
        byte[] one = new byte[] { 0 };
        try {
            if (random == null) {
            random = java.security.SecureRandom.getInstance(
                    messages[18],
                    messages[21]);
            }
        } catch (Exception e) {
            if (debug != null && traceEnabled) {
                debug.exit(16384L, className, messages[22]);
                debug.exception(16384L, className, messages[22], e);
            }
        }
        pending = BigIntegerUtil.concatBytes(pending, data);
        if (opMode == Cipher.ENCRYPT_MODE) {
            /*
             * If the (A,B) pair has not been send, calculate a and send it
             */
            if (ephemeralA == null) {
                ephemeralA = encryptor.calculateA();
                int c = 0;
                while (ephemeralA.length != blockSize) {
                    if ((debug != null) && traceEnabled) {
                        debug.text(16384L, className, messages[22], messages[19]
                                + (c++));
                    }
                    ephemeralA = encryptor.calculateA();
                }
                returnVal = BigIntegerUtil.concatBytes(returnVal, ephemeralA);
            }
            if (debug != null && traceEnabled) {
                debug.text(16384L, className, messages[22], messages[20]);
            }
            while (true) {
                if (pending.length > blockSize - 10) {
                    /*
                     * While more than one block of data is pending.
                     * Format is 0x00, 0x02, random bytes, 0x00, data bytes, data bytes
                     */
                    byte[] encryptionBytes = new byte[blockSize];
                    int i = 0;
                    encryptionBytes[i++] = (byte) 0x00;
                    encryptionBytes[i++] = (byte) 0x02;
                    // Fill in the random bytes
                    while (i < 9) {
                        do {
                            random.nextBytes(one);
                        } while (one[0] == 0);
                        encryptionBytes[i++] = one[0];
                    }
                    encryptionBytes[i++] = (byte) 0x00;
                    int j = 0;
                    while (i < blockSize) {
                        encryptionBytes[i++] = pending[j++];
                    }
                    returnVal = BigIntegerUtil.concatBytes(returnVal,
                            encryptor.encrypt(encryptionBytes));
                    pending = BigIntegerUtil.subBytes(pending, j, pending.length - j);
                } else {
                    break;
                }
            }
            if (debug != null && traceEnabled) {
                debug.exit(16384L, className, messages[22]);
            }
            return returnVal;
        } else {
            while (true) {
                if (pending.length > blockSize) {
                    if (ephemeralA == null) {
                        ephemeralA = BigIntegerUtil.subBytes(pending, 0, blockSize);
                        decryptor.setA(ephemeralA);
                        pending = BigIntegerUtil.subBytes(pending, blockSize, pending.length
                                - blockSize);
                    } else {
                        byte[] decryptMe = BigIntegerUtil.subBytes(pending, 0, blockSize);
                        decryptMe = decryptor.decrypt(decryptMe);
                        // check the block header and skip the random padding up to its zero separator
                        int i = paddingEnd(decryptMe);
                        returnVal = BigIntegerUtil.concatBytes(returnVal, BigIntegerUtil.subBytes(
                                decryptMe, i + 1, blockSize - (i + 1)));
                        pending = BigIntegerUtil.subBytes(pending, blockSize, pending.length
                                - blockSize);
                    }
                } else {
                    break;
                }
            }
            if (debug != null && traceEnabled) {
                debug.exit(16384L, className, messages[22]);
            }
            return returnVal;
        }
    }

    // processes the last pending block
    private byte[] finish() throws IllegalBlockSizeException {
        if (debug != null && traceEnabled) {
            debug.entry(16384L, className, messages[33]);
        }
        try {
            if (random == null) {
            random = java.security.SecureRandom.getInstance(
                    messages[18],
                    messages[21]);
            }
        } catch (Exception e) {
            if (debug != null && traceEnabled) {
                debug.exit(16384L, className, messages[33]);
                debug.exception(16384L, className, messages[33], e);
            }
        }
        if (ephemeralA == null && pending.length == 0) {
            if (debug != null && traceEnabled) {
                debug.text(16384L, className, messages[33], messages[32]);
                debug.exit(16384L, className, messages[33]);
            }
            return new byte[0];
        }
        byte[] one = new byte[] { 0 };
        byte[] encryptionBytes = new byte[blockSize], returnVal;
        if (opMode == Cipher.ENCRYPT_MODE) {
            // encrypt the data frame
            int i = 0;
            encryptionBytes[i++] = (byte) 0x00;
            encryptionBytes[i++] = (byte) 0x02;
            // Fill in the random bytes
            while (i < blockSize - pending.length - 1) {
                do {
                    random.nextBytes(one);
                } while (one[0] == 0);
                encryptionBytes[i++] = one[0];
            }
            encryptionBytes[i++] = (byte) 0x00;
            int j = 0;
            while (i < blockSize) {
                encryptionBytes[i++] = pending[j++];
            }
            pending = new byte[0];
            returnVal = encryptor.encrypt(encryptionBytes);
            if (debug != null && traceEnabled) {
                debug.exit(16384L, className, messages[33]);
            }
            return returnVal;
        } else {
            if (ephemeralA == null) {
                if (pending.length < blockSize) {
                    if (debug != null && traceEnabled) {
                        debug.text(16384L, className, messages[33], messages[31]);
                        debug.exit(16384L, className, messages[33]);
                    }
                    throw new RuntimeException(messages[31]);
                }
                ephemeralA = BigIntegerUtil.subBytes(pending, 0, blockSize);
                decryptor.setA(ephemeralA);
                pending = BigIntegerUtil.subBytes(pending, blockSize, pending.length - blockSize);
            }
            byte[] decryptMe = BigIntegerUtil.subBytes(pending, 0, pending.length);
            decryptMe = decryptor.decrypt(decryptMe);
            if (decryptMe.length <= 2) {
                if (debug != null && traceEnabled) {
                    debug.text(16384L, className, messages[33], messages[31]);
                    debug.exit(16384L, className, messages[33]);
                }
                throw new RuntimeException(messages[31]);
            }
            // check the block header and skip the random padding up to its zero separator
            int i = paddingEnd(decryptMe);
            pending = new byte[0];
            if (blockSize < i + 1) {
                if (debug != null && traceEnabled) {
                    debug.text(16384L, className, messages[33], messages[31]);
                    debug.exit(16384L, className, messages[33]);
                }
                throw new RuntimeException(messages[31]);
            }
            if (debug != null && traceEnabled) {
                debug.exit(16384L, className, messages[33]);
            }
            return BigIntegerUtil.subBytes(decryptMe, i + 1, blockSize - (i + 1));
        }
    }

    /**
     * Sets the padding mechanism for this cipher.
     * 
     * @param padding
     *            The padding mechanism.
     * 
     * @exception javax.crypto.NoSuchPaddingException
     *                If the requested padding mechanism does not exist.
     */
    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        // if the debug option is enabled
        if ((debug != null) && traceEnabled) {
            // display trace information
            Object[] inserts = new Object[] { padding };
            debug.entry(16384L, className, messages[17], inserts);
            debug.exit(16384L, className, messages[17], padding);
        }
        //
        // if the supported padding algorithm is being used
        if (padding.equalsIgnoreCase(messages[15])) {
            this.padding = 0;
        } else {
            NoSuchPaddingException ex = new NoSuchPaddingException(messages[16]
                    + padding + messages[11]);
            if ((debug != null) && traceEnabled) {
                debug.text(16384L, className, messages[17], messages[16]
                        + padding + messages[11]);
                debug.exception(16384L, className, messages[17], ex);
                debug.exit(16384L, className, messages[17]);
            }
            //
            throw ex;
        }
    }

    /**
     * Sets the mode of this Cipher engine.
     * 
     * @param mode
     *            The mode of operation.
     * 
     * @exception java.security.NoSuchAlgorithmException
     *                If the requested mode is not available.
     */
    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        // if the debug option is enabled
        if ((debug != null) && traceEnabled) {
            // display trace information
            Object[] inserts = new Object[] { mode };
            debug.entry(16384L, className, messages[14], inserts);
        }
        //
        // if a supported mode is being used
        if ((mode != null) && (mode.equals(" ") || mode.equals("") || mode.equals(messages[12]))) {
            // if the debug option is enabled
            if ((debug != null) && traceEnabled) {
                // display trace information
                debug.exit(16384L, className, messages[14]);
            }
            //
            // do nothing
            return;
        }
        if (mode != null) {
            NoSuchAlgorithmException ex = new NoSuchAlgorithmException(messages[13]
                    + mode + messages[11]);
            if ((debug != null) && traceEnabled) {
                debug.text(16384L, className, messages[14], messages[13]
                        + mode + messages[11]);
                debug.exception(16384L, className, messages[14], ex);
                debug.exit(16384L, className, messages[14]);
            }
            //
            throw ex;
        }
    }

    // returns the index of the zero separator after the 0x00 0x02 header and random padding
    private int paddingEnd(byte[] block) {
        if (block.length < blockSize || blockSize < 3) {
            throw new RuntimeException(messages[31]);
        }
        int i;
        for (i = 2; i < blockSize && block[i] != 0; i++);
        if (block[0] != 0 || block[1] != 2 || i < 9 || i >= blockSize) {
            throw new RuntimeException(messages[31]);
        }
        return i;
    }

    private static char[] toXorChars(String s) {
        char[] c = s.toCharArray();
        if (c.length < 2) c[0] = (char)(c[0] ^ '0');
        return c;
    }

    private static String fromXorChars(char[] c) {
        for (int i=0, z=c.length; i<z; i++) {
            int xor = c[i];
            switch (i % 5) {
                case 0: xor ^= 'y'; break;
                case 1: xor ^= '!'; break;
                case 2: xor ^= 31; break;
                case 3: xor ^= '9'; break;
                default: xor ^= '0'; break;
            }
            c[i] = (char)xor;
        }
        return new String(c).intern();
    }
}
