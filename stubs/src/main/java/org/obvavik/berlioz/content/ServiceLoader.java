// Stand-in for the maker's Berlioz web framework (org.obvavik.berlioz): only what this project calls.
package org.obvavik.berlioz.content;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.berlioz.BerliozException;
import org.obvavik.berlioz.furi.URIPattern;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Loads the services file into the default registry, once, when first needed.
 *
 * <p>The services file ({@code /WEB-INF/config/ui-services.xml}, set by BerliozServlet) is plain XML:
 * <pre>{@code
 * <services>
 *   <service id="group-document" method="GET">           <!-- method: GET (default), POST, PUT, DELETE... -->
 *     <url pattern="/ui/g/{group}/d/{uri}"/>              <!-- one or more; {name} matches one path segment -->
 *     <generator class="com.obvavik.layout.ui.LayoutContextInfo" name="context"/>
 *     <generator class="com.obvavik.layout.ui.ServletAdaptor" name="content">
 *       <parameter name="servlet-class" value="com.obvavik.Default"/>
 *     </generator>
 *   </service>
 * </services>
 * }</pre>
 * Paths are matched without the context path and without a ".html", ".xml" or ".json" extension. The
 * first service in file order whose method and pattern match is chosen, so list the most specific
 * patterns first. Each generator class needs a public no-argument constructor.
 */
public final class ServiceLoader {

  private static final ServiceLoader SINGLETON = new ServiceLoader();

  private static final ServiceRegistry EMPTY = new ServiceRegistry(List.of());

  private @Nullable URL source = null;

  /** The loaded registry, null until loaded. */
  private volatile @Nullable ServiceRegistry registry = null;

  private ServiceLoader() {}

  /**
   * @return The single instance
   */
  public static ServiceLoader getInstance() {
    return SINGLETON;
  }

  /**
   * Sets the services file to load from (done by BerliozServlet.init).
   *
   * @param source The location of the services file, null if there is none
   */
  public synchronized void setSource(@Nullable URL source) {
    this.source = source;
  }

  /**
   * Loads the services if they are not loaded yet.
   *
   * @throws BerliozException If the services file is missing or invalid
   */
  public synchronized void loadIfRequired() throws BerliozException {
    if (this.registry == null) load();
  }

  /**
   * Drops the loaded services; the next {@link #loadIfRequired()} loads them again.
   */
  public synchronized void clear() {
    this.registry = null;
  }

  /**
   * Loads the services from the services file.
   *
   * @throws BerliozException If the services file is missing or invalid
   */
  public synchronized void load() throws BerliozException {
    URL url = this.source;
    if (url == null) throw new BerliozException("No services file");
    Document doc;
    try (InputStream in = url.openStream()) {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
      DocumentBuilder builder = factory.newDocumentBuilder();
      doc = builder.parse(in);
    } catch (Exception ex) {
      throw new BerliozException("Unable to read services file " + url + ": " + ex.getMessage(), ex);
    }
    List<Service> services = new ArrayList<>();
    for (Element s : children(doc.getDocumentElement(), "service")) {
      String id = s.getAttribute("id");
      if (id.isEmpty()) throw new BerliozException("A service has no id");
      String method = s.getAttribute("method").isEmpty() ? "GET" : s.getAttribute("method").toUpperCase(Locale.ROOT);
      List<URIPattern> patterns = new ArrayList<>();
      for (Element u : children(s, "url")) {
        patterns.add(new URIPattern(u.getAttribute("pattern")));
      }
      if (patterns.isEmpty()) throw new BerliozException("Service " + id + " has no url pattern");
      List<Service.Generator> generators = new ArrayList<>();
      for (Element g : children(s, "generator")) {
        Map<String, String> parameters = new LinkedHashMap<>();
        for (Element p : children(g, "parameter")) {
          parameters.put(p.getAttribute("name"), p.getAttribute("value"));
        }
        String name = g.getAttribute("name");
        generators.add(new Service.Generator(name.isEmpty() ? null : name, newGenerator(g.getAttribute("class")), parameters));
      }
      services.add(new Service(id, method, List.copyOf(patterns), List.copyOf(generators)));
    }
    this.registry = new ServiceRegistry(services);
  }

  /**
   * @return The loaded services; none when they are not loaded
   */
  public ServiceRegistry getDefaultRegistry() {
    ServiceRegistry r = this.registry;
    return r != null ? r : EMPTY;
  }

  private static ContentGenerator newGenerator(String className) throws BerliozException {
    try {
      ClassLoader loader = Thread.currentThread().getContextClassLoader();
      Class<?> c = Class.forName(className, true, loader != null ? loader : ServiceLoader.class.getClassLoader());
      return (ContentGenerator) c.getConstructor().newInstance();
    } catch (ReflectiveOperationException | ClassCastException | LinkageError ex) {
      throw new BerliozException("Unable to create content generator '" + className + "'", ex);
    }
  }

  private static List<Element> children(Element parent, String name) {
    List<Element> elements = new ArrayList<>();
    NodeList nodes = parent.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++) {
      Node n = nodes.item(i);
      if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getNodeName())) elements.add((Element) n);
    }
    return elements;
  }

}
