package com.obvavik.base.permission;

import com.obvavik.db.Database;

/**
 * Check for managing the accounts of other members.
 */
public final class ManageAccountCheck extends PermissionCheck {

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    // manageAccount is true only for administrators, as set in loadPermissions.
    return perm.getManageAccount();
  }

}
