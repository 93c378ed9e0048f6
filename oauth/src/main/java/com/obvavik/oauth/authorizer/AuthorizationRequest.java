/*
 * Builds and validates an authorization request from an HTTP request. The response_type parameter
 * is parsed first, and it decides which parameters the validator demands. The request object is
 * then constructed and passed to that validator before it is returned, so a caller only receives a
 * request that passed validation.
 */
package com.obvavik.oauth.authorizer;

import com.obvavik.base.oauth.core.OAuthErrorType;
import com.obvavik.base.oauth.core.OAuthException;
import com.obvavik.base.oauth.core.OAuthParameter;
import com.obvavik.base.oauth.core.OAuthRequest;
import com.obvavik.base.oauth.core.OAuthRequestValidator;
import com.obvavik.base.oauth.core.ResponseType;
import com.obvavik.common.util.Strings;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Represents an authorization request.
 */
public final class AuthorizationRequest extends OAuthRequest {

  /**
   * The response type.
   */
  private final ResponseType responseType;

  /**
   * Creates a new OAuth request for the specified HTTP request.
   *
   * @param req  The HTTP request
   */
  private AuthorizationRequest(HttpServletRequest req, ResponseType responseType) {
    super(req);
    this.responseType = responseType;
  }

  public ResponseType getResponseType() {
    return this.responseType;
  }

  public @Nullable String getState() {
    return this.getParameter(OAuthParameter.state);
  }

  public static AuthorizationRequest newInstance(HttpServletRequest req) throws OAuthException {
    String responseType = req.getParameter(OAuthParameter.response_type.name());
    ResponseType type = toResponseType(responseType);
    OAuthRequestValidator validator = getValidator(type);
    AuthorizationRequest oauth = new AuthorizationRequest(req, type);
    // Validation runs on the constructed request, so a failure is thrown as an OAuthException and
    // the built instance is never returned.
    validator.validate(oauth);
    return oauth;
  }

  private static ResponseType toResponseType(String responseType) throws OAuthException {
    if (Strings.isEmpty(responseType)) {
      throw OAuthException.newInvalidRequest("Missing response_type parameter value");
    }
    try {
      // valueOf matches the exact constant name, so a value such as "Code" is reported as
      // unsupported_response_type rather than as missing.
      return ResponseType.valueOf(responseType);
    } catch (IllegalArgumentException ex) {
      throw OAuthException.error(OAuthErrorType.unsupported_response_type, "Unsupported response_type parameter value");
    }
  }

  private static OAuthRequestValidator getValidator(ResponseType type) {
    // Both types accept GET and POST, and only token also requires redirect_uri. A code request
    // may therefore omit it and rely on the client's registered URI.
    OAuthRequestValidator validator = OAuthRequestValidator.create().acceptsMethod("GET", "POST");
    if (type == ResponseType.code) {
      return validator.requires(OAuthParameter.response_type, OAuthParameter.client_id);
    } else if (type == ResponseType.token) {
      return validator.requires(OAuthParameter.response_type, OAuthParameter.client_id, OAuthParameter.redirect_uri);
    } else {
      throw new IllegalArgumentException();
    }
  }

}
