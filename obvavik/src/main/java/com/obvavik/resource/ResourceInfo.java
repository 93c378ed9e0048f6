package com.obvavik.resource;

import com.obvavik.common.http.EntityInfo;
import com.obvavik.common.http.HttpRequests;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Basic information about a resource.
 *
 */
public final class ResourceInfo implements EntityInfo {

  /**
   * Default content length
   */
  private long contentLength = -1L;

  /**
   * Default last modified
   */
  private long lastModified = -1L;

  /**
   * Default last modified as HTTP date.
   */
  private @Nullable String lastModifiedHttp = null;

  /**
   * Default mime type.
   */
  private @Nullable String mimeType = null;

  /**
   * Resource name
   */
  private @Nullable String name = null;

  /**
   * Default weak etag
   */
  private @Nullable String weakETag = null;

  /**
   * Strong etag
   */
  private @Nullable String strongETag = null;

  public long getContentLength() {
    return this.contentLength;
  }

  /**
   * @param length The content length in bytes
   */
  public void setContentLength(long length) {
    this.contentLength = length;
  }

  public long getLastModified() {
    return this.lastModified;
  }

  /**
   * @param modified The last modified date as UTC millis time
   */
  public void setLastModified(long modified) {
    this.lastModified = modified;
    // The HTTP form is derived at the same time so the two values always match.
    this.lastModifiedHttp = HttpRequests.toLastModified(modified);
  }

  /**
   * @return The time of last modification as an HTTP date.
   */
  public @Nullable String getLastModifiedHttp() {
    return this.lastModifiedHttp;
  }

  /**
   * @return The mime type of this content
   */
  public String getMimeType() {
    // Returns null until setMimeType is called.
    return this.mimeType;
  }

  /**
   * @param mime The mime type of this content
   */
  public void setMimeType(String mime) {
    this.mimeType = mime;
  }

  /**
   * @return The name
   */
  public @Nullable String getName() {
    return this.name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Controls how caching is handled for the asset.
   *
   * @return The cache stamp (etag) or <code>null</code> if neither the length nor the last
   * modified date is known
   */
  public @Nullable String getETag() {
    // A strong etag takes precedence when set
    if (this.strongETag != null)
      return this.strongETag;
    // Get the default etag and compute it if necessary
    if (this.weakETag == null) {
      long length = getContentLength();
      long modified = getLastModified();
      // Either value alone is enough: length 10 and unknown date give W/"10-(-1)", written as
      // W/"10--1".
      if (length >= 0 || modified >= 0) {
        this.weakETag = "W/\"" + length + "-" + modified + "\"";
      }
    }
    return this.weakETag;
  }

  /**
   * Sets the etag if a strong entity tag need to be returned.
   *
   * @param etag The strong entity tag to set.
   */
  public void setETag(String etag) {
    this.strongETag = etag;
  }

  @Override
  public String toString() {
    // getETag here may compute and cache the weak tag as a side effect.
    return "[name=" + this.name + ", length" + this.contentLength + ", lastmodified"
        + this.lastModified + ", mime" + this.mimeType + ", etag" + getETag() + "]";
  }

}
