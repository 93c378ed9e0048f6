/*
 * Asks the configured AI provider for an answer about a URI on a member's behalf and writes it as
 * an "ai" object. process checks the global provider, builds a prompt template from the request
 * through AIRequest, and picks an Anthropic or Bedrock client. It sends the template with the
 * member and the request parameters, and maps configuration, communication and provider errors
 * onto generator statuses. print unredacts the first content block and writes it raw, then as PSML
 * and HTML converted from Markdown, and as XML when it is well-formed markup. A conversion that
 * fails is logged and its field is left out.
 */
package com.obvavik.ai;

import com.obvavik.ai.anthropic.AnthropicApiClient;
import com.obvavik.ai.anthropic.BedrockApiClient;
import com.obvavik.ai.core.AIRequest;
import com.obvavik.ai.core.IntelligenceConfigException;
import com.obvavik.ai.core.IntelligenceException;
import com.obvavik.ai.core.IntelligenceProvider;
import com.obvavik.ai.core.IntelligenceProviderClient;
import com.obvavik.ai.core.RedactionEngine;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.io.StringReader;

import net.obvavik.ai.anthropic.model.ErrorResponse;
import net.obvavik.ai.anthropic.model.MessageResponse;
import net.obvavik.ai.anthropic.model.MessageUsage;
import net.obvavik.ai.anthropic.model.Response;
import net.obvavik.ai.prompt.PromptTemplate;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.psml.html.HTMLElement;
import org.obvavik.psml.html.HTMLNode;
import org.obvavik.psml.md.MarkdownParser;
import org.obvavik.psml.model.PSMLElement;
import org.obvavik.psml.model.PSMLNode;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The URI, group and member this requires are what the asserts in this class rely on.
 */
@Requires(uri=true, group=true, member=true, parameters="prompt")
public final class GenerateAnswer implements Generator, SingleCheck {

  private static final Logger LOGGER = LoggerFactory.getLogger(GenerateAnswer.class);

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    URI uri = req.getURI();
    Group group = req.getGroup();
    assert uri != null && group != null;
    // The member must pass a view check that wraps the check for viewing the URI in the group.
    return new ViewMemberCheck(req.getMember(), new ViewURICheck(group, uri));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    IntelligenceProvider provider = IntelligenceProvider.getGlobal();
    // With no provider configured, the request is rejected before any template is built.
    if (provider == IntelligenceProvider.NONE) {
      res.setError(GeneratorStatus.NOT_IMPLEMENTED, "AI not supported");
      return;
    }
    AIRequest ai = new AIRequest(req);
    Member member = req.getMember();
    Group group = req.getGroup();
    URI uri = req.getURI();
    assert uri != null && member != null && group != null;
    PromptTemplate template = ai.buildTemplate(res);
    // buildTemplate has already set the error on the response when it returns null.
    if (template == null) return; // ignore as already has error

    // Get the correct client and generate the answer
    IntelligenceProviderClient client = getClient(provider);
    // getClient knows only the Anthropic and Bedrock providers; any other gives UNAVAILABLE.
    if (client == null) {
      res.setError(GeneratorStatus.UNAVAILABLE, "No AI client available for provider");
      return;
    }

    Response<MessageResponse> response;
    try {
      response = client.askModel(template, member, ai.getParameters());
    } catch (IntelligenceConfigException ex) {
      res.setError(GeneratorStatus.UNAVAILABLE, ex.getMessage());
      return;
    } catch (IntelligenceException ex) {
      LOGGER.error("Unable to communicate with AI provider", ex);
      res.setError(GeneratorStatus.BAD_REQUEST, ex.getMessage());
      return;
    }

    // Check for error from AI Provider
    ErrorResponse error = response.getError();
    if (error != null) {
      // The provider's own error message is passed to the caller as a BAD_REQUEST.
      res.setError(GeneratorStatus.BAD_REQUEST, error.error().message());
      return;
    }

    MessageResponse message = response.get();
    assert message != null; // this is the full response, if error was not set above, then message is not null

    UniversalPrinter out = res.getUniversalWriter();
    // The prompt id and the redaction engine come from the same AIRequest that built the template.
    print(out, message, ai.getPromptId(), ai.getRedaction());
    out.flush();
  }

  private @Nullable IntelligenceProviderClient getClient(IntelligenceProvider provider) {
    // A new client is created on each call; none is cached.
    if (provider == IntelligenceProvider.ANTHROPIC) return new AnthropicApiClient();
    else if (provider == IntelligenceProvider.BEDROCK) return new BedrockApiClient();
    else return null;
  }

  private void print(OutputPrinter printer, MessageResponse message, String promptId, RedactionEngine engine) {
    // Only the first content block is read, so an empty list throws here.
    String answer = message.getContent().get(0).getText();
    // Unredaction happens once before any output, so every field below carries the restored text.
    answer = engine.unRedact(answer);
    printer.startObject("ai");
    printer.field("prompt", promptId);
    printer.field("id", message.getId());
    printer.field("type", message.getType());
    printer.field("model", message.getModel());
    MessageUsage usage = message.getUsage();
    if (usage != null) {
      printer.startObject("usage");
      printer.field("input-tokens", usage.getInputTokens());
      printer.field("output-tokens", usage.getOutputTokens());
      printer.endObject();
    }
    // The raw answer is always written, whatever happens to the conversions below.
    printer.field("response", answer, OutputPrinter.FieldOption.XML_ELEMENT);
    // Each conversion has its own try, so a failure in one does not stop the HTML or XML fields.
    try {
      MarkdownParser parser = new MarkdownParser();
      PSMLElement psml = parser.parse(new StringReader(answer));
      XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
      for (PSMLNode node : psml.getNodes()) {
        node.toXML(xml);
      }
      printer.field("psml", xml.toString(), OutputPrinter.FieldOption.XML_ELEMENT);
    } catch (Exception ex) {
      LOGGER.error("Unable to parse markdown as PSML from answer", ex);
    }
    try {
      MarkdownParser parser = new MarkdownParser();
      HTMLElement html = parser.parseToHTML(new StringReader(answer));
      XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
      for (HTMLNode node : html.getNodes()) {
        node.toXML(xml);
      }
      printer.field("html", xml.toString(), OutputPrinter.FieldOption.XML_ELEMENT);
    } catch (Exception ex) {
      LOGGER.error("Unable to parse markdown as HTML from answer", ex);
    }
    // Wrapping in one root lets sibling elements pass. For example "<p>a</p><p>b</p>" is checked
    // as "<wrapper><p>a</p><p>b</p></wrapper>", while plain text such as "hello" fails the first
    // test.
    if (answer.startsWith("<") && answer.endsWith(">") && XMLHelpers.isWellFormed("<wrapper>" + answer + "</wrapper>")) {
      printer.field("xml", answer, OutputPrinter.FieldOption.XML_ELEMENT);
    }
    printer.endObject();
    printer.flush();
  }

}
