package com.obvavik.base.security;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Counts failed verifications (of an MFA authenticator, or of an account's password) and locks
 * after too many.
 *
 * <p>After {@value #MAX_FAILURES} failures in a row, the authenticator or account is locked for
 * {@value #LOCK_MINUTES} minutes; a success unlocks it and clears the count.
 */
public final class AccountLockout {

  /**
   * The number of failures in a row that locks.
   */
  static final int MAX_FAILURES = 5;

  /**
   * How long a lock lasts.
   */
  static final long LOCK_MINUTES = 15;

  /**
   * Shared by all threads. An entry leaves the map only through unlock; an expired lock stays in
   * it.
   */
  private static final Map<String, Failures> FAILURES = new ConcurrentHashMap<>();

  /**
   * Only static methods.
   */
  private AccountLockout() {
  }

  /**
   * @param authenticatorId the public ID of an MFA authenticator
   *
   * @return whether it is locked (never for no ID)
   */
  public static boolean isAuthenticatorLocked(@Nullable String authenticatorId) {
    // The prefix keeps authenticator keys apart from other keys in the same map.
    return authenticatorId != null && isLocked("authenticator:"+authenticatorId);
  }

  /**
   * Records a failed verification of the authenticator.
   *
   * @param authenticatorId the public ID of an MFA authenticator
   */
  public static void badAuthenticator(@Nullable String authenticatorId) {
    if (authenticatorId != null) failed("authenticator:"+authenticatorId);
  }

  /**
   * Unlocks the authenticator and clears its failures.
   *
   * @param authenticatorId the public ID of an MFA authenticator
   */
  public static void unlockAuthenticator(@Nullable String authenticatorId) {
    if (authenticatorId != null) unlock("authenticator:"+authenticatorId);
  }

  static boolean isLocked(String key) {
    Failures failures = FAILURES.get(key);
    // A lock ends by time alone; the count is not consulted here.
    return failures != null && failures.lockedUntil > System.currentTimeMillis();
  }

  static void failed(String key) {
    // compute runs atomically per key, so failures arriving at the same time are all counted.
    FAILURES.compute(key, (k, failures) -> {
      Failures f = failures != null ? failures : new Failures();
      f.count++;
      if (f.count >= MAX_FAILURES) {
        // The 5th failure locks until now + 15 × 60,000 ms = 900,000 ms. The count then restarts,
        // so failures during the lock still count, and another 5 push the lock further out.
        f.lockedUntil = System.currentTimeMillis() + LOCK_MINUTES * 60_000L;
        f.count = 0;
      }
      return f;
    });
  }

  static void unlock(String key) {
    // Clears both the count and any lock.
    FAILURES.remove(key);
  }

  /**
   * The failures in a row and the end of the lock, if any.
   */
  private static final class Failures {

    private int count = 0;

    private long lockedUntil = 0;
  }

}
