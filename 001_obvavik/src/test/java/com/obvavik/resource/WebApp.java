package com.obvavik.resource;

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
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * An embedded Jetty running a copy of the webapp folder (its web.xml, start-up listener and config).
 */
final class WebApp {

  private final Server server = new Server(0);

  private final HttpClient client = HttpClient.newHttpClient();

  /**
   * @param folder Where to copy the webapp folder, before files are added to it
   */
  WebApp(Path folder) throws IOException {
    try (var paths = Files.walk(Path.of("src/main/webapp"))) {
      for (Path p : (Iterable<Path>) paths::iterator) {
        Path target = folder.resolve(Path.of("src/main/webapp").relativize(p).toString());
        if (Files.isDirectory(p)) Files.createDirectories(target);
        else Files.copy(p, target);
      }
    }
    WebAppContext context = new WebAppContext(folder.toString(), "/");
    context.setParentLoaderPriority(true);
    this.server.setHandler(context);
  }

  /**
   * @param filter A filter to run before the servlets (added to the copy only)
   */
  WebApp filter(Filter filter) {
    ((WebAppContext) this.server.getHandler()).addFilter(new FilterHolder(filter), "/*", EnumSet.of(DispatcherType.REQUEST));
    return this;
  }

  WebApp start() throws Exception {
    this.server.start();
    return this;
  }

  void stop() throws Exception {
    this.server.stop();
  }

  /**
   * @param headers Header names and values
   */
  HttpResponse<byte[]> get(String path, String... headers) throws IOException, InterruptedException {
    int port = ((ServerConnector) this.server.getConnectors()[0]).getLocalPort();
    HttpRequest.Builder req = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path));
    if (headers.length > 0) req.headers(headers);
    return this.client.send(req.build(), HttpResponse.BodyHandlers.ofByteArray());
  }

}
