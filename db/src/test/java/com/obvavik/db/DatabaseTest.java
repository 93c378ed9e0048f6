package com.obvavik.db;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Opens the real database through the settings in the config folder.
 */
public class DatabaseTest {

  /**
   * Database.init() runs once for the class, before any Database.open() in the test below.
   */
  @BeforeAll
  static void init() throws OpenDatabaseException {
    QueryTests.start();
  }

  @Test
  void innerTransactionCommitsSharedTransaction() throws DatabaseException {
    // As ClaimsProvider inside TokenServlet: a second Transaction, never begun, commits the shared
    // transaction; the outer commit then finds it inactive and does nothing.
    try (Database db = Database.open()) {
      Transaction outer = new Transaction(db);
      outer.begin();
      Transaction inner = new Transaction(db);
      // This inner commit runs on a Transaction that was never begun, yet it ends the one outer
      // began.
      inner.commit();
      assertFalse(db.getPersistenceManager().currentTransaction().isActive());
      assertDoesNotThrow(() -> outer.commit());
      // The test needs abort() not to throw on the already inactive transaction.
      outer.abort();
    }
  }

}
