/*
 * Maps a row of the DGROUPURI_FOR_DGROUP join table that attaches one group URI to one group. The
 * unique constraint on the pair stops the same attachment from being stored twice.
 * GroupURI.getGroupsCol walks these rows through its mappedBy set to list the groups.
 */
package com.obvavik.db.model;

import javax.jdo.annotations.Column;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;
import javax.jdo.annotations.Unique;

/**
 * Attaches a group URI to a group (table DGROUPURI_FOR_DGROUP).
 */
@PersistenceCapable(table = "DGROUPURI_FOR_DGROUP", identityType = IdentityType.APPLICATION)
@Unique(name = "DGROUPURI_FOR_DGROUP_UNIQUE", members = {"groupURI", "group"})
public class GroupURIForGroup extends DBObject {

  @PrimaryKey
  @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
  @Column(name = "GroupURIForGroupID")
  private Long id;

  // GroupURI's groupURIForGroups set is mappedBy this field, so the relation between the two is
  // stored through this column.
  @Column(name = "GroupURIID", allowsNull = "false")
  private GroupURI groupURI;

  @Column(name = "GroupID", allowsNull = "false")
  private Group group;

  /**
   * @param groupURI the group URI
   * @param group    the group
   */
  public GroupURIForGroup(GroupURI groupURI, Group group) {
    this.groupURI = groupURI;
    this.group = group;
  }

  @Override
  public Long getId() {
    return this.id;
  }

  public GroupURI getGroupURI() {
    return this.groupURI;
  }

  public Group getGroup() {
    return this.group;
  }

}
