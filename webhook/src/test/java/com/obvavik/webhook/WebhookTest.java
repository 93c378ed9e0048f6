/*
 * Tests the webhook services, the manager's delivery of changes and the events cleanup against the
 * real database, with a JDK HTTP server on the loopback address standing in as the receiving site.
 * The static `init` opens the database, starts the receiver, inserts the clients, member, group
 * and comment the tests share, and starts the manager. The tests add webhooks through
 * `insertWebhook` or `CreateWebhook`, then poll with `waitFor` until `RECEIVED`, which the
 * server's handler fills, shows the expected posts. `RECEIVED` is guarded by locking on itself,
 * because the handler writes it on server threads while the tests read it. `close` stops the
 * manager and the receiver, then deletes every webhook recorded in `WEBHOOKS`.
 */
package com.obvavik.webhook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.HostCall;
import com.obvavik.base.serial.JSONOutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.Transaction;
import com.obvavik.db.WebhookQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Webhook;
import com.obvavik.db.model.XLink;
import com.obvavik.db.oauth.Client;
import com.obvavik.webhook.event.Event;
import com.obvavik.webhook.event.EventAction;
import com.obvavik.webhook.event.EventBuilder;
import com.obvavik.webhook.event.EventsCache;
import com.obvavik.webhook.event.EventsCleanupThread;
import com.obvavik.webhook.event.EventsThread;
import com.obvavik.webhook.job.FailedJobsThread;
import com.obvavik.webhook.job.JobsQueue;
import com.obvavik.webhook.manager.WebhookManager;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The webhook services, the manager's delivery of events to a receiving site (a JDK HTTP server on
 * localhost) and the cleanup of events, on the real database.
 *
 * <p>The services sit behind the licence check (ManageWebhookCheck), which refuses here: the
 * tests call them as the host does once the check has passed.
 */
public class WebhookTest {

  /** Names unique to this run: the database keeps the rows of earlier runs. */
  private static final String RUN = Long.toString(System.nanoTime(), 36);

  /**
   * Set on the client as its webhook secret; `sendPing` recomputes the ping signature with it, so
   * the suffix keeps each run's secret distinct.
   */
  private static final String SECRET = "webhook-secret-for-the-tests-" + RUN;

  /**
   * Bound to port 0 on loopback, so the system picks a free port; `base` is built from the port
   * actually given.
   */
  private static HttpServer receiver;

  /**
   * Prefix of every webhook URL; the path after it selects the receiver's behaviour and the key in
   * `RECEIVED`.
   */
  private static String base;

  /** The requests received by path */
  private static final Map<String, List<Received>> RECEIVED = new HashMap<>();

  /**
   * Filled by `init` only after its commit; the tests reload the rows by these IDs in their own
   * transactions.
   */
  private static Long clientId;

  private static Long otherClientId;

  private static Long groupId;

  private static Long commentId;

  /**
   * Webhooks to delete in `close`; a webhook made by `CreateWebhook` is added by hand, since only
   * `insertWebhook` adds its own.
   */
  private static final List<Long> WEBHOOKS = new ArrayList<>();

  /**
   * One request as received: a copy of its headers and its body decoded as UTF-8.
   */
  record Received(Map<String, List<String>> headers, String body) {
    /**
     * Returns the first value or null; keys keep the JDK's normalized form (first letter upper
     * case, rest lower), so callers look up "X-ps-secret", not "X-PS-Secret".
     */
    String header(String name) {
      List<String> values = this.headers.get(name);
      return values == null ? null : values.get(0);
    }
  }

  @BeforeAll
  static void init() throws Exception {
    // Relative path: resolved against the module's working directory when the tests run.
    GlobalSettings.setConfigFolder(new File("../obvavik/src/main/webapp/WEB-INF/config"));
    Database.init();

    // The receiving site: "/fail..." answers 500, "/noecho..." does not return the ping header
    receiver = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    // A single context at "/" takes every path; the handler runs on the server's threads.
    receiver.createContext("/", exchange -> {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      String path = exchange.getRequestURI().getPath();
      synchronized (RECEIVED) {
        // The headers are copied into a new map because the exchange is closed right after.
        RECEIVED.computeIfAbsent(path, p -> new ArrayList<>()).add(new Received(new HashMap<>(exchange.getRequestHeaders()), body));
      }
      String ping = exchange.getRequestHeaders().getFirst("X-PS-Secret");
      // Echoing the ping header is what lets a ping mark a webhook active; paths starting with
      // "/noecho" omit it to test the failure.
      if (ping != null && !path.startsWith("/noecho")) exchange.getResponseHeaders().add("X-PS-Secret", ping);
      // Paths starting with "/fail" get 500, all others 204; -1 means no response body.
      exchange.sendResponseHeaders(path.startsWith("/fail") ? 500 : 204, -1);
      exchange.close();
    });
    receiver.start();
    base = "http://localhost:" + receiver.getAddress().getPort();

    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      Client client = Client.create(db);
      client.setName("webhooks-" + RUN);
      client.setWebhookSecret(SECRET);
      client.insert(db);
      Client other = Client.create(db);
      other.setName("other-webhooks-" + RUN);
      other.insert(db);
      Member author = new Member("webhook-" + RUN, "webhook-" + RUN + "@example.org");
      author.insert(db);
      Group group = new Group("webhook-" + RUN);
      group.insert(db);
      XLink comment = new XLink(author, "Comment", "A comment");
      comment.insert(db);
      tr.commit();
      clientId = client.getId();
      otherClientId = other.getId();
      groupId = group.getId();
      commentId = comment.getId();

      WebhookManager.getInstance().start(db);
    }
    // Short intervals: events batched every second, one retry before a failed job gives up
    EventsThread.requestIntervalSeconds = 1;
    // One retry only: a failed job is posted once more after the first retry delay of 10 s in
    // `Job`, then given up, well within the 90 s of `waitFor`.
    FailedJobsThread.maxRetries = 1;
  }

  @AfterAll
  static void close() throws DatabaseException {
    // The manager is stopped before the receiver; the delete loop skips webhooks that no longer
    // exist, such as the one `DeleteWebhook` removed.
    WebhookManager.getInstance().stop();
    receiver.stop(0);
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      for (Long id : WEBHOOKS) {
        Webhook webhook = WebhookQuery.getWebhook(db, id);
        if (webhook != null) webhook.delete(db);
      }
      tr.commit();
    }
  }

  @Test
  void createGetUpdateListDelete() throws Exception {
    Map<String, String> params = new HashMap<>();
    params.put("newclient", clientId.toString());
    // The ftp scheme fails the HTTP(S) check of the URL, so no webhook is created.
    params.put("url", "ftp://localhost/hook");
    GeneratorResponse res = call(new CreateWebhook(), params);
    assertEquals(GeneratorStatus.BAD_REQUEST, res.getStatus());
    assertTrue(res.getContent().contains("Invalid URL"));

    params.put("url", base + "/crud");
    params.put("name", "crud-" + RUN);
    // "uri.*" takes every action on the object; "comment.created" passes only if that action is
    // supported for comments.
    params.put("events", "uri.*,comment.created");
    res = call(new CreateWebhook(), params);
    assertEquals(GeneratorStatus.CREATED, res.getStatus());
    // Takes the first numeric "id" in the response as the webhook's ID.
    String id = find("\"id\":(\\d+)", res.getContent());
    WEBHOOKS.add(Long.valueOf(id));
    assertTrue(res.getContent().contains("\"status\":\"pending\""), res.getContent());

    // The ping started by CreateWebhook is answered with its header: the webhook becomes active
    waitFor(() -> count("/crud") == 1);
    // The ping sent on creation reaches "/crud" and is answered with the header, so the status
    // moves from pending to active.
    waitFor(() -> status(Long.valueOf(id)) == Webhook.Status.active);

    String get = call(new GetWebhook(), Map.of("webhook", id, "client", clientId.toString())).getContent();
    assertTrue(get.contains(base + "/crud") && get.contains("uri.*"), get);
    // Another client asking for the webhook is refused by the ownership check.
    res = call(new GetWebhook(), Map.of("webhook", id, "client", otherClientId.toString()));
    assertEquals(GeneratorStatus.FORBIDDEN, res.getStatus());

    // Only the format and the events are given, so the name must keep its value, as the assertion
    // below checks.
    res = call(new UpdateWebhook(), Map.of("webhook", id, "client", clientId.toString(), "format", "xml", "events", "comment.*"));
    assertEquals(GeneratorStatus.OK, res.getStatus(), res.getContent());
    try (Database db = Database.open()) {
      Webhook webhook = WebhookQuery.getWebhook(db, Long.valueOf(id));
      assertEquals(Webhook.Format.xml, webhook.getFormat());
      assertEquals(List.of("comment.*"), webhook.getEventsCol());
      assertEquals("crud-" + RUN, webhook.getName());
    }

    String list = call(new ListWebhooksForClient(), Map.of("client", clientId.toString())).getContent();
    assertTrue(list.contains("crud-" + RUN), list);

    assertEquals(GeneratorStatus.OK, call(new DeleteWebhook(), Map.of("webhook", id, "client", clientId.toString())).getStatus());
    // Once deleted, the webhook cannot be found again.
    assertEquals(GeneratorStatus.NOT_FOUND, call(new GetWebhook(), Map.of("webhook", id, "client", clientId.toString())).getStatus());
  }

  @Test
  void sendPing() throws Exception {
    Long id = insertWebhook("/ping", Webhook.Status.pending, Collections.emptyList(), Webhook.ObjectType.basic);
    GeneratorResponse res = call(new SendPing(), Map.of("webhook", id.toString(), "client", clientId.toString()));
    assertEquals(GeneratorStatus.OK, res.getStatus(), res.getContent());

    Received ping = RECEIVED.get("/ping").get(0);
    assertEquals("application/json; charset=UTF-8", ping.header("Content-type"));
    assertNotNull(ping.header("X-ps-secret"));
    assertTrue(ping.body().contains("\"type\":\"webhook.ping\""), ping.body());
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
    // Expected signature: Base64 of HMAC-SHA256 over the UTF-8 bytes of the body, keyed with
    // `SECRET`.
    String signature = Base64.getEncoder().encodeToString(mac.doFinal(ping.body().getBytes(StandardCharsets.UTF_8)));
    assertEquals(signature, ping.header("X-ps-signature"));
    assertEquals(Webhook.Status.active, status(id));

    // A site that does not return the ping header
    Long noecho = insertWebhook("/noecho", Webhook.Status.pending, Collections.emptyList(), Webhook.ObjectType.basic);
    res = call(new SendPing(), Map.of("webhook", noecho.toString(), "client", clientId.toString()));
    assertEquals(GeneratorStatus.BAD_REQUEST, res.getStatus());
    // Error 601 (the missing ping header) appears as "0601" in the response, and the webhook stays
    // pending.
    assertTrue(res.getContent().contains("0601") && res.getContent().contains("Missing ping header"), res.getContent());
    assertEquals(Webhook.Status.pending, status(noecho));
  }

  @Test
  void changeDeliveredToMatchingWebhooksAndRetried() throws Exception {
    // Filters: "/match" and "/full" take every comment event (IDs only versus the whole object),
    // "/other" only created URIs, "/fail" only modified comments.
    Long match = insertWebhook("/match", Webhook.Status.active, List.of("comment.*"), Webhook.ObjectType.basic);
    insertWebhook("/full", Webhook.Status.active, List.of("comment.*"), Webhook.ObjectType.full);
    Long other = insertWebhook("/other", Webhook.Status.active, List.of("uri.created"), Webhook.ObjectType.basic);
    Long failing = insertWebhook("/fail", Webhook.Status.active, List.of("comment.modified"), Webhook.ObjectType.basic);

    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      XLink comment = db.getPersistenceManager().getObjectById(XLink.class, commentId);
      Group group = db.getPersistenceManager().getObjectById(Group.class, groupId);
      // The comment change inside this transaction is the one event that the three comment
      // webhooks should receive.
      ChangesManager.getInstance().modifyComment(db, null, comment, List.of(group));
      tr.commit();
    }

    // Delivered to the matching webhook, attempted on the failing one, not sent to the other
    waitFor(() -> count("/match") == 1 && count("/full") == 1 && count("/fail") == 1);
    // the basic object: its IDs only
    String body = RECEIVED.get("/match").get(0).body();
    // With the basic object type, the comment is written as its ID only, so the body ends right
    // after that ID.
    assertTrue(body.contains("\"type\":\"comment.modified\"") && body.contains("\"name\":\"webhook-" + RUN + "\"")
        && body.endsWith("\"comment\":{\"id\":" + commentId + "}}]}"), body);
    String full = RECEIVED.get("/full").get(0).body();
    assertTrue(full.contains("\"title\":\"A comment\""), full);
    assertEquals(0, count("/other"));

    // The event ID is taken from the posted body (digits and dots) and looked up through
    // `GetEvent`.
    String event = call(new GetEvent(), Map.of("id", find("\"webevents\":\\[\\{\"id\":\"([0-9.]+)\"", body))).getContent();
    assertTrue(event.contains("\"type\":\"comment.modified\"") && event.contains("\"queued\":true"), event);

    // The failed job waits for FailedJobsThread
    JSONOutputPrinter state = new JSONOutputPrinter();
    // The manager's state, printed as JSON, gives the ID of the failed job for the failing
    // webhook.
    WebhookManager.getInstance().print(state);
    String jobId = find("\"id\":(\\d+),\"webhookid\":" + failing + ",", state.toString());
    String job = call(new GetJob(), Map.of("id", jobId, "failed", "true")).getContent();
    // After one failure the job holds one retry and the webhook is marked warning.
    assertTrue(job.contains("\"webhookid\":" + failing) && job.contains("\"retries\":1"), job);
    assertEquals(Webhook.Status.warning, status(failing));

    // Retried once, then given up: the webhook is unreachable and the job gone
    waitFor(() -> count("/fail") == 2 && status(failing) == Webhook.Status.unreachable);
    assertEquals(GeneratorStatus.NOT_FOUND, call(new GetJob(), Map.of("id", jobId, "failed", "true")).getStatus());
    assertEquals(1, count("/match"));
    assertEquals(Webhook.Status.active, status(match));
    assertEquals(Webhook.Status.active, status(other));
  }

  @Test
  void cleanupRemovesOldEvents() throws Exception {
    EventsCache cache = new EventsCache();
    Event old = new EventBuilder(Event.Object.group, EventAction.deleted).group(-1L, "old-" + RUN).build();
    cache.add(old);
    // Processed by the events thread (no webhook takes it) before the last processed time
    waitFor(() -> cache.get(old.getID()).isQueued());
    // The pauses keep the timestamps apart: `old` falls before the last processed time and
    // `recent` after it.
    Thread.sleep(5);
    cache.setLastProcessedTimestamp(System.currentTimeMillis());
    Thread.sleep(5);
    Event recent = new EventBuilder(Event.Object.group, EventAction.deleted).group(-2L, "recent-" + RUN).build();
    cache.add(recent);

    // The cleanup runs on its own thread with an empty jobs queue; it is interrupted once `old` is
    // gone and joined for at most 5 s.
    Thread cleanup = new Thread(new EventsCleanupThread(cache, new JobsQueue()));
    cleanup.start();
    waitFor(() -> cache.get(old.getID()) == null);
    cleanup.interrupt();
    cleanup.join(5000);
    // Only events older than the last processed time are removed, so `recent` remains.
    assertNotNull(cache.get(recent.getID()));
  }

  // Helpers
  // ----------------------------------------------------------------------------------------------

  /**
   * Runs a generator as the host does once the permission check has passed.
   */
  private static GeneratorResponse call(Generator generator, Map<String, String> params) throws Exception {
    // Runs with JSON output and a path resolver whose fields are all null.
    return HostCall.run(generator, OutputType.JSON, params, db -> new HostCall.Path(null, null, null, null));
  }

  private static Long insertWebhook(String path, Webhook.Status status, List<String> events, Webhook.ObjectType object) throws DatabaseException {
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      Client client = db.getPersistenceManager().getObjectById(Client.class, clientId);
      Webhook webhook = Webhook.create(db, client, base + path);
      // The name is the path without its slash plus the run suffix, e.g. "/match" gives "match-"
      // followed by `RUN`.
      webhook.setName(path.substring(1) + "-" + RUN);
      webhook.setStatus(status);
      webhook.setEvents(events);
      webhook.setObject(object);
      webhook.insert(db);
      tr.commit();
      WEBHOOKS.add(webhook.getId());
      // Only active webhooks are registered with the manager's filters, after the commit; pending
      // ones receive no events.
      if (status == Webhook.Status.active) WebhookManager.getInstance().addEventFilters(webhook);
      return webhook.getId();
    }
  }

  /**
   * Opens its own database each call so it can run inside `waitFor`; the checked exception is
   * wrapped because `BooleanSupplier` cannot throw it.
   */
  private static Webhook.Status status(Long id) {
    try (Database db = Database.open()) {
      return WebhookQuery.getWebhook(db, id).getStatus();
    } catch (DatabaseException ex) {
      throw new IllegalStateException(ex);
    }
  }

  private static int count(String path) {
    synchronized (RECEIVED) {
      List<Received> received = RECEIVED.get(path);
      // A path never posted to counts 0.
      return received == null ? 0 : received.size();
    }
  }

  private static String find(String regex, String text) {
    Matcher m = Pattern.compile(regex).matcher(text);
    // A missing match fails the test, with the pattern and the text in the message.
    assertTrue(m.find(), regex + " in " + text);
    return m.group(1);
  }

  /**
   * Waits at most 90 seconds for the condition (the failed jobs are looked at every 10 s).
   */
  private static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // Polls every 100 ms and fails with "Timed out" once 90 s have passed without the condition
    // holding.
    long end = System.currentTimeMillis() + 90000;
    while (!condition.getAsBoolean()) {
      assertTrue(System.currentTimeMillis() < end, "Timed out");
      Thread.sleep(100);
    }
  }

}
