// Stand-in for the maker's URI pattern library (org.obvavik.furi): only what this project calls.
package org.obvavik.furi;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Resolves the value of a URI pattern variable to an object.
 *
 * <p>Callers check {@link #exists(String)} first, then call {@link #resolve(String)}.
 */
public interface VariableResolver {

  /**
   * @param value The variable value
   * @return {@code true} if an object exists for that value
   */
  boolean exists(String value);

  /**
   * @param value The variable value
   * @return The object for that value or {@code null}
   */
  @Nullable Object resolve(String value);

}
