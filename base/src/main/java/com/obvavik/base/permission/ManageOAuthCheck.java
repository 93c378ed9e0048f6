package com.obvavik.base.permission;

import com.obvavik.base.rule.AdminRule;
import com.obvavik.db.Database;

import javax.servlet.http.HttpServletRequest;

/**
 * Checks OAuth management access after the license rule for this request.
 */
public final class ManageOAuthCheck extends PermissionCheck {

  /** HttpServletRequest object */
  private final HttpServletRequest req;

  /**
   * Check for manage oauth and oauth client permission
   * @param req HttpServletRequest object
   */
  public ManageOAuthCheck(HttpServletRequest req) {
    this.req = req;
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    // Check the license
    if (!AdminRule.checkLicense(db, perm, this.req))
      return false;
    // Reached only when the license check passes.
    return perm.getManageOAuth();
  }
}
