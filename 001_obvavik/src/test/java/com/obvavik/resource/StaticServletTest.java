package com.obvavik.resource;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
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

  static Server server;

  static HttpClient client = HttpClient.newHttpClient();

  static final byte[] CSS = "body { color: #333; margin: 0; }\n".repeat(50).getBytes(StandardCharsets.UTF_8);

  @BeforeAll
  static void start() throws Exception {
    copy(Path.of("src/main/webapp"), webapp);
    Path style = webapp.resolve("WEB-INF/config/template/basic/style");
    Files.createDirectories(style);
    Files.write(style.resolve("site.css"), CSS);
    Files.writeString(outside.resolve("secret.css"), "secret { }");
    Files.createSymbolicLink(style.resolve("outside.css"), outside.resolve("secret.css"));
    server = new Server(0);
    WebAppContext context = new WebAppContext(webapp.toString(), "/");
    context.setParentLoaderPriority(true);
    server.setHandler(context);
    server.start();
  }

  @AfterAll
  static void stop() throws Exception {
    server.stop();
  }

  @Test
  public void servesFileWithTypeAndGzip() throws Exception {
    HttpResponse<byte[]> plain = get("/woconfig/basic/site.css");
    assertEquals(200, plain.statusCode());
    assertTrue(plain.headers().firstValue("Content-Type").orElse("").startsWith("text/css"));
    assertArrayEquals(CSS, plain.body());

    HttpResponse<byte[]> gzip = get("/woconfig/basic/site.css", "Accept-Encoding", "gzip");
    assertEquals("gzip", gzip.headers().firstValue("Content-Encoding").orElse(null));
    assertTrue(gzip.body().length < CSS.length);
    assertArrayEquals(CSS, new GZIPInputStream(new ByteArrayInputStream(gzip.body())).readAllBytes());
  }

  @Test
  public void answersNotModified() throws Exception {
    String etag = get("/woconfig/basic/site.css").headers().firstValue("ETag").orElseThrow();
    HttpResponse<byte[]> res = get("/woconfig/basic/site.css", "If-None-Match", etag);
    assertEquals(304, res.statusCode());
    assertEquals(0, res.body().length);
  }

  @Test
  public void refusesPathOutOfRoot() throws Exception {
    // A link inside the root to a file outside it
    HttpResponse<byte[]> res = get("/woconfig/basic/outside.css");
    assertEquals(500, res.statusCode());
    assertFalse(new String(res.body(), StandardCharsets.UTF_8).contains("secret"));
  }

  private static HttpResponse<byte[]> get(String path, String... headers) throws IOException, InterruptedException {
    int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    HttpRequest.Builder req = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path));
    if (headers.length > 0) req.headers(headers);
    return client.send(req.build(), HttpResponse.BodyHandlers.ofByteArray());
  }

  private static void copy(Path from, Path to) throws IOException {
    try (var paths = Files.walk(from)) {
      for (Path p : (Iterable<Path>) paths::iterator) {
        Path target = to.resolve(from.relativize(p).toString());
        if (Files.isDirectory(p)) Files.createDirectories(target);
        else Files.copy(p, target);
      }
    }
  }

}
