package com.obvavik.base.oauth.jwt;

/**
 * Thrown when a token cannot be parsed or its signature or expiry does not verify.
 */
public final class JWTException extends Exception {

  /**
   * A fixed version keeps the serialized form stable.
   */
  private static final long serialVersionUID = 1L;

  public JWTException(String message) {
    super(message);
  }

  public JWTException(String message, Throwable cause) {
    super(message, cause);
  }
}
