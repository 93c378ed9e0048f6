// Stand-in for the maker's AI library (net.obvavik.ai): only what this project calls.
package net.obvavik.ai.anthropic.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The error body of the model API: {@code {"type":"error","error":{"message":..}}}.
 *
 * @param error The error detail
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record ErrorResponse(ErrorResponse.ErrorDetail error) {

  /**
   * @param message The error message
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public record ErrorDetail(String message) {}

}
