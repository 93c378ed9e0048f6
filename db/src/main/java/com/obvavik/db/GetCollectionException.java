package com.obvavik.db;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Thrown when a collection related to a persistent object cannot be loaded.
 */
public class GetCollectionException extends DatabaseException {

  private static final long serialVersionUID = 1L;

  public GetCollectionException(@Nullable String message) {
    super(message);
  }

  /**
   * Passing the underlying failure as the cause keeps its stack trace attached to this exception.
   */
  public GetCollectionException(@Nullable String message, Throwable cause) {
    super(message, cause);
  }

}
