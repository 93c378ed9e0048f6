package com.obvavik.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * Before the start has run, the database refuses to open.
 */
public class DatabaseStartTest {

  @Test
  void openRefusedBeforeInit() {
    // Tests share one JVM: bring the database back to its state before the start.
    Database.shutdown();
    // open must fail with exactly this message until the start runs again.
    OpenDatabaseException ex = assertThrows(OpenDatabaseException.class, Database::open);
    assertEquals("Initializing ObvaVik", ex.getMessage());
  }

}
