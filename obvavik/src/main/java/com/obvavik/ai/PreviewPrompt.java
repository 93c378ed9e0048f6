/*
 * Shows the prompt an AI answer would use without contacting any provider. It applies the same
 * permission check, provider check and template building as answer generation. It then fills the
 * template with the request parameters and prints the resulting prompt.
 */
package com.obvavik.ai;

import com.obvavik.ai.core.AIRequest;
import com.obvavik.ai.core.IntelligenceProvider;
import com.obvavik.ai.core.Prompts;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewMemberCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import java.io.IOException;

import net.obvavik.ai.prompt.Prompt;
import net.obvavik.ai.prompt.PromptTemplate;

@Requires(uri=true, group=true, member=true, parameters="prompt")
public final class PreviewPrompt implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    URI uri = req.getURI();
    Group group = req.getGroup();
    assert uri != null && group != null;
    // The member view check wraps the URI view check, so viewing both the member and the URI in
    // the group is required.
    return new ViewMemberCheck(req.getMember(), new ViewURICheck(group, uri));
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    IntelligenceProvider provider = IntelligenceProvider.getGlobal();
    // With no provider configured there is nothing to preview, so NOT_IMPLEMENTED is returned.
    if (provider == IntelligenceProvider.NONE) {
      res.setError(GeneratorStatus.NOT_IMPLEMENTED, "AI not supported");
      return;
    }
    AIRequest ai = new AIRequest(req);
    PromptTemplate template = ai.buildTemplate(res);
    if (template == null) return; // ignore as already has error
    // The template is only filled with the request parameters; nothing is sent to a provider.
    Prompt prompt = template.toPrompt(ai.getParameters());
    UniversalPrinter out = res.getUniversalWriter();
    Prompts.printPrompt(out, prompt);
    out.flush();
  }
}
