/*
 * Stand-in for an SMS gateway: the real gateway is an outside server that cannot be had here.
 * This small HTTP server receives the messages the SMS provider posts (form fields "to" and
 * "message") and keeps them instead of sending them to a phone.
 */
package net.obvavik.sms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An SMS gateway on this machine answering <code>POST /sms</code>.
 *
 * <p>Run it with <code>java -cp stubs/target/classes net.obvavik.sms.SMSGateway [port]</code>;
 * each message received is also printed.
 */
public final class SMSGateway implements AutoCloseable {

  /**
   * A message received for a phone number.
   */
  public record Message(String to, String text) {
  }

  private final HttpServer server;

  private final List<Message> received = new CopyOnWriteArrayList<>();

  private SMSGateway(int port) throws IOException {
    this.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    this.server.createContext("/sms", this::receive);
    this.server.start();
  }

  /**
   * @param port the port on localhost, 0 for any free port
   */
  public static SMSGateway start(int port) throws IOException {
    return new SMSGateway(port);
  }

  public int getPort() {
    return this.server.getAddress().getPort();
  }

  /**
   * @return the messages received so far, oldest first
   */
  public List<Message> received() {
    return this.received;
  }

  private void receive(HttpExchange exchange) throws IOException {
    Map<String, String> form = new HashMap<>();
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    for (String pair : body.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
          URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
    }
    String to = form.get("to");
    String text = form.get("message");
    this.received.add(new Message(to, text));
    System.out.println("SMS to " + to + ": " + text);
    byte[] answer = "sent".getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(200, answer.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(answer);
    }
  }

  @Override
  public void close() {
    this.server.stop(0);
  }

  public static void main(String[] args) throws IOException {
    SMSGateway gateway = start(args.length > 0 ? Integer.parseInt(args[0]) : 8092);
    System.out.println("SMS gateway stand-in on http://localhost:" + gateway.getPort() + "/sms");
  }
}
