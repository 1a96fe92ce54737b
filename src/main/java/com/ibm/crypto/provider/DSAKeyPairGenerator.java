package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.DSAParams;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/** This class generates DSA keys.
  * 
  * A newly constructed DSAKeyPairGenerator is initialized to a key size
  * of 2048 bits without a source of randomness.
  * 
  * The implementation in this class is provided by several different 
  * initialize methods in order to initialize the key generator:
  * 1) initialize(DSAParams params, SecureRandom random) : this method  
  *    generates a DSAParameterSpec object with the given parameters and
  *    the random object with the given random.       
  * 2) initialize(int keySize, SecureRandom random) : this method checks
  *    whether the given key size is a multiple of 64 between 512 and 2048.
  *    If so, it sets key size and random and clears the parameters.
  * 3) initialize(int keySize, boolean forceNewParams, SecureRandom random) :
  *    this method checks whether the forceNewParams parameter is true.
  *    If forceNewParams is true, the parameters are cleared so that they
  *    are generated when a key pair is generated, otherwise the predefined
  *    parameters for the given key size are loaded.
  * 4) initialize(AlgorithmParameterSpec params, SecureRandom random) : this
  *    method uses the given DSAParameterSpec and random.
  * 
  * @see java.security.KeyPairGenerator
  * @see java.security.KeyPair
  * @see java.security.Key
  * @see java.security.PrivateKey
  * @see java.security.PublicKey
  * @see java.security.SecureRandom
  * @see java.security.InvalidParameterException
  * @see java.security.spec.AlgorithmParameterSpec
  * @see java.security.interfaces.DSAPublicKey
  * @see java.security.interfaces.DSAPrivateKey
  * @see java.security.spec.DSAParameterSpec
  */

public class DSAKeyPairGenerator extends KeyPairGenerator implements java.security.interfaces.DSAKeyPairGenerator{

    private java.security.SecureRandom random;
    private int                        keySize       = 2048;
    private DSAParameterSpec           params;
    private static final BigInteger    TWO           = BigInteger.valueOf(2);
    // Masked string constants, unmasked when the class is loaded
    private static final String[]           strings = new String[]{
        unmask(""),
        unmask(""),
        unmask(""),
        unmask(""),
        unmask(""),
        unmask(""),
        unmask(""),
        unmask("")
    };

    /** Removes the repeating five-value XOR mask from a stored string.
      */
    private static String unmask(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 38;
                    break;
                case 1:
                    mask = 60;
                    break;
                case 2:
                    mask = 11;
                    break;
                case 3:
                    mask = 7;
                    break;
                default:
                    mask = 107;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
    
  // ***********************************
  // ***********  Constructors  ********
  // ***********************************

    /** constructor, which initializes the key generator to a key size of 2048 bits
      * without a source of randomness.
      */
    public DSAKeyPairGenerator() {
        super(strings[2]);
        initialize(2048, null);
    }

  // ***********************************
  // ***********  Initialization  ******
  // ***********************************

    /** Initializes the DSA key generator with the DSAParameterSpec p, q and g.
      * 
      * @param params the encapsulated parameters (p, q and g).
      * @param random the encapsulated source of randomness.
      */
    public void initialize(AlgorithmParameterSpec params, SecureRandom random)
	throws InvalidAlgorithmParameterException{
        if (!(params instanceof DSAParameterSpec)) {
            throw new InvalidAlgorithmParameterException();
        }
        this.params = (DSAParameterSpec) params;
        this.keySize = this.params.getP().bitLength();
        this.random = random;
    }

    /** Initializes the DSA key generator with an initial value keysize.
      * 
      * @param keysize the key size.
      * @param random the encapsulated source of randomness.
      * @exception InvalidParameterException if the key size is not a multiple of 64 between 512 and 2048
      */
    public void initialize(int keysize, SecureRandom random) {
        if ((keysize < 512) || (keysize > 2048) || (keysize % 64 != 0)) {
            throw new InvalidParameterException (strings[3]);
        }
        this.keySize = keysize;
        this.random = random;
        params = null;
    }

    /** Initializes the DSA key generator with an initial value keysize.
      * Furthermore, it can either use predefined parameters or have a new
      * parameter set generated for the given key size.
      * 
      * @param keysize the key size.
      * @param forceNewParams if true, new parameters will be generated, otherwise
      *                       predefined parameters will be used.
      * @param random the encapsulated source of randomness.
      * 
      * @exception InvalidParameterException if the key size is not a multiple of 64 between 512 and 2048
      */
    public void initialize(int keysize, boolean forceNewParams, SecureRandom random) {
        if ((keysize < 512) || (keysize > 2048) || (keysize % 64 != 0)) {
            throw new InvalidParameterException(strings[3]);
        }
        this.keySize = keysize;
        this.random = random;
        if (forceNewParams) {                   // new Parameters required?
            params = null;
        } else {
            // Load default DSA parameters p, q and g for the given key size.
            // This default methods will create a DSAParameterSpec
            // object.
            loadDefaultParams();
            if (params == null) {
                throw new InvalidParameterException(strings[4]);
            }
        }
    }

    /** Initializes the DSA key generator with the DSA parameters in DSAParams.
      * 
      * @param params the encapsulated parameters (p, q and g).
      * @param random the encapsulated source of randomness.
      */
    public void initialize(DSAParams params, SecureRandom random) {
        // Check whether parameter p, q and g have been provided.
        if (params == null) {
            throw new InvalidParameterException(strings[5]);
        }
        DSAParameterSpec newParams = new DSAParameterSpec(params.getP(), params.getQ(), params.getG());
    
        // Check whether the key size is OK
        int keysize = params.getP().bitLength();
        if ((keysize < 512) || (keysize > 2048) || (keysize % 64 != 0)) {
            throw new InvalidParameterException(strings[3]);
        } else {                                 // it seems the key size is OK
            this.keySize = keysize;
            this.params = newParams;
            this.random = random;
        }
    
    }

  // **********************************
  // ***********  Generation  *********
  // **********************************

    /** Generates the private value x with modulo the subprime number q.
      * It first uses the given source of randomness to create two byte arrays, that are
      * equal in size to the number of octets in q.
      * These byte arrays are used to generate two BigIntegers: x1 (from 1st byte array) 
      *                                       and x2 (from 2nd byte array).
      * Then x = digest((x1 + x2) mod 2^m) mod q, where
      * m is the bit length of the byte arrays.
      *              
      * @return the generated private value x.
      */
    private BigInteger generatePrivateValue() {
        int qBits = (this.keySize == 2048) ? 256 : 160;
        int q_size = qBits / 8;
        String digestAlgoName = (this.keySize == 2048)? strings[6] : strings[7];
        int m = qBits;
        byte[] bArray1 = new byte[q_size];
        random.nextBytes(bArray1);
        byte[] bArray2 = new byte[q_size];
        random.nextBytes(bArray2);
        BigInteger x1 = new BigInteger(1, bArray1);
        BigInteger x2 = new BigInteger(1, bArray2);
        BigInteger twoPowM = TWO.pow(m);
        BigInteger xValue = x1.add(x2).mod(twoPowM);
        byte[]     encodedX = xValue.toByteArray();
        MessageDigest md = null;
        try{
          md = MessageDigest.getInstance(digestAlgoName, strings[1]);
        }catch (java.security.NoSuchAlgorithmException nsae){
              throw new RuntimeException(nsae.getMessage());
        }catch (java.security.NoSuchProviderException nspe){
              throw new RuntimeException(nspe.getMessage());
        }
        md.update(encodedX, 0, encodedX.length);

        byte[] digest = md.digest();
        return new BigInteger(1, digest).mod(params.getQ());
    }

    /** Generates the public value y = g^x mod p.
      * 
      * @return the computed public value y.
      */
    private BigInteger computePublicValue(BigInteger x) {
        return params.getG().modPow(x, params.getP());
    }

  // ***********************************
  // ***********  Key Pair  ************
  // ***********************************

    /** Generate a DSA key pair.
      * 
      * @return the newly generated DSA key pair, as a KeyPair with the computed private key
      * and public key of the proper sort.
      */
    public KeyPair generateKeyPair() {
        if (params == null) {
            loadDefaultParams();
        }
        if (random == null) {
            try {
                random = SecureRandom.getInstance(strings[0]);
            } catch (NoSuchAlgorithmException nsae) {
                  random = new SecureRandom();
            }
        }

        BigInteger     x = generatePrivateValue();

        DSAPrivateKey privKey = null;
        try{
            privKey = new DSAPrivateKey(x, params.getP(), params.getQ(), params.getG());
        }catch(Exception e){};
        BigInteger     y = computePublicValue(x);
        DSAPublicKey   pubKey = null;
        try{
           pubKey = new DSAPublicKey(y, params.getP(), params.getQ(), params.getG());
        }catch(Exception e){};
        
        return new KeyPair(pubKey, privKey);
    }
  // **********************************
  // ***********  Default Values ******
  // **********************************
    /* Checks the key size in order to create its appropriate parameters p, q  and g.
     * Predefined parameters are used for 512, 768, 1024 and 2048 bits; for any other
     * key size a new parameter set is generated.
     */

    private void loadDefaultParams() {
        switch (keySize) {

            case 512:  params = new DSAParameterSpec(DSAParameterGenerator.p512, 
        		                             DSAParameterGenerator.q512,
                                                     DSAParameterGenerator.g512);
                        break;
            case 768:  params = new DSAParameterSpec(DSAParameterGenerator.p768, 
                                                     DSAParameterGenerator.q768,
                                                     DSAParameterGenerator.g768);
                        break;
            case 1024: params = new DSAParameterSpec(DSAParameterGenerator.p1024, 
        		                             DSAParameterGenerator.q1024,
                        			     DSAParameterGenerator.g1024);
                        break;
            case 2048: params = new DSAParameterSpec(DSAParameterGenerator.p2048, 
        		                             DSAParameterGenerator.q2048,
                        			     DSAParameterGenerator.g2048);
                        break;
            default:
                        AlgorithmParameterGenerator paramGen = null;
                        try{
                          paramGen = AlgorithmParameterGenerator.getInstance(strings[2], strings[1]);
                        }catch (java.security.NoSuchAlgorithmException nsae){
                          throw new RuntimeException(nsae.getMessage());
                        }catch (java.security.NoSuchProviderException nspe){
                          throw new RuntimeException(nspe.getMessage());
                        }
                        paramGen.init(keySize, random);
                        AlgorithmParameters algParams = paramGen.generateParameters();
                        try {
                            params = algParams.getParameterSpec(DSAParameterSpec.class);
                        } catch (InvalidParameterSpecException e) {
                            throw new Error();
                        }
                        break;
            }
    }
}
