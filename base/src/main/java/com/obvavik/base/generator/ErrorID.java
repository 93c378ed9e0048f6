package com.obvavik.base.generator;

/**
 * A numeric error ID sent with an error response, shared by the framework and the parts
 * (for example <code>FrameworkErrorID</code>, <code>MemberErrorID</code>, <code>WebhookErrorID</code>).
 *
 * <p>The public form of the ID is given by {@link GeneratorErrors#format(int)}.
 */
public interface ErrorID {

  /**
   * @return the numeric ID of this error (0 is the generic error)
   */
  int id();

}
