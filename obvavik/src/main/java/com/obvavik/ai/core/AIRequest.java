package com.obvavik.ai.core;

import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.obvavik.ai.prompt.PromptTemplate;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A request to the AI: the prompt template named by the <code>prompt</code> parameter and the
 * values of its placeholders, redacted for the model.
 *
 * <p>The placeholders that can be filled are the request parameters under their own names and:
 * <ul>
 *   <li><code>uri.id</code>, <code>uri.path</code>, <code>uri.docid</code>, <code>uri.type</code></li>
 *   <li><code>group.name</code>, <code>group.title</code></li>
 *   <li><code>member.username</code>, <code>member.email</code>, <code>member.firstname</code>,
 *       <code>member.surname</code></li>
 * </ul>
 * Every value goes through the request's {@link RedactionEngine}, which hides email addresses and
 * the member's names.
 */
public final class AIRequest {

  /** The name of the parameter with the prompt id. */
  public static final String PROMPT_PARAMETER = "prompt";

  private final GeneratorRequest req;

  private final String promptId;

  private final RedactionEngine redaction;

  private final Map<String, String> parameters = new LinkedHashMap<>();

  /**
   * @param req The generator request, with the URI, group, member and <code>prompt</code> parameter
   */
  public AIRequest(GeneratorRequest req) {
    this.req = req;
    // A missing parameter gives "", which buildTemplate reports as a bad request.
    this.promptId = req.getParameter(PROMPT_PARAMETER, "").trim();
    // The names are gathered here so that one engine, with stable placeholders, redacts every
    // value and later un-redacts the answer.
    List<String> names = new ArrayList<>();
    Member member = req.getMember();
    if (member != null) {
      names.add(member.getUsername());
      if (member.getFirstName() != null) names.add(member.getFirstName());
      if (member.getSurname() != null) names.add(member.getSurname());
    }
    this.redaction = new RedactionEngine(names);
  }

  /**
   * Loads the prompt template and gathers the values of its placeholders.
   *
   * @param res The response, on which the error is set when there is no template
   * @return the template or <code>null</code> when the prompt id is missing, invalid or unknown
   *
   * @throws IOException if the template cannot be read
   */
  public @Nullable PromptTemplate buildTemplate(GeneratorResponse res) throws IOException {
    if (this.promptId.isEmpty()) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Missing prompt parameter");
      return null;
    }
    if (!Prompts.isValidId(this.promptId)) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid prompt id");
      return null;
    }
    PromptTemplate template = Prompts.load(this.promptId);
    if (template == null) {
      res.setError(GeneratorStatus.NOT_FOUND, "Unknown prompt " + this.promptId);
      return null;
    }
    // Cleared so a second call keeps nothing from the first; the engine's placeholder numbering
    // still carries on.
    this.parameters.clear();
    // Only the first value of a repeated parameter is used; the prompt parameter itself is
    // included.
    for (Map.Entry<String, String[]> p : this.req.getHttpServletRequest().getParameterMap().entrySet()) {
      if (p.getValue().length > 0) put(p.getKey(), p.getValue()[0]);
    }
    // Put after the request parameters, so these names override a request parameter of the same
    // name.
    URI uri = this.req.getURI();
    if (uri != null) {
      put("uri.id", String.valueOf(uri.getId()));
      put("uri.path", uri.getPath());
      put("uri.docid", uri.getDocID());
      put("uri.type", uri.getType());
    }
    Group group = this.req.getGroup();
    if (group != null) {
      put("group.name", group.getName());
      put("group.title", group.getTitle());
    }
    Member member = this.req.getMember();
    if (member != null) {
      put("member.username", member.getUsername());
      put("member.email", member.getEmail());
      put("member.firstname", member.getFirstName());
      put("member.surname", member.getSurname());
    }
    return template;
  }

  /**
   * @return the redacted values of the placeholders (empty until the template is built)
   */
  public Map<String, String> getParameters() {
    // A read-only view; it reflects later calls to buildTemplate.
    return Collections.unmodifiableMap(this.parameters);
  }

  /**
   * @return the prompt id (the <code>prompt</code> parameter)
   */
  public String getPromptId() {
    return this.promptId;
  }

  /**
   * @return the redaction engine of this request, to un-redact the answer
   */
  public RedactionEngine getRedaction() {
    return this.redaction;
  }

  private void put(String name, @Nullable String value) {
    // A null value becomes an empty string, so its placeholder is filled with nothing.
    this.parameters.put(name, value != null ? this.redaction.redact(value) : "");
  }

}
