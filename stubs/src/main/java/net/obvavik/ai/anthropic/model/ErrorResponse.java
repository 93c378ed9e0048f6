// Stand-in for the maker's AI library (net.obvavik.ai): only what this project calls.
package net.obvavik.ai.anthropic.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The error body of the model API: {@code {"type":"error","error":{"type":..,"message":..}}}.
 *
 * @param type  The object type ("error")
 * @param error The error detail
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record ErrorResponse(String type, ErrorResponse.ErrorDetail error) {

  /**
   * @param type    The kind of error, e.g. "invalid_request_error"
   * @param message The error message
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public record ErrorDetail(String type, String message) {}

}
