package com.obvavik.layout.ui;

import com.obvavik.base.web.WebXmlServer;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.GroupURIForGroup;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.URI;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * An embedded Jetty serving the servlets of <code>com.obvavik.layout</code> at the paths web.xml
 * gives them, over the webapp folder of the program (its services file and configuration) and the
 * real database, with a group, a project, a member of the group and a document of the group.
 *
 * <p>Test only: <code>/test/signin?username=..</code> signs the session in, as the sign-in of the
 * program would (session attribute <code>ps-username</code>), and the servlet named
 * <code>test-include</code> gives ServletAdaptor something to include.
 */
final class UIServer {

  /**
   * Same config folder as WebXmlServer, set on GlobalSettings before the database starts.
   */
  static final File CONFIG = WebXmlServer.CONFIG;

  /** Names unique to a run: the database keeps the rows of earlier runs. */
  static final String RUN = Long.toString(System.nanoTime(), 36);

  static final String GROUP = "ui" + RUN + "-docs";

  static final String PROJECT = "ui" + RUN + "-proj";

  static final String MEMBER = "ui-" + RUN;

  /**
   * Id of the seeded document URI, set by seed() after its insert; null until start() has run.
   */
  static Long uriId;

  static ServletContextHandler context;

  private static Server server;

  private UIServer() {
  }

  /**
   * Starts the server once for all tests of the run.
   */
  static synchronized void start() throws Exception {
    // Later calls return at once; synchronized so concurrent tests start only one server.
    if (server != null) return;
    // Set before the database starts and before seed(), which reads the site prefix from
    // GlobalSettings.
    GlobalSettings.setConfigFolder(CONFIG);
    Database.init();
    seed();
    context = WebXmlServer.context("com.obvavik.layout.");
    context.addServlet(new ServletHolder(new HttpServlet() {
      @Override
      protected void doGet(HttpServletRequest req, HttpServletResponse res) {
        // Writes no body. A missing username sets null, which the servlet API treats as removing
        // the attribute, so the session ends up signed out.
        req.getSession(true).setAttribute("ps-username", req.getParameter("username"));
      }
    }), "/test/signin");
    // Named only, for ServletAdaptor to include: answers its parameters in XML after a declaration
    // and two doctypes, or redirects to the path in "go"
    context.getServletHandler().addServlet(new ServletHolder("test-include", new HttpServlet() {
      @Override
      protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
        if (req.getParameter("go") != null) {
          res.sendRedirect(req.getParameter("go"));
          return;
        }
        res.setContentType("application/xml;charset=UTF-8");
        // names counts distinct parameter names, e.g. ?topic=a&page=2 gives names="2"; a missing
        // topic or page prints as "null".
        res.getWriter().print("<?xml version=\"1.0\"?><!DOCTYPE included><!DOCTYPE included>\n<included topic=\"" + req.getParameter("topic")
            + "\" page=\"" + req.getParameter("page") + "\" names=\"" + req.getParameterMap().size() + "\"/>");
      }
    }));
    // Assigned last: if startup throws, server stays null and the next start() runs everything
    // again.
    server = WebXmlServer.start(context);
  }

  private static void seed() throws DatabaseException {
    try (Database db = Database.open()) {
      // All seed rows go in one transaction, committed only after the last insert.
      Transaction tr = new Transaction(db);
      tr.begin();
      Group group = new Group(GROUP);
      group.insert(db);
      Group project = new Group(PROJECT);
      project.setFlags("f");
      project.insert(db);
      Member member = new Member(MEMBER, MEMBER + "@example.org");
      member.insert(db);
      new MemberForGroup(member, group).insert(db);
      Host host = new Host("ui-" + RUN + ".localhost", false);
      host.insert(db);
      GroupURI folder = new GroupURI(host, "http", 8080, GlobalSettings.getSitePrefix() + "/ui" + RUN + "/docs/*");
      folder.insert(db);
      new GroupURIForGroup(folder, group).insert(db);
      URI uri = new URI(host, "http", 8080, GlobalSettings.getSitePrefix() + "/ui" + RUN + "/docs/a.psml");
      uri.insert(db);
      uri.getGroupURIsCol().add(folder);
      uriId = uri.getId();
      tr.commit();
    }
  }

  /**
   * @return a client keeping its own session, following no redirect
   */
  static HttpClient client() {
    // Each client has its own CookieManager, so its session cookie is never shared with other
    // clients; redirects come back as 3xx responses to inspect.
    return HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NEVER).build();
  }

  /**
   * @return a client whose session is signed in as the seeded member
   */
  static HttpClient signedIn() throws IOException, InterruptedException {
    HttpClient client = client();
    get(client, "localhost", "/test/signin?username=" + MEMBER);
    return client;
  }

  static HttpResponse<String> get(HttpClient client, String host, String path) throws IOException, InterruptedException {
    return send(client, HttpRequest.newBuilder(java.net.URI.create("http://" + host + ":" + port() + path)).GET());
  }

  static HttpResponse<String> send(HttpClient client, HttpRequest.Builder request) throws IOException, InterruptedException {
    return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  static int port() {
    // Port Jetty bound on its first connector; start() must have run, since server is null before.
    return ((org.eclipse.jetty.server.ServerConnector)server.getConnectors()[0]).getLocalPort();
  }

}
