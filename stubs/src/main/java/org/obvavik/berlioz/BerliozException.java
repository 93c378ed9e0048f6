// Stand-in for the maker's Berlioz web framework (org.obvavik.berlioz): only what this project calls.
package org.obvavik.berlioz;

import org.eclipse.jdt.annotation.Nullable;

/**
 * An error raised by the framework or by a content generator.
 */
public class BerliozException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * @param message The message (may be null)
   */
  public BerliozException(@Nullable String message) {
    super(message);
  }

  /**
   * @param message The message (may be null)
   * @param cause   The cause
   */
  public BerliozException(@Nullable String message, Throwable cause) {
    super(message, cause);
  }

}
