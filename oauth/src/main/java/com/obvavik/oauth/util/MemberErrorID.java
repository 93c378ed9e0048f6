package com.obvavik.oauth.util;

import com.obvavik.base.generator.ErrorID;

/**
 * Error IDs of the member lookups of the OAuth services (range 200-299).
 */
public enum MemberErrorID implements ErrorID {

  /** The member named by the request (or the member of the request) could not be found. */
  MEMBER_NOT_FOUND(201);

  /**
   * Every ID of this enum stays within 200-299, the range of the member lookups.
   */
  private final int id;

  MemberErrorID(int id) {
    this.id = id;
  }

  @Override
  public int id() {
    return this.id;
  }

}
