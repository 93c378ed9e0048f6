package com.obvavik.base.oauth.core;

/**
 * The values of the response_type parameter of an authorization request.
 */
public enum ResponseType {

  /**
   * Authorization code grant.
   */
  code,

  /**
   * Implicit grant.
   */
  token

}
