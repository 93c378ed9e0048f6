package com.obvavik.base.changes;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The changes made by one long process, opened and closed through the ChangesManager.
 */
public final class ChangesBatch {

  private final String name;

  /**
   * Atomic so that concurrent calls to add are all counted.
   */
  private final AtomicInteger count = new AtomicInteger();

  public ChangesBatch(String name) {
    this.name = name;
  }

  public String getName() {
    return this.name;
  }

  /**
   * @return the number of changes in the batch.
   */
  public int getCount() {
    return this.count.get();
  }

  /**
   * Package-private: only the ChangesManager counts, once per change it hands on, whatever the
   * number of listeners.
   */
  void add() {
    this.count.incrementAndGet();
  }

}
