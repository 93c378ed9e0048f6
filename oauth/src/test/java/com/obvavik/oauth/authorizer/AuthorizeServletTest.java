package com.obvavik.oauth.authorizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.oauth.model.CodeManager;
import com.obvavik.base.web.FakeHttp;
import com.obvavik.common.oauth.GrantType;
import com.obvavik.db.Database;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.db.oauth.Scope;
import com.obvavik.oauth.OAuthServer;

import java.net.URLDecoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;

/**
 * The authorization endpoint, and the code it issues exchanged at the token endpoint.
 */
public class AuthorizeServletTest {

  private static long memberId;
  private static String client;

  @BeforeAll
  static void init() throws Exception {
    OAuthServer.start();
    memberId = OAuthServer.member("author");
    client = OAuthServer.client("webapp", GrantType.authorization_code, memberId, "openid profile");
  }

  @Test
  void anonymousCallerIsSentToSignIn() throws Exception {
    // No session and no Authorization header, so the caller is redirected rather than refused.
    HttpResponse<String> res = OAuthServer.send("GET", "/oauth/authorize", Map.of("response_type", "code", "client_id", client));
    assertEquals(302, res.statusCode());
    String location = res.headers().firstValue("Location").orElse("");
    assertTrue(location.contains("/ui/signin.html?location="), location);
    // The authorize URL goes in the location parameter URL encoded, so it is decoded before
    // looking for the path.
    assertTrue(URLDecoder.decode(location, StandardCharsets.UTF_8).contains("/oauth/authorize?"), location);
  }

  /**
   * Behind the licence check (which sends every caller to sign in), as the servlet goes on: the
   * request is read, a code issued and the client redirected with it; the code is then exchanged
   * once at the token endpoint.
   */
  @Test
  void codeRedirectAndExchange() throws Exception {
    AuthorizationRequest oauth = AuthorizationRequest.newInstance(FakeHttp.request("GET", "/oauth/authorize", null, Map.of(),
        Map.of("response_type", "code", "client_id", client, "state", "s1", "scope", "openid")));
    FakeHttp.Response res = new FakeHttp.Response();
    try (Database db = Database.open()) {
      Client c = OAuthQuery.getClientByIdentifier(db, oauth.getClientId());
      // Only the requested scopes that the client has are kept.
      Set<Scope> scopes = c.filterScopes(oauth.getScopes());
      // The code is bound to the client, its redirect URI, the member and the kept scopes.
      String code = CodeManager.singleton().issue(oauth.getClientId(), c.getRedirectURI(), memberId, Scope.join(" ", scopes));
      new AuthorizationResponse(302, oauth.getState()).setCode(code).setScope(Scope.join(" ", scopes))
          .location(c.getRedirectURI()).toQueryMessage(res.proxy);
    }
    assertEquals(302, res.status);
    String location = res.headers.get("Location");
    // The parameters come in this order: state, code, scope.
    assertTrue(location.matches("http://localhost/callback\\?state=s1&code=[^&]+&scope=openid"), location);
    String code = location.replaceAll(".*code=([^&]+).*", "$1");

    Map<String, String> form = Map.of("grant_type", "authorization_code", "code", code,
        "client_id", client, "client_secret", OAuthServer.secret());
    JsonNode json = TokenServletTest.token(form, 200);
    // The openid scope adds an ID token to the access and refresh tokens.
    assertTrue(json.has("access_token") && json.has("refresh_token") && json.has("id_token"), json.toString());
    // the code is single use
    assertEquals("invalid_grant", TokenServletTest.token(form, 400).path("error").asString());
  }

  /**
   * Behind the licence check, as the servlet goes on: an empty redirect_uri sends the code and state
   * to the out-of-band page that web.xml gives the servlet.
   */
  @Test
  void emptyRedirectURIGoesToTheOutOfBandPage() throws Exception {
    AuthorizationRequest oauth = AuthorizationRequest.newInstance(FakeHttp.request("GET", "/oauth/authorize", null, Map.of(),
        Map.of("response_type", "code", "client_id", client, "state", "s2", "redirect_uri", "")));
    assertEquals("", oauth.getRedirectURI());
    // The out-of-band page comes from web.xml, so the test follows any change to it there.
    String oob = OAuthServer.initParameter("AuthorizeServlet", "out-of-band-page");
    String code = CodeManager.singleton().issue(oauth.getClientId(), oob, memberId, "openid");
    FakeHttp.Response res = new FakeHttp.Response();
    new AuthorizationResponse(302, oauth.getState()).setCode(code).location(oob).toQueryMessage(res.proxy);
    // The location stays relative, and without setScope no scope parameter is added.
    assertTrue(res.headers.get("Location").matches("/ui/oauth/oob\\.html\\?state=s2&code=[^&]+"), res.headers.toString());
  }

}
