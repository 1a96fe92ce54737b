package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/** This class implements a DSAKeyFactory, a key factory that knows
 * about DSA public/private keys.
 *
 * DSAKeyFactory is a subclass of KeyFactorySpi. It defines
 * engineGeneratePrivate(), engineGeneratePublic(), engineGetKeySpec()
 * and engineTranslateKey() methods in order to provide access to
 * a DSAKeyFactory's public and private key generation facilities.
 * 
 * @see java.security.Key
 * @see java.security.PrivateKey
 * @see java.security.PublicKey
 * @see java.security.spec.KeySpec
 * @see java.security.spec.DSAPublicKeySpec
 * @see java.security.spec.X509EncodedKeySpec
 * @see DSAKeyPairGenerator
 */
public class DSAKeyFactory extends KeyFactorySpi {

    /** Empty constructor
     */
    public DSAKeyFactory() {}

    // ******************************
    // *******  Private Keys  *******
    // ******************************

    /** Generate a private key from a key specification
     * 
     * @param keySpec the specification (DSAPrivateKeySpec or PKCS8EncodedKeySpec) of the private key
     * 
     * @return the requested private key, as a DSAPrivateKey object
     * 
     * @exception InvalidKeySpecException if keySpec is an inappropriate private key specification,
     * or the key could not be built from the DSA key specification
     */
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec) 
        throws InvalidKeySpecException {

        try{
          if (!(keySpec instanceof DSAPrivateKeySpec)) {
            // Are we dealing with a PKCS8-encoded private key?
            if (keySpec instanceof PKCS8EncodedKeySpec)
              return new DSAPrivateKey(((PKCS8EncodedKeySpec)keySpec).getEncoded());
            else
              throw new InvalidKeySpecException(strings[1]);
          }

          DSAPrivateKeySpec dsaPrivKeySpec = (DSAPrivateKeySpec)keySpec;
          BigInteger p = dsaPrivKeySpec.getP();
          BigInteger q = dsaPrivKeySpec.getQ();
          BigInteger g = dsaPrivKeySpec.getG();
          BigInteger x = dsaPrivKeySpec.getX();
           
          try{
            return new DSAPrivateKey(x, p, q, g);
          }catch(Exception e){
            throw new InvalidKeySpecException(strings[0]+e);
          }
        }catch(InvalidKeyException e){
            throw new InvalidKeySpecException(strings[0]+e);
        }
    }

    // *****************************
    // *******  Public Keys  *******
    // *****************************

    /** Generate a public key from a key specification.
     * 
     * @param keySpec the specification (DSAPublicKeySpec or X509EncodedKeySpec) of the public key
     * 
     * @return the requested public key, as a DSAPublicKey object
     * 
     * @exception InvalidKeySpecException if keySpec is an inappropriate public key specification,
     * or the key could not be built from the DSA key specification
     */
    protected PublicKey engineGeneratePublic(KeySpec keySpec)
	throws InvalidKeySpecException {

        try{

          if (!(keySpec instanceof DSAPublicKeySpec)) {
            // We're not dealing with a DSA public key,
            // check whether it's an encoded X509 public key object
            if (keySpec instanceof X509EncodedKeySpec)
               return new DSAPublicKey(((X509EncodedKeySpec)keySpec).getEncoded());
            else
                throw new InvalidKeySpecException(strings[1]);
          }
    
          DSAPublicKeySpec dsaPubKeySpec = (DSAPublicKeySpec)keySpec;
          BigInteger p = dsaPubKeySpec.getP();
          BigInteger q = dsaPubKeySpec.getQ();
          BigInteger g = dsaPubKeySpec.getG();
          BigInteger y = dsaPubKeySpec.getY();

          try{
            return new DSAPublicKey(y, p, q, g);
          }catch(Exception e){
            throw new InvalidKeySpecException(strings[0]+e);
          }
        }catch(InvalidKeyException e){
        throw new InvalidKeySpecException(strings[0]+e);
        }
     
    }

    // *********************************
    // *******  Key Specification  *****
    // *********************************

    /** Returns a specification (key material) of the given key object.
     * keySpec identifies the specification class in which the key material
     * should be returned. It could, for example, be DSAPublicKeySpec.class,
     * to indicate that the key material should be returned in a DSAPublicKeySpec
     * 
     * @param key the key
     * @param keySpec the specification class in which the key material is to be
     * returned
     * 
     * @return the underlying key specification (key material) in an instance of
     * the requested specification class, as a KeySpec object
     * 
     * @exception InvalidKeySpecException if the requested key specification is an
     * inappropriate one for the given key, or the given key is neither a
     * DSA public nor a DSA private key.
     */
    protected KeySpec engineGetKeySpec(Key key, Class keySpec)
	throws InvalidKeySpecException {

       try{
          // Check whether the given key is a DSA public key. If so, check whether
          // the requested key spec is either DSAPublicKeySpec or X509EncodedKeySpec,
          // and if so, return the corresponding key spec.
          if (key instanceof java.security.interfaces.DSAPublicKey) {
             Class dsaPubKeySpecClass = Class.forName(strings[6]);
             Class x509EncodedKeySpecClass = Class.forName(strings[5]);
             if (dsaPubKeySpecClass.isAssignableFrom(keySpec)) {
               java.security.interfaces.DSAPublicKey dsaPubKey = (java.security.interfaces.DSAPublicKey)key;
               DSAParams dsaPubKeyParams = dsaPubKey.getParams();
               
               return new DSAPublicKeySpec(dsaPubKey.getY(), dsaPubKeyParams.getP(), 
                                                     dsaPubKeyParams.getQ(), dsaPubKeyParams.getG());
             }else if (x509EncodedKeySpecClass.isAssignableFrom(keySpec)) {
                return new X509EncodedKeySpec(key.getEncoded());
             }else
                throw new InvalidKeySpecException(strings[2]);
          }

          // Check whether the given key is a DSA private key. If so, check whether the 
          // requested key spec is either a DSAPrivateKeySpec or a PKSC8EncodedKeySpec,
          // and if so, return the corresponding key spec.
          if (key instanceof java.security.interfaces.DSAPrivateKey) {
             Class dsaPrivKeySpecClass = Class.forName(strings[4]);
             Class pkcs8EncodedKeySpecClass = Class.forName(strings[3]);
             if (dsaPrivKeySpecClass.isAssignableFrom(keySpec)) {
               java.security.interfaces.DSAPrivateKey dsaPrivKey = (java.security.interfaces.DSAPrivateKey)key;
               DSAParams dsaPrivKeyParams = dsaPrivKey.getParams();

               return new DSAPrivateKeySpec(dsaPrivKey.getX(), dsaPrivKeyParams.getP(), 
                                                      dsaPrivKeyParams.getQ(), dsaPrivKeyParams.getG());
             }else if (pkcs8EncodedKeySpecClass.isAssignableFrom(keySpec)) {
                return new PKCS8EncodedKeySpec(key.getEncoded());
             }else
                throw new InvalidKeySpecException(strings[2]);
          }

          // The given key is neither a DSA public or private key
          throw new InvalidKeySpecException(strings[8]);
       }catch(ClassNotFoundException e){
          throw new InvalidKeySpecException(strings[7]+e.getMessage());
       }
    }

    // ********************************
    // *******  Key Translation  ******
    // ********************************

    /** Translates a key object, whose provider may be unknown or potentially
     * untrusted, into a corresponding key object of this key factory.
     * If the given key object is of a different algorithm, an
     * InvalidKeyException will be thrown.
     * 
     * @param key key whose provider may be unknown or untrusted (e.g., freshly generated).
     * 
     * @return the requested key, which is of algorithm "DSA" and has
     * appropriate key properties, as a Key object
     * 
     * @exception InvalidKeyException if the key cannot be translated, or the
     * key is neither a DSA public nor a DSA private key.
     */
    protected Key engineTranslateKey(Key key)
	throws InvalidKeyException {

        // Check whether the given key is a DSA public key. If so, check
        // which key provider created it, and if it was not us, translate
        // it into a corresponding key object of this key factory.
        if (key instanceof java.security.interfaces.DSAPublicKey) {
           if (key instanceof DSAPublicKey)
             return key;
           else
              try{
                return this.engineGeneratePublic((DSAPublicKeySpec)this.engineGetKeySpec(key, DSAPublicKeySpec.class));
              }catch(InvalidKeySpecException ikse){
                 throw new InvalidKeyException(strings[9]+ikse.getMessage());
              }
        }

        // Check whether the given key is a DSA private key. If so, check
        // which key provider created it, and if it was not us, translate
        // it into a corresponding key object of this key factory.
        if (key instanceof java.security.interfaces.DSAPrivateKey) {
           if (key instanceof DSAPrivateKey)
             return key;
           else
             try{
               return this.engineGeneratePrivate((DSAPrivateKeySpec)this.engineGetKeySpec(key, DSAPrivateKeySpec.class));
             }catch(InvalidKeySpecException ikse){
               throw new InvalidKeyException(strings[9]+ikse.getMessage());
             }
         }

        // The given key is neither a DSA public or private key
        throw new InvalidKeyException(strings[10]);
      

    }

    /** Removes the repeating five-value XOR mask from a stored string.
     */
    private static String unmask(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 11;
                    break;
                case 1:
                    mask = 120;
                    break;
                case 2:
                    mask = 2;
                    break;
                case 3:
                    mask = 13;
                    break;
                default:
                    mask = 66;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
    * Masked string constants, unmasked when the class is loaded
    */
    private static final String[] strings = new String[]{
      unmask(""),
      unmask(""),
      unmask(""),
      unmask(""),
      unmask(""),
      unmask(""),
      unmask(""),
      unmask(""),
      unmask(""),
      unmask(""),
      unmask("")
    };
}
