package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.URIs;

import org.eclipse.jdt.annotation.Nullable;

/**
 * DeleteURICheck.java
 * -------------------
 * This class contains the logic to check if a user has access to delete an uri.
 * Constructors require a URI and a Group to determine external users access.
 */
public final class DeleteURICheck extends PermissionCheck {

  /**
   * Public constructor
   * @param uri URI object.
   */
  public DeleteURICheck(@Nullable URI uri) {
    // With a null URI, access depends on what URIs.isExternal returns for null.
    this.uri = uri;
  }

  /**
   * Public constructor
   * @param uri URI object.
   * @param grp Group (used to check external user/owner)
   */
  public DeleteURICheck(@Nullable Group grp, @Nullable URI uri) {
    this.grp = grp;
    this.uri = uri;
  }

  /**
   * Check, using the permissions for the selected task, if the user can do
   * so in the selected project.
   * @return <code>true</code> if allowed to do this task;
   *         <code>false</code> otherwise.
   */
  @Override
  public boolean hasAccess(Database db, Permissions perm) {

    // Check that the permission URL/URI allows us
    if (URIs.isExternal(this.uri) && !perm.getEditAllURLs())
      return false;

    // Return result
    return perm.getDeleteURI();
  }
}
