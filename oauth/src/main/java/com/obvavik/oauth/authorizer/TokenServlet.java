/*
 * Serves the token endpoint over POST and answers in JSON. A request is parsed into a
 * TokenRequest, and the client is authenticated by identifier and secret. The grant type is
 * checked against the one the client is registered for, the granted scopes are worked out, and the
 * member the token is for is resolved according to the grant type. An access token is then issued,
 * with a refresh token and an OpenID ID token added when they apply, all in one transaction
 * committed before the JSON is written. OAuth errors become 400 JSON errors, while database and
 * runtime failures are logged and become a generic server_error.
 */
package com.obvavik.oauth.authorizer;

import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.oauth.core.OAuthErrorResponse;
import com.obvavik.base.oauth.core.OAuthErrorType;
import com.obvavik.base.oauth.core.OAuthException;
import com.obvavik.base.oauth.core.OAuthParameter;
import com.obvavik.base.oauth.core.OAuthResponse;
import com.obvavik.base.oauth.jwt.JWTAlgorithm;
import com.obvavik.base.oauth.jwt.JWTClaimSet;
import com.obvavik.base.oauth.model.AccessToken;
import com.obvavik.base.oauth.model.AccessTokenManager;
import com.obvavik.base.oauth.model.AuthorizationCode;
import com.obvavik.base.oauth.model.CodeManager;
import com.obvavik.base.oauth.openid.ClaimsProvider;
import com.obvavik.base.oauth.openid.IDToken;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.security.LockedAccountException;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.web.WebRequest;
import com.obvavik.common.oauth.GrantType;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Member;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.db.oauth.PersistentToken;
import com.obvavik.db.oauth.Scope;

import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A token endpoint for OAuth.
 *
 * <p>The servlet currently only supports issuing JSON responses.
 */
public final class TokenServlet extends HttpServlet {

  /**
   * As per Serializable interface.
   */
  private static final long serialVersionUID = 9193045986283724322L;

  private static final Logger LOGGER = LoggerFactory.getLogger(TokenServlet.class);

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse res) {
    // Runtime failures that escape token are turned into a server_error JSON response instead of
    // reaching the container.
    try {
      token(req, res);
    } catch (RuntimeException ex) {
      handleError(res, ex);
    }
  }

  private void token(HttpServletRequest req, HttpServletResponse res) {
    WebRequest wr = new WebRequest(req, res);
    Database db = wr.getDatabase();
    if (db == null) return;

    Transaction tr = new Transaction(db);
    // try-with-resources closes the database on every exit. Only OAuthException and
    // DatabaseException abort the transaction here; a RuntimeException leaves through the handler
    // in doPost.
    try (db) {
      tr.begin();

      TokenRequest oauth = TokenRequest.newInstance(req);

      String clientId = oauth.getClientId();
      Client client = OAuthQuery.getClientByIdentifier(db, clientId);
      String secret = oauth.getClientSecret();
      // no client, or empty/wrong secret
      if (client == null || !client.isClientSecret(secret)) {
        throw OAuthException.error(OAuthErrorType.unauthorized_client, "Incorrect credentials");
      }
      GrantType grantType = oauth.getGrantType();
      // A client may only use the grant type it is registered for, plus refresh_token for
      // authorization_code and password clients.
      if (!isAuthorizedClient(grantType, client)) {
        throw OAuthException.error(OAuthErrorType.unauthorized_client, "Unauthorized for this grant type");
      }
      // authorized

      Set<Scope> scopes = getDefaultScopes(db, oauth, client);
      // Records whether the granted scopes differ from the requested ones, for example a request
      // for "read admin" narrowed to read alone. Only then is the scope echoed in the response.
      boolean updatedScope = false;
      if (oauth.getParameter(OAuthParameter.scope) != null) {
        Set<Scope> defaults = scopes;
        scopes = Scope.filterScopes(oauth.getScopes(), defaults);
        updatedScope = !scopes.equals(oauth.getScopes());
      }
      
      // getDefaultScopes has already read the authorization code with get, and it must do so
      // before this call matches the code through consumeIfMatch.
      long memberId = getMemberId(db, grantType, client, oauth, SecurityUtils.getRemoteIP(req));

      AccessTokenManager tokens = AccessTokenManager.singleton();
      // The scopes are stored with the token as one space-separated string.
      AccessToken accessToken = tokens.issue(client, memberId, Scope.join(" ", scopes));
      
      Member mem = DatabaseQuery.getMemberById(db, memberId);
      if (mem != null) {
        // update the last login date
        mem.setLastLogin(new Date());
        // The user is set up before the log call so the event is recorded against this member.
        SecurityLog.setupUser(mem);
        SecurityLog.info(SecurityLog.EventType.AUTHENTICATION, "OAuth token created");
      }
      
      // response
      TokenResponse response = new TokenResponse(HttpServletResponse.SC_OK)
          .setAccessToken(accessToken.token())
          .setExpiresIn(accessToken.maxAge(TimeUnit.SECONDS), TimeUnit.SECONDS)
          .setTokenType("bearer");

      // new refresh token?
      PersistentToken refreshToken = getNewRefreshToken(db, oauth, memberId, client, scopes);
      // A null result means no refresh token applies, so the field is left out of the response.
      if (refreshToken != null) {
        assert refreshToken.getActualToken() != null;
        response.setRefreshToken(refreshToken.getActualToken());
      }

      if (updatedScope) {
        response.setScope(Scope.join(" ", scopes));
      }
      
      // An ID token is added only when openid is among the granted scopes and the claims provider
      // returns claims. Its subject is the member id in decimal, for example 42 becomes "42".
      if (scopes.contains(Scope.OPENID)) {
        String subject = Long.toString(memberId);
        ClaimsProvider provider = new ClaimsProvider();
        JWTClaimSet claimSet = provider.getClaims(db, memberId, scopes);
        if (claimSet != null) {
          // The audience is the client identifier and exp is one hour after now in epoch seconds,
          // for example 1700000000000 ms gives 1700003600. The token is signed with HS256 keyed by
          // the client secret's bytes.
          IDToken token = new IDToken.Builder(claimSet)
            .iss("https://self-issued.me").sub(subject).aud(client.getIdentifier())
            .exp((System.currentTimeMillis() / 1_000L) + 3600)
            .build(JWTAlgorithm.HS256, secret.getBytes());
          response.setIDToken(token.token());
        } // else no claims
      }

      // Committing before writing lets a failed commit be reported as an error instead of after a
      // success response.
      tr.commit();
      response.toJSONMessage(res);
    } catch (OAuthException ex) {
      tr.abort();
      // OAuth errors are written to the security log and returned as a 400 JSON error.
      SecurityLog.warn(SecurityLog.EventType.AUTHENTICATION, ex.getMessage());
      OAuthResponse r = new OAuthErrorResponse(HttpServletResponse.SC_BAD_REQUEST).error(ex);
      r.toJSONMessage(res);
    } catch (DatabaseException ex) {
      tr.abort();
      handleError(res, ex);
    }
  }

  private static boolean isAuthorizedClient(GrantType grantType, Client client) {
    // Any client grant type not listed in the switch falls through to false.
    switch (client.getGrantType()) {
      case client_credentials:
        return GrantType.client_credentials == grantType;
      case authorization_code:
        return GrantType.authorization_code == grantType || GrantType.refresh_token == grantType;
      case password:
        return GrantType.password == grantType || GrantType.refresh_token == grantType;
    }
    return false;
  }

  private static long getMemberId(Database db, GrantType grantType, Client client, TokenRequest oauth, String remoteIP)
      throws OAuthException, DatabaseException {
    if (GrantType.authorization_code == grantType) {
      String code = oauth.getCode();
      String redirectURI = oauth.getRedirectURI();
      // An absent redirect_uri is matched against the client's registered URI, the same fallback
      // the authorization endpoint uses when it issues the code.
      if (redirectURI == null) {
        redirectURI = client.getRedirectURI();
      }
      CodeManager codes = CodeManager.singleton();
      AuthorizationCode ac = codes.consumeIfMatch(code, client.getIdentifier(), redirectURI);
      // A null result means the code did not match this client and redirect URI.
      if (ac == null) {
        throw OAuthException.error(OAuthErrorType.invalid_grant, "Authorization code rejected");
      }
      return ac.getMemberId();
    } else if (GrantType.refresh_token == grantType) {
      String token = oauth.getRefreshToken();
      // The lookup takes the client identifier as well as the token, and a null result rejects the
      // grant.
      PersistentToken refreshToken = OAuthQuery.getPersistentToken(db, token, client.getIdentifier());
      if (refreshToken == null) {
        throw OAuthException.error(OAuthErrorType.invalid_grant, "Refresh token rejected");
      }
      return refreshToken.getMemberId();
    } else if (GrantType.client_credentials == grantType) {
      // client_credentials tokens are issued for the member the client is bound to.
      Member delegated = client.getMember();
      if (delegated == null) {
        throw OAuthException.error(OAuthErrorType.invalid_grant, "Client not bound to any member");
      }
      return delegated.getId();
    } else if (GrantType.password == grantType) {
      String username = oauth.getUsername();
      String password = oauth.getPassword();
      Member delegated = null;
      try {
        // The remote IP is passed along with the credentials. A locked account surfaces as
        // LockedAccountException and becomes invalid_grant.
        boolean ok = SecurityUtils.checkPassword(db, new String[] { username, password }, remoteIP);
        if (ok) {
          if (username.indexOf('@') > 0) {
            delegated = DatabaseQuery.getMemberByEmail(db, username);
          } else {
            delegated = DatabaseQuery.getMemberByUsername(db, username);
          }
        }
      } catch (LockedAccountException ex) {
        throw OAuthException.error(OAuthErrorType.invalid_grant, "Locked account");
      } 
      // A failed password check leaves delegated null and gives the same "Invalid credentials"
      // error as an unknown member.
      if (delegated == null) {
        throw OAuthException.error(OAuthErrorType.invalid_grant, "Invalid credentials");
      } else if (MemberRule.isMemberDisabled(delegated)) {
        throw OAuthException.error(OAuthErrorType.invalid_grant, "Member disabled");
      }
      return delegated.getId();
    } else {
      // other grant types not supported yet
      throw OAuthException.error(OAuthErrorType.invalid_grant, "The provided authorization grant or refresh token is invalid");
    }
  }

  private static @Nullable PersistentToken getNewRefreshToken(Database db, TokenRequest request, long memberId,
      Client client, Set<Scope> scopes) throws OAuthException, DatabaseException {
    // Refresh tokens require a positive refresh max age and are never issued to client_credentials
    // clients.
    if (client.getRefreshTokenMaxAge(TimeUnit.MINUTES) > 0 && client.getGrantType() != GrantType.client_credentials) {
      PersistentToken newRefreshToken = null;
      // The authorization_code and password grants receive a new refresh token on every token
      // request.
      if (GrantType.authorization_code == request.getGrantType() || GrantType.password == request.getGrantType()) {
        Member member = DatabaseQuery.getMemberById(db, memberId);
        newRefreshToken = PersistentToken.issueRefreshToken(db, client, member, Scope.join(" ", scopes)); // TODO Rethink LTF vs accept re-auth
      } else if (GrantType.refresh_token == request.getGrantType()) {
        String token = request.getRefreshToken();
        PersistentToken refreshToken = OAuthQuery.getPersistentToken(db, token, client.getIdentifier());
        if (refreshToken == null) {
          throw OAuthException.error(OAuthErrorType.invalid_grant, "Refresh token rejected");
        }
        
        // If the RT is about to expire, issue a new one instead
        long accessTokenExpires = System.currentTimeMillis() + client.getAccessTokenMaxAge(TimeUnit.MILLISECONDS) * 2; // expires in 2 x current access token max-age
        // A refresh token that would expire before now plus twice the access token max age is
        // replaced. For example, with a one-hour access token, a refresh token expiring within two
        // hours gets a successor with the same member and scope. Otherwise null is returned and
        // the client keeps its current refresh token.
        boolean expiresSoon = refreshToken.hasExpiredAt(new Date(accessTokenExpires));
        if (expiresSoon) {
          newRefreshToken = PersistentToken.issueRefreshToken(db, client, refreshToken.getMember(), refreshToken.getScope());
        }
      }

      return newRefreshToken;
    } else {
      return null;
    }
  }

  private static void handleError(HttpServletResponse res, Exception ex) {
    LOGGER.error("Unable to issue token caused by Internal error: {}", ex.getMessage(), ex);
    // The client only sees a generic server_error, with the status that error type defines; the
    // cause stays in the log.
    OAuthException error = OAuthException.error(OAuthErrorType.server_error);
    OAuthResponse r = new OAuthErrorResponse(error.getResponseStatus()).error(error);
    r.toJSONMessage(res);
  }
  
  /**
   * For authorization_code the default scopes are those stored with the code, read without
   * consuming it, and for refresh_token those stored with the refresh token; an unknown code or
   * refresh token gives an empty set.
   */
  private Set<Scope> getDefaultScopes(Database db, TokenRequest oauth, Client client) throws DatabaseException {
    if (GrantType.authorization_code == oauth.getGrantType()) {
      CodeManager codes = CodeManager.singleton();
      String code = oauth.getCode();
      AuthorizationCode ac = codes.get(code);
      if (ac == null) return Collections.emptySet();
      return ac.getScopes();
    } else if (GrantType.refresh_token == oauth.getGrantType()) {
      PersistentToken refreshToken = OAuthQuery.getPersistentToken(db, oauth.getRefreshToken(), client.getIdentifier());
      if (refreshToken == null) return Collections.emptySet();
      return Scope.fromDelimitedString(refreshToken.getScope());
    } else { 
      // Other grant types default to the client's configured scopes.
      return client.getScopes();
    }
  }

}
