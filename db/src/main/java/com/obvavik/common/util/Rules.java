package com.obvavik.common.util;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Rules for the forms of values stored in the database.
 */
public final class Rules {

  private Rules() {}

  /**
   * Converts a URI-encoded path into the form stored in the database: percent-encoded octets are
   * decoded as UTF-8 ("/a%20b/*" gives "/a b/*"); '+' is kept as it is. A path with an invalid
   * escape is returned unchanged.
   *
   * @param path The URI-encoded path, may be <code>null</code>
   * @return the decoded path, <code>null</code> only if the path is <code>null</code>
   */
  public static String uriEncodedPathToDBPath(String path) {
    if (path == null || path.indexOf('%') < 0) return path;
    try {
      // URLDecoder decodes form data, where '+' stands for a space; in a path it is a plain '+'.
      return URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8);
    } catch (IllegalArgumentException ex) {
      return path;
    }
  }

}
