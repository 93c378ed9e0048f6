package com.obvavik.base.generator;

/**
 * Utility for the error IDs sent with error responses.
 */
public final class GeneratorErrors {

  /**
   * Only static methods.
   */
  private GeneratorErrors() {
  }

  /**
   * Formats a numeric error ID as its public string form, for example 102 gives "0102".
   *
   * @param id the numeric ID (0 for a generic or unknown error)
   *
   * @return the ID on four digits
   */
  public static String format(int id) {
    // Pads with zeros to at least four characters and never cuts: 7 gives "0007", 12345 gives
    // "12345", -5 gives "-005".
    return String.format("%04d", id);
  }

}
