package com.obvavik.resource;

import com.obvavik.base.web.WebXmlServer;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * The program as web.xml joins it (its start-up listener, servlets and filters), in an embedded
 * Jetty over a copy of the webapp folder.
 */
final class WebApp {

  private final ServletContextHandler context;

  private final HttpClient client = HttpClient.newHttpClient();

  private Server server;

  /**
   * @param folder Where to copy the webapp folder, before files are added to it
   */
  WebApp(Path folder) throws Exception {
    // Tests add files to the copy, so the source webapp folder is never changed.
    Path webapp = WebXmlServer.WEBAPP.toPath();
    try (var paths = Files.walk(webapp)) {
      // Files.walk visits a folder before its entries, so folders are created before their files
      // are copied.
      for (Path p : (Iterable<Path>) paths::iterator) {
        Path target = folder.resolve(webapp.relativize(p).toString());
        if (Files.isDirectory(p)) Files.createDirectories(target);
        else Files.copy(p, target);
      }
    }
    this.context = WebXmlServer.context("com.obvavik.");
    // Resources are served from the copy, not the source folder.
    this.context.setResourceBase(folder.toString());
  }

  /**
   * @param filter A filter to run before the servlets (added to the copy only)
   */
  WebApp filter(Filter filter) {
    // Runs for direct requests only, not for forwards or includes.
    this.context.addFilter(new FilterHolder(filter), "/*", EnumSet.of(DispatcherType.REQUEST));
    return this;
  }

  WebApp start() throws Exception {
    // Must be called before get, which reads the server's port.
    this.server = WebXmlServer.start(this.context);
    return this;
  }

  void stop() throws Exception {
    this.server.stop();
  }

  /**
   * @param headers Header names and values
   */
  HttpResponse<byte[]> get(String path, String... headers) throws IOException, InterruptedException {
    HttpRequest.Builder req = HttpRequest.newBuilder(URI.create("http://localhost:" + this.server.getURI().getPort() + path));
    // Headers alternate name and value; an odd count makes the builder throw.
    if (headers.length > 0) req.headers(headers);
    return this.client.send(req.build(), HttpResponse.BodyHandlers.ofByteArray());
  }

}
