/*
 * Wraps one membership record for printing: member, group and ID are read from it, and the status
 * is worked out again from its editor flags through MemberForGroupRule on each call.
 */
package com.obvavik.base.rule;

import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberForGroupStatus;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The membership of a member in a group, as printed.
 */
public final class Membership {

  private final MemberForGroup mfg;

  public Membership(MemberForGroup mfg) {
    this.mfg = mfg;
  }

  public @Nullable Long getMemberForGroupID() {
    return this.mfg.getId();
  }

  public MemberForGroup getMemberForGroup() {
    return this.mfg;
  }

  public Member getMember() {
    return this.mfg.getMember();
  }

  public Group getGroup() {
    return this.mfg.getGroup();
  }

  /**
   * With editor flags "dn" this gives INVITED; null flags give NORMAL.
   */
  public MemberForGroupStatus getStatus() {
    return MemberForGroupRule.getStatus(this.mfg);
  }

}
