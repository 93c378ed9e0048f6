package com.obvavik.common.util;

/**
 * Text formats for binary data.
 */
public enum BinaryFormat {

  /** URL and filename safe Base64 (RFC 4648 section 5), without padding. */
  BASE_64_URL;

  /**
   * @param data The bytes to encode
   * @return the text in this format
   */
  public String encode(byte[] data) {
    return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(data);
  }

}
