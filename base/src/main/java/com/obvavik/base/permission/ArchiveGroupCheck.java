package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;

import org.eclipse.jdt.annotation.Nullable;

/**
 * ArchiveGroupCheck.java
 * -----------------
 * This class contains the logic to check if a user has permission to archive a group.
 * Constructor requires a Group argument.
 */
public final class ArchiveGroupCheck extends PermissionCheck {

  // Constructors +
  public ArchiveGroupCheck(@Nullable Group group) {
    // The group is stored but the check depends only on the permission flag.
    this.grp = group;
  }
  // Constructors -

  @Override
  public boolean hasAccess(Database db, Permissions perm) {

    // Possess archive group permission
    return perm.getArchiveGroup();
  }

}
