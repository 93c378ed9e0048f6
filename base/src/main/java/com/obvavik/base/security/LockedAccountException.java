package com.obvavik.base.security;

/**
 * Thrown when an account is locked after too many failed sign-in attempts.
 */
public final class LockedAccountException extends Exception {

  /**
   * Exceptions are serializable, and this fixed ID keeps the serialized form stable.
   */
  private static final long serialVersionUID = 1L;

  public LockedAccountException(String message) {
    super(message);
  }

}
