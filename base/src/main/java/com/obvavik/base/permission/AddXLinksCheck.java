package com.obvavik.base.permission;

import com.obvavik.base.rule.GroupRule;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import org.eclipse.jdt.annotation.Nullable;

/**
 * AddXLinksCheck.java
 * -------------------
 * A very simple Permission check to find out if user can add links to
 * group.
 */
public final class AddXLinksCheck extends PermissionCheck {

  /** group names */
  private @Nullable String groupNames = null;

  // Constructors +

  /**
   * Simple constructor
   * @param grp The group in which an uri is supposed to be in
   */
  public AddXLinksCheck(@Nullable Group grp) {
    this.grp = grp;
  }

  /**
   * Simple constructor
   * @param uri The uri to add
   * @param groupnames The group names of the group in which the uri is supposed to be in
   */
  public AddXLinksCheck(@Nullable URI uri, @Nullable String groupnames) {
    this.uri = uri;
    this.groupNames = groupnames;
  }

  /**
   * Simple constructor
   * @param uristring The string of the uri to add
   * @param groupnames The group names of group in which this uri is supposed to be in
   */
  public AddXLinksCheck(String uristring, String groupnames) {
    this.uriString = uristring;
    this.groupNames = groupnames;
  }
  // Constructors -

  /**
   *  1-Check personal XLink permission
   *  a- Positive: Group name requested is personal. User can view their own personal files.
   *      <b>Return ViewURI.</b>
   *  b- Negative: Go to next step
   *  2-Check simple XLink permission (i.e. AddXLinks)
   *      <b>Return AddXLinks.</b>
   */
  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    // Without a member ID the personal group shortcut is skipped and only the add flag counts.
    Long memberId = perm.getMemberId();

    // Group name exists and it matches the member's personal group
    if (this.groupNames != null && !this.groupNames.contains(",") && memberId != null &&
        this.groupNames.trim().equalsIgnoreCase(GroupRule.getMemberPersonalGroupName(memberId)))
      // Return view uri
      return perm.getViewURI();

    // Applies to any group list with a comma, since several groups never match the personal group.
    return perm.getAddXLinks();

  }

}
