/*
 * Decides whether the caller may see another member's groups. The member themself, a system
 * administrator or an account manager is allowed. Otherwise the caller's managed group names are
 * looked up one by one, and access is granted on the first group in which the viewed member has
 * normal membership. Any failed query is logged and access is denied.
 */
package com.obvavik.base.permission;

import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberForGroupStatus;

import java.util.Collection;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.LoggerFactory;

/**
 * Check for viewing a specified member's groups
 */
public final class ViewMemberGroupsCheck extends PermissionCheck {

  /**
   * The member to be viewed
   */
  private final @Nullable Member member;

  /**
   * Checking view a specified member's groups
   * @param member the member
   */
  public ViewMemberGroupsCheck(@Nullable Member member) {
    this.member = member;
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    // Null when nobody is logged in, so the self-view branch is skipped.
    final Long memberId = perm.getMemberId();
    if (memberId != null && this.member != null && memberId.equals(this.member.getId())) {
      return true;
    } else if (perm.getAdminSystem() || perm.getManageAccount()) {
      return true;
    } else {

      // get the groups the current user manages
      Collection<String> mgroupnames = MemberRule.getManagerGroupnames(perm.getUserDetails());
      // An empty collection of managed groups falls straight through to false.
      for (String groupname : mgroupnames) {
        Group gp;
        try {
          gp = DatabaseQuery.getGroupByName(db, groupname);
        } catch (QueryFailedException ex) {
          LoggerFactory.getLogger(ViewMemberGroupsCheck.class).error("Unable to perform check", ex);
          return false;
        }

        // A name with no matching group, or no member to view, moves on to the next name.
        if (gp != null && this.member != null) {
          // get the membership
          MemberForGroup mfg;
          try {
            // Looks up the viewed member's membership in this managed group; null means they are
            // not a member.
            mfg = DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, gp.getId(), this.member.getId());
          } catch (QueryFailedException ex) {
            LoggerFactory.getLogger(ViewMemberGroupsCheck.class).error("Unable to perform check", ex);
            return false;
          }

          // if the member belongs to the group
          if (mfg != null) {
            // normal membership
            if (MemberForGroupRule.getStatus(mfg) == MemberForGroupStatus.NORMAL) {
              // Only NORMAL status counts; any other status moves on to the next group.
              return true;
            }
          }
        }
      }
    }

    return false;
  }

}
