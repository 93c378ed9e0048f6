package com.obvavik.base.thread;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;
import com.obvavik.db.model.Group;

/**
 * A background process run for a user in a group, with a status, progress output and
 * cancellation.
 *
 * <p>The name describes the process and is the name of the thread.
 */
public abstract class ProcessThread extends Thread implements UniversallyPrintable {

  private final String username;

  private final Group group;

  /**
   * The latest step.
   */
  private volatile ProcessStage stage;

  private volatile boolean cancelled = false;

  protected ProcessThread(String username, String name, Group group) {
    super(name);
    this.username = username;
    this.group = group;
    this.stage = new ProcessStage(ProcessStage.Status.INITIALISED, name);
  }

  /**
   * Does the work; called by {@link #run()}.
   */
  public abstract void process();

  @Override
  public final void run() {
    try {
      process();
    } catch (RuntimeException ex) {
      updateStatus(ProcessStage.Status.FAILED, "Unexpected error: " + ex.getMessage());
      throw ex;
    }
    // A process that ends without a final status has been cancelled or has completed
    if (!getCurrentStage().isFinal()) {
      if (this.cancelled) updateStatus(ProcessStage.Status.CANCELLED, "Cancelled");
      else complete("Completed");
    }
  }

  /**
   * Asks the process to stop; it stops when it next checks {@link #wasCancelled()}.
   */
  public void cancel() {
    this.cancelled = true;
  }

  /**
   * @return the latest step.
   */
  public ProcessStage getCurrentStage() {
    return this.stage;
  }

  protected void updateStatus(ProcessStage.Status status, String message) {
    this.stage = new ProcessStage(status, message);
  }

  /**
   * @return true if the process was asked to stop; a process that stops then is recorded as
   *         cancelled.
   */
  protected boolean wasCancelled() {
    if (this.cancelled && getCurrentStage().getStatus() != ProcessStage.Status.CANCELLED)
      updateStatus(ProcessStage.Status.CANCELLED, "Cancelled");
    return this.cancelled;
  }

  protected void complete(String message) {
    updateStatus(ProcessStage.Status.COMPLETED, message);
  }

  /**
   * Writes the progress of the process; nothing unless the process reports progress.
   *
   * @param out where to write
   */
  public void writeThreadElements(OutputPrinter out) {
  }

  @Override
  public void print(OutputPrinter out) {
    ProcessStage current = getCurrentStage();
    out.startObject("thread");
    out.field("name", getName());
    out.field("username", this.username);
    out.field("group", this.group.getName());
    out.field("status", current.getStatus().name().toLowerCase());
    out.field("message", current.getMessage());
    writeThreadElements(out);
    out.endObject();
  }

}
