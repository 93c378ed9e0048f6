package com.obvavik.base.state;

import com.obvavik.db.model.Group;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Records the state of groups that changes often, such as when their comments were last modified.
 */
public final class GroupStateManager {

  /**
   * One shared instance, created when the class loads.
   */
  private static final GroupStateManager SINGLETON = new GroupStateManager();

  /**
   * When the comments were last modified, by group ID.
   */
  private final Map<Long, Date> commentsModified = new ConcurrentHashMap<>();

  private GroupStateManager() {
  }

  public static GroupStateManager singleton() {
    return SINGLETON;
  }

  /**
   * Records that comments of the group were modified; an earlier date than the one recorded is
   * ignored.
   */
  public void setCommentsModified(Group group, Date modified) {
    // The merge is atomic in the concurrent map, so racing calls keep the later date; an equal
    // date replaces the recorded one.
    this.commentsModified.merge(group.getId(), modified, (a, b) -> a.after(b) ? a : b);
  }

}
