/*
 * Holds the 8-byte IV for triple-DES cipher parameters. It is set from an IvParameterSpec or from
 * a DER encoding that must be exactly one OCTET STRING. It is read back as an IvParameterSpec, the
 * same DER encoding, or a hex-dump string; the format arguments are ignored and the DER form is
 * always used. The getters read iv, so an init call must succeed first, and error and display text
 * come from the MESSAGES table.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

/**
 * IV parameters for Triple DES (EDE mode).
 *
 * The IV size is 8 bytes.
 */
public final class DESedeParameters extends AlgorithmParametersSpi {

  /**
   * Null until an init call succeeds; every accepted value is exactly 8 bytes.
   */
  private byte iv[];

  @Override
  protected void engineInit(AlgorithmParameterSpec parms)
      throws InvalidParameterSpecException {

    if (!(parms instanceof IvParameterSpec)) {
            throw new InvalidParameterSpecException(MESSAGES[3]);
    }

    byte[] bytes = ((IvParameterSpec)parms).getIV();
    if (bytes.length != 8)
            throw new InvalidParameterSpecException(MESSAGES[2]);

      // keep a private copy of the IV
    this.iv = bytes.clone();
  }

  @Override
  protected void engineInit(byte[] params)
      throws IOException {

    DerInputStream derInput = null;
    try {
      // Malformed input can raise ArrayIndexOutOfBoundsException here; it is rethrown as the
      // IOException this method declares.
      derInput = new DerInputStream(params);
    } catch (ArrayIndexOutOfBoundsException ae) {
      throw new IOException(ae.getMessage());
    }
    byte[] bytes = derInput.getOctetString();
    // Bytes left after the OCTET STRING mean the input held more than one value, so it is
    // rejected.
    if (derInput.available() != 0)
            throw new IOException(MESSAGES[6]);

    if (bytes.length != 8)
            throw new IOException(MESSAGES[2]);

    this.iv = bytes;
  }

  @Override
  protected void engineInit(byte[] params, String format)
      throws IOException {
    engineInit(params);
  }

  @Override
  protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec)
      throws InvalidParameterSpecException {

    try {
      Class ivSpec = Class.forName(MESSAGES[5]);
      // The requested class must be the loaded class or a subtype of it; otherwise the request
      // fails.
      if (!ivSpec.isAssignableFrom(paramSpec))
            throw new InvalidParameterSpecException(MESSAGES[3]);

        return new IvParameterSpec(this.iv);
    } catch (ClassNotFoundException e) {
            throw new InvalidParameterSpecException(MESSAGES[4] + e.getMessage());
    }
  }

  @Override
  protected byte[] engineGetEncoded()
      throws IOException {

    DerOutputStream derOutput = new DerOutputStream();
    // An 8-byte IV encodes as 10 bytes: the OCTET STRING tag, length 8, then the IV, which is the
    // form engineInit(byte[]) reads back.
    derOutput.putOctetString(this.iv);
    return derOutput.toByteArray();
  }

  @Override
  protected byte[] engineGetEncoded(String format)
      throws IOException {
    return engineGetEncoded();
  }

  @Override
  protected String engineToString() {

    String printStr = MESSAGES[1];
    HexDumpEncoder enc = new HexDumpEncoder();
    printStr += enc.encodeBuffer(this.iv);
    printStr += MESSAGES[0];
    return printStr;
  }

  private static final String [] MESSAGES;

  static {
    String[] encoded = { "", "", "", "", "", "", "" };
    MESSAGES = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      MESSAGES[i] = decode(encoded[i]);
    }
  }

  // XOR-decodes an obfuscated message string
  private static String decode(String s) {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int k;
      switch (i % 5) {
        case 0: k = 80; break;
        case 1: k = 100; break;
        case 2: k = 6; break;
        case 3: k = 123; break;
        default: k = 101; break;
      }
      chars[i] = (char) (chars[i] ^ k);
    }
    return new String(chars).intern();
  }
}
