// Stand-in for the maker's AI library (net.obvavik.ai): only what this project calls.
package net.obvavik.ai.prompt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A prompt with named placeholders, written {@code {{name}}}, in its system text and messages.
 *
 * <p>{@link #toPrompt(Map)} replaces each placeholder by the parameter of that name; a placeholder
 * without a parameter is left as written.
 */
public final class PromptTemplate {

  private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{([A-Za-z0-9_.-]+)\\}\\}");

  private final @Nullable String system;

  private final List<Prompt.Message> messages;

  /**
   * @param system   The system text, if any
   * @param messages The messages, in order
   */
  public PromptTemplate(@Nullable String system, List<Prompt.Message> messages) {
    this.system = system;
    this.messages = List.copyOf(messages);
  }

  /**
   * Fills the placeholders with the parameters.
   *
   * @param parameters The values by placeholder name
   * @return The filled prompt
   */
  public Prompt toPrompt(Map<String, String> parameters) {
    List<Prompt.Message> filled = new ArrayList<>();
    for (Prompt.Message m : this.messages) {
      filled.add(new Prompt.Message(m.role(), fill(m.content(), parameters)));
    }
    return new Prompt(this.system != null ? fill(this.system, parameters) : null, filled);
  }

  private static String fill(String text, Map<String, String> parameters) {
    Matcher m = PLACEHOLDER.matcher(text);
    StringBuilder out = new StringBuilder();
    while (m.find()) {
      String value = parameters.get(m.group(1));
      m.appendReplacement(out, Matcher.quoteReplacement(value != null ? value : m.group()));
    }
    m.appendTail(out);
    return out.toString();
  }

}
