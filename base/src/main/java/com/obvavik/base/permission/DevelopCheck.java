package com.obvavik.base.permission;

import com.obvavik.db.Database;

/**
 * Check for development features, reserved to system administrators.
 */
public final class DevelopCheck extends PermissionCheck {

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    // adminSystem is true only for administrators, as set in loadPermissions.
    return perm.getAdminSystem();
  }

}
