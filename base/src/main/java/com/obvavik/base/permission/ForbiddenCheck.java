/*
 * Denies access to everyone, whatever the member, permissions or database.
 */
package com.obvavik.base.permission;

import com.obvavik.db.Database;

/**
 * Check that nobody passes.
 */
public final class ForbiddenCheck extends PermissionCheck {

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    // Ignores both arguments.
    return false;
  }

}
