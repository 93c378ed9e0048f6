package com.obvavik.base.mfa.core;

import com.obvavik.db.model.Authenticator;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Checks the response to a challenge; a challenge that verifies is used up.
 */
@FunctionalInterface
public interface ChallengeVerifier {

  /**
   * @param response the code or credential sent by the member
   */
  ChallengeResult verifyChallenge(Authenticator authenticator, String challengeId, @Nullable String response) throws Exception;

}
