// Stand-in for the maker's Berlioz web framework (org.obvavik.berlioz): only what this project calls.
package org.obvavik.berlioz.content;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The HTTP status of a content request.
 */
public enum ContentStatus {

  OK(200),
  CREATED(201),
  ACCEPTED(202),
  NO_CONTENT(204),
  MOVED_PERMANENTLY(301),
  FOUND(302),
  SEE_OTHER(303),
  NOT_MODIFIED(304),
  TEMPORARY_REDIRECT(307),
  PERMANENT_REDIRECT(308),
  BAD_REQUEST(400),
  UNAUTHORIZED(401),
  FORBIDDEN(403),
  NOT_FOUND(404),
  METHOD_NOT_ALLOWED(405),
  NOT_ACCEPTABLE(406),
  CONFLICT(409),
  GONE(410),
  PRECONDITION_FAILED(412),
  UNSUPPORTED_MEDIA_TYPE(415),
  INTERNAL_SERVER_ERROR(500),
  NOT_IMPLEMENTED(501),
  BAD_GATEWAY(502),
  SERVICE_UNAVAILABLE(503);

  private final int code;

  ContentStatus(int code) {
    this.code = code;
  }

  /**
   * @return The HTTP status code
   */
  public int code() {
    return this.code;
  }

  /**
   * @param httpCode An HTTP status code
   * @return The status for that code or {@code null} if none is defined for it
   */
  public static @Nullable ContentStatus forCode(int httpCode) {
    for (ContentStatus status : values()) {
      if (status.code == httpCode) return status;
    }
    return null;
  }

}
