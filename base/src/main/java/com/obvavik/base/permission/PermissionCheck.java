package com.obvavik.base.permission;

import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.GroupURIs;
import com.obvavik.db.util.Groups;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Standard set of classes for PermissionManager.check methods
 */
public abstract class PermissionCheck {
  protected @Nullable Group   grp       = null;
  protected @Nullable URI     uri       = null;
  protected @Nullable GroupURI guri     = null;
  protected @Nullable String  uriString = null;
  protected @Nullable Boolean isFolder  = null;

  protected boolean checkAllowed = true;
  protected boolean authenticated = false;
  protected boolean access = false;

  protected @Nullable XLink xl = null;

  /**
   * Reuses the cached state in perm only when every key below matches, the last load succeeded and
   * no re-authentication was requested; otherwise perm is reset and reloaded.
   */
  public final void getPermissions(Database db, Permissions perm) throws PermissionException {

    //see if the permissions matches what is cached
    String grpName = null;
    if (this.grp != null)
      grpName = this.grp.getName();

    Long uriid = null;
    Long guriid = null;
    if (this.uri != null) {
      uriid = this.uri.getId();
      // A URI takes precedence over a group URI; when both are set, guriid stays null.
      this.uriString = URIRule.getURIString(this.uri);
      this.isFolder = ("folder".equals(this.uri.getType()));
    } else if (this.guri != null) {
      guriid = this.guri.getId();
      this.uriString = GroupURIRule.getURIString(this.guri);
      // Group URI paths are truncated before comparison, so two group URIs with the same truncated
      // path share one cache key.
      this.uriString = GroupURIs.truncatePath(this.uriString);
      // A group URI is always treated as a folder.
      this.isFolder = Boolean.TRUE;
    }

    Long xlinkId = null;
    Set<String> xlinkGrpNames = null;
    if (this.xl != null) {
      xlinkId = xl.getId();
      // A set is used so the comparison ignores group order and duplicates.
      xlinkGrpNames = new HashSet<>(Groups.getGroupNames(XLinkRule.getGroups(this.xl)));
    }

    // Objects.equals treats two nulls as equal, so checks with no group, URI or XLink match a
    // cache built the same way.
    if (!Objects.equals(grpName, perm.getGroupName()) ||
        !Objects.equals(uriid, perm.getUriId()) ||
        !Objects.equals(guriid, perm.getGroupUriId()) ||
        !Objects.equals(this.uriString, perm.getUriString()) ||
        !Objects.equals(this.isFolder, perm.getIsFolder()) ||
        !Objects.equals(xlinkId, perm.getXLinkId()) ||
        !Objects.equals(xlinkGrpNames, perm.getXLinkGroupNames()) ||
        perm.getStatus() != Permissions.Status.SUCCESS ||
        perm.getAuthenticate()) {

      //make sure perm is reset
      perm.reset();

      //set token details
      perm.setGroupName(grpName);
      perm.setUriId(uriid);
      perm.setGroupUriId(guriid);
      perm.setUriString(this.uriString);
      perm.setIsFolder(this.isFolder);
      perm.setXLinkId(xlinkId);
      perm.setXLinkGroupNames(xlinkGrpNames);

      perm.loadPermissions(db);
    }

    // Set on every call, even when the cache was reused, because getAccessPermission reads it.
    this.authenticated = perm.isLoggedIn();
  }

  /**
   * Checks that the member is authorised for the check.
   *
   * @param db the database connection
   * @param perm the permissions
   *
   * @return true if the user is authorised for the check.
   */
  public abstract boolean hasAccess(Database db, Permissions perm);

  /**
   * @return an optional hint to return to the user agent in the error response
   */
  public @Nullable String getMessage() {
    // Null means there is no hint to send.
    return null;
  }

}
