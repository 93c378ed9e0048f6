package com.obvavik.oauth;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.base.oauth.model.AccessToken;
import com.obvavik.base.oauth.model.AccessTokenManager;
import com.obvavik.base.web.WebXmlServer;
import com.obvavik.common.oauth.GrantType;
import com.obvavik.common.oauth.Passwords;
import com.obvavik.common.util.BinaryFormat;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Member;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.OAuthQuery;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.jdo.Query;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * An embedded Jetty serving the OAuth servlets, the filter and the generator host at the paths
 * web.xml gives them, over the real database and configuration folder.
 *
 * <p>Only the servlets and filters of <code>com.obvavik.oauth</code> and
 * <code>com.obvavik.base</code> are taken from web.xml: the other parts are not on this module's
 * class path.
 */
public final class OAuthServer {

  /** Names unique to a run: the database keeps the rows of earlier runs. */
  public static final String RUN = Long.toString(System.nanoTime(), 36);

  /**
   * Null until start; one server is shared by all test classes of the run.
   */
  private static Server server;

  /**
   * Redirects are not followed, so tests read the 302 and its Location header themselves.
   */
  private static final HttpClient CLIENT = HttpClient.newBuilder()
      .followRedirects(HttpClient.Redirect.NEVER).build();

  private OAuthServer() {
  }

  /**
   * Starts the server once for all tests of the run.
   */
  public static synchronized void start() throws Exception {
    // Each test class calls start in its @BeforeAll; only the first call starts anything.
    if (server != null) return;
    // Configuration folder first, then the database, then the server built over both.
    GlobalSettings.setConfigFolder(WebXmlServer.CONFIG);
    Database.init();
    server = WebXmlServer.start(WebXmlServer.context("com.obvavik.oauth.", "com.obvavik.base."));
  }

  /**
   * @return the init parameter that web.xml gives a servlet
   */
  public static String initParameter(String servlet, String name) {
    // Works only after start; the servlet name is the one web.xml gives.
    return ((ServletContextHandler) server.getHandler()).getServletHandler().getServlet(servlet).getInitParameter(name);
  }

  public static URI uri(String path) {
    // The host is always localhost; the port is the one the running Jetty server has.
    return URI.create("http://localhost:" + server.getURI().getPort() + path);
  }

  /**
   * Sends a request with a form body (POST) or query (other methods) and the given headers.
   */
  public static HttpResponse<String> send(String method, String path, Map<String, String> form, String... headers) throws Exception {
    // Keys and values are URL encoded in UTF-8; for example {"a b": "c"} gives "a+b=c". An empty
    // map gives "", so no '?' is added.
    String encoded = form.entrySet().stream()
        .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
        .collect(Collectors.joining("&"));
    HttpRequest.Builder request;
    if ("POST".equals(method)) {
      request = HttpRequest.newBuilder(uri(path)).POST(HttpRequest.BodyPublishers.ofString(encoded))
          .header("Content-Type", "application/x-www-form-urlencoded");
    } else {
      request = HttpRequest.newBuilder(uri(path + (encoded.isEmpty() ? "" : "?" + encoded))).method(method, HttpRequest.BodyPublishers.noBody());
    }
    // headers holds names and values in turn: "Authorization", "Bearer x".
    if (headers.length > 0) request.headers(headers);
    return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  /**
   * Inserts a member with a unique name.
   *
   * @return the member ID
   */
  public static long member(String name) throws DatabaseException {
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      // Name and email both carry RUN, so they do not clash with rows from earlier runs.
      Member member = new Member(name + "-" + RUN, name + "-" + RUN + "@example.org");
      member.setFirstName(name);
      member.setSurname("Tester");
      member.insert(db);
      tr.commit();
      return member.getId();
    }
  }

  /**
   * Gives the member a password, stored as the PBKDF2 hash SecurityUtils.checkPassword reads (the
   * model has no setter: members sign up elsewhere).
   */
  public static void password(long memberId, String password) throws Exception {
    // The salt is the ASCII text of 16 random bytes in URL-safe Base64, not the raw bytes; that
    // same text is then Base64 encoded again in the stored value.
    byte[] salt = Passwords.randomBytes(16, BinaryFormat.BASE_64_URL).getBytes(StandardCharsets.US_ASCII);
    byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).getEncoded();
    // Stored as "pbkdf2-sha256$10000$salt$hash"; the 10000 here must match the iteration count
    // above. A 256 bit key gives a 32 byte hash.
    String stored = "pbkdf2-sha256$10000$" + Base64.getEncoder().encodeToString(salt) + "$" + Base64.getEncoder().encodeToString(hash);
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      Query<?> q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", "UPDATE member SET password = ? WHERE memberid = ?");
      q.execute(stored, memberId);
      tr.commit();
      // the member is cached without it
      db.getPersistenceManager().getPersistenceManagerFactory().getDataStoreCache().evictAll();
    }
  }

  /**
   * Inserts a client of the member with the grant type, the secret "secret-RUN" and the scope.
   *
   * @return the client identifier
   */
  public static String client(String name, GrantType grant, long memberId, String scope) throws DatabaseException {
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      Client client = Client.create(db);
      client.setName(name + "-" + RUN);
      client.setGrant(grant);
      // Every client of the run has the same secret, so tests rebuild it with secret().
      client.setActualSecret(secret());
      client.setScope(scope);
      client.setRedirectURI("http://localhost/callback");
      client.setClientURI("http://localhost");
      client.setAccessTokenMaxAge(Client.DEFAULT_ACCESS_TOKEN_MAX_AGE_SECONDS, TimeUnit.SECONDS);
      // A client credentials client gets a refresh token max age of 0: it has no refresh tokens.
      client.setRefreshTokenMaxAge(grant == GrantType.client_credentials ? 0 : Client.DEFAULT_REFRESH_TOKEN_MAX_AGE_SECONDS, TimeUnit.SECONDS);
      client.setMember(DatabaseQuery.getMemberById(db, memberId));
      client.insert(db);
      // Read before commit, while the client is still attached to the open database.
      String identifier = client.getIdentifier();
      tr.commit();
      return identifier;
    }
  }

  /**
   * Issues an access token for the client and member, as the token endpoint does.
   */
  public static AccessToken issue(String identifier, long memberId, String scope) throws DatabaseException {
    try (Database db = Database.open()) {
      // The client is looked up in a database opened only for this call.
      return AccessTokenManager.singleton().issue(OAuthQuery.getClientByIdentifier(db, identifier), memberId, scope);
    }
  }

  public static String secret() {
    return "secret-" + RUN;
  }

}
