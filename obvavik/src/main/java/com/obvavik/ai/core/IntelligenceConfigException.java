package com.obvavik.ai.core;

/**
 * The AI provider is not configured, or its configuration is invalid.
 *
 * <p>The message is shown to the user, so it must not contain any secret.
 */
public class IntelligenceConfigException extends IntelligenceException {

  /**
   * A subclass of IntelligenceException: a handler for that also catches this one, so catch this
   * first to treat configuration apart.
   */
  private static final long serialVersionUID = 1L;

  /**
   * @param message The message shown to the user
   */
  public IntelligenceConfigException(String message) {
    super(message);
  }

  /**
   * @param message The message shown to the user
   * @param cause   The cause
   */
  public IntelligenceConfigException(String message, Throwable cause) {
    super(message, cause);
  }

}
