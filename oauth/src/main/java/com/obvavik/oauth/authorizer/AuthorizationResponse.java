package com.obvavik.oauth.authorizer;

import com.obvavik.base.oauth.core.OAuthParameter;
import com.obvavik.base.oauth.core.OAuthResponse;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The successful response of the authorization endpoint, sent as a redirect with the code.
 */
public final class AuthorizationResponse extends OAuthResponse {

  /**
   * @param status The HTTP status of the redirect
   * @param state  The state sent by the client, if any
   */
  public AuthorizationResponse(int status, @Nullable String state) {
    super(status);
    // The state is sent back as given, null when the client sent none.
    setParameter(OAuthParameter.state.name(), state);
  }

  /**
   * Setters return this so a response can be built in one chain, as AuthorizeServlet does.
   */
  public AuthorizationResponse setCode(String code) {
    setParameter(OAuthParameter.code.name(), code);
    return this;
  }

  public AuthorizationResponse setScope(String scope) {
    setParameter(OAuthParameter.scope.name(), scope);
    return this;
  }

}
