package com.obvavik.base.thread;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;
import com.obvavik.db.model.Group;

/**
 * A background process run for a user in a group, with a status and progress output.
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

  /**
   * The name is both the thread name and the message of the initial stage.
   */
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
      // The failure is recorded first and then rethrown, so the status shows it and the thread
      // still ends with the exception. An Error leaves the status unchanged.
      updateStatus(ProcessStage.Status.FAILED, "Unexpected error: " + ex.getMessage());
      throw ex;
    }
    // A process that ends without a final status has completed
    if (!getCurrentStage().isFinal()) complete("Completed");
  }

  /**
   * @return the latest step.
   */
  public ProcessStage getCurrentStage() {
    return this.stage;
  }

  protected void updateStatus(ProcessStage.Status status, String message) {
    // The status and message change together as one object, which the volatile field publishes to
    // readers on other threads.
    this.stage = new ProcessStage(status, message);
  }

  /**
   * @return true if the process was asked to stop; nothing asks it here.
   */
  protected boolean wasCancelled() {
    return false;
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
    // Read once so the status and message printed come from the same step even if the process
    // moves on meanwhile.
    ProcessStage current = getCurrentStage();
    out.startObject("thread");
    out.field("name", getName());
    out.field("username", this.username);
    out.field("group", this.group.getName());
    // For example INPROGRESS is printed as "inprogress".
    out.field("status", current.getStatus().name().toLowerCase());
    out.field("message", current.getMessage());
    writeThreadElements(out);
    out.endObject();
  }

}
