package com.obvavik.base.web;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.EventListener;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.Servlet;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ErrorPageErrorHandler;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An embedded Jetty for the tests of the parts (through the test-jar of this module): the listeners,
 * servlets and filters that the program's web.xml gives for the packages of a part, with their
 * paths, init parameters and error pages, over the program's webapp folder. The other parts are
 * not on a part's class path.
 */
public final class WebXmlServer {

  /** The webapp folder of the program (obvavik), seen from the folder of a part. */
  public static final File WEBAPP = new File("../obvavik/src/main/webapp");

  /** Its configuration folder. */
  public static final File CONFIG = new File(WEBAPP, "WEB-INF/config");

  private WebXmlServer() {
  }

  /**
   * @param packages The packages whose servlets and filters to take, e.g. "com.obvavik.layout."
   *
   * @return a context at "/" with sessions, over the webapp folder, with those listeners, servlets
   *         (initialised on start) and filters
   */
  public static ServletContextHandler context(String... packages) throws Exception {
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    context.setContextPath("/");
    context.setResourceBase(WEBAPP.getAbsolutePath());
    // Elements below are found by tag name anywhere in the document, without regard to namespaces.
    Element webapp = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(WEBAPP, "WEB-INF/web.xml")).getDocumentElement();
    List<String> servletPaths = new ArrayList<>();
    NodeList servlets = webapp.getElementsByTagName("servlet");
    for (int i = 0; i < servlets.getLength(); i++) {
      Element s = (Element)servlets.item(i);
      String name = text(s, "servlet-name");
      String className = text(s, "servlet-class");
      // Only a prefix of the class name is compared, so "com.obvavik.layout." also takes its
      // sub-packages. The check comes before Class.forName, which would throw for classes not on
      // this part's class path.
      if (!in(className, packages)) continue;
      ServletHolder holder = new ServletHolder(name, Class.forName(className).asSubclass(Servlet.class));
      // Initialised on start, so that a test may then point them at other files
      holder.setInitOrder(1);
      NodeList params = s.getElementsByTagName("init-param");
      for (int j = 0; j < params.getLength(); j++) {
        Element param = (Element)params.item(j);
        holder.setInitParameter(text(param, "param-name"), text(param, "param-value"));
      }
      // A servlet with no mapping is never added to the context.
      List<String> paths = mappings(webapp, "servlet-mapping", "servlet-name", name);
      for (String path : paths) context.addServlet(holder, path);
      // Kept so that only error pages served by these servlets are registered below.
      servletPaths.addAll(paths);
    }
    // The error pages served by those servlets
    ErrorPageErrorHandler errors = new ErrorPageErrorHandler();
    NodeList pages = webapp.getElementsByTagName("error-page");
    for (int i = 0; i < pages.getLength(); i++) {
      Element page = (Element)pages.item(i);
      String location = text(page, "location");
      // The location must equal a url-pattern exactly; one reached only through a wildcard pattern
      // is left out.
      if (servletPaths.contains(location)) errors.addErrorPage(Integer.parseInt(text(page, "error-code")), location);
    }
    context.setErrorHandler(errors);
    NodeList filters = webapp.getElementsByTagName("filter");
    for (int i = 0; i < filters.getLength(); i++) {
      Element f = (Element)filters.item(i);
      String name = text(f, "filter-name");
      String className = text(f, "filter-class");
      if (!in(className, packages)) continue;
      FilterHolder holder = new FilterHolder(Class.forName(className).asSubclass(Filter.class));
      holder.setName(name);
      for (String path : mappings(webapp, "filter-mapping", "filter-name", name))
        context.addFilter(holder, path, EnumSet.of(DispatcherType.REQUEST));
    }
    NodeList listeners = webapp.getElementsByTagName("listener-class");
    for (int i = 0; i < listeners.getLength(); i++) {
      String className = listeners.item(i).getTextContent().trim();
      // A listener needs a public no-argument constructor.
      if (in(className, packages)) context.addEventListener((EventListener) Class.forName(className).getConstructor().newInstance());
    }
    return context;
  }

  /**
   * Starts a server on a free port with the context; it stops when the JVM ends.
   */
  public static Server start(ServletContextHandler context) throws Exception {
    // Port 0 lets the system pick a free port; the real one is known only after start, from the
    // server's connector.
    Server server = new Server(0);
    server.setHandler(context);
    server.start();
    // Tests need not stop the server themselves. A failure while stopping is ignored because the
    // JVM is ending anyway.
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      try {
        server.stop();
      } catch (Exception ex) {
        // stopping anyway
      }
    }));
    return server;
  }

  private static boolean in(String className, String... packages) {
    for (String p : packages) {
      if (className.startsWith(p)) return true;
    }
    return false;
  }

  private static String text(Element parent, String name) {
    // Each element must contain the named child; the first one found among its descendants is
    // used.
    return parent.getElementsByTagName(name).item(0).getTextContent().trim();
  }

  private static List<String> mappings(Element webapp, String tag, String nameTag, String name) {
    List<String> paths = new ArrayList<>();
    NodeList mappings = webapp.getElementsByTagName(tag);
    for (int i = 0; i < mappings.getLength(); i++) {
      Element m = (Element)mappings.item(i);
      if (!name.equals(text(m, nameTag))) continue;
      NodeList patterns = m.getElementsByTagName("url-pattern");
      for (int j = 0; j < patterns.getLength(); j++) paths.add(patterns.item(j).getTextContent().trim());
    }
    return paths;
  }

}
