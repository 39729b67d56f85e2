/**
 * Decodes Base64 text in the standard alphabet into bytes. A static block fills a 128-entry decode
 * table, with -1 marking invalid characters, and the matching encode table. decode copies the
 * string's chars, compacts away spaces, tabs, CR and LF in place with stripWhitespace, and then
 * requires a multiple of four characters. Every group but the last yields three bytes; the last
 * yields three, two (one =) or one (two =), and its unused low bits must be zero, so 8 stripped
 * characters give 6, 5 or 4 bytes. Null or malformed input returns null, and empty input returns
 * an empty array.
 */
public class Base64 {

  private static final byte[] DECODE_TABLE = new byte[128];

  /**
   * Mapping table from 6-bit nibbles to Base64 characters. Encoding table
   */
  private static final char[] ENCODE_TABLE = new char[64];

  static {
    for (int k = 0; k < 128; k++) {
      DECODE_TABLE[k] = -1;
    }
    for (int k = 'Z'; k >= 'A'; k--) {
      Base64.DECODE_TABLE[k] = (byte) (k - 'A');
    }
    for (int k = 'z'; k >= 'a'; k--) {
      Base64.DECODE_TABLE[k] = (byte) (k - 'a' + 26);
    }
    for (int k = '9'; k >= '0'; k--) {
      Base64.DECODE_TABLE[k] = (byte) (k - '0' + 52);
    }
    Base64.DECODE_TABLE[43] = 62;
    Base64.DECODE_TABLE[47] = 63;
    for (int k = 0; k <= 25; k++) {
      Base64.ENCODE_TABLE[k] = (char) ('A' + k);
    }
    for (int k = 26, l = 0; k <= 51; k++, l++) {
      Base64.ENCODE_TABLE[k] = (char) ('a' + l);
    }
    for (int k = 52, l = 0; k <= 61; k++, l++) {
      Base64.ENCODE_TABLE[k] = (char) ('0' + l);
    }
    Base64.ENCODE_TABLE[62] = '+';
    Base64.ENCODE_TABLE[63] = '/';
  }

  /**
   * Returns true if the given character is a base64 whitespace.
   *
   * @param c the character to tests.
   * @return true if the given character is a base64 whitespace; false if it is
   * not.
   */
  protected static boolean isWhitespace(char c) {
    return (c == ' ' || c == '\r' || c == '\n' || c == '\t');
  }

  /**
   * Returns true if the given character is a base64 padding.
   *
   * @param c the character to tests.
   * @return true if the given character is a base64 padding; false if it is
   * not.
   */
  protected static boolean isPadding(char c) {
    return (c == '=');
  }

  /**
   * Returns true if the given character is a valid base64 character.
   *
   * @param c the character to tests.
   * @return true if the given character is a valid base64 character; false if
   * it is not.
   */
  protected static boolean isBase64Char(char c) {
    return ((c < 128)
        && (Base64.DECODE_TABLE[c] != -1));
  }

  /**
   * Decodes the base64 encoded data into binary data.
   *
   * @param value the base64 encoded string.
   * @return the binary data as given by the base64 encoded string or null if
   * malformed input.
   */
  public static byte[] decode(final String value) {
    if (value == null) {
      return null;
    }

    char[] chars = value.toCharArray();

    // remove whitespaces
    final int length = Base64.stripWhitespace(chars);

    // the stripped length must be a multiple of four
    if (length % 4 != 0) {
      return null;
    }
    final int numberBlocks = length / 4;
    if (numberBlocks == 0) {
      return new byte[0];
    }

    byte block1 = 0;
    byte block2 = 0;
    byte block3 = 0;
    byte block4 = 0;
    byte block5 = 0;
    byte block6 = 0;
    byte block7 = 0;

    int blockCounter = 0;
    int charCounter = 0;
    int charCounterOutput = 0;
    byte[] output = new byte[numberBlocks * 3];

    // handle all full blocks
    for (blockCounter = 0; blockCounter < numberBlocks - 1; blockCounter++) {
      // decode the "block" of 4 bytes
      final char char1 = chars[charCounter++];
      final char char2 = chars[charCounter++];
      final char char3 = chars[charCounter++];
      final char char4 = chars[charCounter++];
      if (!Base64.isBase64Char(char1)
          || !Base64.isBase64Char(char2)
          || !Base64.isBase64Char(char3)
          || !Base64.isBase64Char(char4)) {
        return null;  // malformed input
      }
      block1 = Base64.DECODE_TABLE[char1];
      block2 = Base64.DECODE_TABLE[char2];
      block3 = Base64.DECODE_TABLE[char3];
      block4 = Base64.DECODE_TABLE[char4];
      //
      // create the 3 output bytes
      //
      block5 = (byte) ((block1 << 2) | (block2 >> 4));
      block6 = (byte) (((block2 & 15) << 4) | ((block3 >> 2) & 15));
      block7 = (byte) ((block3 << 6) | block4);

      output[charCounterOutput++] = block5;
      output[charCounterOutput++] = block6;
      output[charCounterOutput++] = block7;
    }

    // handle the last block, including padding
    final char C1 = chars[charCounter++];
    final char C2 = chars[charCounter++];

    if (!Base64.isBase64Char(C1)
        || !Base64.isBase64Char(C2)) {
      return null;  // malformed input
    }
    block1 = Base64.DECODE_TABLE[C1];
    block2 = Base64.DECODE_TABLE[C2];

    final char C3 = chars[charCounter++];
    final char C4 = chars[charCounter++];
    if (Base64.isBase64Char(C3)
        && Base64.isBase64Char(C4)) {  // 24 bit
      block3 = Base64.DECODE_TABLE[C3];
      block4 = Base64.DECODE_TABLE[C4];
      
      block5 = (byte) ((block1 << 2) | (block2 >> 4));
      block6 = (byte) (((block2 & 15) << 4) | ((block3 >> 2) & 15));
      block7 = (byte) ((block3 << 6) | block4);

      output[charCounterOutput++] = block5;
      output[charCounterOutput++] = block6;
      output[charCounterOutput++] = block7;
    } else if (Base64.isPadding(C3)
        && Base64.isPadding(C4)) {  // one byte
      //
      // The unused low four bits of the second character must be zero.
      //
      if ((block2 & 15) != 0) {
        return null;
      }
      byte preBytes[] = new byte[(blockCounter) * 3 + 1];
      System.arraycopy(output, 0, preBytes, 0, blockCounter * 3);
      preBytes[charCounterOutput] = (byte) ((block1 << 2) | (block2 >> 4));
      output = preBytes;
    } else if (Base64.isBase64Char(C3)
        && Base64.isPadding(C4)) {  // two bytes
      //
      // The unused low two bits of the third character must be zero.
      //
      block3 = Base64.DECODE_TABLE[C3];
      if ((block3 & 3) != 0) {
        return null;
      }
      byte preBytes[] = new byte[(blockCounter) * 3 + 2];
      System.arraycopy(output, 0, preBytes, 0, blockCounter * 3);
      preBytes[charCounterOutput++] = (byte) ((block1 << 2) | (block2 >> 4));
      preBytes[charCounterOutput] = (byte) (((block2 & 15) << 4) | ((block3 >> 2) & 15));
      output = preBytes;
    } else {
      return null; // malformed input
    }
    return output;
  }

  /**
   * Removes whitespace characters from a char[] in place.
   *
   * @param data the base64 char[] data with whitespaces.
   * @return the size of the char[] without whitespace.
   */
  protected static int stripWhitespace(final char[] data) {
    if (data == null) {
      return 0;
    }
    int dataLength, dataOffset, dataCounter;
    dataOffset = 0;
    dataCounter = 0;
    dataLength = data.length;
    for (dataOffset = 0; dataOffset < dataLength; dataOffset++) {
      if (!isWhitespace(data[dataOffset])) {
        data[dataCounter++] = data[dataOffset];
      }
    }
    return dataCounter;
  }
}
