// Stand-in for the maker's Berlioz web framework (org.obvavik.berlioz): only what this project calls.
package org.obvavik.berlioz.furi;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The values used to expand a URI pattern, by variable name.
 */
public final class URIParameters {

  private final Map<String, String> values = new HashMap<>();

  /**
   * Sets the value of a variable.
   *
   * @param name  The variable name
   * @param value The value
   */
  public void set(String name, String value) {
    this.values.put(name, value);
  }

  @Nullable String get(String name) {
    return this.values.get(name);
  }

}
