package com.obvavik.base.rule;

import com.obvavik.base.permission.Permissions;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.util.Groups;

import java.util.Collection;
import java.util.Set;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Rules for groups and projects.
 *
 * <p>Group names are hierarchies separated by '-': "acme-docs" is the group "docs" of the project
 * "acme". Group flags: 'f' project, 'd' archived, 'p' visible to everyone.
 */
public final class GroupRule {

  /**
   * Names of the system groups, which are never projects.
   */
  public static final Set<String> RESERVED_PROJECT_NAMES = Set.of("admin", "public", "member", "archive");

  /**
   * Only available via static methods.
   */
  private GroupRule() {
  }

  /**
   * Loads a group by ID when the identifier is a number, otherwise (or if no group has that ID)
   * by name.
   *
   * @param db           the database
   * @param nameOrId     the group name or ID
   *
   * @return the group or null
   *
   * @throws QueryFailedException if the query failed
   */
  public static @Nullable Group getGroup(Database db, String nameOrId) throws QueryFailedException {
    // A long holds up to 19 digits, so a string of under 19 digits can never overflow
    // Long.valueOf. A longer number, or one with no matching ID, is looked up as a name, so a
    // group named "123" is found only if no group has ID 123.
    if (!nameOrId.isEmpty() && nameOrId.length() < 19 && nameOrId.chars().allMatch(Character::isDigit)) {
      Group group = DatabaseQuery.getGroupById(db, Long.valueOf(nameOrId));
      if (group != null) return group;
    }
    return DatabaseQuery.getGroupByName(db, nameOrId);
  }

  /**
   * @return true if the group is a project (flag 'f').
   */
  public static boolean isProject(Group group) {
    return group.hasFlag('f');
  }

  /**
   * @return true for the administrators group.
   */
  public static boolean isAdminGroup(String name) {
    return "admin".equals(name);
  }

  /**
   * @return true for the public group.
   */
  public static boolean isPublicGroup(@Nullable String name) {
    // Accepts null because it is given control group names, which may be null.
    return "public".equals(name);
  }

  /**
   * @return the name of the personal group of a member.
   */
  public static String getMemberPersonalGroupName(Long memberId) {
    // For example, member ID 42 gives "member-42".
    return "member-" + memberId;
  }

  /**
   * A user has access to a group visible to everyone (flag 'p') or to one of their groups.
   *
   * @param group the group
   * @param perm  the loaded permissions of the user
   *
   * @return true if the user can see the group
   */
  public static boolean userHasAccess(Group group, Permissions perm) {
    // This is the same test as the group check in ViewXLinkCheck, so the two must change together.
    return group.hasFlag('p') || perm.getDisplayGroups().contains(group.getName());
  }

  /**
   * @return the names of the groups, in order.
   */
  public static Collection<String> getGroupNames(Collection<Group> groups) {
    return Groups.getGroupNames(groups);
  }

  /**
   * @return the name of the project holding the group or project ("a-b-c" gives "a-b"), or null
   *         for a top-level name.
   */
  public static @Nullable String getParentProjectName(String groupName) {
    // Only a dash past the first character counts: both "abc" and "-abc" give null, while "a-"
    // gives "a".
    int dash = groupName.lastIndexOf('-');
    return dash > 0 ? groupName.substring(0, dash) : null;
  }

}
