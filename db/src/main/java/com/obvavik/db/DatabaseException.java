package com.obvavik.db;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Base class of the checked exceptions thrown by the database layer.
 */
public class DatabaseException extends Exception {

  private static final long serialVersionUID = 1L;

  public DatabaseException(@Nullable String message) {
    super(message);
  }

  public DatabaseException(@Nullable String message, Throwable cause) {
    super(message, cause);
  }

}
