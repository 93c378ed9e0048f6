package com.obvavik.base.permission;

import com.obvavik.base.rule.AdminRule;
import com.obvavik.db.Database;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jdt.annotation.Nullable;

/**
 * CreateProjectCheck.java
 * -----------------------
 * A permission model to check whether Permissions allow project creation.
 */
public final class CreateProjectCheck extends PermissionCheck {

  /** HttpServletRequest object */
  private @Nullable HttpServletRequest req = null;

  /**
   * Check for create project without a request
   */
  public CreateProjectCheck() {
  }

  /**
   * Constructor
   * @param req HttpServletRequest object
   */
  public CreateProjectCheck(HttpServletRequest req) {
    // With the no-argument constructor the license rule receives a null request.
    this.req = req;
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    // Check the license
    if (!AdminRule.checkLicense(db, perm, this.req)) return false;

    // Reached only after the license check passes.
    return perm.getCreateProject();
  }
}
