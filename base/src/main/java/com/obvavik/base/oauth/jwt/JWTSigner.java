/*
 * Turns a claim set into a compact JWS signed with HMAC. The header and the claims are serialized,
 * base64url-encoded without padding and joined by a dot, and the signature over that joined text
 * is appended after a second dot. JWTVerifier calls the hmac helper too, so signing and checking
 * compute the same bytes.
 */
package com.obvavik.base.oauth.jwt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs a claim set into a compact JWS: base64url(header).base64url(claims).base64url(signature).
 */
public final class JWTSigner {

  /**
   * The shared secret.
   */
  private final byte[] key;

  public JWTSigner(byte[] key) {
    // The key is copied, so later changes to the caller's array do not change the signing key.
    this.key = key.clone();
  }

  /**
   * @throws IllegalArgumentException if the key does not suit the algorithm
   */
  public String sign(JWTClaimSet claims, JWTAlgorithm algorithm) {
    String header = "{\"alg\":\"" + algorithm.name() + "\",\"typ\":\"JWT\"}";
    String input = encode(header.getBytes(StandardCharsets.UTF_8))
        + '.' + encode(claims.toJSON().getBytes(StandardCharsets.UTF_8));
    try {
      // The signature covers the ASCII bytes of the encoded header and claims, which is exactly
      // what the verifier recomputes from the first two parts.
      return input + '.' + encode(hmac(algorithm, this.key, input));
    } catch (GeneralSecurityException ex) {
      throw new IllegalArgumentException("Unable to sign token with " + algorithm, ex);
    }
  }

  static byte[] hmac(JWTAlgorithm algorithm, byte[] key, String input) throws GeneralSecurityException {
    Mac mac = Mac.getInstance(algorithm.jcaName());
    mac.init(new SecretKeySpec(key, algorithm.jcaName()));
    return mac.doFinal(input.getBytes(StandardCharsets.US_ASCII));
  }

  private static String encode(byte[] data) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
  }
}
