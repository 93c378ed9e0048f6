package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.LoggerFactory;

/**
 * ArchiveXLinkCheck.java
 * ----------------------
 * A very simple Permission check to find out if user can
 * archive a specific XLink.
 */
public final class ArchiveXLinkCheck extends PermissionCheck {

  // Constructors +
  /**
   * Archive Link for a given Group (used for ExternalUser or owner check)
   *
   * @param group Group of Link
   * @param uri   URI of Link
   * @param xlink Link to Check
   */
  public ArchiveXLinkCheck(@Nullable Group group, @Nullable URI uri, XLink xlink) {
    this.grp = group;
    this.uri = uri;
    this.xl = xlink;
  }

  /**
   * Archive Link
   * @param uri URI of Link to Remove
   * @param xlink Link to Check
   */
  public ArchiveXLinkCheck(@Nullable URI uri, XLink xlink) {
    this.uri = uri;
    this.xl = xlink;
  }
  // Constructors -

  @Override
  public boolean hasAccess(Database db, Permissions perm) {

    // Go for it if can archive all links
    if (perm.getArchiveAllXLinks()) return true;

    // Stays false if the member lookup fails, so errors deny access.
    boolean access = false;
    try {

      // Get member for member id
      final Long memberId = perm.getMemberId();
      Member mem = null;
      if (memberId != null) {
        mem = DatabaseQuery.getMemberById(db, memberId);
        // An ID with no matching member is treated as an error and denies access.
        if (mem == null)
          throw new DatabaseException("Member not found with ID: " + memberId);
      }

      // Check archive xlinks
      access = perm.getArchiveXLinks() || this.xl.getAuthorOnly()
              // or any link with status documentation draft is already a draft
              || "Documentation-Draft".equals(this.xl.getStatus())
                      && this.xl.getContentRole().startsWith("Documentation");

      // Check the member or the external user have full remove permission
      access = access && (mem != null && this.xl.getMember() == mem ||
              perm.matchExternalUserId(this.xl.getExternalUserId()));

    } catch (final DatabaseException ex) {
      // The error is only logged; the check then returns false.
      LoggerFactory.getLogger(ArchiveXLinkCheck.class).error("Unable to perform check", ex);
    }
    return access;
  }

}
