package com.obvavik.base.security;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * An MFA authenticator is locked after repeated failed verifications, and unlocked by a success.
 */
public class AccountLockoutTest {

  @Test
  public void lockedAfterRepeatedFailuresAndUnlocked() {
    String id = "authenticator-test";
    for (int i = 1; i < AccountLockout.MAX_FAILURES; i++) {
      AccountLockout.badAuthenticator(id);
      assertFalse(AccountLockout.isAuthenticatorLocked(id));
    }
    AccountLockout.badAuthenticator(id);
    assertTrue(AccountLockout.isAuthenticatorLocked(id));
    assertFalse(AccountLockout.isAuthenticatorLocked("another"));
    assertFalse(AccountLockout.isAuthenticatorLocked(null));
    AccountLockout.unlockAuthenticator(id);
    assertFalse(AccountLockout.isAuthenticatorLocked(id));
  }

}
