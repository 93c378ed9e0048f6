package com.obvavik.base.oauth.jwt;

import java.util.Objects;

/**
 * A JSON Web Token in its compact serialized form.
 */
public class JWToken {

  /**
   * The compact serialization: header.payload.signature (base64url).
   */
  private final String token;

  public JWToken(String token) {
    // A null token fails here with NullPointerException, so token() never returns null.
    this.token = Objects.requireNonNull(token);
  }

  /**
   * @return the compact serialized token.
   */
  public String token() {
    return this.token;
  }
}
