package com.obvavik.base.oauth.jwt;

/**
 * A single claim of a JWT: a name with a string or numeric value.
 *
 * <p>Numeric values of dates are seconds since the epoch.
 */
public final class JWTClaim {

  /**
   * Registered claim names (RFC 7519).
   */
  public enum Registered {
    /**
     * Constant names are the claim names written into the token.
     */
    iss, sub, aud, exp, iat
  }

  private final String name;

  private final Object value;

  public JWTClaim(Registered name, String value) {
    this(name.name(), value);
  }

  public JWTClaim(Registered name, long value) {
    this(name.name(), value);
  }

  public JWTClaim(String name, String value) {
    this.name = name;
    this.value = value;
  }

  /**
   * Numbers are stored as long to match the longs JWTClaimSet makes from parsed JSON.
   */
  public JWTClaim(String name, long value) {
    this.name = name;
    this.value = value;
  }

  String name() {
    return this.name;
  }

  Object value() {
    return this.value;
  }
}
