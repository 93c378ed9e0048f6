package com.obvavik.ai.core;

/**
 * A failure talking to the AI provider: the call could not be made or its answer could not be read.
 *
 * <p>The message is shown to the user.
 */
public class IntelligenceException extends Exception {

  /**
   * Checked, so every caller of askModel must handle it; the technical detail belongs in the
   * cause, not the message.
   */
  private static final long serialVersionUID = 1L;

  /**
   * @param message The message shown to the user
   */
  public IntelligenceException(String message) {
    super(message);
  }

  /**
   * @param message The message shown to the user
   * @param cause   The cause
   */
  public IntelligenceException(String message, Throwable cause) {
    super(message, cause);
  }

}
