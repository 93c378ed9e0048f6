/*
 * Builds a successful token endpoint response through chained setters. Each setter stores one
 * named parameter on the OAuthResponse and returns this, so a response can be filled in a single
 * expression.
 */
package com.obvavik.oauth.authorizer;

import com.obvavik.base.oauth.core.OAuthParameter;
import com.obvavik.base.oauth.core.OAuthResponse;

import java.util.concurrent.TimeUnit;

/**
 * The successful response of the token endpoint, sent as JSON.
 */
public final class TokenResponse extends OAuthResponse {

  /**
   * The status is passed through unchanged to OAuthResponse.
   */
  public TokenResponse(int status) {
    super(status);
  }

  public TokenResponse setAccessToken(String token) {
    setParameter(OAuthParameter.access_token.name(), token);
    return this;
  }

  /**
   * Sets <code>expires_in</code> in seconds.
   */
  public TokenResponse setExpiresIn(long amount, TimeUnit unit) {
    // TimeUnit.toSeconds truncates: 90 minutes gives 5400, while 1500 milliseconds gives 1.
    setParameter("expires_in", unit.toSeconds(amount));
    return this;
  }

  public TokenResponse setTokenType(String type) {
    // token_type, expires_in and id_token are set by literal names rather than by OAuthParameter
    // constants.
    setParameter("token_type", type);
    return this;
  }

  public TokenResponse setRefreshToken(String token) {
    setParameter(OAuthParameter.refresh_token.name(), token);
    return this;
  }

  public TokenResponse setScope(String scope) {
    setParameter(OAuthParameter.scope.name(), scope);
    return this;
  }

  public TokenResponse setIDToken(String token) {
    setParameter("id_token", token);
    return this;
  }

}
