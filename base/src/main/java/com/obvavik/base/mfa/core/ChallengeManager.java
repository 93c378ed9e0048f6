package com.obvavik.base.mfa.core;

import com.obvavik.db.model.Authenticator;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Keeps the live challenges in memory; a challenge is removed once it verifies or expires.
 */
public final class ChallengeManager {

  private static final ChallengeManager SINGLETON = new ChallengeManager();

  /**
   * How long a challenge lasts, as long as the challenge session.
   */
  private static final long MAX_AGE_SECONDS = 600;

  /**
   * Challenges by ID.
   */
  private final Map<String, Challenge> challenges = new HashMap<>();

  private static final SecureRandom RANDOM = new SecureRandom();

  private ChallengeManager() {
  }

  public static ChallengeManager singleton() {
    return SINGLETON;
  }

  /**
   * Creates and registers a new challenge for the authenticator.
   *
   * @param expected the code the member must send back, null if checked otherwise
   */
  public synchronized Challenge issue(Authenticator authenticator, @Nullable String expected) {
    // Expired challenges are purged on each issue, so abandoned ones do not accumulate in the map.
    this.challenges.values().removeIf(Challenge::hasExpired);
    Challenge challenge = new Challenge(authenticator.getPublicId(), expected, MAX_AGE_SECONDS);
    this.challenges.put(challenge.getId(), challenge);
    return challenge;
  }

  /**
   * @return a random code of six digits to send to the member
   */
  public static String newCode() {
    // The format keeps leading zeros, so 42 becomes "000042" and the range is 000000 to 999999.
    return String.format("%06d", RANDOM.nextInt(1_000_000));
  }

  /**
   * @return a live challenge of this authenticator or null
   */
  public synchronized @Nullable Challenge getCurrentForAuthenticator(String authenticatorPublicId) {
    // Returns the first live match found, in HashMap order.
    for (Challenge c : this.challenges.values()) {
      if (!c.hasExpired() && c.getAuthenticatorId().equals(authenticatorPublicId)) return c;
    }
    return null;
  }

  /**
   * Verifies a response: the challenge must be live and for this authenticator, and is used up
   * when the check passes, so that it never verifies twice.
   *
   * @param check whether the response is right for the challenge
   */
  public synchronized ChallengeResult verify(String challengeId, Authenticator authenticator, Predicate<Challenge> check) {
    Challenge challenge = this.challenges.get(challengeId);
    // A known ID issued for another authenticator is refused.
    if (challenge == null || !challenge.getAuthenticatorId().equals(authenticator.getPublicId())) {
      return ChallengeResult.INVALID_CHALLENGE;
    }
    if (challenge.hasExpired()) {
      this.challenges.remove(challengeId);
      return ChallengeResult.INVALID_CHALLENGE;
    }
    // A wrong response leaves the challenge live for retries until it expires. Only a success
    // removes it.
    if (!check.test(challenge)) return ChallengeResult.FAILURE;
    this.challenges.remove(challengeId);
    return ChallengeResult.SUCCESS;
  }

  /**
   * Verifies a response against the code expected by the challenge.
   */
  public ChallengeResult verifyCode(String challengeId, Authenticator authenticator, @Nullable String response) {
    // A challenge with no expected code never matches here.
    return verify(challengeId, authenticator, challenge -> {
      String expected = challenge.getExpected();
      return expected != null && expected.equals(response);
    });
  }
}
