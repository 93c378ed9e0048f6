package com.obvavik.common.oauth;

import com.obvavik.common.util.BinaryFormat;

import java.security.SecureRandom;

/**
 * Generates passwords and secrets.
 */
public final class Passwords {

  private static final SecureRandom RANDOM = new SecureRandom();

  private Passwords() {}

  /**
   * @param count The number of random bytes
   * @param format The format to write them in
   * @return the bytes from a secure random generator, in the given format
   */
  public static String randomBytes(int count, BinaryFormat format) {
    // The output length depends on the format; a count of 0 encodes no bytes.
    byte[] bytes = new byte[count];
    RANDOM.nextBytes(bytes);
    return format.encode(bytes);
  }

}
