package com.obvavik.common.util;

/**
 * Standard Base64 encoding (RFC 4648, with padding).
 */
public final class Base64 {

  private Base64() {}

  /**
   * @param data The bytes to encode
   * @return the Base64 encoded bytes (ASCII)
   */
  public static byte[] encode(byte[] data) {
    return java.util.Base64.getEncoder().encode(data);
  }

}
