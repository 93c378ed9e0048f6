package com.obvavik.resource;

import java.nio.charset.StandardCharsets;
import java.util.BitSet;

/**
 * Percent-encodes paths for URLs (UTF-8), leaving ASCII letters, digits and the characters added
 * as safe unescaped.
 */
public final class URLEncoder {

  private static final char[] HEX = "0123456789ABCDEF".toCharArray();

  /**
   * The ASCII characters left as they are.
   */
  private final BitSet safe = new BitSet(128);

  /**
   * Creates an encoder leaving only ASCII letters and digits unescaped.
   */
  public URLEncoder() {
    for (char c = 'a'; c <= 'z'; c++) this.safe.set(c);
    for (char c = 'A'; c <= 'Z'; c++) this.safe.set(c);
    for (char c = '0'; c <= '9'; c++) this.safe.set(c);
  }

  /**
   * @param c An ASCII character to leave unescaped
   */
  public void addSafeCharacter(char c) {
    // A character above 127 is stored but never read, because encode escapes every byte from 128
    // up.
    this.safe.set(c);
  }

  /**
   * @param path The text to encode
   * @return the text with every byte of its UTF-8 form that is not a safe character as <code>%XX</code>
   */
  public String encode(String path) {
    StringBuilder out = new StringBuilder(path.length());
    for (byte b : path.getBytes(StandardCharsets.UTF_8)) {
      // Masking turns the signed byte into 0 to 255, so the bytes of non-ASCII characters are
      // escaped instead of being looked up in the set with a negative index.
      int c = b & 0xFF;
      if (c < 128 && this.safe.get(c)) {
        out.append((char) c);
      } else {
        // Each byte becomes two upper-case hex digits: a space (0x20) gives %20, and "é" (UTF-8
        // bytes C3 A9) gives %C3%A9.
        out.append('%').append(HEX[c >> 4]).append(HEX[c & 0xF]);
      }
    }
    return out.toString();
  }

}
