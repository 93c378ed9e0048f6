// Stand-in for the maker's Berlioz web framework (org.obvavik.berlioz): only what this project calls.
package org.obvavik.berlioz.furi;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The variables a URI pattern matched in a path, by name.
 */
public final class URIResolveResult {

  private final Map<String, Object> values;

  URIResolveResult(Map<String, Object> values) {
    this.values = values;
  }

  /**
   * @param name The variable name
   * @return The value matched for that variable or {@code null}
   */
  public @Nullable Object get(String name) {
    return this.values.get(name);
  }

  /**
   * @return The names of the matched variables, in pattern order
   */
  public Set<String> names() {
    return Collections.unmodifiableSet(this.values.keySet());
  }

}
