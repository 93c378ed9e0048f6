package com.obvavik.base.permission;

import com.obvavik.base.rule.GroupRule;
import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;

import org.eclipse.jdt.annotation.Nullable;

/**
 * check when we get a request for a member to register for a group.
 */
public final class RegisterForGroupCheck extends PermissionCheck {

  private @Nullable Member mem = null;

  private @Nullable String message = null;

  /**
   * Checking register for a group
   *
   * @param group the group
   */
  public RegisterForGroupCheck(Group group) {
    super.grp = group;
  }

  /**
   * Checking register for a group
   *
   * @param group  the group
   * @param member the member named by the registration details
   */
  public RegisterForGroupCheck(Group group, @Nullable Member member) {
    super.grp = group;
    this.mem = member;
  }

  @Override
  public boolean hasAccess(Database db, Permissions perm) {
    // The conditions are tried in order and the first match decides; message is set only on the
    // two denial paths.
    boolean res = false;
    // if we have edit permission for the group then we can register
    if (perm.getEditGroup()) {
      res = true;
    } else if (this.mem != null && !this.mem.getId().equals(perm.getMemberId())){
      // response if memberid and userdetails mismatched
      this.message = "Your login does not match the registration details.";
    } else if (GroupRule.isPublicGroup(grp.getControlGroupName())) {
      // if the group is a public group can register without checking control_group
      res = true;
    } else if (perm.getUserDetails() != null
        && grp.getControlGroupName() != null
        && perm.getUserDetails().flags().containsKey(grp.getControlGroupName())) {
      // check the control_group for the group
      res = true;
    } else {
      // return that can only register if control group matches
      this.message = "You do not have access to register for this group.";
    }
    return res;
  }

  @Override
  public String getMessage() {
    // Null when access was granted or not yet checked.
    return this.message;
  }

}
