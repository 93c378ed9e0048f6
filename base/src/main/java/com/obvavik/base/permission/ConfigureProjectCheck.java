package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;

import org.eclipse.jdt.annotation.Nullable;

/**
 * ConfigureProjectCheck.java
 * ---------------------
 * This class contains the logic to check if a user has access to configure a project.
 * Constructor only accepts a Group argument.
 */
public final class ConfigureProjectCheck extends PermissionCheck {

  // Constructors +
  public ConfigureProjectCheck(@Nullable Group group) {
    // The group is stored but not read by hasAccess.
    this.grp = group;
  }
  // Constructors -

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    // Depends only on the configure project flag.
    return perm.getConfigProject();
  }

}
