/*
 * Issues tokens directly through OAuthServer.issue, without going through the token endpoint, then
 * uses them at /oauth/validate and /oauth/userinfo. The client may ask for openid, profile and
 * email, but the tokens are only given "openid profile", so userinfo must leave out the email
 * claims. Revocation goes through AccessTokenManager, and validation is then checked again with an
 * XML Accept header.
 */
package com.obvavik.oauth.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.oauth.model.AccessToken;
import com.obvavik.base.oauth.model.AccessTokenManager;
import com.obvavik.common.oauth.GrantType;
import com.obvavik.oauth.OAuthServer;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A token in use: validation and OpenID userinfo (through the resource filter), over HTTP.
 */
public class ResourceTest {

  private static long memberId;
  private static String client;

  @BeforeAll
  static void init() throws Exception {
    OAuthServer.start();
    memberId = OAuthServer.member("reader");
    client = OAuthServer.client("reader", GrantType.password, memberId, "openid profile email");
  }

  @Test
  void validationOfLiveAndRevokedToken() throws Exception {
    AccessToken token = OAuthServer.issue(client, memberId, "openid profile");
    HttpResponse<String> live = OAuthServer.send("POST", "/oauth/validate", Map.of("access_token", token.token()));
    assertEquals(200, live.statusCode());
    // The audience is the client identifier, and the username is the numeric member ID, not the
    // member's name.
    assertTrue(live.body().contains("\"audience\":\"" + client + "\""), live.body());
    assertTrue(live.body().contains("\"username\":\"" + memberId + "\""), live.body());

    AccessTokenManager.singleton().revoke(token.token());
    HttpResponse<String> revoked = OAuthServer.send("POST", "/oauth/validate", Map.of("access_token", token.token()),
        "Accept", "application/xml");
    assertEquals(400, revoked.statusCode());
    assertEquals("<invalid-token/>", revoked.body());
  }

  @Test
  void userInfoOfTheTokenMember() throws Exception {
    AccessToken token = OAuthServer.issue(client, memberId, "openid profile");
    HttpResponse<String> res = OAuthServer.send("GET", "/oauth/userinfo", Map.of(), "Authorization", "Bearer " + token.token());
    assertEquals(200, res.statusCode(), res.body());
    assertTrue(res.body().contains("\"sub\":\"" + memberId + "\""), res.body());
    // given_name is the first name that OAuthServer.member sets, which is the name without the RUN
    // suffix.
    assertTrue(res.body().contains("\"given_name\":\"reader\""), res.body());
    // the email scope was not granted
    assertTrue(!res.body().contains("email"), res.body());
  }

}
