// Stand-in for the maker's Berlioz web framework (org.obvavik.berlioz): only what this project calls.
package org.obvavik.berlioz.servlet;

import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.DispatcherType;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obvavik.berlioz.BerliozException;
import org.obvavik.berlioz.content.ContentStatus;
import org.obvavik.berlioz.content.MatchingService;
import org.obvavik.berlioz.content.Service;
import org.obvavik.berlioz.content.ServiceLoader;
import org.obvavik.berlioz.content.ServiceRegistry;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;

/**
 * The front servlet: finds the service for the request path in the services file (see
 * {@link ServiceLoader}) and answers the XML of its content generators, run in order.
 *
 * <p>No XSLT is applied: whatever the extension, the answer is XML of the form
 * <pre>{@code
 * <root service="[id]">
 *   <content generator="[class]" name="[name]">...generator XML...</content>
 *   ...
 * </root>
 * }</pre>
 * Its HTTP status is the highest status set by a generator (200 if none, or on an error page that
 * the container forwards to, the status of the error). A generator that throws
 * makes {@link #service(HttpServletRequest, HttpServletResponse)} throw a ServletException.
 */
public class BerliozServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;

  /** The services file, in the web application. */
  public static final String SERVICES_FILE = "/WEB-INF/config/ui-services.xml";

  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    try {
      ServiceLoader.getInstance().setSource(config.getServletContext().getResource(SERVICES_FILE));
    } catch (MalformedURLException ex) {
      throw new ServletException(ex);
    }
  }

  @Override
  public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    ServiceRegistry registry;
    try {
      ServiceLoader.getInstance().loadIfRequired();
      registry = ServiceLoader.getInstance().getDefaultRegistry();
    } catch (BerliozException ex) {
      throw new ServletException(ex.getMessage(), ex);
    }
    String path = getPath(req);
    MatchingService match = registry.get(path, req.getMethod());
    if (match == null) {
      Set<String> methods = registry.methods(path);
      if (methods.isEmpty()) {
        res.sendError(HttpServletResponse.SC_NOT_FOUND);
      } else {
        res.setHeader("Allow", allow(methods));
        res.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
      }
      return;
    }

    // HTTP parameters, then URI variables, then generator parameters
    Map<String, String> parameters = new LinkedHashMap<>();
    for (Map.Entry<String, String[]> p : req.getParameterMap().entrySet()) {
      if (p.getValue().length > 0) parameters.put(p.getKey(), p.getValue()[0]);
    }
    for (String name : match.result().names()) {
      parameters.put(name, String.valueOf(match.result().get(name)));
    }

    Service service = match.service();
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    xml.openElement("root", true);
    xml.attribute("service", service.id());
    int status = req.getDispatcherType() == DispatcherType.ERROR ? res.getStatus() : HttpServletResponse.SC_OK;
    for (Service.Generator g : service.generators()) {
      Map<String, String> generatorParameters = new LinkedHashMap<>(parameters);
      generatorParameters.putAll(g.parameters());
      HttpContentRequest content = new HttpContentRequest(req, res, generatorParameters);
      xml.openElement("content", true);
      xml.attribute("generator", g.generator().getClass().getName());
      if (g.name() != null) xml.attribute("name", g.name());
      try {
        g.generator().process(content, xml);
      } catch (BerliozException ex) {
        throw new ServletException(ex.getMessage(), ex);
      }
      xml.closeElement();
      ContentStatus s = content.getStatus();
      if (s != null && s.code() > status) status = s.code();
    }
    xml.closeElement();

    byte[] body = xml.toString().getBytes(StandardCharsets.UTF_8);
    res.setStatus(status);
    res.setContentType("application/xml;charset=UTF-8");
    res.setContentLength(body.length);
    if (!"HEAD".equalsIgnoreCase(req.getMethod())) res.getOutputStream().write(body);
  }

  /**
   * Answers the methods allowed for the path in the "Allow" header, or 404 if no service matches it.
   */
  @Override
  public void doOptions(HttpServletRequest req, HttpServletResponse res) {
    try {
      ServiceLoader.getInstance().loadIfRequired();
    } catch (BerliozException ex) {
      log("Unable to load services", ex);
      res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      return;
    }
    Set<String> methods = new TreeSet<>(ServiceLoader.getInstance().getDefaultRegistry().methods(getPath(req)));
    if (methods.isEmpty()) {
      res.setStatus(HttpServletResponse.SC_NOT_FOUND);
    } else {
      methods.add("OPTIONS");
      res.setHeader("Allow", allow(methods));
      res.setStatus(HttpServletResponse.SC_OK);
    }
  }

  private static String getPath(HttpServletRequest req) {
    return req.getRequestURI().substring(req.getContextPath().length()).replaceAll("(\\.html|\\.xml|\\.json)$", "");
  }

  private static String allow(Set<String> methods) {
    return String.join(", ", methods);
  }

}
