/*
 * Exercises UIBerliozServlet end to end over HTTP against the shared UIServer. It covers unknown
 * paths, redirects between group and project paths, anonymous access, the context XML of an open
 * page, the CSRF check on POST, the error page without a database, a developer product key and
 * pages behind the licence check. Each request uses a client from UIServer, with its own cookie
 * jar and no redirect following, so a 302 is seen as the answer itself. Tests that change shared
 * state restore it in a finally block: the server message, the database and the config folder.
 */
package com.obvavik.layout.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.layout.ServerMessage;

import java.io.File;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The user interface through UIBerliozServlet as web.xml maps it, with the program's services file.
 */
public class UIBerliozServletTest {

  @BeforeAll
  static void start() throws Exception {
    UIServer.start();
  }

  /**
   * This always targets host localhost; the developer key test calls UIServer.get itself to reach
   * 127.0.0.1.
   */
  private static HttpResponse<String> get(HttpClient client, String path) throws Exception {
    return UIServer.get(client, "localhost", path);
  }

  @Test
  void unknownPathsAnswer404() throws Exception {
    HttpClient client = UIServer.client();
    assertEquals(404, get(client, "/ui/nowhere.html").statusCode());
    // The RUN suffix gives a group name that no run has seeded, so the 404 does not depend on
    // leftover rows.
    assertEquals(404, get(client, "/ui/g/nogroup" + UIServer.RUN + ".html").statusCode());
    // Admin and public groups are not served as groups
    assertEquals(404, get(client, "/ui/g/admin.html").statusCode());
  }

  @Test
  void groupAndProjectPathsRedirectToEachOther() throws Exception {
    HttpClient client = UIServer.client();
    // PROJECT was seeded with flag "f", so its /g/ path redirects to /p/ and keeps ?tab=1. GROUP
    // has no flag, so its /p/ path goes back to /g/ and keeps the .json extension.
    HttpResponse<String> res = get(client, "/ui/g/" + UIServer.PROJECT + ".html?tab=1");
    assertEquals(302, res.statusCode());
    assertTrue(res.headers().firstValue("Location").orElse("").endsWith("/ui/p/" + UIServer.PROJECT + ".html?tab=1"));
    res = get(client, "/ui/p/" + UIServer.GROUP + ".json");
    assertEquals(302, res.statusCode());
    assertTrue(res.headers().firstValue("Location").orElse("").endsWith("/ui/g/" + UIServer.GROUP + ".json"));
  }

  @Test
  void anonymousRequestBehindCheck() throws Exception {
    HttpClient client = UIServer.client();
    HttpResponse<String> res = get(client, "/ui/g/" + UIServer.GROUP + ".html?x=y");
    // The path and query are URL-encoded into location: /ui/g/X.html?x=y becomes
    // %2Fui%2Fg%2FX.html%3Fx%3Dy.
    assertEquals(302, res.statusCode());
    assertTrue(res.headers().firstValue("Location").orElse("")
        .endsWith("/ui/signin.html?location=%2Fui%2Fg%2F" + UIServer.GROUP + ".html%3Fx%3Dy"), res.headers().toString());
    // An anonymous request for a .json page gets 401 rather than a redirect to sign-in.
    assertEquals(401, get(client, "/ui/home.json").statusCode());
  }

  @Test
  void openPageRendersContextWithServerMessage() throws Exception {
    // Adding RUN to the message means the assert below matches only this test's message.
    ServerMessage.update("Down at noon " + UIServer.RUN);
    try {
      // A server message sent by a user who is not a system administrator changes nothing
      HttpResponse<String> res = get(UIServer.client(), "/ui/signin.html?ps-servermessage=Other");
      assertEquals(200, res.statusCode());
      String xml = res.body();
      assertTrue(xml.startsWith("<root service=\"signin\">"), xml);
      assertTrue(xml.contains("<content generator=\"com.obvavik.layout.ui.LayoutContextInfo\" name=\"context\">"), xml);
      assertTrue(xml.contains(">Down at noon " + UIServer.RUN + "</server-message>"), xml);
      assertTrue(xml.contains("<constants "), xml);
      assertTrue(xml.contains("<resolved-host>localhost</resolved-host>"), xml);
      assertTrue(xml.contains("<analytics/>"), xml);
      // the out-of-band page of /oauth/authorize is open too
      assertEquals(200, get(UIServer.client(), "/ui/oauth/oob.html?state=s&code=c").statusCode());
    } finally {
      // The message is reset in the finally block so it does not appear on pages served to other
      // tests.
      ServerMessage.update("");
    }
  }

  @Test
  void postNeedsTheCSRFTokenOfTheSession() throws Exception {
    HttpClient client = UIServer.signedIn();
    String uri = "http://localhost:" + UIServer.port() + "/ui/signin.html";
    // A POST from a signed-in session is refused with 419 when it carries no token.
    HttpResponse<String> res = UIServer.send(client, HttpRequest.newBuilder(java.net.URI.create(uri)).POST(HttpRequest.BodyPublishers.noBody()));
    assertEquals(419, res.statusCode());
    // The page gives the token of the session, which lets the same request through
    Matcher token = Pattern.compile("csrf-token=\"([^\"]+)\"").matcher(get(client, "/ui/signin.html").body());
    assertTrue(token.find());
    res = UIServer.send(client, HttpRequest.newBuilder(java.net.URI.create(uri)).header("X-CSRF-Token", token.group(1)).POST(HttpRequest.BodyPublishers.noBody()));
    assertEquals(200, res.statusCode());
    assertTrue(res.body().contains("username=\"" + UIServer.MEMBER + "\""), res.body());
  }

  @Test
  void withoutTheDatabaseTheErrorPageIsServed() throws Exception {
    // The database is shut down to reach the error page, and init in the finally block brings it
    // back for the tests that follow, in whatever order they run.
    Database.shutdown();
    try {
      HttpResponse<String> res = get(UIServer.client(), "/ui/home.html");
      assertEquals(503, res.statusCode());
      assertTrue(res.body().startsWith("<root service=\"error\">"), res.body());
    } finally {
      Database.init();
    }
  }

  @Test
  void developerKeyAnswers402OffLocalhost(@TempDir Path config) throws Exception {
    // Only the plain files of the config folder are copied, not subfolders. productKey=dev is then
    // appended to the copy, leaving the shared folder unchanged.
    for (File f : UIServer.CONFIG.listFiles()) {
      if (f.isFile()) Files.copy(f.toPath(), config.resolve(f.getName()));
    }
    Files.writeString(config.resolve(GlobalSettings.FILENAME), "\nproductKey=dev\n", StandardOpenOption.APPEND);
    GlobalSettings.setConfigFolder(config.toFile());
    try {
      assertEquals(402, UIServer.get(UIServer.client(), "127.0.0.1", "/ui/signin.html").statusCode());
      assertEquals(200, get(UIServer.client(), "/ui/signin.html").statusCode());
    } finally {
      // Restoring CONFIG puts every later test back on the original settings.
      GlobalSettings.setConfigFolder(UIServer.CONFIG);
    }
  }

  @Test
  void pagesBehindTheLicenceCheck() throws Exception {
    HttpClient client = UIServer.signedIn();
    // The licence check refuses, so a signed-in member is asked to pay, even in their own group
    assertEquals(402, get(client, "/ui/home.html").statusCode());
    assertEquals(402, get(client, "/ui/g/" + UIServer.GROUP + "/d/" + UIServer.uriId + ".html").statusCode());
    assertEquals(402, get(client, "/ui/admin.html").statusCode());
    // except on the licence page itself
    HttpResponse<String> res = get(client, "/ui/admin/license.html");
    assertEquals(200, res.statusCode());
    assertTrue(res.body().startsWith("<root service=\"admin-license\">"), res.body());
  }

}
