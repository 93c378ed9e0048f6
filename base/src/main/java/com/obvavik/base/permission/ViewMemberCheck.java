package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Member;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Check for viewing a specified member
 */
public final class ViewMemberCheck extends PermissionCheck {

  /**
   * The member to be viewed
   */
  private final @Nullable Member member;

  /**
   * Another check for the logged in member to be checked against
   */
  final @Nullable PermissionCheck check;

  /**
   * Checking view a specified member
   * @param member the member
   */
  public ViewMemberCheck(@Nullable Member member) {
    this(member, null);
  }

  /**
   * Checking view a specified member
   * @param member the member
   * @param check  the check for another member to be check against
   */
  public ViewMemberCheck(@Nullable Member member, @Nullable PermissionCheck check) {
    // The inner check's keys are copied so that getPermissions loads permissions for the same
    // resource the inner check needs.
    this.member = member;

    this.check = check;
    if (this.check != null) {
      super.grp = this.check.grp;
      super.guri = this.check.guri;
      super.uri = this.check.uri;
      super.isFolder = this.check.isFolder;
      super.uriString = this.check.uriString;
      super.xl = this.check.xl;
    }
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    // Only the member themselves, a system administrator or an account manager may pass; the inner
    // check is then also required.
    if ((perm.getMemberId() != null && this.member != null && perm.getMemberId().equals(this.member.getId()))
     || perm.getAdminSystem() || perm.getManageAccount()) {
      if (this.check == null)
        return true;
      boolean access = check.hasAccess(db, perm);
      // The inner check's state is set here because PermissionManager updates only this wrapper,
      // and getAccessPermission reads the inner one.
      check.access = access;
      check.authenticated = perm.isLoggedIn();
      return access;
    }

    return false;
  }

}
