package com.obvavik.layout.ui;

/**
 * The result of loading the shared request context, with the HTTP status the servlet answers.
 */
public enum LayoutContextStatus {

  /** The context is loaded and the page may be served. */
  OK(200, "OK"),

  /** The page is elsewhere (request attribute {@code com.obvavik.layout.ui.REDIRECT_PATH}). */
  REDIRECT(302, "Found"),

  /** No service, group, project, member or URI matches the request. */
  NOT_FOUND(404, "Not found"),

  /** The user must sign in. */
  UNAUTHORIZED(401, "You must be logged in to access this resource"),

  /** The user is signed in but may not access the page. */
  FORBIDDEN(403, "You are not allowed to access this resource"),

  /** The user's organization does not allow them to sign in. */
  FORBIDDEN_BY_ORGANIZATION(403, "Your organization does not allow you to access this resource"),

  /** The license does not cover the page. */
  PAYMENT_REQUIRED(402, "A valid license is required to access this resource"),

  /** The UI services could not be loaded. */
  BERLIOZ_ERROR(500, "Unable to load the UI services");

  /**
   * FORBIDDEN and FORBIDDEN_BY_ORGANIZATION share 403, so only the constant or its message tells
   * them apart.
   */
  private final int httpCode;

  private final String message;

  LayoutContextStatus(int httpCode, String message) {
    this.httpCode = httpCode;
    this.message = message;
  }

  /**
   * @return {@code true} only for {@link #OK}
   */
  public boolean isOK() {
    // Every other constant, REDIRECT included, counts as not OK.
    return this == OK;
  }

  /**
   * @return The HTTP status code to answer
   */
  public int getHttpCode() {
    return this.httpCode;
  }

  /**
   * @return The message sent with the HTTP error
   */
  public String getMessage() {
    return this.message;
  }

}
