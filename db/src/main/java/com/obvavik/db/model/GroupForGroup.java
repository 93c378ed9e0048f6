package com.obvavik.db.model;

import javax.jdo.annotations.Column;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;
import javax.jdo.annotations.Unique;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A subgroup whose members count as members of a main group (table DGROUP_FOR_DGROUP).
 *
 * <p>When set, the notification overrides the subgroup members' own setting; the role flag
 * <code>a</code> makes all subgroup members approvers.
 */
@PersistenceCapable(table = "DGROUP_FOR_DGROUP", identityType = IdentityType.APPLICATION)
@Unique(name = "DGROUP_FOR_DGROUP_UNIQUE", members = {"group", "memberGroup"})
public class GroupForGroup extends DBObject {

  @PrimaryKey
  @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
  @Column(name = "GroupForGroupID")
  private Long id;

  @Column(name = "GroupID", allowsNull = "false")
  private Group group;

  @Column(name = "MemberGroupID", allowsNull = "false")
  private Group memberGroup;

  // Null leaves each subgroup member's own notification setting in force.
  @Column(name = "Notification")
  private @Nullable String notification;

  // Flag letters in any order; null gives the subgroup members no extra role.
  @Column(name = "RoleFlags")
  private @Nullable String roleFlags;

  /**
   * @param group       the main group
   * @param memberGroup the subgroup
   */
  public GroupForGroup(Group group, Group memberGroup) {
    // Only one row may exist for each main group and subgroup pair, so persisting a second row for
    // the same pair fails.
    this.group = group;
    this.memberGroup = memberGroup;
  }

  @Override
  public Long getId() {
    return this.id;
  }

  public Group getGroup() {
    return this.group;
  }

  public @Nullable String getRoleFlags() {
    return this.roleFlags;
  }

}
