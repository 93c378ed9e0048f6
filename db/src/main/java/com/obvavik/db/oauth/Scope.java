package com.obvavik.db.oauth;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.StringJoiner;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The OAuth scopes; their text is the lower case name (<code>openid</code>, <code>all</code>...).
 *
 * <p>A client allowed <code>all</code> may be granted any known scope.
 */
public enum Scope {

  /** A scope that is not recognised. */
  UNKNOWN,

  /** Every scope. */
  ALL,

  /** OpenID Connect authentication. */
  OPENID,

  /** The member's profile claims. */
  PROFILE,

  /** The member's email claims. */
  EMAIL;

  /**
   * @return the text of this scope
   */
  private String text() {
    // The lower case of the constant name: OPENID gives openid.
    return name().toLowerCase();
  }

  /**
   * @param text the text of a scope
   * @return the matching scope, {@link #UNKNOWN} if none
   */
  private static Scope fromText(String text) {
    for (Scope scope : values()) {
      // Matching is exact, so "OpenID" gives UNKNOWN.
      if (scope != UNKNOWN && scope.text().equals(text)) return scope;
    }
    return UNKNOWN;
  }

  /**
   * @param scopes the scopes separated by white space
   * @return the scopes, empty for <code>null</code>
   */
  public static Set<Scope> fromDelimitedString(@Nullable String scopes) {
    // Keeps request order and drops duplicates: " openid  email openid foo" gives OPENID, EMAIL,
    // UNKNOWN. Several unknown texts collapse into one UNKNOWN.
    Set<Scope> set = new LinkedHashSet<>();
    if (scopes != null) {
      // An all-blank string splits into one empty element, which the isEmpty check skips.
      for (String text : scopes.trim().split("\\s+")) {
        if (!text.isEmpty()) set.add(fromText(text));
      }
    }
    return set;
  }

  /**
   * @param delimiter the separator
   * @param scopes    the scopes
   * @return the texts of the scopes separated by the delimiter
   */
  public static String join(String delimiter, Set<Scope> scopes) {
    StringJoiner joiner = new StringJoiner(delimiter);
    for (Scope scope : scopes) {
      // join(" ", {OPENID, EMAIL}) gives "openid email"; an empty set gives an empty string.
      joiner.add(scope.text());
    }
    return joiner.toString();
  }

  /**
   * @param requested the scopes requested
   * @param allowed   the scopes allowed
   * @return the requested scopes that are allowed (all known ones when <code>all</code> is allowed)
   */
  public static Set<Scope> filterScopes(Set<Scope> requested, Set<Scope> allowed) {
    Set<Scope> scopes = new LinkedHashSet<>();
    for (Scope scope : requested) {
      // UNKNOWN never passes, even when ALL is allowed. ALL itself passes when requested and
      // allowed. Requesting OPENID and PROFILE with ALL allowed gives both.
      if (scope != UNKNOWN && (allowed.contains(scope) || allowed.contains(ALL))) scopes.add(scope);
    }
    return scopes;
  }

}
