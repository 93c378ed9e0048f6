/*
 * Tests the answer and preview generators against PostgreSQL, with a local model API server as the
 * provider endpoint. Setup copies the config folder into a temporary folder, adds a prompt
 * template, starts the model server and seeds a member, a group and a URI. Each test first
 * rewrites global.properties in that copy through settings(), choosing the provider and extra
 * keys. run() then calls the generator through HostCall with the seeded objects, and the test
 * checks the status and the XML content.
 */
package com.obvavik.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.HostCall;
import com.obvavik.base.serial.OutputType;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Stream;

import net.obvavik.ai.server.ModelAPIServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * GenerateAnswer and PreviewPrompt on PostgreSQL, with the model API stand-in as provider.
 *
 * <p>Both generators sit behind the licence check, which refuses here: the tests begin behind it
 * and call the generators' own code as the host does after the check.
 */
public class AITest {

  /** Names unique to this run: the database keeps the rows of earlier runs. */
  private static final String RUN = Long.toString(System.currentTimeMillis(), 36);

  /**
   * The email carries the run id so the assertions can check that it is hidden or shown.
   */
  private static final String EMAIL = "ada-" + RUN + "@example.org";

  /**
   * JUnit creates this folder once for the class; it receives the copy of the config and the
   * rewritten global.properties.
   */
  @TempDir
  static Path config;

  static HttpServer model;

  static Long memberId, groupId, uriId;

  @BeforeAll
  static void init() throws Exception {
    Path source = Path.of("src/main/webapp/WEB-INF/config");
    // Files.walk visits each folder before its contents, so every directory exists before the
    // files inside it are copied.
    try (Stream<Path> files = Files.walk(source)) {
      for (Path p : (Iterable<Path>) files::iterator) {
        Path target = config.resolve(source.relativize(p).toString());
        if (Files.isDirectory(p)) Files.createDirectories(target);
        else Files.copy(p, target);
      }
    }
    // A template whose only message is the request's question
    Files.writeString(config.resolve("prompts/ask.xml"), "<prompt><message role=\"user\">{{question}}</message></prompt>");
    // Port 0 makes the model server take a free port, which settings() reads to build the provider
    // URLs.
    model = ModelAPIServer.start(0);
    // Writes global.properties and points the settings at the copied folder before the database is
    // initialised from it.
    settings("");
    Database.init();
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      Member member = new Member("ada-" + RUN, EMAIL);
      member.setFirstName("Ada");
      member.setSurname("Lovelace" + RUN);
      member.insert(db);
      Group group = new Group("ai-" + RUN);
      group.insert(db);
      Host host = new Host("ai-" + RUN + ".localhost", false);
      host.insert(db);
      URI uri = new URI(host, "http", 8080, "/ps/ai/" + RUN + "/notes.psml");
      uri.insert(db);
      tr.commit();
      // Only the ids are kept; run() loads the objects again from each database session.
      memberId = member.getId();
      groupId = group.getId();
      uriId = uri.getId();
    }
  }

  @AfterAll
  static void stop() {
    model.stop(0);
  }

  @Test
  public void noProviderNoAI() throws Exception {
    // An empty provider makes both generators answer NOT_IMPLEMENTED with "AI not supported".
    settings("");
    for (Generator g : new Generator[] { new GenerateAnswer(), new PreviewPrompt() }) {
      GeneratorResponse res = run(g, Map.of("prompt", "summary"));
      assertEquals(GeneratorStatus.NOT_IMPLEMENTED, res.getStatus());
      assertTrue(res.getContent().contains("AI not supported"));
    }
  }

  @Test
  public void previewPrintsRedactedPrompt() throws Exception {
    settings("anthropic");
    GeneratorResponse res = run(new PreviewPrompt(), Map.of("prompt", "summary"));
    String xml = res.getContent();
    assertEquals(GeneratorStatus.OK, res.getStatus(), xml);
    // The rendered prompt names the group and the path of the seeded URI.
    assertTrue(xml.contains("group ai-" + RUN + " with"), xml);
    assertTrue(xml.contains("Summarise the document /ps/ai/" + RUN + "/notes.psml"), xml);
    // The member's names and email are not sent
    assertTrue(xml.matches("(?s).*Asked by: \\[NAME_\\d+\\] \\[NAME_\\d+\\], \\[EMAIL_\\d+\\].*"), xml);
    assertFalse(xml.contains(EMAIL), xml);
  }

  @Test
  public void answerFromModel() throws Exception {
    settings("anthropic");
    GeneratorResponse res = run(new GenerateAnswer(), Map.of("prompt", "summary"));
    String xml = res.getContent();
    assertEquals(GeneratorStatus.OK, res.getStatus(), xml);
    // The response echoes the prompt name and the model, and reports the token usage as numbers.
    assertTrue(xml.contains("prompt=\"summary\""), xml);
    assertTrue(xml.contains("model=\"claude-sonnet-4-5\""), xml);
    assertTrue(xml.matches("(?s).*<usage input-tokens=\"\\d+\" output-tokens=\"\\d+\"/>.*"), xml);
    // The answer is un-redacted, in its Markdown, PSML and HTML forms
    assertTrue(xml.contains("Asked by: Ada Lovelace" + RUN + ", " + EMAIL), xml);
    // The same answer must also appear converted to PSML and HTML, with its first heading as level
    // 1.
    assertTrue(xml.matches("(?s).*<psml><heading level=\"1\">Summarise the document /ps/ai/" + RUN + "/notes.psml</heading>.*"), xml);
    assertTrue(xml.matches("(?s).*<html><h1>Summarise the document /ps/ai/" + RUN + "/notes.psml</h1>.*"), xml);
  }

  @Test
  public void unknownPrompt() throws Exception {
    settings("anthropic");
    GeneratorResponse res = run(new GenerateAnswer(), Map.of("prompt", "nosuch"));
    assertEquals(GeneratorStatus.NOT_FOUND, res.getStatus());
    assertTrue(res.getContent().contains("Unknown prompt nosuch"));
  }

  @Test
  public void providerErrorIsBadRequest() throws Exception {
    settings("bedrock");
    // The "ask" template holds only the question, so a question of one space yields a
    // whitespace-only message; the provider error it brings back is answered as BAD_REQUEST.
    GeneratorResponse res = run(new GenerateAnswer(), Map.of("prompt", "ask", "question", " "));
    assertEquals(GeneratorStatus.BAD_REQUEST, res.getStatus());
    assertTrue(res.getContent().contains("messages.0.content: text content blocks must contain non-whitespace text"), res.getContent());
  }

  @Test
  public void missingKeyIsUnavailable() throws Exception {
    // Setting the provider key to an empty value makes the generator answer UNAVAILABLE instead of
    // calling the model server.
    settings("anthropic", "aiAnthropicKey", "");
    GeneratorResponse res = run(new GenerateAnswer(), Map.of("prompt", "summary"));
    assertEquals(GeneratorStatus.UNAVAILABLE, res.getStatus());
    assertTrue(res.getContent().contains("The AI provider key is not configured"));
  }

  /**
   * Writes global.properties with the provider and the stand-in's address, and reloads it.
   */
  private static void settings(String provider, String... more) throws IOException {
    Path file = config.resolve("global.properties");
    String url = "http://localhost:" + model.getAddress().getPort();
    // Reads the source global.properties on each call, so keys added by an earlier call never
    // carry over.
    StringBuilder s = new StringBuilder(Files.readString(Path.of("src/main/webapp/WEB-INF/config/global.properties")));
    s.append("\naiProvider=").append(provider)
        .append("\naiAnthropicURL=").append(url)
        .append("\naiBedrockURL=").append(url);
    // The extra arguments are read as key and value pairs; for {"aiAnthropicKey", ""} this appends
    // "aiAnthropicKey=", and an odd last argument is skipped.
    for (int i = 0; i + 1 < more.length; i += 2) s.append('\n').append(more[i]).append('=').append(more[i + 1]);
    Files.writeString(file, s.append('\n').toString());
    // Setting the config folder again makes the settings reload the file just written.
    GlobalSettings.setConfigFolder(config.toFile());
  }

  /**
   * Runs the generator as the host does after the permission check, for the member, group and URI.
   */
  private static GeneratorResponse run(Generator generator, Map<String, String> parameters) throws Exception {
    // The path gives the member, group and URI and leaves the fourth slot null.
    return HostCall.run(generator, OutputType.XML, parameters, db -> new HostCall.Path(
        db.getPersistenceManager().getObjectById(Member.class, memberId), db.getPersistenceManager().getObjectById(Group.class, groupId),
        db.getPersistenceManager().getObjectById(URI.class, uriId), null));
  }

}
