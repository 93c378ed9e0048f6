/*
 * Starts the program's web context against the configured database and checks that a local HTTP
 * receiver gets exactly one signed server.started post. The post must go to the webhook flagged
 * for server events and not to the one without the flag. The test inserts a client and two
 * webhooks in one transaction, starts the server, and polls the map the receiver fills. It then
 * stops both servers and deletes the two webhooks.
 */
package com.obvavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.web.WebXmlServer;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.Transaction;
import com.obvavik.db.WebhookQuery;
import com.obvavik.db.model.Webhook;
import com.obvavik.db.oauth.Client;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;

/**
 * The program's start, as web.xml's listener runs it, sends the server.started event to the
 * webhooks that receive the server events.
 */
public class StartupListenerTest {

  @Test
  public void startSendsServerStartedToServerWebhooks() throws Exception {
    // A base-36 time stamp keeps this run's client name and secret apart from rows left by earlier
    // runs.
    String run = Long.toString(System.nanoTime(), 36);
    Map<String, List<String>> received = new ConcurrentHashMap<>();
    // Port 0 lets the system pick a free port, which is read back to build the webhook URLs.
    HttpServer receiver = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    receiver.createContext("/", exchange -> {
      String signature = exchange.getRequestHeaders().getFirst("X-PS-Signature");
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      // Each post is kept under its path as the signature header and the body joined by a space.
      // With no signature header the entry starts with "null ", which the assertion below refuses.
      received.computeIfAbsent(exchange.getRequestURI().getPath(), p -> new CopyOnWriteArrayList<>()).add(signature + " " + body);
      // A length of -1 answers 204 with no body.
      exchange.sendResponseHeaders(204, -1);
      exchange.close();
    });
    receiver.start();
    String base = "http://localhost:" + receiver.getAddress().getPort();

    GlobalSettings.setConfigFolder(WebXmlServer.CONFIG);
    Database.init();
    Long on;
    Long off;
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      Client client = Client.create(db);
      client.setName("startup-" + run);
      client.setWebhookSecret("startup-secret-" + run);
      client.insert(db);
      // Both webhooks are active and subscribe to server.started; only the server flag differs, so
      // any post to /off means the flag was ignored.
      on = insert(db, client, base + "/on", true);
      off = insert(db, client, base + "/off", false);
      tr.commit();
    }

    Server server = WebXmlServer.start(WebXmlServer.context("com.obvavik."));
    try {
      long end = System.currentTimeMillis() + 30000;
      while (!received.containsKey("/on") && System.currentTimeMillis() < end) Thread.sleep(100);
      // The extra second gives a duplicate post, or one to /off, time to arrive before the counts
      // are checked.
      Thread.sleep(1000);
      List<String> posts = received.get("/on");
      assertNotNull(posts, "Nothing received");
      assertEquals(1, posts.size());
      assertTrue(!posts.get(0).startsWith("null ") && posts.get(0).contains("\"type\":\"server.started\""), posts.get(0));
      assertFalse(received.containsKey("/off"));
    } finally {
      server.stop();
      receiver.stop(0);
      // Initialises the database again after the server has stopped, then deletes both webhooks so
      // they do not remain in the database pointing at this run's stopped receiver.
      Database.init();
      try (Database db = Database.open()) {
        Transaction tr = new Transaction(db);
        tr.begin();
        WebhookQuery.getWebhook(db, on).delete(db);
        WebhookQuery.getWebhook(db, off).delete(db);
        tr.commit();
      }
    }
  }

  private static Long insert(Database db, Client client, String url, boolean server) throws Exception {
    Webhook webhook = Webhook.create(db, client, url);
    webhook.setStatus(Webhook.Status.active);
    webhook.setEvents(List.of("server.started"));
    webhook.setServer(server);
    webhook.insert(db);
    return webhook.getId();
  }

}
