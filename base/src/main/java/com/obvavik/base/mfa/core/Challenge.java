package com.obvavik.base.mfa.core;

import com.obvavik.common.oauth.Passwords;
import com.obvavik.common.util.BinaryFormat;

import org.eclipse.jdt.annotation.Nullable;

/**
 * An outstanding challenge for an authenticator.
 *
 * <p>Its ID is random (base64url) and may be used as the challenge value itself (WebAuthn).
 */
public final class Challenge {

  private final String id;

  /**
   * The public ID of the authenticator.
   */
  private final String authenticatorId;

  /**
   * The expected response for codes sent to the member, or null.
   */
  private final @Nullable String expected;

  /**
   * When it expires (epoch milliseconds).
   */
  private final long expires;

  /**
   * Package-private, so challenges are created in this package through ChallengeManager.issue.
   */
  Challenge(String authenticatorId, @Nullable String expected, long maxAgeSeconds) {
    this.id = Passwords.randomBytes(32, BinaryFormat.BASE_64_URL);
    this.authenticatorId = authenticatorId;
    this.expected = expected;
    // For example, maxAgeSeconds = 600 expires 600,000 ms after creation.
    this.expires = System.currentTimeMillis() + maxAgeSeconds * 1000;
  }

  public String getId() {
    return this.id;
  }

  String getAuthenticatorId() {
    return this.authenticatorId;
  }

  @Nullable String getExpected() {
    return this.expected;
  }

  boolean hasExpired() {
    // The challenge counts as expired from the expiry millisecond itself.
    return System.currentTimeMillis() >= this.expires;
  }
}
