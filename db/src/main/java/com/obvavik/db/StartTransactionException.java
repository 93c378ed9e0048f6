/*
 * Transaction.begin wraps any JDOException from starting the persistence manager's transaction,
 * such as one already active, in this checked exception and keeps the original as its cause.
 */
package com.obvavik.db;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Thrown when a transaction cannot be started.
 */
public class StartTransactionException extends DatabaseException {

  private static final long serialVersionUID = 1L;

  public StartTransactionException(@Nullable String message) {
    super(message);
  }

  public StartTransactionException(@Nullable String message, Throwable cause) {
    super(message, cause);
  }

}
