package com.obvavik.base.permission;

/**
 * Thrown when the permissions of a member cannot be loaded, for example when the database fails.
 */
public final class PermissionException extends Exception {

  /**
   * Fixed serial version; change it only when the serialized form changes.
   */
  private static final long serialVersionUID = 1L;

  public PermissionException(String message) {
    super(message);
  }

  public PermissionException(String message, Throwable cause) {
    super(message, cause);
  }

}
