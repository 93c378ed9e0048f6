/*
 * Wraps a servlet request for OAuth 2 endpoints. Parameters are read by the OAuthParameter
 * constant's name, and HTTP Basic credentials are parsed from the Authorization header once, at
 * construction. The client id and secret come from those credentials when present, otherwise from
 * the client_id and client_secret parameters.
 */
package com.obvavik.base.oauth.core;

import com.obvavik.common.oauth.HTTP;
import com.obvavik.db.oauth.Scope;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jdt.annotation.Nullable;

public abstract class OAuthRequest {

  private final HttpServletRequest request;
  private final HTTP.@Nullable BasicCredentials credentials;

  protected OAuthRequest(HttpServletRequest request) {
    this.request = request;
    this.credentials = HTTP.getBasicCredentials(request.getHeader("Authorization"));
  }

  /**
   * The lookup key is the enum constant's name, so OAuthParameter.redirect_uri reads the
   * redirect_uri parameter.
   */
  public @Nullable String getParameter(OAuthParameter parameter) {
    return this.request.getParameter(parameter.name());
  }

  public String getAuthorizationHeader() {
    return this.request.getHeader(HTTP.Header.Authorization.toString());
  }

  public @Nullable String getAuthScheme() {
    String header = getAuthorizationHeader();
    return HTTP.getAuthScheme(header);
  }

  public String getContentType() {
    return this.request.getContentType();
  }

  public String getMethod() {
    return this.request.getMethod();
  }

  public Set<Scope> getScopes() {
    return Scope.fromDelimitedString(getParameter(OAuthParameter.scope));
  }

  public @Nullable String getRedirectURI() {
    return getParameter(OAuthParameter.redirect_uri);
  }

  /**
   * Once Basic credentials were parsed, both id and secret come from them even if empty, and the
   * form parameters are ignored.
   */
  public @Nullable String getClientId() {
    if (this.credentials != null)
      return this.credentials.username();
    return getParameter(OAuthParameter.client_id);
  }

  public @Nullable String getClientSecret() {
    if (this.credentials != null)
      return this.credentials.password();
    return getParameter(OAuthParameter.client_secret);
  }
}
