package com.obvavik.base.permission;

import com.obvavik.base.rule.AdminRule;
import com.obvavik.db.Database;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

/**
 * AdminDatabaseCheck.java
 * -----------------------
 * A very simple Permission check to find out if user can
 * administer the database (ie. create and edit all users)
 */
public final class AdminDatabaseCheck extends PermissionCheck {

 /** HttpServletRequest object */
  private final HttpServletRequest req;

  // Constructors +

  /**
   * Simple constructor
   * @param req HttpServletRequest
   */
  public AdminDatabaseCheck(HttpServletRequest req) {
    // A null request fails here at construction rather than later in hasAccess.
    this.req = Objects.requireNonNull(req);
  }
  // Constructors -

  /**
   * Check access
   */
  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    // Check the server name is valid
    if (!AdminRule.checkServerName(this.req))
      return false;

    // Reached only when the request's server name passes the admin rule.
    return perm.getAdminDatabase();
  }

}
