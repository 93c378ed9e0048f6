package com.obvavik.db;

import javax.jdo.JDOException;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A transaction on a database connection: wraps the single transaction of its persistence manager,
 * so two Transaction objects on one Database share it.
 *
 * <p>Commit, abort and commitAndStart are safe on a transaction that was never begun or is no
 * longer active: commit and abort then do nothing, commitAndStart only begins.
 */
public final class Transaction {

  private static final Logger LOGGER = LoggerFactory.getLogger(Transaction.class);

  private final Database db;

  public Transaction(Database db) {
    this.db = db;
  }

  /**
   * Looked up on every call, not stored, so every Transaction on the same persistence manager acts
   * on the same transaction.
   */
  private javax.jdo.Transaction current() {
    return this.db.getPersistenceManager().currentTransaction();
  }

  /**
   * Begins the transaction.
   *
   * @throws StartTransactionException If it cannot be started (for example it is already active).
   */
  public void begin() throws StartTransactionException {
    try {
      current().begin();
    } catch (JDOException ex) {
      throw new StartTransactionException(ex.getMessage(), ex);
    }
  }

  /**
   * Commits the transaction if it is active.
   *
   * @throws CommitTransactionException If the commit failed; the transaction has been rolled back.
   */
  public void commit() throws CommitTransactionException {
    commit(null);
  }

  /**
   * Commits the transaction if it is active.
   *
   * @param serviceId The service the transaction was for, named in the log on failure.
   * @throws CommitTransactionException If the commit failed; the transaction has been rolled back.
   */
  public void commit(@Nullable String serviceId) throws CommitTransactionException {
    javax.jdo.Transaction tx = current();
    // Never begun, or already committed or rolled back: there is nothing to commit, so this
    // returns instead of letting JDO throw.
    if (!tx.isActive()) return;
    try {
      tx.commit();
    } catch (JDOException ex) {
      // Without a service ID the placeholder is filled with nothing; the exception as the last
      // argument is logged with its stack trace.
      LOGGER.error("Unable to commit transaction{}", serviceId != null ? " for service " + serviceId : "", ex);
      // Rolled back before throwing, so the transaction is not left active and the next begin can
      // succeed.
      rollback(tx);
      throw new CommitTransactionException(ex.getMessage(), ex);
    }
  }

  /**
   * Commits the transaction if it is active and begins a new one.
   *
   * @throws CommitTransactionException If the commit failed.
   * @throws StartTransactionException If the new transaction cannot be started.
   */
  public void commitAndStart() throws CommitTransactionException, StartTransactionException {
    // If the commit throws, begin is never reached; commit has already rolled the failed
    // transaction back.
    commit();
    begin();
  }

  /**
   * Rolls the transaction back if it is active. Errors are only logged.
   *
   * <p>Once the database is closed (as by a try-with-resources before its catch blocks run) there
   * is nothing left to roll back: closing did it.
   */
  public void abort() {
    // Checked first because a closed persistence manager throws when asked for its transaction.
    if (this.db.getPersistenceManager().isClosed()) return;
    rollback(current());
  }

  private static void rollback(javax.jdo.Transaction tx) {
    try {
      // The isActive check lets abort run after a successful commit, or twice, without error.
      if (tx.isActive()) tx.rollback();
    } catch (JDOException ex) {
      LOGGER.error("Unable to roll back transaction", ex);
    }
  }

}
