package com.obvavik.common.oauth;

/**
 * The OAuth 2.0 grant types; the names are the values of the <code>grant_type</code> parameter.
 */
public enum GrantType {

  /**
   * Lower-case constants let name() and valueOf match the parameter values directly.
   */
  authorization_code,

  password,

  client_credentials,

  refresh_token;

}
