/*
 * Implements the AES block cipher on single 16-byte blocks. init checks and copies the raw key,
 * expandKey turns it into encryption and decryption round keys, and encrypt or decrypt check the
 * length and pass the block to crypt. Key expansion and block processing are both first offered to
 * JCEToJITForAES, and the table-driven software path runs only when that call returns false. The
 * static initializer builds the S-boxes, eight round tables and round constants once, and all
 * instances share them read-only, along with the tracing flag and counter. expandKey must run
 * after init and before any encrypt or decrypt, because crypt reads expandedKey.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

class AESCrypt extends CipherEngine
  implements BlockCipherEngine
{
  /**
   * Its length fixes the round count: for a 16-byte key it holds 88 ints, and crypt passes 88 / 2
   * / 4 - 1 = 10 rounds to the hardware call.
   */
  private int[] expandedKey = null;
  byte[] keyBytes = null;

  private static final int[] sbox = new int[256];
  private static final int[] invSbox = new int[256];
  private static final int[][] tables = new int[12][256];
  private static final byte[] rcon = new byte[30];
  /**
   * Shared by all instances: each trace message increments traceCount, and tracing switches off
   * after the 101st message.
   */
  static boolean tracing = false;

  static int traceCount = 0;
  private static final String[] strings;

  @Override
  int getBlockSize()
  {
    return 16;
  }

  @Override
  void init(Key key)
    throws InvalidKeyException
  {
    // Checks run in a fixed order (null key, algorithm name, format, encoded bytes, length), so
    // each failure gets its own message from strings.
    if (key == null) {
      throw new InvalidKeyException(strings[12]);
    }
    if (!key.getAlgorithm().equalsIgnoreCase(strings[10])) {
      throw new InvalidKeyException(strings[9]);
    }
    if (!key.getFormat().equalsIgnoreCase(strings[6])) {
      throw new InvalidKeyException(strings[5]);
    }
    byte[] encoded = key.getEncoded();
    if (encoded == null) {
      throw new InvalidKeyException(strings[8]);
    }
    if (!isValidKeySize(encoded.length)) {
      throw new InvalidKeyException(strings[7] + encoded.length + strings[11]);
    }

    // Keeping a private copy means later changes to the array returned by getEncoded do not reach
    // keyBytes.
    this.keyBytes = new byte[encoded.length];
    System.arraycopy(encoded, 0, this.keyBytes, 0, encoded.length);
  }

  @Override
  void init(Key key, AlgorithmParameterSpec spec)
    throws InvalidKeyException
  {
    // The parameter spec is ignored; only the key is used.
    init(key);
  }

  @Override
  void encrypt(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset)
    throws IllegalBlockSizeException
  {
    // Only exactly one block is accepted, and the message ends with the length that was passed.
    if (inputLength != 16) {
      throw new IllegalBlockSizeException(strings[0] + inputLength);
    }
    crypt(true, input, inputOffset, inputLength, output, outputOffset);
  }

  @Override
  void decrypt(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset)
    throws IllegalBlockSizeException
  {
    if (inputLength != 16) {
      throw new IllegalBlockSizeException(strings[0] + inputLength);
    }
    crypt(false, input, inputOffset, inputLength, output, outputOffset);
  }

  protected void expandKey() {
    int blockWords = 4;

    int keyWords = this.keyBytes.length / 4;

    // A 16-byte key gives 4 words and 10 rounds, so totalWords is 44 and expandedKey gets 88 ints;
    // 24 bytes give 12 rounds, and any other length gives 14.
    int rounds = keyWords == 4 ? 10 : keyWords == 6 ? 12 : 14;

    int totalWords = blockWords * (rounds + 1);

    // first half holds the encryption schedule, second half the decryption schedule
    this.expandedKey = new int[2 * totalWords];

    if (!JCEToJITForAES.expandAESKeyInHardware(this.keyBytes, this.expandedKey, rounds))
    {
      if (tracing) {
        System.out.println(strings[4]);
        traceCount += 1;
        if (traceCount > 100) {
          tracing = false;
        }

      }

      int n;
      // The first keyWords schedule words are the key bytes read big-endian.
      for (n = 0; n < keyWords; n++) {
        this.expandedKey[n] = loadWord(this.keyBytes, n * 4);
      }

      for (n = keyWords; n < totalWords; n++) {
        int word = this.expandedKey[(n - 1)];
        // At the start of each key-length group the previous word is rotated left one byte and
        // substituted, then XORed with a round constant; for n = 4 with a 4-word key the index is
        // (4 - 4) / 4 = 0, so rcon[0] = 1.
        if (n % keyWords == 0)
        {
          word = (sbox[(word >>> 16 & 0xFF)] << 24 ^ sbox[(word >>> 8 & 0xFF)] << 16 ^ sbox[(word & 0xFF)] << 8 ^ sbox[(word >>> 24)]) ^ rcon[((n - keyWords) / keyWords)] << 24;
        }
        else
        {
          // Only 8-word keys get an extra substitution, without rotation, halfway through each
          // group (n % 8 == 4).
          if ((keyWords > 6) && (n % keyWords == 4)) {
            word = sbox[(word >>> 24)] << 24 ^ sbox[(word >>> 16 & 0xFF)] << 16 ^ sbox[(word >>> 8 & 0xFF)] << 8 ^ sbox[(word & 0xFF)];
          }

        }

        this.expandedKey[n] = (word ^= this.expandedKey[(n - keyWords)]);
      }

      // decryption schedule: round keys in reverse order, inner ones passed through InvMixColumns
      int reversed = 0;
      // n starts at totalWords here, so the loop reads the encryption schedule from its last word
      // down to word 0 and writes it into the second half.
      while ((n -= 1) >= 0) {
        int value = this.expandedKey[n];
        // Tables 4-7 are built from invSbox, so indexing them with sbox[b] cancels the inverse
        // S-box and leaves InvMixColumns of the word; the first and last round keys are copied
        // unchanged.
        if ((reversed >= blockWords) && (n >= blockWords)) {
          value = tables[4][sbox[(value >>> 24)]] ^ tables[5][sbox[(value >>> 16 & 0xFF)]] ^ tables[6][sbox[(value >>> 8 & 0xFF)]] ^ tables[7][sbox[(value & 0xFF)]];
        }

        this.expandedKey[(totalWords + reversed)] = value;
        reversed++;
      }
    } else if (tracing) {
      System.out.println(strings[3]);
      traceCount += 1;
      if (traceCount > 100)
        tracing = false;
    }
  }

  private void crypt(boolean encrypt, byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset)
  {
    int length = inputLength;

    int blockSize = 16;

    int keyLength = this.expandedKey.length;

    if (!cryptHardware(encrypt, input, inputOffset, inputLength, output, outputOffset, this.expandedKey, this.expandedKey.length / 2 / 4 - 1))
    {
      int[] table0;
      int[] table1;
      int[] table2;
      int[] table3;
      int roundStart;
      int roundEnd;
      int[] box;
      int shift;
      int offset1;
      int offset2;
      int offset3;
      if (encrypt) {
        table0 = tables[0];
        table1 = tables[1];
        table2 = tables[2];
        table3 = tables[3];
        roundStart = 0;
        // With 88 key words, encryption stops at index 40, where the final round uses words 40-43
        // after round keys 0-9 were XORed in the loop.
        roundEnd = keyLength / 2 - blockSize / 4;
        box = sbox;
        shift = 0;
        offset1 = 4;
        offset2 = 8;
        offset3 = 12;
      } else {
        table0 = tables[4];
        table1 = tables[5];
        table2 = tables[6];
        table3 = tables[7];
        // Decryption uses the second half, indices 44 to 84 for a 128-bit key.
        roundStart = keyLength / 2;
        roundEnd = keyLength - blockSize / 4;
        box = invSbox;
        // decryption walks the words of the block in reverse order
        shift = blockSize - 4;
        inputOffset += shift;
        outputOffset += shift;
        offset1 = -4;
        offset2 = -8;
        offset3 = -12;
      }

      int inputEnd = length + inputOffset;

      // inputLength is always 16 here, so this loop runs once and only the inner loop repeats per
      // round.
      while (inputOffset < inputEnd) {
        int word0 = loadWord(input, inputOffset);
        int word1 = loadWord(input, inputOffset + offset1);
        int word2 = loadWord(input, inputOffset + offset2);
        int word3 = loadWord(input, inputOffset + offset3);
        inputOffset += blockSize;
        int keyIndex = roundStart;
        while (true)
        {
          int state0 = word0 ^ this.expandedKey[keyIndex];
          int state1 = word1 ^ this.expandedKey[(keyIndex + 1)];
          int state2 = word2 ^ this.expandedKey[(keyIndex + 2)];
          keyIndex += 4;
          int state3 = word3 ^ this.expandedKey[(keyIndex - 1)];

          // The final round has no MixColumns, so it uses the plain S-box lookups followed by the
          // last round key.
          if (keyIndex == roundEnd) {
            // Taking successive bytes from state0 to state3 performs ShiftRows; because decryption
            // reads the words in reverse order, the same pattern performs InvShiftRows.
            int out0 = box[(state0 >>> 24 & 0xFF)] << 24 ^ box[(state1 >>> 16 & 0xFF)] << 16 ^ box[(state2 >>> 8 & 0xFF)] << 8 ^ box[(state3 & 0xFF)] ^ this.expandedKey[keyIndex];

            int out1 = box[(state1 >>> 24 & 0xFF)] << 24 ^ box[(state2 >>> 16 & 0xFF)] << 16 ^ box[(state3 >>> 8 & 0xFF)] << 8 ^ box[(state0 & 0xFF)] ^ this.expandedKey[(keyIndex + 1)];

            int out2 = box[(state2 >>> 24 & 0xFF)] << 24 ^ box[(state3 >>> 16 & 0xFF)] << 16 ^ box[(state0 >>> 8 & 0xFF)] << 8 ^ box[(state1 & 0xFF)] ^ this.expandedKey[(keyIndex + 2)];

            int out3 = box[(state3 >>> 24 & 0xFF)] << 24 ^ box[(state0 >>> 16 & 0xFF)] << 16 ^ box[(state1 >>> 8 & 0xFF)] << 8 ^ box[(state2 & 0xFF)] ^ this.expandedKey[(keyIndex + 3)];

            // A null output means the block is processed but nothing is stored.
            if (output != null) {
              storeWord(out0, output, outputOffset);
              storeWord(out1, output, outputOffset + offset1);
              storeWord(out2, output, outputOffset + offset2);
              storeWord(out3, output, outputOffset + offset3);
              outputOffset += blockSize;
            }
            break;
          }

          // Each table lookup combines substitution and (Inv)MixColumns for one byte, and the
          // rotating state indices apply the row shift.
          word0 = table0[(state0 >>> 24)] ^ table1[(state1 >>> 16 & 0xFF)] ^ table2[(state2 >>> 8 & 0xFF)] ^ table3[(state3 & 0xFF)];

          word1 = table0[(state1 >>> 24)] ^ table1[(state2 >>> 16 & 0xFF)] ^ table2[(state3 >>> 8 & 0xFF)] ^ table3[(state0 & 0xFF)];

          word2 = table0[(state2 >>> 24)] ^ table1[(state3 >>> 16 & 0xFF)] ^ table2[(state0 >>> 8 & 0xFF)] ^ table3[(state1 & 0xFF)];

          word3 = table0[(state3 >>> 24)] ^ table1[(state0 >>> 16 & 0xFF)] ^ table2[(state1 >>> 8 & 0xFF)] ^ table3[(state2 & 0xFF)];
        }
      }
    }
  }

  private int loadWord(byte[] bytes, int offset)
  {
    // Reads a big-endian word; the first byte needs no 0xFF mask because the shift by 24 discards
    // its sign-extension bits.
    return bytes[offset] << 24 | (bytes[(offset + 1)] & 0xFF) << 16 | (bytes[(offset + 2)] & 0xFF) << 8 | bytes[(offset + 3)] & 0xFF;
  }

  static void storeWord(int word, byte[] bytes, int offset)
  {
    bytes[offset] = ((byte)(word >>> 24));
    bytes[(offset + 1)] = ((byte)(word >>> 16));
    bytes[(offset + 2)] = ((byte)(word >>> 8));
    bytes[(offset + 3)] = ((byte)word);
  }

  static final boolean isValidKeySize(int size)
  {
    // Linear scan for an exact match against AES_KEYSIZES.
    for (int i = 0; i < AES_KEYSIZES.length; i++) {
      if (size == AES_KEYSIZES[i]) {
        return true;
      }
    }
    return false;
  }

  private static boolean cryptHardware(boolean encrypt, byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset, int[] key, int rounds)
  {
    // A false result means the caller must run the software path; the result is only traced here,
    // never thrown.
    if (!JCEToJITForAES.doAESinHardware(encrypt, input, inputOffset, inputLength, output, outputOffset, key, rounds))
    {
      if (tracing) {
        System.out.println(strings[2]);
        traceCount += 1;
        if (traceCount > 100) {
          tracing = false;
        }

      }

      return false;
    }

    if (tracing) {
      System.out.println(strings[1]);
      traceCount += 1;
      if (traceCount > 100) {
        tracing = false;
      }

    }

    return true;
  }

  static
  {
    String[] encodedStrings = { "", "", "", "", "", "", "", "", "", "", "", "", "" };
    // strings are stored XOR-masked with a repeating five-value key
    for (int n = 0; n < encodedStrings.length; n++) {
      char[] chars = encodedStrings[n].toCharArray();
      for (int p = 0; p < chars.length; p++) {
        int mask;
        switch (p % 5) {
        case 0:
          mask = 29;
          break;
        case 1:
          mask = 81;
          break;
        case 2:
          mask = 85;
          break;
        case 3:
          mask = 96;
          break;
        default:
          mask = 120;
          break;
        }
        chars[p] = (char)(chars[p] ^ mask);
      }
      // Each decoded message is interned and later looked up by its position in the array.
      encodedStrings[n] = new String(chars).intern();
    }

    strings = encodedStrings;

    // The tracing flag is read once, when the class is initialized.
    tracing = IBMJCE.isAESNITracingOn();

    // exponent and logarithm tables of GF(2^8) with generator 3
    int[] expTable = new int[256];
    int[] logTable = new int[256];
    int exponent = 0;
    expTable[0] = 1; int value = 1;
    while (++exponent < 256) {
      // value ^ (value << 1) multiplies by 3, and XOR with 283 (0x11B) reduces values that
      // overflow 8 bits.
      value ^= value << 1;
      if (value >= 256) {
        value ^= 283;
      }
      expTable[exponent] = value;
      logTable[value] = exponent;
    }
    // The loop's last step finds 3^255 = 1 and sets logTable[1] to 255, so it is reset to 0 here.
    logTable[1] = 0;

    // S-box: multiplicative inverse followed by the affine transform
    for (int i = 0; i < 256; i++) {
      int result = 99;
      int rotMask = 248;
      int bit = 128;
      for (int k = 0; k < 8; k++) {
        // 0 and 1 are used as they are, 0 because it has no inverse and 1 because it is its own
        // inverse; other values are inverted as expTable[255 - log]. Each output bit is the parity
        // of the inverse masked by a rotating bit mask, XORed into the affine constant 99 (0x63).
        for (int bits = rotMask & (i <= 1 ? i : expTable[(255 - logTable[i])]); bits > 0; bits >>>= 1) {
          result ^= (bits & 0x1) * bit;
        }
        rotMask = rotMask >>> 1 | (rotMask & 0x1) << 7;
        bit >>>= 1;
      }
      sbox[i] = result;
      invSbox[result] = i;
    }

    // round tables: 0-3 combine S-box and MixColumns, 4-7 inverse S-box and InvMixColumns
    for (int i = 0; i < 256; i++) {
      int element = 0;
      int coefficients = 0;
      int elementLog = 0;
      for (int j = 0; j < 8; j++) {
        switch (j % 4) {
        case 0:
          if (j == 0) {
            element = sbox[i];
            // 33620227 is 0x02010103, the MixColumns coefficients, and 235474187 (set at j = 4) is
            // 0x0E090D0B for InvMixColumns.
            coefficients = 33620227;
          } else {
            element = invSbox[i];
            coefficients = 235474187;
          }
          elementLog = logTable[element];
        }
        int entry = 0;
        if (element != 0) {
          // Each byte of the entry is the substituted byte times one coefficient, computed as
          // exp(log a + log b) mod 255; a zero element leaves the entry 0.
          entry = expTable[((elementLog + logTable[(coefficients >>> 24)]) % 255)] << 24 | expTable[((elementLog + logTable[(coefficients >>> 16 & 0xFF)]) % 255)] << 16 | expTable[((elementLog + logTable[(coefficients >>> 8 & 0xFF)]) % 255)] << 8 | expTable[((elementLog + logTable[(coefficients & 0xFF)]) % 255)];
        }

        tables[j][i] = entry;
        // Rotating the coefficients by one byte produces the next of the four tables in each
        // group.
        coefficients = coefficients >>> 8 | coefficients << 24;
      }
    }

    // round constants
    rcon[0] = 1;
    int power = 1;
    int index = 1; while (index < 30) {
      // Each constant doubles the previous one, and XOR with 0x11B both reduces it and keeps power
      // below 256, so 0x80 is followed by 0x1B.
      rcon[(index++)] = ((byte)((power <<= 1) >= 256 ? (power ^= 0x11B) : power));
    }
  }
}
