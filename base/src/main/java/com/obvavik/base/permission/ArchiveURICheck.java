package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import org.eclipse.jdt.annotation.Nullable;

/**
 * ArchiveURICheck.java
 * -------------------
 * This class contains the logic to check if a user has access to archive URIs in the group provided.
 * Constructors require a URI and a Group to determine external users access.
 */
public final class ArchiveURICheck extends PermissionCheck {

  /**
   * Public constructor
   * @param uri URI object.
   * @param grp Group (used to check external user/owner)
   */
  public ArchiveURICheck(@Nullable URI uri, @Nullable Group grp) {
    // URI and group are stored but access depends only on the archive URI flag.
    this.uri = uri;
    this.grp = grp;
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    // Same result for any URI or group passed in.
    return perm.getArchiveURI();
  }

}
