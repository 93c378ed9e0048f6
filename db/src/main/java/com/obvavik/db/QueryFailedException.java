/*
 * Checked exception for a failed database query, passing its message and optional cause to
 * DatabaseException; a catch of it also catches ObjectStateException, which extends it.
 */
package com.obvavik.db;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Thrown when a database query fails.
 */
public class QueryFailedException extends DatabaseException {

  private static final long serialVersionUID = 1L;

  public QueryFailedException(@Nullable String message) {
    super(message);
  }

  public QueryFailedException(@Nullable String message, Throwable cause) {
    super(message, cause);
  }

}
