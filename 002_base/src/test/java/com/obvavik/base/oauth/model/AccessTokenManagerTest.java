package com.obvavik.base.oauth.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.oauth.Client;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AccessTokenManagerTest {

  private static Client client;

  @BeforeAll
  static void init() throws DatabaseException {
    GlobalSettings.setConfigFolder(new File("../001_obvavik/src/main/webapp/WEB-INF/config"));
    Database.init();
    try (Database db = Database.open()) {
      client = Client.create(db);
    }
  }

  @Test
  void revokedTokensAreNoLongerReturned() {
    AccessTokenManager tokens = AccessTokenManager.singleton();
    client.setAccessTokenMaxAge(1, TimeUnit.HOURS);
    AccessToken token = tokens.issue(client, 5L, "email");
    assertEquals(3600, token.maxAge(TimeUnit.SECONDS));
    assertSame(token, tokens.get(token.token()));
    tokens.revoke(token.token());
    assertNull(tokens.get(token.token()));

    AccessToken first = tokens.issue(client, 6L, "email");
    AccessToken second = tokens.issue(client, 6L, "profile");
    assertEquals(2, tokens.revokeForMember(6L));
    assertNull(tokens.get(first.token()));
    assertNull(tokens.get(second.token()));

    AccessToken third = tokens.issue(client, 5L, "email");
    tokens.revokeForClient(client.getIdentifier().toUpperCase());
    assertNull(tokens.get(third.token()));
  }

  @Test
  void expiredTokenIsNoLongerReturned() {
    AccessTokenManager tokens = AccessTokenManager.singleton();
    client.setAccessTokenMaxAge(0, TimeUnit.SECONDS);
    AccessToken token = tokens.issue(client, 5L, "email");
    assertTrue(token.hasExpired());
    assertNull(tokens.get(token.token()));
  }
}
