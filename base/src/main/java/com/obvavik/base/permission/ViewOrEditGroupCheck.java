/*
 * Allows access to a group when the loaded permissions grant either viewing or editing it.
 */
package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Checking view or edit group
 */
public final class ViewOrEditGroupCheck extends PermissionCheck {

  public ViewOrEditGroupCheck(@Nullable Group group) {
    super.grp = group;
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    // Edit rights alone are enough, even without view rights.
    return perm.getViewGroup() || perm.getEditGroup();
  }

}
