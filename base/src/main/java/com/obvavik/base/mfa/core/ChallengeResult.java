package com.obvavik.base.mfa.core;

/**
 * The outcome of verifying a challenge.
 */
public enum ChallengeResult {

  SUCCESS,

  /**
   * The response is wrong.
   */
  FAILURE,

  /**
   * The challenge is unknown, used, expired or not for this authenticator.
   */
  INVALID_CHALLENGE,

  /**
   * The authenticator is locked, so no response was checked.
   */
  LOCKED_OUT,

  ERROR;

  public boolean isSuccessful() {
    return this == SUCCESS;
  }
}
