package com.obvavik.oauth.resource;

import com.obvavik.base.oauth.core.OAuthErrorResponse;
import com.obvavik.base.oauth.core.OAuthErrorType;
import com.obvavik.base.oauth.core.OAuthException;
import com.obvavik.base.oauth.model.AccessToken;
import com.obvavik.base.oauth.model.AccessTokenManager;
import com.obvavik.common.oauth.HTTP;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A filter for clients requests.
 * 
 * <p>The resource filter will validate access tokens in incoming requests.
 * 
 * <p>When an error happens, the filter chain is discontinued and the error is set
 * as the response.
 */
public final class ResourceFilter implements Filter {

  private static final Logger LOGGER = LoggerFactory.getLogger(ResourceFilter.class);

  /**
   * The default realm is 'OAuth'
   */
  public static final String DEFAULT_REALM = "OAuth";

  /**
   * The realm for this filter.
   */
  private String realm = DEFAULT_REALM;

  @Override
  public void init(FilterConfig config) {
    // Optional; when absent, the realm stays "OAuth".
    String customRealm = config.getInitParameter("oauth-resource-realm");
    if (customRealm != null) {
      this.realm = customRealm;
    }
  }

  @Override
  public void destroy() {
    // Restoring the default means a later init without the parameter does not keep an old custom
    // realm.
    this.realm = DEFAULT_REALM;
  }

  @Override
  public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
    // The casts assume HTTP requests; other request types throw ClassCastException.
    doHttpFilter((HttpServletRequest)req, (HttpServletResponse)res, chain);
  }

  public String getRealm() {
    return this.realm;
  }

  public void doHttpFilter(HttpServletRequest req, HttpServletResponse res, FilterChain chain) throws IOException, ServletException {
    // Look at the headers
    String authorization = req.getHeader(HTTP.Header.Authorization.toString());

    // Check which token we are given
    if (authorization != null && authorization.startsWith("Bearer")) {
      filterBearer(req, res, chain);
    } else {
      chain.doFilter(req, res);
    }
  }

  void filterBearer(HttpServletRequest req, HttpServletResponse res, FilterChain chain) throws IOException, ServletException {
    try {
      // Runtime failures are answered as server_error in the same realm and format as other
      // errors, not with a container error page.
      unsafeFilterBearer(req, res, chain);
    } catch (RuntimeException ex) {
      LOGGER.error("OAuth2 system error: {}", ex.getMessage(), ex);
      OAuthException error = OAuthException.error(OAuthErrorType.server_error);
      handleError(req, res, error);
    }
  }

  private void unsafeFilterBearer(HttpServletRequest req, HttpServletResponse res, FilterChain chain) throws IOException, ServletException {
    try {
      // tries to disclose the access code
      ResourceRequest oauth = ResourceRequest.newInstance(req);
      String accessToken = oauth.getAccessToken();

      // check token validity
      AccessTokenManager manager = AccessTokenManager.singleton();
      AccessToken token = manager.get(accessToken);
      // An unknown or expired token gives 401 invalid_token.
      if (token == null || token.hasExpired()) {
        throw OAuthException.error(OAuthErrorType.invalid_token).responseStatus(HttpServletResponse.SC_UNAUTHORIZED);
      }

      // hand the caller on: the member ID as the username, the scope and the client of the token
      req.setAttribute("oauth2.username", Long.toString(token.getMemberId()));
      req.setAttribute("oauth2.scope", token.scope());
      req.setAttribute("oauth2.client", token.getClientId());

      // continue the filter chain
      chain.doFilter(req, res);

    } catch (OAuthException ex) {
      // Any OAuth error stops the chain; the response carries this filter's realm.
      handleError(req, res, ex);
    }
  }

  private void handleError(HttpServletRequest req, HttpServletResponse res, OAuthException ex) {
    OAuthErrorResponse response = new OAuthErrorResponse(ex.getResponseStatus()).error(ex).setRealm(this.realm);
    if (HTTP.expectsXML(req)) {
      response.toXMLMessage(res);
    } else {
      response.toJSONMessage(res);
    }
  }

}
