// Stand-in for the maker's Berlioz web framework (org.obvavik.berlioz): only what this project calls.
package org.obvavik.berlioz.json;

import java.io.Writer;

/**
 * Factory for JSON writers.
 */
public final class Json {

  private Json() {}

  /**
   * @param out Where the JSON goes
   * @return A JSON writer streaming into {@code out}
   */
  public static JsonWriter newWriter(Writer out) {
    return new JsonWriter(out);
  }

}
