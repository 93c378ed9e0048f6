package com.obvavik.base.mfa.core;

import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Member;

/**
 * Creates a challenge for an authenticator, sends it if needed and registers it with the
 * {@link ChallengeManager}.
 */
@FunctionalInterface
public interface ChallengeIssuer {

  /**
   * A failed send should throw. MFA.createChallenge turns any exception into an error request.
   */
  ChallengeRequest issueChallenge(Authenticator authenticator, Member member) throws Exception;

}
