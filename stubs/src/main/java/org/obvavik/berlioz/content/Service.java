// Stand-in for the maker's Berlioz web framework (org.obvavik.berlioz): only what this project calls.
package org.obvavik.berlioz.content;

import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.berlioz.furi.URIPattern;

/**
 * A service: its id, the HTTP method it answers, its URI patterns and the content generators it runs
 * in order.
 *
 * @param id         The service id
 * @param method     The HTTP method in upper case (a GET service also answers HEAD)
 * @param patterns   The URI patterns, tried in order
 * @param generators The content generators, run in order
 */
public record Service(String id, String method, List<URIPattern> patterns, List<Service.Generator> generators) {

  /**
   * A content generator of a service with the parameters declared for it.
   *
   * @param name       The name given in the services file, if any
   * @param generator  The generator instance
   * @param parameters The declared parameters
   */
  public record Generator(@Nullable String name, ContentGenerator generator, Map<String, String> parameters) {}

  /**
   * @param httpMethod An HTTP method
   * @return {@code true} if this service answers that method
   */
  public boolean answers(String httpMethod) {
    return this.method.equalsIgnoreCase(httpMethod) || "GET".equals(this.method) && "HEAD".equalsIgnoreCase(httpMethod);
  }

}
