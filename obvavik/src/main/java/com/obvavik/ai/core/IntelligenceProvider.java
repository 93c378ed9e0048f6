package com.obvavik.ai.core;

import com.obvavik.common.properties.GlobalSettings;

import java.util.Locale;

/**
 * The AI provider of the server, set by the global setting <code>aiProvider</code>.
 */
public enum IntelligenceProvider {

  /** No provider: the setting is empty or missing, AI is not supported. */
  NONE,

  /** The Anthropic API (<code>aiProvider=anthropic</code>). */
  ANTHROPIC,

  /** Anthropic models on Amazon Bedrock (<code>aiProvider=bedrock</code>). */
  BEDROCK,

  /** A provider named in the setting that this server has no client for. */
  UNSUPPORTED;

  /**
   * The provider configured for the whole server, read on each call from the setting
   * <code>aiProvider</code> (names ignore case): empty or missing means {@link #NONE}.
   *
   * @return the provider of the server
   */
  public static IntelligenceProvider getGlobal() {
    // Trimmed and lower-cased with Locale.ROOT, so " Bedrock " matches and the result does not
    // depend on the server locale.
    String name = GlobalSettings.getString("aiProvider", "").trim().toLowerCase(Locale.ROOT);
    switch (name) {
      case "":
        return NONE;
      case "anthropic":
        return ANTHROPIC;
      case "bedrock":
        return BEDROCK;
      // Any other non-empty name, a misspelling included, is UNSUPPORTED rather than NONE.
      default:
        return UNSUPPORTED;
    }
  }

}
