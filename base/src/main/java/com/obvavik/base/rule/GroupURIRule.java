package com.obvavik.base.rule;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.GetCollectionException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.GroupURIForGroup;

import java.util.List;

import javax.jdo.JDOException;
import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.Query;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Rules for group URIs (group folders).
 */
public final class GroupURIRule {

  /**
   * Only available via static methods.
   */
  private GroupURIRule() {
  }

  /**
   * @return the group URI as "scheme://host:port/path" (the path ends with "/*").
   */
  public static String getURIString(GroupURI guri) {
    return URIRule.toURIString(guri.getScheme(), guri.getHost(), guri.getPort(), guri.getPath());
  }

  /**
   * @return the path of the default group folder of a group: sitePrefix + "/" + name with '-' as
   *         '/' + "/*".
   */
  static String getDefaultPath(Group group) {
    return GlobalSettings.getSitePrefix() + "/" + group.getName().replace('-', '/') + "/*";
  }

  /**
   * The default group folder of a group: its folder whose path is {@link #getDefaultPath(Group)}.
   *
   * @param group a group loaded from the database
   *
   * @return the first such folder, or null
   *
   * @throws GetCollectionException if the folders of the group cannot be loaded
   */
  public static @Nullable GroupURI getDefaultGroupURI(Group group) throws GetCollectionException {
    PersistenceManager pm = JDOHelper.getPersistenceManager(group);
    // A transient or detached group has no persistence manager, so no default folder is returned
    // for it.
    if (pm == null) return null;
    String path = getDefaultPath(group);
    Query<GroupURIForGroup> q = pm.newQuery(GroupURIForGroup.class, "this.group == thegroup && this.groupURI.path == thepath");
    try {
      q.declareParameters("com.obvavik.db.model.Group thegroup, java.lang.String thepath");
      // When several folders share the path, the link with the lowest ID is the one returned.
      q.setOrdering("this.id ascending");
      @SuppressWarnings("unchecked")
      List<GroupURIForGroup> links = (List<GroupURIForGroup>) q.execute(group, path);
      return links.isEmpty() ? null : links.get(0).getGroupURI();
    } catch (JDOException ex) {
      throw new GetCollectionException("Unable to load the group folders of " + group.getName() + ": " + ex.getMessage());
    } finally {
      // Releases the query results whether the query succeeded or threw.
      q.closeAll();
    }
  }

}
