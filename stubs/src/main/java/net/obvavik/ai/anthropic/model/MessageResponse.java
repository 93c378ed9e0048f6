// Stand-in for the maker's AI library (net.obvavik.ai): only what this project calls.
package net.obvavik.ai.anthropic.model;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A successful reply of the messages call: its id, type and model, its content blocks and token usage.
 *
 * <p>Maps the JSON body {@code {"id":..,"type":"message","model":..,"content":[..],"usage":{..}}}
 * (other fields are ignored).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class MessageResponse {

  private final String id;

  private final String type;

  private final String model;

  private final List<MessageContent> content;

  private final @Nullable MessageUsage usage;

  /**
   * @param id      The message id
   * @param type    The object type ("message")
   * @param model   The model that answered
   * @param content The content blocks
   * @param usage   The token usage, if given
   */
  @JsonCreator
  public MessageResponse(@JsonProperty("id") String id, @JsonProperty("type") String type,
      @JsonProperty("model") String model, @JsonProperty("content") @Nullable List<MessageContent> content,
      @JsonProperty("usage") @Nullable MessageUsage usage) {
    this.id = id;
    this.type = type;
    this.model = model;
    this.content = content != null ? List.copyOf(content) : List.of();
    this.usage = usage;
  }

  public String getId() {
    return this.id;
  }

  public String getType() {
    return this.type;
  }

  public String getModel() {
    return this.model;
  }

  /**
   * @return The content blocks, in order
   */
  public List<MessageContent> getContent() {
    return this.content;
  }

  public @Nullable MessageUsage getUsage() {
    return this.usage;
  }

}
