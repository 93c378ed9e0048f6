/*
 * Exercises the token generators by calling each one directly through HostCall.json as the member,
 * then checks what they did against the running server's token and validation endpoints. The
 * shared setup starts the embedded server once, inserts a member with a password, and registers an
 * authorization-code client with scope "openid profile". The tokens helper turns a generated
 * refresh token into a refresh_token grant, so each test that needs them starts with a live access
 * and refresh token pair. Names carry OAuthServer.RUN, so lookups by member name or email only
 * match rows made in this run.
 */
package com.obvavik.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.generator.HostCall;
import com.obvavik.base.generator.HostCall.Result;
import com.obvavik.common.oauth.GrantType;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * The token generators, behind the licence check (see GeneratorsOverHttpTest for their HTTP calls).
 */
public class TokenGeneratorsTest {

  /**
   * One mapper parses both the generators' JSON output and the endpoint response bodies.
   */
  private static final JsonMapper JSON = new JsonMapper();

  /**
   * These fields are set once in init and read by every test; client holds the identifier returned
   * by OAuthServer.client.
   */
  private static long memberId;
  private static String client;

  @BeforeAll
  static void init() throws Exception {
    // The server start returns at once if it is already running, so the order in which test
    // classes run does not matter.
    OAuthServer.start();
    memberId = OAuthServer.member("holder");
    OAuthServer.password(memberId, "hold on");
    // OAuthServer.client gives a zero refresh-token age only to client_credentials clients, so
    // this client can hold refresh tokens.
    client = OAuthServer.client("holder", GrantType.authorization_code, memberId, "openid profile");
  }

  /** A refresh token as the generator issues it, and the access token it gives at the token endpoint. */
  private static JsonNode tokens() throws Exception {
    // The generator takes the client identifier, the member ID as a decimal string, and the scope.
    Result issued = HostCall.json(new IssueRefreshToken(), Map.of("client-identifier", client, "member-id", Long.toString(memberId),
        "scope", "openid profile"), null, memberId);
    assertEquals(201, issued.status(), issued.content());
    // The token value is nested in the output as refresh-token, then token.
    String refresh = JSON.readTree(issued.content()).path("refresh-token").path("token").asString();
    // The client credentials go in the form body, and send encodes them as
    // application/x-www-form-urlencoded.
    HttpResponse<String> res = OAuthServer.send("POST", "/oauth/token", Map.of("grant_type", "refresh_token", "refresh_token", refresh,
        "client_id", client, "client_secret", OAuthServer.secret()));
    assertEquals(200, res.statusCode(), res.body());
    // The refresh token is added to the endpoint's JSON so callers get both tokens from one node;
    // the cast expects the body to be a JSON object.
    return ((tools.jackson.databind.node.ObjectNode)JSON.readTree(res.body())).put("refresh_token", refresh);
  }

  @Test
  void issueRefreshTokenThenListAndGetInfo() throws Exception {
    JsonNode tokens = tokens();
    String access = tokens.path("access_token").asString();
    String refresh = tokens.path("refresh_token").asString();

    // The page size is far above the expected count, so the substring check does not depend on
    // which page the new token lands on, even with rows left by earlier runs.
    Result accessTokens = HostCall.json(new ListAccessTokens(), Map.of("pagesize", "100000"), null, memberId);
    assertEquals(200, accessTokens.status(), accessTokens.content());
    // The quotes around the value keep a longer token that starts with the same characters from
    // matching.
    assertTrue(accessTokens.content().contains("\"token\":\"" + access + "\""), accessTokens.content());

    Result refreshTokens = HostCall.json(new ListRefreshTokens(), Map.of("pagesize", "100000"), null, memberId);
    assertTrue(refreshTokens.content().contains("\"token\":\"" + refresh + "\""));

    // the member's own tokens: shown without the token value to a member who is not an administrator
    Result own = HostCall.json(new ListPersistentTokensForMember(), Map.of(), "holder-" + OAuthServer.RUN, memberId);
    // Here the member is given by name as the third argument rather than in the parameter map.
    JsonNode list = JSON.readTree(own.content()).path("persistent-tokens");
    assertFalse(list.isEmpty(), own.content());
    list.forEach(t -> assertFalse(t.has("token"), own.content()));
    // This name was never inserted, so the lookup must fail with 404 and the 0201 code in the
    // body.
    Result unknown = HostCall.json(new ListPersistentTokensForMember(), Map.of("member", "nobody-" + OAuthServer.RUN), null, memberId);
    assertEquals(404, unknown.status());
    assertTrue(unknown.content().contains("0201"), unknown.content());

    // token-type picks which store is searched: the access token reports its member, and the
    // refresh token reports its client.
    Result info = HostCall.json(new GetTokenInfo(), Map.of("token", access, "token-type", "access_token"), null, memberId);
    assertEquals(memberId, JSON.readTree(info.content()).path("member-id").asLong(), info.content());
    info = HostCall.json(new GetTokenInfo(), Map.of("token", refresh, "token-type", "refresh_token"), null, memberId);
    assertEquals(client, JSON.readTree(info.content()).path("client-id").asString(), info.content());
    // id_token is not an accepted token-type, so the call is a 400.
    assertEquals(400, HostCall.json(new GetTokenInfo(), Map.of("token", refresh, "token-type", "id_token"), null, memberId).status());
  }

  @Test
  void clearTokensForUser() throws Exception {
    // A fresh pair makes sure the member holds at least one token to clear.
    String access = tokens().path("access_token").asString();
    Result cleared = HostCall.json(new ClearTokensForUser(), Map.of("email", "holder-" + OAuthServer.RUN + "@example.org"), null, memberId);
    assertEquals(200, cleared.status(), cleared.content());
    // The count comes back as a JSON string and is parsed; it is at least 1 rather than exactly 1
    // because other tests in this class also issue tokens to the member.
    assertTrue(Integer.parseInt(JSON.readTree(cleared.content()).path("count").asString()) >= 1, cleared.content());
    // Once cleared, the access token no longer validates, so the endpoint answers 400.
    assertEquals(400, OAuthServer.send("POST", "/oauth/validate", Map.of("access_token", access)).statusCode());
  }

  @Test
  void issueAuthorizationCode() throws Exception {
    Result issued = HostCall.json(new IssueAuthorizationCode(), Map.of("client-identifier", client, "member-id", Long.toString(memberId),
        "scope", "profile"), null, memberId);
    assertEquals(201, issued.status(), issued.content());
    String code = JSON.readTree(issued.content()).path("authorization-code").path("code").asString();
    // The issued code is redeemed with the client's secret, which proves it is bound to this
    // client.
    HttpResponse<String> res = OAuthServer.send("POST", "/oauth/token", Map.of("grant_type", "authorization_code", "code", code,
        "client_id", client, "client_secret", OAuthServer.secret()));
    assertEquals(200, res.statusCode(), res.body());
    // A negative member ID, with no scope given, makes the generator refuse with 400.
    assertEquals(400, HostCall.json(new IssueAuthorizationCode(), Map.of("client-identifier", client, "member-id", "-5"), null, memberId).status());
  }

  @Test
  void makeAccessRequest() throws Exception {
    String access = tokens().path("access_token").asString();
    // The generator is given the access token and this server's own userinfo URL.
    Result res = HostCall.json(new MakeAccessRequest(), Map.of("token", access, "url", OAuthServer.uri("/oauth/userinfo").toString()), null, memberId);
    assertEquals(200, res.status(), res.content());
    // written as XML, so the attributes are strings in JSON
    assertEquals("200", JSON.readTree(res.content()).path("response").path("http-code").asString(), res.content());
    // The member's unique name appears in the output, so the request was answered for this member.
    assertTrue(res.content().contains("holder-" + OAuthServer.RUN), res.content());
  }

}
