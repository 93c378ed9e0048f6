package com.obvavik.base.oauth.jwt;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.Nullable;

import tools.jackson.databind.json.JsonMapper;

/**
 * An ordered set of claims, the payload of a JWT.
 *
 * <p>Adding a claim with the name of an existing one replaces it.
 */
public final class JWTClaimSet {

  static final JsonMapper JSON = new JsonMapper();

  /**
   * Claim values by name: strings and numbers.
   */
  private final Map<String, Object> claims = new LinkedHashMap<>();

  public JWTClaimSet() {
  }

  /**
   * Creates a claim set from parsed JSON, whole numbers become longs.
   */
  JWTClaimSet(Map<String, Object> parsed) {
    for (Map.Entry<String, Object> e : parsed.entrySet()) {
      Object value = e.getValue();
      // Jackson gives an Integer for small whole numbers such as 100 and a Long for larger ones;
      // both become Long so expiry() finds exp either way.
      if (value instanceof Integer || value instanceof Long) value = ((Number) value).longValue();
      this.claims.put(e.getKey(), value);
    }
  }

  public void add(JWTClaim claim) {
    // A claim with an existing name replaces the old value and keeps its position.
    this.claims.put(claim.name(), claim.value());
  }

  /**
   * Adds a string claim, a null value adds nothing.
   */
  public void addClaim(String name, @Nullable String value) {
    if (value != null) this.claims.put(name, value);
  }

  public boolean has(JWTClaim.Registered claim) {
    return this.claims.containsKey(claim.name());
  }

  public void setIssuer(String issuer) {
    add(new JWTClaim(JWTClaim.Registered.iss, issuer));
  }

  public void setSubject(String subject) {
    add(new JWTClaim(JWTClaim.Registered.sub, subject));
  }

  public void setAudience(String audience) {
    add(new JWTClaim(JWTClaim.Registered.aud, audience));
  }

  public void setIssuedAtToNow() {
    // Seconds rather than milliseconds, as JWT dates are.
    add(new JWTClaim(JWTClaim.Registered.iat, System.currentTimeMillis() / 1000L));
  }

  /**
   * @return the expiry in seconds since the epoch or null if there is none.
   */
  @Nullable Long expiry() {
    Object exp = this.claims.get(JWTClaim.Registered.exp.name());
    return exp instanceof Long ? (Long) exp : null;
  }

  /**
   * @return the claims as a JSON object, numbers as JSON numbers.
   */
  public String toJSON() {
    // Claims are written in insertion order.
    return JSON.writeValueAsString(this.claims);
  }
}
