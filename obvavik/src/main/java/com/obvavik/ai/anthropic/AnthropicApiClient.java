package com.obvavik.ai.anthropic;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.obvavik.ai.core.IntelligenceConfigException;

import java.net.http.HttpRequest;

/**
 * The client of the Anthropic API: <code>POST [aiAnthropicURL]/v1/messages</code> with the key in
 * the header <code>x-api-key</code>.
 *
 * <p>Global settings: <code>aiAnthropicURL</code> (the base URL of the API),
 * <code>aiAnthropicKey</code>, <code>aiAnthropicModel</code> and <code>aiMaxTokens</code>.
 */
public final class AnthropicApiClient extends MessagesApiClient {

  /** The version of the API the body is written for. */
  private static final String API_VERSION = "2023-06-01";

  /**
   * Reads nothing yet: the settings are read by each call.
   */
  public AnthropicApiClient() {
  }

  @Override
  String endpoint(ObjectNode body) throws IntelligenceConfigException {
    String url = setting("aiAnthropicURL", "URL");
    // The model is named in the body. Only the base URL varies in the endpoint.
    body.put("model", setting("aiAnthropicModel", "model"));
    return join(url, "/v1/messages");
  }

  @Override
  void authorize(HttpRequest.Builder request) throws IntelligenceConfigException {
    request.header("x-api-key", setting("aiAnthropicKey", "key"));
    // The version header fixes the request format the body is written in. The key and version are
    // sent on every request.
    request.header("anthropic-version", API_VERSION);
  }

}
