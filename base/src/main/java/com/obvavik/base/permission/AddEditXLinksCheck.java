package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import org.eclipse.jdt.annotation.Nullable;

/**
 * AddEditXLinksCheck.java
 * -----------------------
 * A permission model to check whether the Permissions allow link creation, and the associated allowance to change the
 * link's document and / or its metadata.
 */
public final class AddEditXLinksCheck extends PermissionCheck {

  /** Used to check whether the workflow allows approver only names */
  private boolean approver = false;

  // Constructors +
  /**
   * Permission to create a <b>first</b> version in the destination group with this URI
   * @param group The group to create the URI in
   * @param uri The uri to create
   */
  public AddEditXLinksCheck(@Nullable Group group, @Nullable URI uri) {
    this.grp = group;
    this.uri = uri;
  }

  /**
   * Permission to create a <b>first</b> version in the destination group with this URI
   * @param group The group to create the URI in
   * @param uri The uri to create
   * @param approver Used to check whether the workflow allows approver only names
   */
  public AddEditXLinksCheck(@Nullable Group group, @Nullable URI uri, boolean approver) {
    this.grp = group;
    this.uri = uri;
    this.approver = approver;
  }
  // Constructors -

  /**
   * Check access
   */
  @Override
  public boolean hasAccess(Database db, Permissions perm) {

    // Link creation needs the add/edit flag whatever the approver setting.
    if (!perm.getAddEditXLinks()) return false;

    // With approver set, the user must also be able to approve all links; without it this flag is
    // ignored.
    if (this.approver && !perm.getApproveAllXLinks()) return false;

    return true;
  }

}
