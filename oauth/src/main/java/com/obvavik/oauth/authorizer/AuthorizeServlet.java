/*
 * Serves the authorization endpoint, handling GET and POST alike. A caller who is not signed in is
 * redirected to the sign-in page, with the original URL to return to. For a signed-in member, the
 * request is parsed, the client and redirect URI are checked, and an authorization code bound to
 * client, redirect URI, member and scopes is issued and returned by redirect. All database work
 * runs in one transaction, which is committed before the response is written and aborted on error.
 * Errors are redirected to the client when a redirect URI is known; otherwise they are answered
 * with a plain error status.
 */
package com.obvavik.oauth.authorizer;

import com.obvavik.base.oauth.core.OAuthErrorResponse;
import com.obvavik.base.oauth.core.OAuthErrorType;
import com.obvavik.base.oauth.core.OAuthException;
import com.obvavik.base.oauth.core.OAuthParameter;
import com.obvavik.base.oauth.core.OAuthResponse;
import com.obvavik.base.oauth.core.ResponseType;
import com.obvavik.base.oauth.model.CodeManager;
import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.web.WebRequest;
import com.obvavik.common.http.HttpRedirect;
import com.obvavik.common.oauth.GrantType;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.Transaction;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.db.oauth.Scope;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An OAuth 2.0 authorization endpoint.
 */
public final class AuthorizeServlet extends HttpServlet {

  /**
   * As per Serializable interface.
   */
  private static final long serialVersionUID = -4615653544842778518L;

  private static final Logger LOGGER = LoggerFactory.getLogger(AuthorizeServlet.class);

  /**
   * URI for {@code out-of-band} parameter value.
   */
  private @Nullable String oob = null;

  /**
   * Creates a new authorize servlet.
   */
  public AuthorizeServlet() {
    super();
  }

  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);

    // The out-of-band URI comes from a servlet init parameter and stays null when that parameter
    // is not configured. It is used when a request sends an empty redirect_uri.
    this.oob = config.getInitParameter("out-of-band-page");
  }

  @Override
  public void destroy() {
    super.destroy();

    this.oob = null;
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
    authorize(req, res);
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
    authorize(req, res);
  }

  private void authorize(HttpServletRequest req, HttpServletResponse res) throws IOException {
    Database db = WebRequest.getDatabase(res);
    if (db == null) return;
    // Declared outside the try so the generic error handler can still redirect a server_error once
    // the URI is resolved. It stays null for failures before that point, which then get a plain
    // status instead.
    String redirectURI = null;
    Transaction tr = new Transaction(db);
    try {
      tr.begin();
      Permissions perm = new Permissions();
      AuthenticatedInternalCheck internalCheck = new AuthenticatedInternalCheck();
      if (!PermissionManager.check(req, res, db, perm, internalCheck, false)) {
        // We need to redirect the user to a sign in page
        String signin = GlobalSettings.getSitePrefix() + "/ui/signin.html?location=";
        // The query string is kept so the user returns to the same authorization request after
        // signing in. With no query string, the location ends in a bare '?'.
        String location = req.getRequestURI() + "?" + (req.getQueryString() != null? req.getQueryString() : ""); 
        // For example, /oauth/authorize?client_id=abc is encoded as
        // %2Foauth%2Fauthorize%3Fclient_id%3Dabc, so it survives as a single location parameter.
        signin += URLEncoder.encode(location, StandardCharsets.UTF_8);
        HttpRedirect.sendRedirect(req, res, signin);
        // The transaction is committed even though nothing was issued, so the sign-in redirect
        // ends the request normally.
        tr.commit();
        return;
      }  

      AuthorizationRequest oauth = AuthorizationRequest.newInstance(req);
      String clientId = oauth.getClientId();
      Client client = OAuthQuery.getClientByIdentifier(db, clientId);
      // This error carries no redirect URI, so an unknown client gets a 400 rather than a
      // redirect.
      if (client == null) throw OAuthException.error(OAuthErrorType.unauthorized_client);
      // client not null only if clientId not null
      assert clientId != null;

      redirectURI = oauth.getRedirectURI();
      // A missing redirect_uri falls back to the client's registered URI, and an empty one selects
      // the out-of-band page. Any other value must be accepted by the client. The rejection thrown
      // below carries no redirect URI, so it is answered with 400 instead of being sent to the
      // rejected URI.
      if (redirectURI == null) {
        redirectURI = client.getRedirectURI();
      } else if (redirectURI.isEmpty()) {
        redirectURI = this.oob;
      } else if (!client.isValidRedirectURI(redirectURI)) {
        throw OAuthException.error(OAuthErrorType.invalid_request,
            "The redirect URI does not match for this client");
      }
      // redirect uri ok

      String state = oauth.getState();
      Set<Scope> scopes = client.getScopes();
      // Without a scope parameter the client's full scope set is granted; with one, the requested
      // scopes go through the client's filter.
      if (oauth.getParameter(OAuthParameter.scope) != null) {
        scopes = client.filterScopes(oauth.getScopes());  
      }

      Long memberId = perm.getMemberId();
      // Only the code response type is served here, and only for clients whose grant type is
      // authorization_code, so a token request that passed validation is still refused. This error
      // carries the redirect URI and state, so the client receives it by redirect.
      if (ResponseType.code != oauth.getResponseType() || client.getGrantType() != GrantType.authorization_code) {
        OAuthException ex = OAuthException.error(OAuthErrorType.unauthorized_client,
            "The client is not authorized to request an access token using this method");
        ex.setRedirectURI(redirectURI);
        ex.state(state);
        throw ex;
      }
      // response supported

      CodeManager codes = CodeManager.singleton();
      // The granted scopes are joined with single spaces, for example read and write become "read
      // write". The same string is returned in the response's scope.
      String code = codes.issue(clientId, redirectURI, memberId, Scope.join(" ", scopes));
      
      // Save latest token
      client.updateLastToken();
      
      // We now have a code to return to the client
      OAuthResponse response = new AuthorizationResponse(HttpServletResponse.SC_FOUND, state).setCode(code).setScope(Scope.join(" ", scopes)).location(redirectURI);
      // Committing before writing means a failed commit still reaches the generic handler while
      // the response is unwritten.
      tr.commit();
      response.toQueryMessage(res);
    } catch (OAuthException ex) {
      // Aborting rolls back this transaction's database changes before the error is reported.
      tr.abort();
      if (ex.getRedirectURI() != null) {
        OAuthResponse response = new OAuthErrorResponse(HttpServletResponse.SC_FOUND).error(ex).location(ex.getRedirectURI());
        response.toQueryMessage(res);
      } else {
        // No redirect URI to report the error to
        res.sendError(HttpServletResponse.SC_BAD_REQUEST, ex.getError() + ": " + ex.getDescription());
        return;
      }
    } catch (Exception ex) {
      tr.abort();
      handleError(res, ex, redirectURI);
    } finally{
      // The database is closed on every path, including the early return after the sign-in
      // redirect.
      db.close();
      db = null;
    }
  }

  /**
   * Logs the full cause but sends the client only a generic server_error, redirected with status
   * 302 or as a plain 503 when there is no redirect URI.
   */
  private static void handleError(HttpServletResponse res, Exception ex, @Nullable String redirectURI) throws IOException {
    // Passing ex as the last argument makes SLF4J log its stack trace as well as the message.
    LOGGER.error("Authorization failed due to internal error: {}", ex.getMessage(), ex);
    if (redirectURI != null) {
      OAuthException error = OAuthException.error(OAuthErrorType.server_error);
      OAuthResponse response = new OAuthErrorResponse(HttpServletResponse.SC_FOUND).error(error).location(redirectURI);
      response.toQueryMessage(res);
    } else {
      // No redirect URI to report the error to
      res.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
    }
  }

}
