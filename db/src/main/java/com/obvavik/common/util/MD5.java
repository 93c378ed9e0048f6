package com.obvavik.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * MD5 digests.
 */
public final class MD5 {

  private MD5() {}

  /**
   * @param text The text to hash (as UTF-8)
   * @return the MD5 digest as 32 lower-case hexadecimal digits
   */
  public static String hash(String text) {
    try {
      byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
      return HexFormat.of().formatHex(digest);
    } catch (NoSuchAlgorithmException ex) {
      // Every Java platform is required to support MD5
      throw new IllegalStateException(ex);
    }
  }

}
