package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.URI;

import org.eclipse.jdt.annotation.Nullable;

/**
 * EditURICheck.java
 * -------------------
 * This class contains the logic to check if a user has access to edit an uri.
 * Constructors require a URI and a Group to determine external users access.
 */
public final class EditURICheck extends PermissionCheck {

  // Constructors +
  public EditURICheck(@Nullable URI uri) {
    // Whichever constructor is used, hasAccess ignores the stored target.
    this.uri = uri;
  }

  /**
   * Public constructor
   * @param guri GroupURI object containing URI object.
   */
  public EditURICheck(@Nullable GroupURI guri) {
    this.guri = guri;
  }

  /**
   * Public constructor
   * @param grp Group the uri is in
   */
  public EditURICheck(@Nullable Group grp) {
    this.grp = grp;
  }

  /**
   * Public constructor
   * @param grp Group (used to check external user/owner)
   * @param uri URI object.
   */
  public EditURICheck(@Nullable Group grp, @Nullable URI uri) {
    this.grp = grp;
    this.uri = uri;
  }

  /**
   * Public constructor
   * @param grp Group (used to check external user/owner)
   * @param uri URI string.
   */
  public EditURICheck(@Nullable Group grp, @Nullable String uri) {
    this.grp = grp;
    this.uriString = uri;
  }
  // Constructors -

  /**
   * Check, using the permissions for the selected task, if the user can do
   * so in the selected project.
   * 
   * @return <code>true</code> if allowed to do this task;
   *         <code>false</code> otherwise.
   */
  @Override
  public boolean hasAccess(Database db, Permissions perm) {

    // Check that the permission URL/URI allows us
    return perm.getEditURI();
  }

}
