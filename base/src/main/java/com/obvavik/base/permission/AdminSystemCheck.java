package com.obvavik.base.permission;

import com.obvavik.base.rule.AdminRule;
import com.obvavik.db.Database;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jdt.annotation.Nullable;

/**
 * AdminSystemCheck.java
 * ---------------------
 * A very simple Permission check to find out if user can
 * administer the system (license, server names and ips)
 */
public final class AdminSystemCheck extends PermissionCheck {

  /** HttpServletRequest object */
  private final @Nullable HttpServletRequest req;

  // Constructors +
  /**
   * Simple constructor without a request.
   */
  public AdminSystemCheck() {
    // Without a request the license rule gets null for it.
    this.req = null;
  }

  /**
   * Simple constructor
   * @param req HttpServletRequest
   */
  public AdminSystemCheck(HttpServletRequest req) {
    this.req = req;
  }

  /**
   * Simple constructor without a request.
   * @param checkAllowed Whether the check is needed or already taken care of somewhere else
   */
  public AdminSystemCheck(boolean checkAllowed) {
    this.req = null;
    // checkAllowed is kept on the parent class; hasAccess here does not read it.
    this.checkAllowed = checkAllowed;
  }
  // Constructors -

  @Override
  public boolean hasAccess(Database db, Permissions perm) {

    // We need to check the license, servername and ip
    if (!AdminRule.checkLicense(db, perm, this.req)) return false;

    // Then we check the permission flag
    return perm.getAdminSystem();
  }
}
