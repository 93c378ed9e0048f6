package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;

import org.eclipse.jdt.annotation.Nullable;

/**
 * DeleteGroupCheck.java
 * ---------------------
 * This class contains the logic to check if a user has access to delete a group.
 * Constructor requires a Group.
 */
public final class DeleteGroupCheck extends PermissionCheck {

  /**
   * Public constructor
   * @param grp Group (used to check external user/owner)
   */
  public DeleteGroupCheck(@Nullable Group grp) {
    // The group is stored but not read by hasAccess.
    this.grp = grp;
  }

  /**
   * Check, using the permissions for the selected task, if the user can do
   * so in the selected project.
   * 
   * @return <code>true</code> if allowed to do this task;
   *         <code>false</code> otherwise.
   */
  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    // Both flags are required; either one alone denies access.
    return perm.getDeleteAllXLinks() && perm.getDeleteURI();
  }

}
