package com.obvavik.base.rule;

import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForXLink;
import com.obvavik.db.model.XLink;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Rules for XLinks.
 */
public final class XLinkRule {

  /**
   * Only available via static methods.
   */
  private XLinkRule() {
  }

  /**
   * @return the groups the XLink is in.
   */
  public static Collection<Group> getGroups(XLink xl) {
    List<Group> groups = new ArrayList<>();
    // Builds a new list on each call, in link order. A group linked twice appears twice.
    for (GroupForXLink gfx : xl.getGroupsForXLinkCol()) {
      groups.add(gfx.getGroup());
    }
    return groups;
  }

}
