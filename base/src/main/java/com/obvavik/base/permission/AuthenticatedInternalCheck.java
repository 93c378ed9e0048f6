package com.obvavik.base.permission;

import com.obvavik.db.Database;

/**
 * Check that the user is signed in as a member of this server: a member known by ID or by the
 * session, not one who is only presenting an OAuth access token.
 */
public final class AuthenticatedInternalCheck extends PermissionCheck {

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    // A member resolved from an OAuth token is logged in but still refused here.
    return perm.isLoggedIn() && !perm.isTokenAuthenticated();
  }

}
