// Stand-in for the AI model API (the Anthropic messages API and Anthropic models on Amazon Bedrock),
// a server that can't be had here: it answers the messages call of both providers on this machine.
package net.obvavik.ai.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A local model API answering the messages call of both providers:
 * <ul>
 *   <li>Anthropic: <code>POST /v1/messages</code> with the headers <code>x-api-key</code> and
 *       <code>anthropic-version</code>, errors as <code>{"type":"error","error":{"message":..}}</code>;</li>
 *   <li>Bedrock: <code>POST /model/[model]/invoke</code> with <code>Authorization: Bearer [key]</code>
 *       and <code>anthropic_version</code> in the body, errors as <code>{"message":..}</code>.</li>
 * </ul>
 *
 * <p>The answer is computed from the prompt received: the last user message in markdown form (its
 * first line as a heading, its other lines as a list) followed by the system text as a quote, cut
 * after <code>max_tokens</code> words. Usage counts the words of the prompt and of the answer.
 * A request it can't serve (no key, a missing or invalid field, a blank message) gets an error body.
 *
 * <p>Start: <code>mvn -pl stubs compile exec:java -Dexec.mainClass=net.obvavik.ai.server.ModelAPIServer
 * -Dexec.args=8091</code> (the port is optional, default 8091); it listens on localhost only.
 */
public final class ModelAPIServer {

  /** The port used when none is given. */
  public static final int DEFAULT_PORT = 8091;

  private static final ObjectMapper JSON = new ObjectMapper();

  private static final Pattern BEDROCK_PATH = Pattern.compile("/model/([^/]+)/invoke");

  private static final Pattern WORD = Pattern.compile("\\S+");

  private ModelAPIServer() {}

  /**
   * @param args The port to listen on (optional)
   * @throws IOException if the port cannot be bound
   */
  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
    HttpServer server = start(port);
    System.out.println("Model API stand-in listening on http://localhost:" + server.getAddress().getPort());
  }

  /**
   * Starts the server on localhost.
   *
   * @param port The port, 0 for any free port
   * @return the running server (stop it with {@link HttpServer#stop(int)})
   * @throws IOException if the port cannot be bound
   */
  public static HttpServer start(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", ModelAPIServer::handle);
    server.setExecutor(Executors.newFixedThreadPool(4, r -> {
      Thread t = new Thread(r, "model-api-stand-in");
      t.setDaemon(true);
      return t;
    }));
    server.start();
    return server;
  }

  private static void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      String path = exchange.getRequestURI().getPath();
      Matcher bedrock = BEDROCK_PATH.matcher(path);
      boolean isBedrock = bedrock.matches();
      Provider provider = isBedrock ? Provider.BEDROCK : Provider.ANTHROPIC;
      if (!isBedrock && !"/v1/messages".equals(path)) {
        provider.error(exchange, 404, "Not found: " + path);
        return;
      }
      if (!"POST".equals(exchange.getRequestMethod())) {
        provider.error(exchange, 405, "Method not allowed");
        return;
      }
      if (isBedrock) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
          provider.error(exchange, 403, "Authentication failed: a bearer API key is required");
          return;
        }
      } else {
        String key = exchange.getRequestHeaders().getFirst("x-api-key");
        if (key == null || key.isBlank()) {
          provider.error(exchange, 401, "x-api-key header is required");
          return;
        }
        if (exchange.getRequestHeaders().getFirst("anthropic-version") == null) {
          provider.error(exchange, 400, "anthropic-version: header is required");
          return;
        }
      }
      JsonNode body;
      try (InputStream in = exchange.getRequestBody()) {
        body = JSON.readTree(in);
      } catch (IOException ex) {
        provider.error(exchange, 400, "The request body is not valid JSON");
        return;
      }
      String model = isBedrock ? java.net.URLDecoder.decode(bedrock.group(1), StandardCharsets.UTF_8) : body.path("model").asText("");
      String invalid = check(body, model, isBedrock);
      if (invalid != null) {
        provider.error(exchange, 400, invalid);
        return;
      }
      answer(exchange, body, model);
    }
  }

  /**
   * @return why the body can't be served, or <code>null</code>
   */
  private static @Nullable String check(JsonNode body, String model, boolean bedrock) {
    if (!body.isObject()) return "The request body must be a JSON object";
    if (bedrock && !"bedrock-2023-05-31".equals(body.path("anthropic_version").asText())) return "anthropic_version: invalid or missing";
    if (model.isBlank()) return "model: Field required";
    if (!body.path("max_tokens").canConvertToInt()) return "max_tokens: Field required";
    if (body.get("max_tokens").asInt() < 1) return "max_tokens: must be greater than or equal to 1";
    JsonNode system = body.get("system");
    // The real API also takes system as an array of text blocks; this stub takes only a string.
    if (system != null && !system.isTextual()) return "system: Input should be a valid string";
    JsonNode messages = body.get("messages");
    if (messages == null || !messages.isArray() || messages.isEmpty()) return "messages: at least one message is required";
    for (int i = 0; i < messages.size(); i++) {
      JsonNode m = messages.get(i);
      String role = m.path("role").asText();
      if (!"user".equals(role) && !"assistant".equals(role)) return "messages." + i + ".role: Input should be 'user' or 'assistant'";
      // The real API also takes content as an array of content blocks; this stub takes only a
      // string.
      if (!m.path("content").isTextual()) return "messages." + i + ".content: Input should be a valid string";
      if (m.get("content").asText().isBlank()) return "messages." + i + ".content: text content blocks must contain non-whitespace text";
    }
    if (!"user".equals(messages.get(0).path("role").asText())) return "messages: first message must use the \"user\" role";
    return null;
  }

  /**
   * A "stream": true request still gets one JSON reply here; the real API sends server-sent
   * events.
   */
  private static void answer(HttpExchange exchange, JsonNode body, String model) throws IOException {
    String system = body.path("system").asText("");
    String question = "";
    int inputTokens = words(system);
    for (JsonNode m : body.get("messages")) {
      String content = m.get("content").asText();
      inputTokens += words(content);
      if ("user".equals(m.get("role").asText())) question = content;
    }
    // The user's words in markdown form: first line as heading, other lines as a list
    List<String> lines = new ArrayList<>();
    for (String line : question.strip().split("\\R")) {
      if (!line.isBlank()) lines.add(line.strip());
    }
    StringBuilder text = new StringBuilder("# ").append(lines.get(0)).append("\n");
    if (lines.size() > 1) text.append("\n");
    for (String line : lines.subList(1, lines.size())) text.append("- ").append(line).append("\n");
    if (!system.isBlank()) text.append("\n> ").append(system.strip().replaceAll("\\R", " ")).append("\n");
    String answer = text.toString().strip();
    String stopReason = "end_turn";
    int maxTokens = body.get("max_tokens").asInt();
    Matcher w = WORD.matcher(answer);
    int count = 0;
    int end = answer.length();
    while (w.find()) {
      if (++count == maxTokens) end = w.end();
    }
    if (count > maxTokens) {
      answer = answer.substring(0, end);
      stopReason = "max_tokens";
    }
    ObjectNode reply = JSON.createObjectNode();
    reply.put("id", "msg_" + UUID.randomUUID().toString().replace("-", ""));
    reply.put("type", "message");
    reply.put("role", "assistant");
    reply.put("model", model);
    reply.putArray("content").addObject().put("type", "text").put("text", answer);
    reply.put("stop_reason", stopReason);
    reply.putNull("stop_sequence");
    reply.putObject("usage").put("input_tokens", inputTokens).put("output_tokens", words(answer));
    send(exchange, 200, reply);
  }

  /**
   * Words stand in for tokens in usage and in the max_tokens cut; the real API counts model
   * tokens.
   */
  private static int words(String text) {
    int count = 0;
    Matcher m = WORD.matcher(text);
    while (m.find()) count++;
    return count;
  }

  private static void send(HttpExchange exchange, int status, JsonNode json) throws IOException {
    byte[] bytes = JSON.writeValueAsBytes(json);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  /**
   * The error forms of the two providers.
   */
  private enum Provider {

    ANTHROPIC, BEDROCK;

    void error(HttpExchange exchange, int status, String message) throws IOException {
      if (this == BEDROCK) {
        send(exchange, status, JSON.createObjectNode().put("message", message));
      } else {
        // Real error bodies also give an error type, such as "invalid_request_error", inside
        // "error"; this one does not.
        ObjectNode json = JSON.createObjectNode().put("type", "error");
        json.putObject("error").put("message", message);
        send(exchange, status, json);
      }
    }

  }

}
