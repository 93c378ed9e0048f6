/*
 * Drives /oauth/token over HTTP for the password, refresh_token and client_credentials grants, and
 * for client authentication errors. Each test registers its own client, because a client is
 * registered for one grant type; the member and password set in init serve the password grant. The
 * token helper posts a form, asserts the status and the no-store Cache-Control header, and returns
 * the parsed body. It is package-visible, so the other servlet tests in this package reuse it.
 */
package com.obvavik.oauth.authorizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.oauth.model.AccessTokenManager;
import com.obvavik.common.oauth.GrantType;
import com.obvavik.oauth.OAuthServer;

import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * The token endpoint over HTTP: each grant, and client authentication.
 */
public class TokenServletTest {

  private static final JsonMapper JSON = new JsonMapper();

  private static long memberId;

  @BeforeAll
  static void init() throws Exception {
    OAuthServer.start();
    memberId = OAuthServer.member("owner");
    OAuthServer.password(memberId, "correct horse");
  }

  /**
   * Every response checked here, errors included, must carry Cache-Control: no-store.
   */
  static JsonNode token(Map<String, String> form, int status) throws Exception {
    HttpResponse<String> res = OAuthServer.send("POST", "/oauth/token", form);
    assertEquals(status, res.statusCode(), res.body());
    assertEquals("no-store", res.headers().firstValue("Cache-Control").orElse(""));
    return JSON.readTree(res.body());
  }

  @Test
  void passwordThenRefreshToken() throws Exception {
    String client = OAuthServer.client("password", GrantType.password, memberId, "openid profile");
    JsonNode json = token(Map.of("grant_type", "password", "username", "owner-" + OAuthServer.RUN, "password", "correct horse",
        "client_id", client, "client_secret", OAuthServer.secret()), 200);
    assertEquals("bearer", json.path("token_type").asString());
    // This matches the default access-token age that OAuthServer.client gives every client.
    assertEquals(3600, json.path("expires_in").asLong());
    // openid scope: an ID token signed with the client secret, whose subject is the member
    String[] idToken = json.path("id_token").asString().split("\\.");
    assertEquals(3, idToken.length);
    // The payload is the second dot-separated part, base64url-encoded, and its sub is the member
    // ID written as a string.
    assertTrue(new String(Base64.getUrlDecoder().decode(idToken[1])).contains("\"sub\":\"" + memberId + "\""));
    String refresh = json.path("refresh_token").asString();
    assertFalse(refresh.isEmpty());

    // the refresh token gives a new access token, with the client credentials in a Basic header
    String basic = Base64.getEncoder().encodeToString((client + ":" + OAuthServer.secret()).getBytes());
    HttpResponse<String> res = OAuthServer.send("POST", "/oauth/token", Map.of("grant_type", "refresh_token", "refresh_token", refresh),
        "Authorization", "Basic " + basic);
    assertEquals(200, res.statusCode(), res.body());
    // Refreshing issues a new access token rather than returning the old one.
    assertFalse(JSON.readTree(res.body()).path("access_token").asString().equals(json.path("access_token").asString()));

    // a wrong password is an invalid grant
    assertEquals("invalid_grant", token(Map.of("grant_type", "password", "username", "owner-" + OAuthServer.RUN, "password", "wrong",
        "client_id", client, "client_secret", OAuthServer.secret()), 400).path("error").asString());
  }

  @Test
  void refreshKeepsTheGrantedScope() throws Exception {
    String client = OAuthServer.client("narrow", GrantType.password, memberId, "openid profile");
    // The request asks only for profile, a narrower scope than the client's "openid profile".
    JsonNode json = token(Map.of("grant_type", "password", "username", "owner-" + OAuthServer.RUN, "password", "correct horse",
        "client_id", client, "client_secret", OAuthServer.secret(), "scope", "profile"), 200);
    JsonNode refreshed = token(Map.of("grant_type", "refresh_token", "refresh_token", json.path("refresh_token").asString(),
        "client_id", client, "client_secret", OAuthServer.secret()), 200);
    // The scope is read from the token store, which shows the refresh kept the granted "profile"
    // and did not widen it to the client's scope.
    assertEquals("profile", AccessTokenManager.singleton().get(refreshed.path("access_token").asString()).scope());
  }

  @Test
  void clientCredentials() throws Exception {
    String client = OAuthServer.client("service", GrantType.client_credentials, memberId, "all");
    JsonNode json = token(Map.of("grant_type", "client_credentials", "client_id", client, "client_secret", OAuthServer.secret()), 200);
    assertFalse(json.path("access_token").asString().isEmpty());
    // OAuthServer.client gives a client_credentials client a zero refresh-token age, and the
    // response has no refresh_token.
    assertFalse(json.has("refresh_token"));
    // a grant the client is not registered for
    assertEquals("unauthorized_client", token(Map.of("grant_type", "password", "username", "x", "password", "y",
        "client_id", client, "client_secret", OAuthServer.secret()), 400).path("error").asString());
  }

  @Test
  void clientAuthentication() throws Exception {
    String client = OAuthServer.client("guarded", GrantType.client_credentials, memberId, "all");
    // A wrong secret gives unauthorized_client, a missing secret gives invalid_request, and
    // implicit is not accepted at this endpoint.
    assertEquals("unauthorized_client", token(Map.of("grant_type", "client_credentials", "client_id", client,
        "client_secret", "wrong"), 400).path("error").asString());
    assertEquals("invalid_request", token(Map.of("grant_type", "client_credentials", "client_id", client), 400).path("error").asString());
    assertEquals("unsupported_grant_type", token(Map.of("grant_type", "implicit", "client_id", client,
        "client_secret", OAuthServer.secret()), 400).path("error").asString());
  }

}
