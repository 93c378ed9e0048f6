// Stand-in for the maker's Berlioz web framework (org.obvavik.berlioz): only what this project calls.
package org.obvavik.berlioz.content;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.berlioz.furi.URIPattern;
import org.obvavik.berlioz.furi.URIResolveResult;

/**
 * The services loaded from the services file, in file order.
 */
public final class ServiceRegistry {

  private final List<Service> services;

  ServiceRegistry(List<Service> services) {
    this.services = List.copyOf(services);
  }

  /**
   * Finds the service for a path and method: the first service, in file order, that answers the
   * method and has a pattern matching the path.
   *
   * @param path       The path (without context path or extension)
   * @param httpMethod The HTTP method
   * @return The match or {@code null} if no service matches
   */
  public @Nullable MatchingService get(String path, String httpMethod) {
    for (Service service : this.services) {
      if (!service.answers(httpMethod)) continue;
      for (URIPattern pattern : service.patterns()) {
        URIResolveResult result = pattern.match(path);
        if (result != null) return new MatchingService(service, pattern, result);
      }
    }
    return null;
  }

  /**
   * @param path The path (without context path or extension)
   * @return The HTTP methods of the services matching that path, empty if none matches
   */
  public Set<String> methods(String path) {
    Set<String> methods = new TreeSet<>();
    for (Service service : this.services) {
      for (URIPattern pattern : service.patterns()) {
        if (pattern.match(path) != null) {
          methods.add(service.method());
          if ("GET".equals(service.method())) methods.add("HEAD");
        }
      }
    }
    return methods;
  }

}
