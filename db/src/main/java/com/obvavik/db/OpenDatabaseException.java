package com.obvavik.db;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Thrown when the database cannot be opened, including while ObvaVik is still initializing.
 */
public class OpenDatabaseException extends DatabaseException {

  private static final long serialVersionUID = 1L;

  public OpenDatabaseException(@Nullable String message) {
    super(message);
  }

  /**
   * Passing the underlying failure as the cause keeps it available when the open fails.
   */
  public OpenDatabaseException(@Nullable String message, Throwable cause) {
    super(message, cause);
  }

}
