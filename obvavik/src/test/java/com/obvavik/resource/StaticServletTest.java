/*
 * Serves a copy of the webapp folder through the StaticServlet mapping in an embedded Jetty and
 * checks content type, gzip, ETag revalidation and refusal of files outside the root. Setup writes
 * a stylesheet under the template's style folder before the server starts. It also adds two
 * symbolic links that point outside the root, one to another temporary folder and one to a folder
 * beside the root. The sibling folder is not a JUnit temporary folder, so stop() deletes it.
 */
package com.obvavik.resource;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * StaticServlet as web.xml maps it, in an embedded Jetty serving a copy of the webapp folder.
 */
public class StaticServletTest {

  @TempDir
  static Path webapp;

  @TempDir
  static Path outside;

  static WebApp app;

  /**
   * Fifty copies of one rule make the file long enough that gzip shrinks it, which the gzip test
   * requires.
   */
  static final byte[] CSS = "body { color: #333; margin: 0; }\n".repeat(50).getBytes(StandardCharsets.UTF_8);

  @BeforeAll
  static void start() throws Exception {
    app = new WebApp(webapp);
    // A request for /woconfig/basic/site.css is answered from this folder.
    Path style = webapp.resolve("WEB-INF/config/template/basic/style");
    Files.createDirectories(style);
    Files.write(style.resolve("site.css"), CSS);
    Files.writeString(outside.resolve("secret.css"), "secret { }");
    Files.createSymbolicLink(style.resolve("outside.css"), outside.resolve("secret.css"));
    // A folder beside the root whose name starts with the root's name
    Path sibling = Files.createDirectories(webapp.resolveSibling(webapp.getFileName() + "-sibling"));
    Files.writeString(sibling.resolve("secret.css"), "secret { }");
    Files.createSymbolicLink(style.resolve("sibling.css"), sibling.resolve("secret.css"));
    // The server starts only after every file and link exists.
    app.start();
  }

  @AfterAll
  static void stop() throws Exception {
    app.stop();
    Path sibling = webapp.resolveSibling(webapp.getFileName() + "-sibling");
    Files.delete(sibling.resolve("secret.css"));
    Files.delete(sibling);
  }

  @Test
  public void servesFileWithTypeAndGzip() throws Exception {
    HttpResponse<byte[]> plain = app.get("/woconfig/basic/site.css");
    assertEquals(200, plain.statusCode());
    assertTrue(plain.headers().firstValue("Content-Type").orElse("").startsWith("text/css"));
    assertArrayEquals(CSS, plain.body());

    // The gzip response must be smaller than the original and decompress to the same bytes.
    HttpResponse<byte[]> gzip = app.get("/woconfig/basic/site.css", "Accept-Encoding", "gzip");
    assertEquals("gzip", gzip.headers().firstValue("Content-Encoding").orElse(null));
    assertTrue(gzip.body().length < CSS.length);
    assertArrayEquals(CSS, new GZIPInputStream(new ByteArrayInputStream(gzip.body())).readAllBytes());
  }

  @Test
  public void answersNotModified() throws Exception {
    // Reads the ETag from a first plain request and sends it back as If-None-Match.
    String etag = app.get("/woconfig/basic/site.css").headers().firstValue("ETag").orElseThrow();
    HttpResponse<byte[]> res = app.get("/woconfig/basic/site.css", "If-None-Match", etag);
    assertEquals(304, res.statusCode());
    assertEquals(0, res.body().length);
  }

  @Test
  public void refusesPathOutOfRoot() throws Exception {
    // A link inside the root to a file outside it
    HttpResponse<byte[]> res = app.get("/woconfig/basic/outside.css");
    // Both links are refused with 500, and the body must not leak the target's content.
    assertEquals(500, res.statusCode());
    assertFalse(new String(res.body(), StandardCharsets.UTF_8).contains("secret"));
    // A link to a folder beside the root that shares the start of its name
    assertEquals(500, app.get("/woconfig/basic/sibling.css").statusCode());
  }

}
