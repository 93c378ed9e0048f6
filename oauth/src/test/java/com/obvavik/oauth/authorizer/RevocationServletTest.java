/*
 * Gets an access and refresh token pair through the password grant, then removes both and checks
 * that neither works afterwards. The access token is revoked through AccessTokenManager. The
 * refresh token's row is deleted directly in a transaction. Validation of the access token and a
 * refresh_token grant with the refresh token must then both fail.
 */
package com.obvavik.oauth.authorizer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvavik.base.oauth.model.AccessTokenManager;
import com.obvavik.common.oauth.GrantType;
import com.obvavik.db.Database;
import com.obvavik.db.Transaction;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.oauth.OAuthServer;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;

/**
 * Revocation of an access token and a refresh token.
 */
public class RevocationServletTest {

  private static long memberId;

  @BeforeAll
  static void init() throws Exception {
    OAuthServer.start();
    memberId = OAuthServer.member("revoker");
    OAuthServer.password(memberId, "revoke me");
  }

  @Test
  void revokeBothTokens() throws Exception {
    // A password-grant client gets a non-zero refresh-token age from OAuthServer.client, so the
    // response includes a refresh token.
    String client = OAuthServer.client("revoked", GrantType.password, memberId, "all");
    JsonNode tokens = TokenServletTest.token(Map.of("grant_type", "password", "username", "revoker-" + OAuthServer.RUN,
        "password", "revoke me", "client_id", client, "client_secret", OAuthServer.secret()), 200);
    String access = tokens.path("access_token").asString();
    String refresh = tokens.path("refresh_token").asString();

    // the endpoint is for signed-in members only, and the licence check refuses them all
    assertEquals(401, OAuthServer.send("POST", "/oauth/revoke", Map.of("token", access)).statusCode());
    // This baseline shows the token is valid before revocation, so the later 400 comes from the
    // revocation.
    assertEquals(200, OAuthServer.send("POST", "/oauth/validate", Map.of("access_token", access)).statusCode());

    // behind the check, without a hint: both kinds of token are looked for
    AccessTokenManager.singleton().revoke(access);
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      // The lookup expects the row to exist; the delete is committed in its own transaction.
      OAuthQuery.getPersistentToken(db, refresh).delete(db);
      tr.commit();
    }
    assertEquals(400, OAuthServer.send("POST", "/oauth/validate", Map.of("access_token", access)).statusCode());
    // A deleted refresh token makes the grant fail with invalid_grant.
    assertEquals("invalid_grant", TokenServletTest.token(Map.of("grant_type", "refresh_token", "refresh_token", refresh,
        "client_id", client, "client_secret", OAuthServer.secret()), 400).path("error").asString());
  }

}
