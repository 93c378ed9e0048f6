package com.obvavik.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.common.oauth.GrantType;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The OAuth generators as the service map and web.xml join them: the resource filter in front of
 * the generator host, and the licence check refusing the call.
 */
public class GeneratorsOverHttpTest {

  private static String member;
  private static String bearer;

  @BeforeAll
  static void init() throws Exception {
    OAuthServer.start();
    long memberId = OAuthServer.member("caller");
    member = "caller-" + OAuthServer.RUN;
    String client = OAuthServer.client("caller", GrantType.password, memberId, "all");
    // The member's own client and token, scope "all", so the resource filter lets the call through
    // to the licence check.
    bearer = "Bearer " + OAuthServer.issue(client, memberId, "all").token();
  }

  @Test
  void generatorIsRefusedByTheLicenceCheck() throws Exception {
    // the token names the caller, so the refusal is a 403, not a 401
    HttpResponse<String> res = OAuthServer.send("GET", "/api/members/" + member + "/oauth/tokens.json", Map.of(), "Authorization", bearer);
    assertEquals(403, res.statusCode(), res.body());
    assertTrue(res.body().contains("0102"), res.body());
    // With no token at all, the filter refuses with 401 before the licence check is reached.
    assertEquals(401, OAuthServer.send("GET", "/api/oauth/access-tokens.json", Map.of()).statusCode());
  }

  @Test
  void filterRefusesUnknownToken() throws Exception {
    HttpResponse<String> res = OAuthServer.send("GET", "/api/oauth/access-tokens.json", Map.of(), "Authorization", "Bearer not-a-token");
    assertEquals(401, res.statusCode());
    // The filter answers in the Bearer scheme: realm OAuth and error invalid_token in the header,
    // the same error in a JSON body.
    assertEquals("Bearer realm=\"OAuth\", error=\"invalid_token\"", res.headers().firstValue("WWW-Authenticate").orElse(""));
    assertEquals("{\"error\":\"invalid_token\"}", res.body());
  }

}
