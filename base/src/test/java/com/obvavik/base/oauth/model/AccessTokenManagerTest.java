package com.obvavik.base.oauth.model;

import static org.junit.jupiter.api.Assertions.assertNull;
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
    GlobalSettings.setConfigFolder(new File("../obvavik/src/main/webapp/WEB-INF/config"));
    Database.init();
    try (Database db = Database.open()) {
      client = Client.create(db);
    }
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
