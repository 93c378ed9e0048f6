package com.obvavik.action;

/**
 * Stops an action before its process starts.
 */
public final class ActionException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * Whether the request was at fault (a missing or invalid parameter).
   */
  private final boolean badRequest;

  /**
   * @param message why the action cannot run
   */
  public ActionException(String message) {
    // A plain failure counts as the server's fault, which the processor answers as a server error.
    this(message, false);
  }

  /**
   * @param message    why the action cannot run
   * @param badRequest whether the request was at fault (a missing or invalid parameter)
   */
  public ActionException(String message, boolean badRequest) {
    super(message);
    // When true, the processor answers BAD_REQUEST instead of SERVER_ERROR.
    this.badRequest = badRequest;
  }

  /**
   * @return whether the request was at fault (a missing or invalid parameter)
   */
  public boolean isBadRequest() {
    return this.badRequest;
  }

}
