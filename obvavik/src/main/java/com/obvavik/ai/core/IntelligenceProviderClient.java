package com.obvavik.ai.core;

import com.obvavik.db.model.Member;

import java.util.Map;

import net.obvavik.ai.anthropic.model.MessageResponse;
import net.obvavik.ai.anthropic.model.Response;
import net.obvavik.ai.prompt.PromptTemplate;

/**
 * A client of an AI provider's model API.
 */
public interface IntelligenceProviderClient {

  /**
   * Fills the template with the parameters and sends the prompt to the model.
   *
   * @param template   The prompt template
   * @param member     The member asking
   * @param parameters The values of the template's placeholders
   *
   * @return either the model's message or the provider's error body
   *
   * @throws IntelligenceConfigException if the provider is not configured or misconfigured
   * @throws IntelligenceException       if the provider cannot be reached or its answer cannot be read
   */
  Response<MessageResponse> askModel(PromptTemplate template, Member member, Map<String, String> parameters)
      throws IntelligenceException;

}
