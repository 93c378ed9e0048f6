package com.obvavik.base.permission;

import com.obvavik.db.Database;

/**
 * Check that everybody passes, signed in or not.
 */
public final class NoCheck extends PermissionCheck {

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    // Passes even when permissions failed to load, since no flag is read.
    return true;
  }

}
