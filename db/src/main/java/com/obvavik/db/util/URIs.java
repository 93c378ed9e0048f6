package com.obvavik.db.util;

import com.obvavik.db.model.URI;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Utility methods for URIs.
 */
public final class URIs {

  private URIs() {
  }

  /**
   * @param uri a URI
   * @return whether the URI is external (host flagged external or path outside the site prefix);
   *         <code>false</code> for <code>null</code>
   */
  public static boolean isExternal(@Nullable URI uri) {
    // Short-circuits, so a null URI gives false without calling isExternal.
    return uri != null && uri.isExternal();
  }

}
