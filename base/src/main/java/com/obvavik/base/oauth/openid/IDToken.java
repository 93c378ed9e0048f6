package com.obvavik.base.oauth.openid;

import com.obvavik.base.oauth.jwt.JWTAlgorithm;
import com.obvavik.base.oauth.jwt.JWTClaim;
import com.obvavik.base.oauth.jwt.JWTClaimSet;
import com.obvavik.base.oauth.jwt.JWTException;
import com.obvavik.base.oauth.jwt.JWTSigner;
import com.obvavik.base.oauth.jwt.JWTVerifier;
import com.obvavik.base.oauth.jwt.JWToken;

/**
 * An ID token is a special token specific to OpenID connect.
 *
 */
public final class IDToken extends JWToken {

  /**
   * Creates a new ID token.
   *
   * @param token The JWT token.
   */
  public IDToken(String token) {
    super(token);
  }

  /**
   * Converts this token to a claim set for inspection.
   *
   * @param key The signing key.
   *
   * @return The corresponding claim set.
   *
   * @throws JWTException Any exception produces when parsing the token.
   */
  public JWTClaimSet toClaimSet(byte[] key) throws JWTException {
    // The token is only turned into claims if its signature verifies against this key; otherwise a
    // JWTException is thrown.
    JWTVerifier verifier = new JWTVerifier(key);
    return verifier.verify(token());
  }

  /**
   * Collects ID token claims and signs them; setters add claims and return this builder so calls
   * can be chained.
   */
  public static final class Builder {

    /**
     * The five claims checked by build before signing; iat is filled in automatically when absent.
     */
    private static final JWTClaim.Registered[] REQUIRED = {
      JWTClaim.Registered.iss,
      JWTClaim.Registered.sub,
      JWTClaim.Registered.aud,
      JWTClaim.Registered.exp,
      JWTClaim.Registered.iat
    };

    /**
     * The underlying claims set.
     */
    private final JWTClaimSet claims;

    /**
     * Creates a new ID token builder.
     */
    public Builder() {
      this.claims = new JWTClaimSet();
    }

    /**
     * Creates a new ID token builder.
     *
     * @param claims The claims set.
     */
    public Builder(JWTClaimSet claims) {
      // The given set is used directly, so claims added here also appear in the caller's set.
      this.claims = claims;
    }

    public Builder iss(String issuer) {
      claims.add(new JWTClaim(JWTClaim.Registered.iss, issuer));
      return this;
    }

    public Builder sub(String subject) {
      claims.add(new JWTClaim(JWTClaim.Registered.sub, subject));
      return this;
    }

    public Builder aud(String audience) {
      claims.add(new JWTClaim(JWTClaim.Registered.aud, audience));
      return this;
    }

    /**
     * Expiration in seconds since the epoch, like iat, so the two can be compared directly.
     */
    public Builder exp(long expiration) {
      claims.add(new JWTClaim(JWTClaim.Registered.exp, expiration));
      return this;
    }

    public Builder iat(long issued) {
      claims.add(new JWTClaim(JWTClaim.Registered.iat, issued));
      return this;
    }

    public Builder authTime(long secondsSinceEpoch) {
      claims.add(new JWTClaim("auth_time", secondsSinceEpoch));
      return this;
    }

    public Builder nonce(String nonce) {
      claims.add(new JWTClaim("nonce", nonce));
      return this;
    }

    public Builder acr(String acr) {
      claims.add(new JWTClaim("acr", acr));
      return this;
    }

    public Builder amr(String amr) {
      claims.add(new JWTClaim("amr", amr));
      return this;
    }

    public Builder azp(String azp) {
      claims.add(new JWTClaim("azp", azp));
      return this;
    }

    /**
     * Throws IllegalStateException if iss, sub, aud or exp was never set.
     */
    public IDToken build(JWTAlgorithm algorithm, byte[] key) {
      // Check every required field.
      if (!claims.has(JWTClaim.Registered.iat)) {
        // Defaults iat to now in seconds, e.g. 1700000000500 ms becomes 1700000000.
        claims.add(new JWTClaim(JWTClaim.Registered.iat, System.currentTimeMillis() / 1000L));
      }
      for (JWTClaim.Registered claim : REQUIRED) {
        if (!claims.has(claim)) {
          throw new IllegalStateException(String.format("Missing required claim '%s'", claim.name()));
        }
      }

      // Build the token.
      JWTSigner signer = new JWTSigner(key);
      // Signing happens only after every required claim is present.
      return new IDToken(signer.sign(claims, algorithm));
    }

  }

}
