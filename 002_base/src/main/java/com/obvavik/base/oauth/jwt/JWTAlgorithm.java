package com.obvavik.base.oauth.jwt;

/**
 * The JWS algorithms ("alg" header) supported to sign and verify tokens.
 */
public enum JWTAlgorithm {

  /**
   * HMAC using SHA-256, the key is a shared secret.
   */
  HS256("HmacSHA256"),

  /**
   * RSASSA-PKCS1-v1_5 using SHA-256, signed with a PKCS#8 private key and verified with an X.509
   * public key (DER-encoded bytes).
   */
  RS256("SHA256withRSA");

  /**
   * The JCA name of the algorithm.
   */
  private final String jcaName;

  JWTAlgorithm(String jcaName) {
    this.jcaName = jcaName;
  }

  String jcaName() {
    return this.jcaName;
  }

  boolean isHMAC() {
    return this.jcaName.startsWith("Hmac");
  }
}
