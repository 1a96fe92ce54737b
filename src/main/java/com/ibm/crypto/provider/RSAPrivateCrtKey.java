/*
 * An RSA private key in CRT form that can be built two ways. One way takes the eight numeric
 * components, fills in any that are zero, and encodes them. The other decodes an existing encoding
 * and reads the components back. Both paths end with the same fields and apply the same
 * modulus-size check. The first constructor writes the nine-INTEGER key sequence into key and then
 * calls encode(). parseKeyBits reads that same field order back. Exception message prefixes come
 * from the strings table, which the static initializer fills when the class loads.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdRSA;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;

/**
 * Keeps the components as BigInteger fields and the DER form in the inherited key and algid
 * fields, so the getters simply return the stored fields.
 */
final class RSAPrivateCrtKey extends PrivateKeyInfo implements java.security.interfaces.RSAPrivateCrtKey, Serializable {
  /**
   * Stays zero unless parseKeyBits reads another value; it is written as the first INTEGER of the
   * key sequence.
   */
  private BigInteger version = BigInteger.ZERO;
  
  private BigInteger modulus;
  
  private BigInteger publicExponent;
  
  private BigInteger privateExponent;
  
  private BigInteger primeP;
  
  private BigInteger primeQ;
  
  private BigInteger primeExponentP;
  
  private BigInteger primeExponentQ;
  
  private BigInteger crtCoefficient;
  
  static final long serialVersionUID = 4979297236007557055L;
  
  /**
   * Message prefixes indexed 0 to 3: 0 and 1 for parse failures, 2 for completion failures, 3 for
   * encoding failures.
   */
  private static final String[] strings;
  
  public RSAPrivateCrtKey(BigInteger modulus, BigInteger privateExponent, BigInteger publicExponent, BigInteger primeP, BigInteger primeQ, BigInteger primeExponentP, BigInteger primeExponentQ, BigInteger crtCoefficient) throws InvalidKeyException {
    this.algid = new AlgIdRSA();
    // A zero component is treated as missing and derived from the others
    byte[] modulusBytes = (modulus.compareTo(BigInteger.ZERO) == 0) ? null : modulus.toByteArray();
    byte[] privateExponentBytes = (privateExponent.compareTo(BigInteger.ZERO) == 0) ? null : privateExponent.toByteArray();
    byte[] publicExponentBytes = (publicExponent.compareTo(BigInteger.ZERO) == 0) ? null : publicExponent.toByteArray();
    byte[] primePBytes = (primeP.compareTo(BigInteger.ZERO) == 0) ? null : primeP.toByteArray();
    byte[] primeQBytes = (primeQ.compareTo(BigInteger.ZERO) == 0) ? null : primeQ.toByteArray();
    byte[] primeExponentPBytes = (primeExponentP.compareTo(BigInteger.ZERO) == 0) ? null : primeExponentP.toByteArray();
    byte[] primeExponentQBytes = (primeExponentQ.compareTo(BigInteger.ZERO) == 0) ? null : primeExponentQ.toByteArray();
    byte[] crtCoefficientBytes = (crtCoefficient.compareTo(BigInteger.ZERO) == 0) ? null : crtCoefficient.toByteArray();
    byte[][] components = { modulusBytes, privateExponentBytes, publicExponentBytes, primePBytes, primeQBytes, primeExponentPBytes, primeExponentQBytes, crtCoefficientBytes };
    try {
      // The array order here (modulus, private exponent, public exponent, p, q, dP, dQ,
      // coefficient) differs from the DER order used below. Any failure inside, such as a null
      // prime causing a NullPointerException or a non-invertible value, becomes an
      // InvalidKeyException.
      completeComponents(components);
    } catch (Exception exception) {
      throw new InvalidKeyException(strings[2] + exception.getMessage());
    } 
    this.modulus = new BigInteger(components[0]);
    this.privateExponent = new BigInteger(components[1]);
    this.publicExponent = new BigInteger(components[2]);
    this.primeP = new BigInteger(components[3]);
    this.primeQ = new BigInteger(components[4]);
    this.primeExponentP = new BigInteger(components[5]);
    this.primeExponentQ = new BigInteger(components[6]);
    this.crtCoefficient = new BigInteger(components[7]);
    // The check runs on the completed values, so a key rejected here never reaches the encoding
    // step.
    RSAKeyFactory.checkModulusBits(this.modulus.bitLength(), this.publicExponent);
    try {
      // The fields are written as version, modulus, public exponent, private exponent, p, q, dP,
      // dQ, coefficient; parseKeyBits expects exactly this order.
      DerValue[] values = new DerValue[9];
      values[0] = new DerValue(DerValue.tag_Integer, this.version.toByteArray());
      values[1] = new DerValue(DerValue.tag_Integer, this.modulus.toByteArray());
      values[2] = new DerValue(DerValue.tag_Integer, this.publicExponent.toByteArray());
      values[3] = new DerValue(DerValue.tag_Integer, this.privateExponent.toByteArray());
      values[4] = new DerValue(DerValue.tag_Integer, this.primeP.toByteArray());
      values[5] = new DerValue(DerValue.tag_Integer, this.primeQ.toByteArray());
      values[6] = new DerValue(DerValue.tag_Integer, this.primeExponentP.toByteArray());
      values[7] = new DerValue(DerValue.tag_Integer, this.primeExponentQ.toByteArray());
      values[8] = new DerValue(DerValue.tag_Integer, this.crtCoefficient.toByteArray());
      DerOutputStream derOutputStream = new DerOutputStream();
      derOutputStream.putSequence(values);
      this.key = derOutputStream.toByteArray();
      // This runs only after key has been set, so it sees the finished inner sequence.
      encode();
    } catch (IOException e) {
      throw new InvalidKeyException(strings[3] + e.getMessage());
    } 
  }
  
  /**
   * The primeP check below needs the fields that decoding fills in. IOExceptions are rethrown as
   * InvalidKeyException with their message kept.
   */
  public RSAPrivateCrtKey(byte[] encoded) throws InvalidKeyException {
    try {
      decode(encoded);
      // a non-CRT key is encoded with zero CRT fields: it is not this class's
      if (this.primeP.signum() == 0)
        throw new InvalidKeyException("Not an RSA CRT key");
      RSAKeyFactory.checkModulusBits(this.modulus.bitLength(), this.publicExponent);
    } catch (IOException e) {
      throw new InvalidKeyException(e.getMessage());
    } 
  }
  
  @Override
  public BigInteger getModulus() {
    return this.modulus;
  }
  
  @Override
  public BigInteger getPrivateExponent() {
    return this.privateExponent;
  }
  
  @Override
  public BigInteger getPublicExponent() {
    return this.publicExponent;
  }
  
  @Override
  public BigInteger getPrimeP() {
    return this.primeP;
  }
  
  @Override
  public BigInteger getPrimeQ() {
    return this.primeQ;
  }
  
  @Override
  public BigInteger getPrimeExponentP() {
    return this.primeExponentP;
  }
  
  @Override
  public BigInteger getPrimeExponentQ() {
    return this.primeExponentQ;
  }
  
  @Override
  public BigInteger getCrtCoefficient() {
    return this.crtCoefficient;
  }
  
  protected void parseKeyBits() throws IOException {
    try {
      // Each getData().getInteger() call reads the next INTEGER from the sequence contents, so
      // these reads must stay in this order.
      DerValue derValue = new DerValue(this.key);
      this.version = derValue.getData().getInteger();
      this.modulus = derValue.getData().getInteger();
      this.publicExponent = derValue.getData().getInteger();
      this.privateExponent = derValue.getData().getInteger();
      this.primeP = derValue.getData().getInteger();
      this.primeQ = derValue.getData().getInteger();
      this.primeExponentP = derValue.getData().getInteger();
      this.primeExponentQ = derValue.getData().getInteger();
      this.crtCoefficient = derValue.getData().getInteger();
      // Bytes left after the ninth INTEGER reject the encoding instead of being ignored.
      if (derValue.getData().available() != 0)
        throw new IOException(strings[1]); 
    } catch (Exception exception) {
      // Every failure in parsing, including the trailing-data error above, is rethrown as one
      // IOException prefixed by strings[0].
      throw new IOException(strings[0] + exception.getMessage());
    } 
  }
  
  /**
   * Fills in missing key components (null entries) from the given ones,
   * ensuring primeP is not smaller than primeQ.
   */
  private static void completeComponents(byte[][] components) {
    BigInteger[] values = new BigInteger[8];
    // Each present entry is read as an unsigned magnitude; null entries stay null so the steps
    // below can derive them.
    for (int i = 0; i < 8; ) {
      if (components[i] != null)
        values[i] = new BigInteger(1, components[i]); 
      i++;
    } 
    // If p is less than q, the primes and their exponents are swapped. Clearing the coefficient
    // forces it to be recomputed for the new p. For example, given p=53 and q=61, the result is
    // p=61 and q=53.
    if (values[3].compareTo(values[4]) < 0) {
      BigInteger swap = values[3];
      values[3] = values[4];
      values[4] = swap;
      swap = values[5];
      values[5] = values[6];
      values[6] = swap;
      values[7] = null;
    } 
    if (values[7] == null)
      values[7] = values[4].modInverse(values[3]); 
    if (values[0] == null)
      values[0] = values[3].multiply(values[4]); 
    if (values[1] == null)
      values[1] = values[2].modInverse(values[3].subtract(BigInteger.ONE).multiply(values[4].subtract(BigInteger.ONE))); 
    if (values[5] == null)
      values[5] = values[1].mod(values[3].subtract(BigInteger.ONE)); 
    if (values[6] == null)
      values[6] = values[1].mod(values[4].subtract(BigInteger.ONE)); 
    for (int i = 0; i < 8; ) {
      // Entries are written back in two's-complement form, which the constructor turns into
      // BigIntegers with new BigInteger(byte[]).
      components[i] = values[i].toByteArray();
      i++;
    } 
  }
  
  // Decodes the message strings
  static {
    String[] decoded = new String[4];
    int index = 0;
    String str = "";
    int state = -1;
    // Each pass XORs the characters of str with masks that cycle by position modulo 5, interns the
    // result, and stores it at index. The state then moves index through 0, 1, 2 and 3 and stops
    // after the fourth entry.
    while (true) {
      char[] chars = str.toCharArray();
      for (int i = 0; chars.length > i; i++) {
        int mask;
        switch (i % 5) {
          case 0:
            mask = 79;
            break;
          case 1:
            mask = 83;
            break;
          case 2:
            mask = 124;
            break;
          case 3:
            mask = 49;
            break;
          default:
            mask = 34;
            break;
        }
        chars[i] = (char)(chars[i] ^ mask);
      }
      str = (new String(chars)).intern();
      switch (state) {
        case 0:
          decoded[index] = str;
          index = 2;
          str = "";
          state = 1;
          continue;
        case 1:
          decoded[index] = str;
          index = 3;
          str = "";
          state = 2;
          continue;
        case 2:
          decoded[index] = str;
          break;
        default:
          decoded[index] = str;
          index = 1;
          str = "";
          state = 0;
          continue;
      } 
      break;
    } 
    strings = decoded;
  }
}
