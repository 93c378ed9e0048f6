package com.obvavik.base.oauth.jwt;

/**
 * The JWS algorithms ("alg" header) supported to sign and verify tokens.
 */
public enum JWTAlgorithm {

  /**
   * HMAC using SHA-256, the key is a shared secret.
   */
  HS256("HmacSHA256");

  /**
   * The JCA name of the algorithm.
   */
  private final String jcaName;

  JWTAlgorithm(String jcaName) {
    this.jcaName = jcaName;
  }

  /**
   * The constant name is the JWS alg value, and this is the name the JCA Mac is looked up by.
   */
  String jcaName() {
    return this.jcaName;
  }
}
