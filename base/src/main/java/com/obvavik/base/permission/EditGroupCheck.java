package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;

import org.eclipse.jdt.annotation.Nullable;

/**
 * EditGroupCheck.java
 * --------------------
 * This class contains the logic to check if a user has access to edit a group.
 * Constructor only accepts a Group argument.
 */
public final class EditGroupCheck extends PermissionCheck {

  /**
   * Constructor meant to receive a Group argument.
   * @param group Group object
   */
  public EditGroupCheck(@Nullable Group group) {
    // The group is stored but not read by hasAccess.
    this.grp = group;
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    // Depends only on the edit group flag.
    return perm.getEditGroup();
  }

}
