package com.obvavik.oauth.resource;

import com.obvavik.base.oauth.core.OAuthException;
import com.obvavik.base.oauth.core.OAuthRequest;
import com.obvavik.common.oauth.HTTP;
import com.obvavik.common.util.Strings;

import javax.servlet.http.HttpServletRequest;

/**
 * A request to a protected resource, carrying an access token in a Bearer
 * <code>Authorization</code> header (RFC 6750).
 */
public final class ResourceRequest extends OAuthRequest {

  /**
   * The access token.
   */
  private final String accessToken;

  private ResourceRequest(HttpServletRequest req, String accessToken) {
    super(req);
    this.accessToken = accessToken;
  }

  public String getAccessToken() {
    return this.accessToken;
  }

  /**
   * Reads the token of the Bearer authorization header.
   *
   * @throws OAuthException an invalid_request if the header is not Bearer or has no token
   */
  public static ResourceRequest newInstance(HttpServletRequest req) throws OAuthException {
    String authorization = req.getHeader(HTTP.Header.Authorization.toString());
    String token = null;
    // The header is trimmed before the scheme check, and the match is case-sensitive: " Bearer abc
    // " yields "abc", but "bearer abc" yields no token.
    if (authorization != null && authorization.trim().startsWith("Bearer ")) {
      token = authorization.trim().substring("Bearer ".length()).trim();
    }
    // This covers a missing header, another scheme, and "Bearer " followed only by spaces.
    if (Strings.isEmpty(token)) {
      throw OAuthException.newInvalidRequest("Missing access token");
    }
    return new ResourceRequest(req, token);
  }

}
