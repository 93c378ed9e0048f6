/*
 * Allows listing a group's members only when the permissions loaded for that group grant viewing
 * members.
 */
package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Check for viewing members of a specified group
 */
public final class ViewMembersCheck extends PermissionCheck {

  public ViewMembersCheck(@Nullable Group grp) {
    super.grp = grp;
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    // Assumes getPermissions has already loaded perm.
    return perm.getViewMembers();
  }

}
