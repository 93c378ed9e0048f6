package com.obvavik.base.changes;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The changes made by one long process, opened and closed through the ChangesManager.
 */
public final class ChangesBatch {

  private final String name;

  private @Nullable Date started = null;

  private @Nullable Date completed = null;

  private final AtomicInteger count = new AtomicInteger();

  public ChangesBatch(String name) {
    this.name = name;
  }

  public String getName() {
    return this.name;
  }

  /**
   * @return when the batch was started, or null if it was not.
   */
  public @Nullable Date getStarted() {
    return this.started;
  }

  /**
   * @return when the batch was completed, or null while it is open.
   */
  public @Nullable Date getCompleted() {
    return this.completed;
  }

  /**
   * @return the number of changes in the batch.
   */
  public int getCount() {
    return this.count.get();
  }

  void start() {
    this.started = new Date();
  }

  void add() {
    this.count.incrementAndGet();
  }

  void complete() {
    this.completed = new Date();
  }

}
