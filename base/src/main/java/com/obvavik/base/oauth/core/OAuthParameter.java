package com.obvavik.base.oauth.core;

/**
 * The OAuth 2 parameters, each constant is named after its parameter on the wire.
 */
public enum OAuthParameter {

  /**
   * Constant names are sent as they are, so renaming one changes the name on the wire.
   */
  access_token,
  client_id,
  client_secret,
  code,
  error,
  error_description,
  error_uri,
  grant_type,
  password,
  redirect_uri,
  refresh_token,
  response_type,
  scope,
  state,
  username

}
