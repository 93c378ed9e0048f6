package com.obvavik.db.util;

import com.obvavik.db.model.Group;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Utility methods for groups.
 */
public final class Groups {

  private Groups() {
  }

  /**
   * @param groups the groups
   * @return their names, in the same order
   */
  public static List<String> getGroupNames(Collection<Group> groups) {
    // Sized to the collection, so adding every name never regrows the list.
    List<String> names = new ArrayList<>(groups.size());
    for (Group group : groups) {
      names.add(group.getName());
    }
    return names;
  }

}
