package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Determines whether a new version can be created of a document.
 * 
 */
public final class AddVersionCheck extends PermissionCheck {

  /**
   * Public constructor.
   * 
   * @param group
   *          destination group
   * @param uri
   *          the document URI
   */
  public AddVersionCheck(@Nullable Group group, @Nullable URI uri) {
    this.grp = group;
    this.uri = uri;
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    // A missing URI always denies access, which also guards the getExternal calls below.
    if (this.uri == null)
      return false;
    // External URIs need the edit-all-URLs flag, internal ones the edit-URI flag.
    return !this.uri.getExternal() && perm.getEditURI() || this.uri.getExternal() && perm.getEditAllURLs();
  }
}
