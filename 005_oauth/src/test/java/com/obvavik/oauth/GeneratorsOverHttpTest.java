package com.obvavik.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.common.oauth.GrantType;

import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The OAuth generators as the service map and web.xml join them: the resource filter in front of
 * the generator host, and the licence check refusing every call.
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
    bearer = "Bearer " + OAuthServer.issue(client, memberId, "all").token();
  }

  @Test
  void everyGeneratorIsRefusedByTheLicenceCheck() throws Exception {
    String[][] calls = {
        { "POST", "/api/members/" + member + "/oauth/clients.json", "name", "x" },
        { "GET", "/api/members/" + member + "/oauth/client.json", "client", "x" },
        { "POST", "/api/members/" + member + "/oauth/client.json", "client", "x" },
        { "DELETE", "/api/members/" + member + "/oauth/client.json", "client", "x" },
        { "GET", "/api/members/" + member + "/oauth/tokens.json" },
        { "GET", "/api/oauth/access-tokens.json" },
        { "GET", "/api/oauth/refresh-tokens.json" },
        { "GET", "/api/oauth/token-info.json", "token", "x", "token-type", "access_token" },
        { "POST", "/api/oauth/clear-tokens.json", "email", "x@example.org" },
        { "POST", "/api/oauth/authorization-codes.json", "client-identifier", "x", "member-id", "1" },
        { "POST", "/api/oauth/refresh-tokens.json", "client-identifier", "x", "member-id", "1" },
        { "POST", "/api/oauth/access-request.json", "token", "x" } };
    for (String[] call : calls) {
      Map<String, String> parameters = new HashMap<>();
      for (int i = 2; i < call.length; i += 2) parameters.put(call[i], call[i + 1]);
      // the token names the caller, so the refusal is a 403, not a 401
      HttpResponse<String> res = OAuthServer.send(call[0], call[1], parameters, "Authorization", bearer);
      assertEquals(403, res.statusCode(), call[0] + " " + call[1] + ": " + res.body());
      assertTrue(res.body().contains("0102"), res.body());
    }
    assertEquals(401, OAuthServer.send("GET", "/api/oauth/access-tokens.json", Map.of()).statusCode());
  }

  @Test
  void filterRefusesUnknownToken() throws Exception {
    HttpResponse<String> res = OAuthServer.send("GET", "/api/oauth/access-tokens.json", Map.of(), "Authorization", "Bearer not-a-token");
    assertEquals(401, res.statusCode());
    assertEquals("Bearer realm=\"OAuth\", error=\"invalid_token\"", res.headers().firstValue("WWW-Authenticate").orElse(""));
    assertEquals("{\"error\":\"invalid_token\"}", res.body());
  }

}
