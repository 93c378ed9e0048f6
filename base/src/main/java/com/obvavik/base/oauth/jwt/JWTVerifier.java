package com.obvavik.base.oauth.jwt;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;

import tools.jackson.core.JacksonException;

/**
 * Verifies a compact JWS and returns its claims.
 *
 * <p>A token is only turned into claims when its algorithm is the one expected, its signature
 * verifies and it has not expired.
 */
public final class JWTVerifier {

  /**
   * The shared secret.
   */
  private final byte[] key;

  /**
   * A verifier of HS256 tokens signed with the given secret.
   */
  public JWTVerifier(byte[] key) {
    this.key = key.clone();
  }

  public JWTClaimSet verify(String token) throws JWTException {
    // The -1 keeps trailing empty parts, so "a.b." has three parts and fails on its empty
    // signature.
    String[] parts = token.split("\\.", -1);
    if (parts.length != 3) throw new JWTException("Malformed token");
    try {
      Object alg = parse(parts[0]).get("alg");
      // Only HS256 is accepted, so the header cannot choose a different algorithm.
      if (!JWTAlgorithm.HS256.name().equals(alg)) throw new JWTException("Unexpected algorithm " + alg);
      // The signature covers the parts as received, not a re-encoding of their JSON.
      String input = parts[0] + '.' + parts[1];
      // isEqual takes the same time wherever the bytes first differ.
      if (!MessageDigest.isEqual(JWTSigner.hmac(JWTAlgorithm.HS256, this.key, input), Base64.getUrlDecoder().decode(parts[2])))
        throw new JWTException("Invalid signature");
      JWTClaimSet claims = new JWTClaimSet(parse(parts[1]));
      Long exp = claims.expiry();
      // An exp equal to now already counts as expired, and a token with no exp never expires.
      if (exp != null && exp.longValue() <= System.currentTimeMillis() / 1000L)
        throw new JWTException("Token has expired");
      return claims;
    } catch (IllegalArgumentException | JacksonException ex) {
      throw new JWTException("Malformed token", ex);
    } catch (GeneralSecurityException ex) {
      throw new JWTException("Unable to verify token", ex);
    }
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> parse(String part) {
    return JWTClaimSet.JSON.readValue(Base64.getUrlDecoder().decode(part), Map.class);
  }
}
