package com.obvavik.base.permission;

import com.obvavik.db.Database;
import com.obvavik.db.model.Member;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Check for viewing OAuth details of a specified member
 */
public final class ViewOAuthMemberCheck extends PermissionCheck {

  /**
   * The member to be viewed
   */
  private final @Nullable Member member;

  /**
   * Checking view a specified member
   * @param member the member
   */
  public ViewOAuthMemberCheck(@Nullable Member member) {
    this.member = member;
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    final Long memberId = perm.getMemberId();
    // Members may always view their own OAuth details; otherwise the manage-OAuth permission is
    // required.
    if (this.member != null && memberId != null && memberId.equals(this.member.getId()))
      return true;
    else
      return perm.getManageOAuth();
  }

}
