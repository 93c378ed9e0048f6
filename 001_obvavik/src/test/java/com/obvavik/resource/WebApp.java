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
import org.eclipse.jetty.server.handler.StatisticsHandler;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * An embedded Jetty running a copy of the webapp folder (its web.xml, start-up listener and config).
 */
final class WebApp {

  private final Server server = new Server(0);

  private final WebAppContext context;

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
    this.context = new WebAppContext(folder.toString(), "/");
    this.context.setParentLoaderPriority(true);
    // Stopping waits for the requests still running (a servlet may close its database after the
    // client has its answer)
    StatisticsHandler stats = new StatisticsHandler();
    stats.setHandler(this.context);
    this.server.setHandler(stats);
    this.server.setStopTimeout(5000);
  }

  /**
   * @param filter A filter to run before the servlets (added to the copy only)
   */
  WebApp filter(Filter filter) {
    this.context.addFilter(new FilterHolder(filter), "/*", EnumSet.of(DispatcherType.REQUEST));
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
