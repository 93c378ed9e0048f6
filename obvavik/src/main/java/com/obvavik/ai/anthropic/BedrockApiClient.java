package com.obvavik.ai.anthropic;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.obvavik.ai.core.IntelligenceConfigException;

import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;

/**
 * The client of Anthropic models on Amazon Bedrock: <code>POST [aiBedrockURL]/model/[model]/invoke</code>
 * with a Bedrock API key as bearer token; the body names the Bedrock version of the messages API
 * instead of the model.
 *
 * <p>Global settings: <code>aiBedrockURL</code> (the Bedrock runtime endpoint of the region),
 * <code>aiBedrockKey</code>, <code>aiBedrockModel</code> (the model id) and <code>aiMaxTokens</code>.
 */
public final class BedrockApiClient extends MessagesApiClient {

  /** The version of the messages API on Bedrock. */
  private static final String API_VERSION = "bedrock-2023-05-31";

  /**
   * Reads nothing yet: the settings are read by each call.
   */
  public BedrockApiClient() {
  }

  @Override
  String endpoint(ObjectNode body) throws IntelligenceConfigException {
    String url = setting("aiBedrockURL", "URL");
    String model = setting("aiBedrockModel", "model");
    // Bedrock takes the model from the path, so the body names the API version instead of a model.
    body.put("anthropic_version", API_VERSION);
    // URLEncoder does form encoding and turns a space into "+", which is wrong in a path, hence
    // the replace. For example, "a:b c/d" becomes "a%3Ab%20c%2Fd", so the model stays one path
    // segment.
    return join(url, "/model/" + URLEncoder.encode(model, StandardCharsets.UTF_8).replace("+", "%20") + "/invoke");
  }

  @Override
  void authorize(HttpRequest.Builder request) throws IntelligenceConfigException {
    // The Bedrock API key goes in as a bearer token, read again on every call.
    request.header("Authorization", "Bearer " + setting("aiBedrockKey", "key"));
  }

}
