package com.obvavik.db.util;

/**
 * Utility methods for group URIs.
 */
public final class GroupURIs {

  private GroupURIs() {
  }

  /**
   * Removes the trailing wildcard of a group URI path: <code>/ps/a/b/*</code> gives
   * <code>/ps/a/b</code>.
   *
   * @param path the path (or URI) of a group URI
   * @return the path without trailing wildcard and slash
   */
  public static String truncatePath(String path) {
    // The star is removed before the slash, each at most once: "/ps/a/b/" gives "/ps/a/b", and "/"
    // gives an empty string.
    String truncated = path.endsWith("*") ? path.substring(0, path.length() - 1) : path;
    return truncated.endsWith("/") ? truncated.substring(0, truncated.length() - 1) : truncated;
  }

}
