/*
 * Produces and checks ECDSA signatures over data streamed through engineUpdate into a
 * MessageDigest. An init method must run first: it keeps the private scalar or the public point,
 * copies the curve, generator, order and field size from the key's parameters, and resets the
 * digest. Signing finishes the digest and picks a nonce k, either random or one preset through
 * engineSetParameter and used once. It then derives r from the x-coordinate of k times the
 * generator through ECUtils and returns r and s as a DER SEQUENCE. engineVerify parses that
 * SEQUENCE and recomputes r from the public point.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

public class SHA1withECDSA
   extends SignatureSpi
{
   private static final int STATE_UNINITIALIZED = 0;
   private static final int STATE_SIGN = 1;
   private static final int STATE_VERIFY = 2;

   private int state = STATE_UNINITIALIZED;
   private MessageDigest digest;
   private ECParameterSpec params;
   private EllipticCurve curve;
   private ECPoint generator;
   private BigInteger order;
   private int cofactor;
   private int fieldSize;
   private BigInteger privateValue;
   private ECPoint publicPoint;
   /**
    * Caller-supplied k for the next signature only; null means signWithRandom draws a random one.
    */
   private BigInteger nonce;

   public SHA1withECDSA() throws NoSuchAlgorithmException, NoSuchProviderException
   {
      // decodedStrings[5] is the digest algorithm and decodedStrings[4] the provider name passed
      // to MessageDigest.getInstance; no constructor takes another digest.
      digest = MessageDigest.getInstance(decodedStrings[5], decodedStrings[4]);
   }

   /**
    * Gets this engine's implementation-specific algorithm parameters.
    *
    * @param param this algorithm parameter.
    */
   @SuppressWarnings("deprecation")
   protected Object engineGetParameter(String param) throws InvalidParameterException
   {
      throw new UnsupportedOperationException();
   }

   /**
    * Initializes this signature engine with the specified private signing key.
    *
    * @param privateKey / key.
    */
   @SuppressWarnings("deprecation")
   protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException
   {
      if (!(privateKey instanceof ECPrivateKey))
         throw new InvalidKeyException(decodedStrings[1] + privateKey);

      state = STATE_SIGN;

      ECPrivateKey key = (ECPrivateKey) privateKey;

      privateValue = key.getS();
      params = key.getParams();
      if (params == null)
         throw new InvalidKeyException(decodedStrings[0]);

      curve = params.getCurve();
      generator = params.getGenerator();
      order = params.getOrder();
      cofactor = params.getCofactor();
      // Bit size of the field, used both as the bit length of a random k and as the cut-off for
      // digest truncation.
      fieldSize = curve.getField().getFieldSize();

      // Discards data fed before this init, so only later updates are signed.
      digest.reset();
   }

   /**
    * Initializes this signature engine with the specified public verification key.
    *
    * @param publicKey verification key.
    */
   @SuppressWarnings("deprecation")
   protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException
   {
      if (!(publicKey instanceof ECPublicKey))
         throw new InvalidKeyException(decodedStrings[2] + publicKey);

      state = STATE_VERIFY;

      ECPublicKey key = (ECPublicKey) publicKey;
      publicPoint = key.getW();
      params = key.getParams();
      if (params == null)
         throw new InvalidKeyException(decodedStrings[0]);

      curve = params.getCurve();
      generator = params.getGenerator();
      order = params.getOrder();
      cofactor = params.getCofactor();
      fieldSize = curve.getField().getFieldSize();

      digest.reset();
   }

   /**
    * Sets this engine's implementation-specific algorithm parameter to the
    * specified value
    *
    * @param param the name of the parameter
    * @param value the parameter value
    */
   @SuppressWarnings("deprecation")
   protected void engineSetParameter(String param, Object value) throws InvalidParameterException
   {
      // Only the parameter name compared here is accepted. A null value clears a preset nonce, and
      // a String value is parsed as a decimal integer into nonce. Parse failures are rethrown as
      // UnsupportedOperationException carrying the cause, and any other name or value type also
      // throws.
      if ("".equals(param))
      {
         if (value == null)
         {
            nonce = null;
            return;
         }

         if (value instanceof String)
         {
            try
            {
               nonce = new BigInteger((String) value);
               return;
            }
            catch (Exception e)
            {
               throw new UnsupportedOperationException(e);
            }
         }
      }

      throw new UnsupportedOperationException();
   }

   /**
    * Generates the encoded signature.
    */
   @SuppressWarnings("deprecation")
   protected byte[] engineSign() throws SignatureException
   {
      return signWithRandom(new java.security.SecureRandom());
   }

   protected byte[] signWithRandom(SecureRandom random) throws SignatureException
   {
      byte[] digestBytes = digest.digest();

      BigInteger k;
      if (nonce == null)
      {
         // Draws fieldSize random bits and retries until 1 < k < order.
         do
         {
            k = new BigInteger(fieldSize, random);
         }
         while (!(k.compareTo(order) < 0 && k.compareTo(BigInteger.ONE) > 0));
      }
      else
      {
         // A preset nonce is consumed by one signature and cleared, so the next signature goes
         // back to a random k unless the nonce is set again.
         k = nonce;
         nonce = null;
      }

      // r is the affine x-coordinate of k*G, reduced mod order.
      BigInteger r = ECUtils.scalarMultiply(k, generator, curve).getAffineX().mod(order);

      // Digest read as an unsigned big-endian integer.
      BigInteger e = new BigInteger(1, digestBytes);

      // When the digest has more bits than the field, it is shifted right so only its leftmost
      // fieldSize bits remain, except for 128- and 112-bit fields, where it is kept whole. For
      // example, a 32-byte digest (256 bits) with a 192-bit field is shifted right by 64.
      if (!(digestBytes.length << 3 <= fieldSize || fieldSize == 128 || fieldSize == 112))
         e = e.shiftRight((digestBytes.length << 3) - fieldSize);

      // s = k^-1 * (e + r*d) mod order, with the inverse taken from the local extended Euclid
      // routine.
      BigInteger s = inverseMod(k, order).multiply(e.add(r.multiply(privateValue))).mod(order);

      BigInteger[] n = new BigInteger[2];
      n[0] = r;
      n[1] = s;

      // pack seq as a DerValue with type = seq, tag = seq
      try
      {
         // Same DER layout that engineVerify expects: a SEQUENCE of INTEGER r followed by INTEGER
         // s.
         DerOutputStream dos1 = new DerOutputStream(100);
         dos1.putInteger(n[0]);
         dos1.putInteger(n[1]);
         DerValue der = new DerValue(DerValue.tag_Sequence, dos1.toByteArray());
         return der.toByteArray();
      }
      catch (IOException ex)
      {
         throw new SignatureException(decodedStrings[6]);
      }
   }

   /**
    * Updates the data to be signed or verified, using the specified
    * byte.
    * <p>
    * This implementation only updates underlying <code>MessageDigest</code>
    * state.
    * </p>
    *
    * @param b the byte to use for the update.
    */
   @SuppressWarnings("deprecation")
   protected void engineUpdate(byte b) throws SignatureException
   {
      digest.update(b);
   }

   /**
    * Updates the data to be signed or verified, using the specified
    * array of bytes.
    * <p>
    * This implementation only updates underlying <code>MessageDigest</code>
    * state.
    * </p>
    *
    * @param b        the array of bytes.
    * @param off      the offset to start from in the array of bytes.
    * @param len      the number of bytes to use for the update.
    */
   @SuppressWarnings("deprecation")
   protected void engineUpdate(byte[] b, int off, int len) throws SignatureException
   {
      digest.update(b, off, len);
   }

   /**
    * Verifies the passed-in signature.
    *
    * @param sigBytes the signature bytes to be verified.
    */
   @SuppressWarnings("deprecation")
   protected boolean engineVerify(byte[] sigBytes) throws SignatureException
   {
      BigInteger r;
      BigInteger s;
      // Finishing the digest first also resets it, so a parse failure below still leaves the
      // engine ready for a new message.
      byte[] digestBytes = digest.digest();

      try
      {
         DerInputStream derin = new DerInputStream(sigBytes);
         DerValue[] values = derin.getSequence(2);
         r = values[0].getInteger();
         s = values[1].getInteger();
      }
      catch (IOException e)
      {
         throw new SignatureException(decodedStrings[3] + e);
      }

      // r and s outside 1..order-1 make the method return false; this also keeps inverseMod from
      // dividing by a zero s.
      if (r.compareTo(BigInteger.ZERO) <= 0)
         return false;

      if (s.compareTo(BigInteger.ZERO) <= 0)
         return false;

      if (r.compareTo(order) >= 0)
         return false;

      if (s.compareTo(order) >= 0)
         return false;

      BigInteger e = new BigInteger(1, digestBytes);

      // Truncation must match signWithRandom exactly, including the 128- and 112-bit exceptions,
      // or the recomputed e differs.
      if (!((digestBytes.length << 3) <= fieldSize || fieldSize == 128 || fieldSize == 112))
        e = e.shiftRight(((digestBytes.length << 3) - fieldSize));

      // u1 = e*s^-1 and u2 = r*s^-1, both mod order; s^-1 is computed once for each.
      BigInteger u1 = (e.multiply(inverseMod(s, order)).mod(order));
      BigInteger u2 = (r.multiply(inverseMod(s, order)).mod(order));

      // v is the affine x-coordinate of u1*G + u2*Q; a valid signature gives back r once v is
      // reduced mod order.
      BigInteger v = (ECUtils.addPoints(ECUtils.scalarMultiply(u1, generator, curve), ECUtils.scalarMultiply(u2, publicPoint, curve), curve)).getAffineX();

      v = v.mod(order);

        return v.compareTo(r) == 0;

   }

   /**
    * Extended Euclid that keeps only the coefficient of number: for 3 mod 7 the coefficient ends
    * at -2, and -2 mod 7 = 5. It needs a positive number coprime to modulus, which the range
    * checks on k and s provide when the order is prime.
    */
   private BigInteger inverseMod(BigInteger number, BigInteger modulus)
   {
      BigInteger v = modulus;
      BigInteger u = number;
      BigInteger a = BigInteger.ZERO;
      BigInteger s = BigInteger.ONE;
      do
      {
         BigInteger q = v.divide(u);
         BigInteger t;
         t = u;
         u = v.subtract(q.multiply(t));
         v = t;
         t = s;
         s = a.subtract(q.multiply(t));
         a = t;
      }
      while (u.compareTo(BigInteger.ZERO) > 0);

      return a.mod(modulus);
   }

    private static final String[] decodedStrings;

    // Decodes the messages and the digest algorithm and provider names
    static {
       // Seven slots, by use: indexes 0 to 3 hold the key and parsing messages, 4 the provider
       // name, 5 the digest name and 6 the encoding-failure message.
       decodedStrings = new String[7];
       int encStringIdx = -1;
       String encStr = "";
       // Each pass XORs encStr with one of five fixed values chosen by index mod 5. The switch
       // then stores the result one slot past encStringIdx and advances it. The pass that fills
       // slot 6 leaves encStringIdx at 6, which ends the loop after seven passes.
       while (true) {
          String decodedStr;
          char[] chars = encStr.toCharArray();
          for (int i = 0, length = chars.length; i < length; i++) {
              chars[i] ^= i % 5 == 0 ? 31
                    : i % 5 == 1 ? 11
                    : i % 5 == 2 ? 123
                    : i % 5 == 3 ? 94
                    : 123;
          }
          decodedStr = new String(chars).intern();
          switch (encStringIdx) {
             case -1:
                decodedStrings[0] = decodedStr;
                encStringIdx = 0;
                encStr = "";
                break;
             case 0:
                decodedStrings[1] = decodedStr;
                encStringIdx = 1;
                encStr = "";
                break;
             case 1:
                decodedStrings[2] = decodedStr;
                encStringIdx = 2;
                encStr = "";
                break;
             case 2:
                decodedStrings[3] = decodedStr;
                encStringIdx = 3;
                encStr = "";
                break;
             case 3:
                decodedStrings[4] = decodedStr;
                encStringIdx = 4;
                encStr = "";
                break;
             case 4:
                decodedStrings[5] = decodedStr;
                encStringIdx = 5;
                encStr = "";
              break;
             case 5:
                decodedStrings[6] = decodedStr;
                encStringIdx = 6;
                break;
           }
          if (encStringIdx == 6) break;
       }
    }
}
