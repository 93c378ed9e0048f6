/*
 * Allows viewing a group only when the permissions loaded for that group grant view rights.
 */
package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Check for viewing a specified group
 */
public final class ViewGroupCheck extends PermissionCheck {

  /**
   * A null group is accepted and is cached as a null group name.
   */
  public ViewGroupCheck(@Nullable Group group) {
    super.grp = group;
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    return perm.getViewGroup();
  }

}
