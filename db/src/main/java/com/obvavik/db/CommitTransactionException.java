package com.obvavik.db;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Thrown when a transaction cannot be committed; the transaction has been rolled back.
 */
public class CommitTransactionException extends DatabaseException {

  private static final long serialVersionUID = 1L;

  public CommitTransactionException(@Nullable String message) {
    super(message);
  }

  public CommitTransactionException(@Nullable String message, Throwable cause) {
    super(message, cause);
  }

}
