package com.obvavik.ai.anthropic;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.obvavik.ai.core.IntelligenceConfigException;
import com.obvavik.ai.core.IntelligenceException;
import com.obvavik.ai.core.IntelligenceProviderClient;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.model.Member;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import net.obvavik.ai.anthropic.model.ErrorResponse;
import net.obvavik.ai.anthropic.model.MessageResponse;
import net.obvavik.ai.anthropic.model.Response;
import net.obvavik.ai.prompt.Prompt;
import net.obvavik.ai.prompt.PromptTemplate;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The messages call of the Anthropic model API, shared by the providers that serve it: the filled
 * prompt is sent as JSON (system text, messages, token limit) and the reply is read as a
 * {@link MessageResponse} or, for an error status, as an {@link ErrorResponse}.
 *
 * <p>The global setting <code>aiMaxTokens</code> limits the length of the answer (default 1024).
 */
abstract class MessagesApiClient implements IntelligenceProviderClient {

  /**
   * Shared by every call and by the subclasses, for building request bodies and reading replies;
   * it is never reconfigured here.
   */
  static final ObjectMapper JSON = new ObjectMapper();

  /**
   * One client serves every call, so its connections are pooled; this 10-second limit covers
   * connecting only.
   */
  private static final HttpClient HTTP = HttpClient.newBuilder()
      .connectTimeout(Duration.ofSeconds(10))
      .build();

  /**
   * Bounds the wait for the whole response; when it passes, the send fails with an
   * HttpTimeoutException, an IOException, reported as unreachable.
   */
  private static final Duration TIMEOUT = Duration.ofMinutes(2);

  @Override
  public Response<MessageResponse> askModel(PromptTemplate template, Member member, Map<String, String> parameters)
      throws IntelligenceException {
    Prompt prompt = template.toPrompt(parameters);
    ObjectNode body = JSON.createObjectNode();
    // Read on each call, so a changed aiMaxTokens applies to the next request.
    body.put("max_tokens", GlobalSettings.getInt("aiMaxTokens", 1024));
    String system = prompt.getSystem();
    // An empty system text is left out instead of being sent as an empty string.
    if (system != null && !system.isEmpty()) body.put("system", system);
    ArrayNode messages = body.putArray("messages");
    for (Prompt.Message m : prompt.getMessages()) {
      messages.addObject().put("role", m.role()).put("content", m.content());
    }
    // endpoint() runs before the body is serialised below, so any field it adds (such as the
    // model) is sent; toURI refuses anything but http and https.
    HttpRequest.Builder request = HttpRequest.newBuilder(toURI(endpoint(body)))
        .timeout(TIMEOUT)
        .header("Content-Type", "application/json")
        .header("Accept", "application/json");
    // A missing key fails here, before any request is sent.
    authorize(request);
    HttpResponse<String> response;
    try {
      response = HTTP.send(request.POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8)).build(),
          HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    } catch (IOException ex) {
      throw new IntelligenceException("Unable to reach the AI provider", ex);
    } catch (InterruptedException ex) {
      // Restores the interrupt flag so callers further up still see the interruption.
      Thread.currentThread().interrupt();
      throw new IntelligenceException("Interrupted while waiting for the AI provider", ex);
    }
    return read(response);
  }

  /**
   * Completes the body for the provider and returns the URL of its messages call.
   *
   * @param body The body: max_tokens, system and messages
   * @return the URL of the call
   *
   * @throws IntelligenceConfigException if the URL or model is not configured
   */
  abstract String endpoint(ObjectNode body) throws IntelligenceConfigException;

  /**
   * Adds the provider's authentication to the request.
   *
   * @throws IntelligenceConfigException if the key is not configured
   */
  abstract void authorize(HttpRequest.Builder request) throws IntelligenceConfigException;

  /**
   * @param key  The name of a global setting
   * @param what What it is, for the message
   * @return its value, trimmed
   *
   * @throws IntelligenceConfigException if it is not set
   */
  static String setting(String key, String what) throws IntelligenceConfigException {
    // A missing and a blank setting are treated the same.
    String value = GlobalSettings.getString(key, "").trim();
    if (value.isEmpty()) throw new IntelligenceConfigException("The AI provider " + what + " is not configured");
    return value;
  }

  /**
   * @param base The base URL from the settings, without trailing slash
   * @param path The path of the call
   */
  static String join(String base, String path) {
    return (base.endsWith("/") ? base.substring(0, base.length() - 1) : base) + path;
  }

  private static URI toURI(String url) throws IntelligenceConfigException {
    try {
      URI uri = new URI(url);
      if (!"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme()))
        throw new IntelligenceConfigException("The AI provider URL is invalid");
      return uri;
    } catch (URISyntaxException ex) {
      throw new IntelligenceConfigException("The AI provider URL is invalid", ex);
    }
  }

  /**
   * Reads the reply: a message for a success status, the error body otherwise.
   */
  private static Response<MessageResponse> read(HttpResponse<String> response) throws IntelligenceException {
    int status = response.statusCode();
    if (status >= 200 && status < 300) {
      MessageResponse message;
      try {
        message = JSON.readValue(response.body(), MessageResponse.class);
      } catch (JsonProcessingException ex) {
        throw new IntelligenceException("Unable to read the answer of the AI provider", ex);
      }
      // Only the first content block is checked; a reply whose first block is not text is refused.
      if (message.getContent().isEmpty() || !"text".equals(message.getContent().get(0).getType()))
        throw new IntelligenceException("The AI provider answered no text");
      return Response.of(message);
    }
    // Every status outside 2xx lands here, including 3xx, which the default HttpClient does not
    // follow.
    ErrorResponse error = readError(response);
    // An error status without a recognised error body keeps only the status in the message.
    if (error == null) throw new IntelligenceException("The AI provider answered HTTP " + status);
    return Response.error(error);
  }

  /**
   * Reads an error body: <code>{"type":"error","error":{"message":..}}</code> or, from Bedrock,
   * <code>{"message":..}</code>.
   *
   * @return the error or <code>null</code> if the body is not an error body
   */
  private static @Nullable ErrorResponse readError(HttpResponse<String> response) {
    JsonNode json;
    try {
      json = JSON.readTree(response.body());
    } catch (JsonProcessingException ex) {
      return null;
    }
    // An empty body or a JSON value that is not an object is not an error body.
    if (json == null || !json.isObject()) return null;
    JsonNode error = json.get("error");
    // The nested Anthropic form is tried first; path() gives a missing node rather than null when
    // there is no message.
    if (error != null && error.isObject() && error.path("message").isTextual()) {
      return new ErrorResponse(new ErrorResponse.ErrorDetail(error.get("message").asText()));
    }
    JsonNode message = json.get("message");
    if (message != null && message.isTextual()) {
      return new ErrorResponse(new ErrorResponse.ErrorDetail(message.asText()));
    }
    return null;
  }

}
