package com.obvavik.base.rule;

import com.obvavik.base.permission.Permissions;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Rules for URIs.
 */
public final class URIRule {

  /**
   * Only available via static methods.
   */
  private URIRule() {
  }

  /**
   * @return the URI as "scheme://host:port/path".
   */
  public static String getURIString(URI uri) {
    return toURIString(uri.getScheme(), uri.getHost(), uri.getPort(), uri.getPath());
  }

  /**
   * @return "scheme://host:port/path", leaving out a missing host or port.
   */
  static String toURIString(@Nullable String scheme, @Nullable Host host, @Nullable Integer port, @Nullable String path) {
    StringBuilder s = new StringBuilder();
    // StringBuilder writes a null scheme as "null".
    s.append(scheme).append("://");
    if (host != null) s.append(host.getName());
    if (port != null) s.append(':').append(port);
    if (path != null) s.append(path);
    return s.toString();
  }

  /**
   * The default group of a URI is the group whose default folder
   * ({@link GroupURIRule#getDefaultPath(Group)}) is one of the URI's group folders; when several
   * match, the deepest one.
   *
   * @param uri the URI
   *
   * @return the default group or null
   */
  static @Nullable Group getDefaultGroup(URI uri) {
    Group defaultGroup = null;
    for (GroupURI guri : uri.getGroupURIsCol()) {
      for (Group group : guri.getGroupsCol()) {
        // A longer name is deeper in the '-' hierarchy. On equal length, the first one found is
        // kept.
        if (GroupURIRule.getDefaultPath(group).equals(guri.getPath()) && (defaultGroup == null || defaultGroup.getName().length() < group.getName().length())) {
          defaultGroup = group;
        }
      }
    }
    return defaultGroup;
  }

  /**
   * @param uri   the URI
   * @param group the group
   *
   * @return true if the group is the default group of the URI.
   */
  public static boolean isDefaultGroup(URI uri, Group group) {
    // equals(null) is false, so a URI without a default group matches no group.
    return group.equals(getDefaultGroup(uri));
  }

  /**
   * Finds a group holding the URI that the user can see, preferring the URI's default group.
   *
   * @param db    the database
   * @param uriId the ID of the URI
   * @param perm  the loaded permissions of the user
   *
   * @return the group or null if the user can see none
   *
   * @throws QueryFailedException if a query failed
   */
  public static @Nullable Group getGroupForURI(Database db, Long uriId, Permissions perm) throws QueryFailedException {
    URI uri = DatabaseQuery.getURIById(db, uriId);
    if (uri == null) return null;
    Group defaultGroup = getDefaultGroup(uri);
    // Otherwise the first visible group in the order the query returns is used.
    if (defaultGroup != null && GroupRule.userHasAccess(defaultGroup, perm)) return defaultGroup;
    for (Group group : DatabaseQuery.getGroupsByURIIdCol(db, uriId)) {
      if (GroupRule.userHasAccess(group, perm)) return group;
    }
    return null;
  }

  /**
   * The URI an XLink is about: the URI whose discussion is the XLink, or the URI of the XLink it
   * replies to.
   *
   * @param xl the XLink
   *
   * @return the URI or null
   */
  public static @Nullable URI getURIByXLink(XLink xl) {
    // Breadth-first over reply-to links, so the nearest URI is found first. The seen IDs stop
    // cycles and shared ancestors from being walked twice.
    Set<Long> seen = new HashSet<>();
    List<XLink> next = new ArrayList<>();
    next.add(xl);
    while (!next.isEmpty()) {
      XLink current = next.remove(0);
      if (!seen.add(current.getId())) continue;
      URI uri = current.getUri();
      if (uri != null) return uri;
      for (Iterator<XLink> i = current.getReplyTos(); i.hasNext();) {
        next.add(i.next());
      }
    }
    return null;
  }

  /**
   * Lists the workflows and releases of a URI, oldest first.
   *
   * @param db    the database
   * @param uri   the URI
   * @param group only those in this group, or all if null
   *
   * @return the workflow XLinks
   *
   * @throws QueryFailedException if the query failed
   */
  public static List<XLink> getWorkflowsForURI(Database db, URI uri, @Nullable Group group) throws QueryFailedException {
    List<XLink> workflows = DatabaseQuery.getXLinksByURIRootWorkflowAllGroups(db, uri);
    // Filters in place, so the list returned by the query must be mutable.
    if (group != null) workflows.removeIf(xl -> !XLinkRule.getGroups(xl).contains(group));
    return workflows;
  }

}
