/*
 * Allows viewing a URI, a group URI or a raw URI string when the loaded permissions grant URI
 * viewing.
 */
package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.URI;

/**
 * Check for viewing URIs.
 */
public final class ViewURICheck extends PermissionCheck {

  public ViewURICheck(URI uri) {
    super.uri = uri;
  }

  public ViewURICheck(Group group, URI uri) {
    super.grp = group;
    super.uri = uri;
  }

  public ViewURICheck(GroupURI guri) {
    super.guri = guri;
  }

  /**
   * With only a string, getPermissions keeps this uriString and leaves isFolder null, because
   * neither uri nor guri is set.
   */
  public ViewURICheck(String uristring) {
    super.uriString = uristring;
  }

  public ViewURICheck(Group group, String uristring) {
    super.grp = group;
    super.uriString = uristring;
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    return perm.getViewURI();
  }

}
