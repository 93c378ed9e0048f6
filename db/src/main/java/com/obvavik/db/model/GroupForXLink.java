/*
 * Maps a row of DGROUP_FOR_XLINK that places one XLink in one group; both columns are non-null and
 * the key comes from the database.
 */
package com.obvavik.db.model;

import javax.jdo.annotations.Column;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * Puts an XLink in a group (table DGROUP_FOR_XLINK).
 */
@PersistenceCapable(table = "DGROUP_FOR_XLINK", identityType = IdentityType.APPLICATION)
public class GroupForXLink extends DBObject {

  @PrimaryKey
  @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
  @Column(name = "GroupForXLinkID")
  private Long id;

  /**
   * Both references are fixed by the constructor and no setter changes them; only the group has a
   * getter, and no method here reads the XLink back.
   */
  @Column(name = "GroupID", allowsNull = "false")
  private Group group;

  @Column(name = "XLinkID", allowsNull = "false")
  private XLink xlink;

  /**
   * @param group the group
   * @param xlink the XLink
   */
  public GroupForXLink(Group group, XLink xlink) {
    this.group = group;
    this.xlink = xlink;
  }

  @Override
  public Long getId() {
    return this.id;
  }

  public Group getGroup() {
    return this.group;
  }

}
