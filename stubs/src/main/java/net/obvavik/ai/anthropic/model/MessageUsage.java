// Stand-in for the maker's AI library (net.obvavik.ai): only what this project calls.
package net.obvavik.ai.anthropic.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The token usage of a call: {@code {"input_tokens":..,"output_tokens":..}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class MessageUsage {

  private final int inputTokens;

  private final int outputTokens;

  /**
   * @param inputTokens  The number of tokens of the prompt
   * @param outputTokens The number of tokens of the answer
   */
  @JsonCreator
  public MessageUsage(@JsonProperty("input_tokens") int inputTokens, @JsonProperty("output_tokens") int outputTokens) {
    this.inputTokens = inputTokens;
    this.outputTokens = outputTokens;
  }

  @JsonProperty("input_tokens")
  public int getInputTokens() {
    return this.inputTokens;
  }

  @JsonProperty("output_tokens")
  public int getOutputTokens() {
    return this.outputTokens;
  }

}
