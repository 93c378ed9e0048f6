package com.obvavik.oauth.authorizer;

import com.obvavik.base.oauth.core.OAuthErrorType;
import com.obvavik.base.oauth.core.OAuthException;
import com.obvavik.base.oauth.core.OAuthParameter;
import com.obvavik.base.oauth.core.OAuthRequest;
import com.obvavik.base.oauth.core.OAuthRequestValidator;
import com.obvavik.common.oauth.GrantType;
import com.obvavik.common.util.Strings;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Represents a request to the token endpoint.
 */
public final class TokenRequest extends OAuthRequest {

  /**
   * The grant type.
   */
  private final GrantType grantType;

  /**
   * Creates a new OAuth token request for the specified HTTP request.
   *
   * @param req        The HTTP request
   * @param grantType  The grant type
   */
  private TokenRequest(HttpServletRequest req, GrantType grantType) {
    super(req);
    this.grantType = grantType;
  }

  public GrantType getGrantType() {
    return this.grantType;
  }

  /**
   * Null when absent; the validator requires it only for authorization_code.
   */
  public @Nullable String getCode() {
    return this.getParameter(OAuthParameter.code);
  }

  /**
   * Null when absent; required only for the refresh_token grant.
   */
  public @Nullable String getRefreshToken() {
    return this.getParameter(OAuthParameter.refresh_token);
  }

  /**
   * Null when absent; required, with the password, only for the password grant.
   */
  public @Nullable String getUsername() {
    return this.getParameter(OAuthParameter.username);
  }

  public @Nullable String getPassword() {
    return this.getParameter(OAuthParameter.password);
  }

  /**
   * Reads grant_type first because the required parameters depend on it, then checks the method,
   * the client credentials and the parameters of the grant.
   */
  public static TokenRequest newInstance(HttpServletRequest req) throws OAuthException {
    // grant_type is read from the raw request before any TokenRequest exists, because the
    // validator depends on it.
    GrantType type = toGrantType(req.getParameter(OAuthParameter.grant_type.name()));
    OAuthRequestValidator validator = getValidator(type);
    TokenRequest oauth = new TokenRequest(req, type);
    // Validation runs on the constructed request; on failure the exception propagates and the
    // instance is dropped.
    validator.validate(oauth);
    return oauth;
  }

  /**
   * A missing or empty value is an invalid_request, while a value that matches no GrantType
   * constant is unsupported_grant_type.
   */
  private static GrantType toGrantType(@Nullable String grantType) throws OAuthException {
    if (Strings.isEmpty(grantType)) {
      throw OAuthException.newInvalidRequest("Missing grant_type parameter value");
    }
    try {
      // valueOf matches constant names exactly and case-sensitively: "refresh_token" is accepted,
      // "Refresh_Token" gives unsupported_grant_type.
      return GrantType.valueOf(grantType);
    } catch (IllegalArgumentException ex) {
      throw OAuthException.error(OAuthErrorType.unsupported_grant_type, "Unsupported grant_type parameter value");
    }
  }

  /**
   * Only POST is accepted, with the client credentials; each grant adds its own parameters.
   */
  private static OAuthRequestValidator getValidator(GrantType type) {
    OAuthRequestValidator validator = OAuthRequestValidator.create().acceptsMethod("POST")
        .with(OAuthRequestValidator.RequiresClientCredentials.class);
    switch (type) {
      case authorization_code:
        return validator.requires(OAuthParameter.code);
      case refresh_token:
        return validator.requires(OAuthParameter.refresh_token);
      case password:
        return validator.requires(OAuthParameter.username, OAuthParameter.password);
      // Any other grant type, such as client_credentials, needs no parameter beyond the client
      // credentials.
      default:
        return validator;
    }
  }

}
