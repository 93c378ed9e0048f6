/*
 * Decides whether the caller may see an XLink. Access is granted through any linked group that is
 * flagged 'p' or is among the caller's display groups, provided the link is accepted or the caller
 * may edit all XLinks. Failing that, an author-only link is shown to its author member or to a
 * matching external user.
 */
package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.util.Iterator;

import org.slf4j.LoggerFactory;

/**
 * Check for viewing XLink.
 */
public final class ViewXLinkCheck extends PermissionCheck {

  public ViewXLinkCheck(XLink xl) {
    super.xl = xl;
  }

  public ViewXLinkCheck(URI uri, XLink xl) {
    super.uri = uri;
    super.xl = xl;
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {

    Iterator<GroupForXLink> gfxi = xl.getGroupsForXLink();
    while (gfxi.hasNext()) {
      Group grp = gfxi.next().getGroup();
      boolean groupValid = grp.hasFlag('p')
                        || perm.getDisplayGroups().contains(grp.getName());
      if (groupValid && (xl.getAccepted() || perm.getEditAllXLinks()))
        return true;
    }

    // A link that is not author-only and failed the group test is denied.
    if (xl.getAuthorOnly()) {
      // An author-only XLink without a member is visible only to its external user.
      if (xl.getMember() == null)
        return perm.matchExternalUserId(xl.getExternalUserId());
      try {
        Long memberid = perm.getMemberId();
        Member mem = null;
        if (memberid != null) {
          mem = DatabaseQuery.getMemberById(db, memberid);
          // A logged-in ID with no member row is treated as a failure, then logged and denied.
          if (mem == null)
            throw new DatabaseException("Member not found with ID: " + memberid);
        }

        return ((mem != null && xl.getMember() == mem)
              || perm.matchExternalUserId(xl.getExternalUserId()));

      } catch (DatabaseException ex) {
        // After logging, control falls through to false.
        LoggerFactory.getLogger(ViewXLinkCheck.class).error("Unable to perform check", ex);
      }
    }

    return false;
  }

}
