package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import org.slf4j.LoggerFactory;

/**
 * EditXLinkCheck.java
 * -------------------
 * This class provides the logic to check if a user can edit
 * a Link (doesn't check if the user can change the document
 * itself.)
 */
public final class EditXLinkCheck extends PermissionCheck {

  /* You cannot change by default the member of an xlink */
  private boolean changeAuthor = false;

  /** You cannot change by default the api creation property of an link */
  private boolean changeCreated = false;

  // Constructors +
  /**
   * Edits Link
   * @param uri URI of Link to Edit
   * @param xl Link to check
   */
  public EditXLinkCheck(URI uri, XLink xl) {
    // Only the link is read by hasAccess; the URI is stored for the parent class.
    this.uri = uri;
    this.xl = xl;
  }

  /**
   * Edits Link
   * @param uri URI of Link to Edit
   * @param xl Link to check
   */
  public EditXLinkCheck(String uri, XLink xl) {
    this.uriString = uri;
    this.xl = xl;
  }
  // Constructors -

  // Setters +
  /**
   * Set whether we want to check whether you can update the member
   * of the link
   * @param changeAuthor whether the member of the link is changed
   */
  public void setChangeAuthor(boolean changeAuthor) {
    // When true, editing is refused unless the link has no member and is author-only.
    this.changeAuthor = changeAuthor;
  }

  /**
   * Set whether we want to check whether you can update the 'Created By'
   * of the link
   * @param changeCreated whether the 'Created By' of the link is changed
   */
  public void setChangeCreated(boolean changeCreated) {
    // When true, editing is always refused unless the user can edit all links.
    this.changeCreated = changeCreated;
  }
  // Setters -

  @Override
  public boolean hasAccess(Database db, Permissions perm) {

    // Admin, go for it
    if (perm.getEditAllXLinks()) return true;

    // null XLink is invalid
    assert this.xl != null;

    // We need the user to have changeAuthor flag and the user is changing the author
    // If the user doesn't have the changeAuthor flag, we need to check some things:
    // 1. The author is null and the edited only is true
    if (this.changeCreated || this.changeAuthor && (this.xl.getMember() != null || !this.xl.getAuthorOnly())) return false;

    // Stays false on lookup failure, so errors deny access.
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

      // The author-only flag lets the link's own member or external user edit without the edit
      // flag.
      access = perm.getEditXLinks() || this.xl.getAuthorOnly();

      // Check the member or the external user
      access = access && (mem != null && mem.equals(this.xl.getMember()) ||
          perm.matchExternalUserId(this.xl.getExternalUserId()));

    } catch (final DatabaseException ex) {
      // Only logged; the check returns false.
      LoggerFactory.getLogger(EditXLinkCheck.class).error("Unable to perform check", ex);
    }

    return access;
  }

}
