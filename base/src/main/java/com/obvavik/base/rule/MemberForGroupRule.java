package com.obvavik.base.rule;

import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberForGroupStatus;

/**
 * Rules for memberships.
 */
public final class MemberForGroupRule {

  /**
   * Only available via static methods.
   */
  private MemberForGroupRule() {
  }

  /**
   * The status of a membership from its EditorFlags: without 'd' it is normal; with 'd' it is
   * invited ('n'), self-invited ('s'), moderated ('m') or else disabled.
   *
   * @param mfg the membership
   *
   * @return its status
   */
  public static MemberForGroupStatus getStatus(MemberForGroup mfg) {
    String flags = mfg.getEditorFlags();
    // Null or 'd'-free flags mean normal. Once 'd' is present the order is 'n', then 's', then
    // 'm', so "dns" is invited.
    if (flags == null || flags.indexOf('d') < 0) return MemberForGroupStatus.NORMAL;
    if (flags.indexOf('n') >= 0) return MemberForGroupStatus.INVITED;
    if (flags.indexOf('s') >= 0) return MemberForGroupStatus.SELF_INVITED;
    if (flags.indexOf('m') >= 0) return MemberForGroupStatus.MODERATED;
    return MemberForGroupStatus.DISABLED;
  }

}
