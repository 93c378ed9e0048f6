// Stand-in for the maker's Berlioz web framework (org.obvavik.berlioz): only what this project calls.
package org.obvavik.berlioz.furi;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A URI pattern such as {@code /ui/g/{group}/d/{uri}}.
 *
 * <p>A variable {@code {name}} matches one path segment: one or more characters other than '/'.
 * Matched values are percent-decoded; expanded values are percent-encoded.
 */
public final class URIPattern {

  private static final Pattern VARIABLE = Pattern.compile("\\{([A-Za-z0-9_-]+)\\}");

  private final String pattern;

  /** The literal parts, one more than the variables. */
  private final List<String> literals = new ArrayList<>();

  private final List<String> variables = new ArrayList<>();

  private final Pattern regex;

  /**
   * @param pattern The pattern
   */
  public URIPattern(String pattern) {
    this.pattern = pattern;
    StringBuilder regex = new StringBuilder();
    Matcher m = VARIABLE.matcher(pattern);
    int last = 0;
    while (m.find()) {
      String literal = pattern.substring(last, m.start());
      this.literals.add(literal);
      this.variables.add(m.group(1));
      regex.append(Pattern.quote(literal)).append("([^/]+)");
      last = m.end();
    }
    this.literals.add(pattern.substring(last));
    regex.append(Pattern.quote(pattern.substring(last)));
    this.regex = Pattern.compile(regex.toString());
  }

  /**
   * Matches a path against this pattern.
   *
   * @param path The path
   * @return The variables matched, or {@code null} if the path does not match
   */
  public @Nullable URIResolveResult match(String path) {
    Matcher m = this.regex.matcher(path);
    if (!m.matches()) return null;
    Map<String, Object> values = new LinkedHashMap<>();
    for (int i = 0; i < this.variables.size(); i++) {
      // '+' is a literal plus in a path, not a space
      values.put(this.variables.get(i), URLDecoder.decode(m.group(i + 1).replace("+", "%2B"), StandardCharsets.UTF_8));
    }
    return new URIResolveResult(values);
  }

  /**
   * Fills the variables of this pattern to build a path; a variable without a value is left empty.
   *
   * @param parameters The values of the variables
   * @return The path
   */
  public String expand(URIParameters parameters) {
    StringBuilder path = new StringBuilder(this.literals.get(0));
    for (int i = 0; i < this.variables.size(); i++) {
      String value = parameters.get(this.variables.get(i));
      if (value != null) path.append(URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20"));
      path.append(this.literals.get(i + 1));
    }
    return path.toString();
  }

  @Override
  public String toString() {
    return this.pattern;
  }

}
