package com.obvavik.db;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Thrown when a persistent object is not in the state a query expects.
 */
public class ObjectStateException extends QueryFailedException {

  private static final long serialVersionUID = 1L;

  /**
   * As a QueryFailedException, this is also caught by any handler written for failed queries.
   */
  public ObjectStateException(@Nullable String message) {
    super(message);
  }

  public ObjectStateException(@Nullable String message, Throwable cause) {
    super(message, cause);
  }

}
