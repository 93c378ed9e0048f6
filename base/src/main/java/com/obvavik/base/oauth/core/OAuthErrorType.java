/*
 * Lists the OAuth 2 error codes, each with the HTTP status that OAuthException uses unless a
 * different status is set.
 */
package com.obvavik.base.oauth.core;

/**
 * OAuth2 error types with their default HTTP response codes.
 *
 */
public enum OAuthErrorType {

  access_denied(403),

  insufficient_scope(403),

  invalid_client(401),
  invalid_grant(400),

  invalid_request(400),

  invalid_scope(400),

  invalid_token(401),

  server_error(500),

  temporarily_unavailable(503),

  unauthorized_client(400),

  unsupported_grant_type(400),
  unsupported_response_type(400),

  unsupported_token_type(400);

  private final int defaultResponseCode;

  OAuthErrorType(int defaultResponseCode) {
    this.defaultResponseCode = defaultResponseCode;
  }

  /**
   * The OAuthException constructor reads this as its initial response status.
   */
  public int defaultResponseCode() {
    return this.defaultResponseCode;
  }
}
