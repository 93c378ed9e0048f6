package com.obvavik.ai.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces the sensitive values of one request by placeholders before they are sent to the model,
 * and puts the original values back in the model's answer.
 *
 * <p>Sensitive are the email addresses found in the text and the names given to the engine (the
 * member's names); each distinct value gets its own placeholder, e.g. <code>[EMAIL_1]</code> or
 * <code>[NAME_2]</code>.
 */
public final class RedactionEngine {

  /**
   * The domain needs at least one dot, so an address such as "a@localhost" is not redacted.
   */
  private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(?:\\.[A-Za-z0-9-]+)+");

  /**
   * Matches only the forms placeholder() makes.
   */
  private static final Pattern PLACEHOLDER = Pattern.compile("\\[(?:EMAIL|NAME)_\\d+\\]");

  /** The names to redact, longest first so that a name inside another is not replaced first. */
  private final List<String> names = new ArrayList<>();

  /** The original values by placeholder. */
  private final Map<String, String> originals = new LinkedHashMap<>();

  /** The placeholders by original value. */
  private final Map<String, String> placeholders = new LinkedHashMap<>();

  /**
   * @param names The names to redact wherever they appear as whole words (blank ones are ignored)
   */
  public RedactionEngine(Collection<String> names) {
    for (String name : names) {
      // Names are trimmed before the duplicate check, so " Ann" and "Ann" count once.
      if (!name.isBlank() && !this.names.contains(name.trim())) this.names.add(name.trim());
    }
    // Longest first, e.g. "Ann Lee" is replaced before "Ann" can split it.
    this.names.sort((a, b) -> b.length() - a.length());
  }

  /**
   * Replaces the email addresses and the names in the text by their placeholders.
   *
   * @param text The text to send to the model
   * @return the text without the sensitive values
   */
  public String redact(String text) {
    // Emails go first, so a name inside an address is hidden by the email placeholder rather than
    // breaking the address.
    String redacted = replace(text, EMAIL, "EMAIL");
    for (String name : this.names) {
      // The lookarounds treat letters and digits of any script, and '_', as word characters, so
      // "Ann" is not found inside "Annika".
      redacted = replace(redacted, Pattern.compile("(?<![\\p{L}\\p{N}_])" + Pattern.quote(name) + "(?![\\p{L}\\p{N}_])"), "NAME");
    }
    return redacted;
  }

  /**
   * Puts the original values back in place of the placeholders this engine made.
   *
   * @param text The text from the model
   * @return the text with the original values
   */
  public String unRedact(String text) {
    Matcher m = PLACEHOLDER.matcher(text);
    StringBuilder out = new StringBuilder();
    while (m.find()) {
      String original = this.originals.get(m.group());
      // A placeholder this engine never made, such as one the model invented, is left as it
      // stands.
      m.appendReplacement(out, Matcher.quoteReplacement(original != null ? original : m.group()));
    }
    m.appendTail(out);
    return out.toString();
  }

  private String replace(String text, Pattern pattern, String kind) {
    Matcher m = pattern.matcher(text);
    StringBuilder out = new StringBuilder();
    while (m.find()) {
      // quoteReplacement keeps '$' and '\' in a value from being read as group references.
      m.appendReplacement(out, Matcher.quoteReplacement(placeholder(m.group(), kind)));
    }
    m.appendTail(out);
    return out.toString();
  }

  private String placeholder(String value, String kind) {
    String placeholder = this.placeholders.get(value);
    if (placeholder == null) {
      // Numbers are shared across kinds, e.g. [EMAIL_1] then [NAME_2], so each number maps to one
      // value.
      placeholder = "[" + kind + "_" + (this.originals.size() + 1) + "]";
      this.placeholders.put(value, placeholder);
      this.originals.put(placeholder, value);
    }
    return placeholder;
  }

}
