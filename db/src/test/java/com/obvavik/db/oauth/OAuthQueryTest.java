/*
 * Sets up one member, two clients, a refresh token and two webhooks in a single committed
 * transaction, then checks that OAuthQuery finds clients by numeric id or by identifier and finds
 * a refresh token only through its own client, and that WebhookQuery finds webhooks by client,
 * status and name. The static fields filled in by init are the only state the tests share, and
 * each test reads them from a new database session.
 */
package com.obvavik.db.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.QueryTests;
import com.obvavik.db.Transaction;
import com.obvavik.db.WebhookQuery;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Webhook;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * OAuthQuery lookups of clients and tokens, and WebhookQuery lookups of a client's webhooks, on the
 * real database.
 */
public class OAuthQueryTest {

  /** Names unique to this run: the database keeps the rows of earlier runs. */
  private static final String RUN = Long.toString(System.nanoTime(), 36);

  /**
   * Copied out of the entities before the commit so that the tests can look them up again in
   * sessions of their own.
   */
  private static Long clientId;
  private static String identifier;
  private static String otherIdentifier;
  private static String token;

  @BeforeAll
  static void init() throws DatabaseException {
    QueryTests.start();
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      Member member = new Member("oauth-" + RUN, "oauth-" + RUN + "@example.org");
      member.insert(db);
      // The client is linked to the member, while the other client has none and serves only as the
      // wrong client for the token lookup.
      Client client = Client.create(db);
      client.setName("client-" + RUN);
      client.setMember(member);
      client.insert(db);
      Client other = Client.create(db);
      other.setName("other-" + RUN);
      other.insert(db);
      // The refresh token is issued to the first client for the member, with the "openid" string;
      // only its actual token string is kept.
      token = PersistentToken.issueRefreshToken(db, client, member, "openid").getActualToken();
      // Creates one webhook for each of the two statuses, each named after its status and the run,
      // such as "disabled-" followed by RUN.
      for (Webhook.Status status : new Webhook.Status[] {Webhook.Status.active, Webhook.Status.disabled}) {
        Webhook webhook = Webhook.create(db, client, "http://localhost/hook/" + status);
        webhook.setName(status + "-" + RUN);
        webhook.setStatus(status);
        webhook.insert(db);
      }
      clientId = client.getId();
      identifier = client.getIdentifier();
      otherIdentifier = other.getIdentifier();
      tr.commit();
    }
  }

  @Test
  void clientByIdOrIdentifier() throws DatabaseException {
    try (Database db = Database.open()) {
      // The same client is found both by its numeric id as a string and by its identifier in upper
      // case, so the identifier lookup does not depend on case.
      assertEquals("client-" + RUN, OAuthQuery.getClient(db, clientId.toString()).getName());
      assertEquals("client-" + RUN, OAuthQuery.getClient(db, identifier.toUpperCase(Locale.ROOT)).getName());
      assertNull(OAuthQuery.getClientByIdentifier(db, null));
    }
  }

  @Test
  void refreshTokenOnlyForItsClient() throws DatabaseException {
    try (Database db = Database.open()) {
      PersistentToken t = OAuthQuery.getPersistentToken(db, token, identifier);
      assertNotNull(t);
      assertEquals("oauth-" + RUN, t.getMember().getUsername());
      // The token string alone is not enough: with the other client's identifier the lookup gives
      // null.
      assertNull(OAuthQuery.getPersistentToken(db, token, otherIdentifier));
    }
  }

  @Test
  void webhooksOfClientByStatus() throws DatabaseException {
    try (Database db = Database.open()) {
      assertEquals(2, WebhookQuery.listWebhooksByClientID(db, clientId).size());
      List<String> names = new ArrayList<>();
      // The status list can return disabled webhooks from earlier runs, so only names ending with
      // this run's suffix are compared, and null names are skipped.
      for (Webhook w : WebhookQuery.listWebhooksByStatus(db, List.of("disabled"))) names.add(w.getName());
      assertEquals(List.of("disabled-" + RUN), names.stream().filter(n -> n != null && n.endsWith("-" + RUN)).toList());
      assertEquals(Webhook.Status.active, WebhookQuery.getWebhookByName(db, "active-" + RUN).getStatus());
    }
  }

}
