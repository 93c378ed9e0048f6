// Stand-in for the maker's AI library (net.obvavik.ai): only what this project calls.
package net.obvavik.ai.prompt;

import java.util.List;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A filled prompt, ready to send: an optional system text and the messages.
 */
public final class Prompt {

  /**
   * A message of a prompt.
   *
   * @param role    The role, "user" or "assistant"
   * @param content The text of the message
   */
  public record Message(String role, String content) {}

  private final @Nullable String system;

  private final List<Message> messages;

  /**
   * @param system   The system text, if any
   * @param messages The messages, in order
   */
  public Prompt(@Nullable String system, List<Message> messages) {
    this.system = system;
    this.messages = List.copyOf(messages);
  }

  /**
   * @return The system text, if any
   */
  public @Nullable String getSystem() {
    return this.system;
  }

  /**
   * @return The messages, in order
   */
  public List<Message> getMessages() {
    return this.messages;
  }

}
