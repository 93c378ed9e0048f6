package com.obvavik.base.mfa.core;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The outcome of issuing a challenge: the challenge when it is ready, none on error.
 */
public final class ChallengeRequest {

  /**
   * Shared instance, since error requests carry no challenge.
   */
  private static final ChallengeRequest ERROR = new ChallengeRequest(null);

  private final @Nullable Challenge challenge;

  private ChallengeRequest(@Nullable Challenge challenge) {
    this.challenge = challenge;
  }

  public static ChallengeRequest ready(Challenge challenge) {
    return new ChallengeRequest(challenge);
  }

  public static ChallengeRequest error() {
    return ERROR;
  }

  public boolean isSuccessful() {
    return this.challenge != null;
  }

  public @Nullable Challenge getChallenge() {
    return this.challenge;
  }
}
