// Stand-in for the maker's AI library (net.obvavik.ai): only what this project calls.
package net.obvavik.ai.anthropic.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A content block of a reply, e.g. {@code {"type":"text","text":"..."}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class MessageContent {

  private final String type;

  private final String text;

  /**
   * @param type The block type ("text" for a text block)
   * @param text The text; a block without text has ""
   */
  @JsonCreator
  public MessageContent(@JsonProperty("type") String type, @JsonProperty("text") @Nullable String text) {
    this.type = type;
    this.text = text != null ? text : "";
  }

  public String getType() {
    return this.type;
  }

  public String getText() {
    return this.text;
  }

}
