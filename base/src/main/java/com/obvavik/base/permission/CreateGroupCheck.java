package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A permission used to determined if the user can create groups associated with a project.
 * 
 */
public final class CreateGroupCheck extends PermissionCheck {

  /**
   * Public constructor accepting a project.
   * 
   * @param project the project to create the group in
   */
  public CreateGroupCheck(@Nullable Group project) {
    // The project is stored but not read by hasAccess.
    this.grp = project;
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    // as a general rule if EditXlinks then the permissions allows CreateGroup
    return perm.getEditXLinks();
  }
}
