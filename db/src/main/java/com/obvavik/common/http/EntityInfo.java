package com.obvavik.common.http;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Describes an HTTP entity for conditional requests.
 */
public interface EntityInfo {

  /**
   * @return the entity tag (for example <code>W/"123-456"</code>) or <code>null</code> if unknown
   */
  @Nullable String getETag();

  /**
   * @return the time of last modification in milliseconds since the epoch, negative if unknown
   */
  long getLastModified();

}
