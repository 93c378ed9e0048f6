package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.LoggerFactory;

/**
 * DeleteXLinkCheck.java
 * ---------------------
 * A very simple Permission check to find out if user can
 * delete a specific XLink.
 */
public final class DeleteXLinkCheck extends PermissionCheck {

  // Constructors +
  /**
   * Delete Link
   * @param uri URI of Link to Remove
   * @param xl Link to check
   */
  public DeleteXLinkCheck(@Nullable URI uri, @Nullable XLink xl) {
    // A null link is only reached when a member or external user could match, and then fails when
    // dereferenced.
    this.uri = uri;
    this.xl = xl;
  }
  // Constructors -

  @Override
  public boolean hasAccess(Database db, Permissions perm) {

    // Stays false on any lookup failure, so errors deny access.
    boolean access = false;
    try {

      // Get member for member id
      Long memberid = perm.getMemberId();
      Member mem = null;
      if (memberid != null) {
        mem = DatabaseQuery.getMemberById(db, memberid);
        // An ID with no matching member is an error and denies access.
        if (mem == null) throw new DatabaseException("Member not found with ID: " + memberid);
      }

      // Check full access to XLinks
      // if member is user, account is member
      // or externalUser is not null, then we check carefully...
      access = memberid != null && (perm.getDeleteAllXLinks() || perm.getDeleteXLinks()
          && (mem != null && this.xl.getMember() == mem ||
              perm.matchExternalUserId(this.xl.getExternalUserId())));
    } catch (final DatabaseException ex) {
      // Only logged; the check returns false.
      LoggerFactory.getLogger(DeleteXLinkCheck.class).error("Unable to perform check", ex);
    }

    return access;
  }

}
