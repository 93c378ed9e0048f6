package com.obvavik.base.generator;

/**
 * The status of a generator response, with the HTTP status code it is sent with.
 */
public enum GeneratorStatus {

  OK(200),

  CREATED(201),

  BAD_REQUEST(400),

  FORBIDDEN(403),

  NOT_FOUND(404),

  SERVER_ERROR(500),

  NOT_IMPLEMENTED(501),

  UNAVAILABLE(503);

  private final int code;

  GeneratorStatus(int code) {
    this.code = code;
  }

  /**
   * @return the HTTP status code
   */
  public int code() {
    return this.code;
  }

  /**
   * @return whether this status reports an error
   */
  public boolean isError() {
    // Every 4xx and 5xx code counts as an error, so only OK and CREATED do not.
    return this.code >= 400;
  }
}
