package com.obvavik.base.thread;

/**
 * One status step of a process thread.
 */
public final class ProcessStage {

  /**
   * Status of a process.
   */
  public enum Status {
    /** Waiting to run. */
    INITIALISED,
    /** Running. */
    INPROGRESS,
    /** An error that does not stop the process. */
    ERROR,
    /** Stopped by a failure. */
    FAILED,
    /** Finished. */
    COMPLETED
  }

  private final Status status;

  private final String message;

  /**
   * Immutable: a status change creates a new stage instead of editing this one.
   */
  public ProcessStage(Status status, String message) {
    this.status = status;
    this.message = message;
  }

  public Status getStatus() {
    return this.status;
  }

  public String getMessage() {
    return this.message;
  }

  /**
   * @return true if the process no longer runs after this step.
   */
  public boolean isFinal() {
    // ERROR is not final: the process goes on after it.
    return this.status == Status.FAILED || this.status == Status.COMPLETED;
  }

}
