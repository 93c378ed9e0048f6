package com.obvavik.base.mfa.core;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The types of authenticators, the declaration order is the default list of supported types.
 */
public enum AuthenticatorType {

  /**
   * Time-based one-time passwords (RFC 6238) from an authenticator app.
   */
  TOTP("totp"),

  /**
   * Single-use backup codes.
   */
  RECOVERY("recovery"),

  /**
   * One-time code sent by email.
   */
  EMAIL_OTP("email-otp"),

  /**
   * One-time code sent by SMS.
   */
  SMS_OTP("sms-otp"),

  /**
   * A WebAuthn public key credential (security key, passkey).
   */
  WEBAUTHN("webauthn");

  /**
   * The ID stored with authenticators and in the <code>mfaSupport</code> setting.
   */
  private final String id;

  AuthenticatorType(String id) {
    this.id = id;
  }

  public String id() {
    return this.id;
  }

  /**
   * @return the type with this ID or null if there is none
   */
  public static @Nullable AuthenticatorType fromId(@Nullable String id) {
    // Exact, case-sensitive match on the ID. A null or unknown ID gives null.
    for (AuthenticatorType type : values()) {
      if (type.id.equals(id)) return type;
    }
    return null;
  }
}
