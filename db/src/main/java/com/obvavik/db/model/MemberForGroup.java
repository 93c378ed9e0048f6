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
 * The membership of a member in a group (table MEMBER_FOR_DGROUP).
 *
 * <p>The editor flags are letters: <code>d</code> deleted/disabled, <code>n</code> invited,
 * <code>s</code> self-invited, <code>m</code> moderated and the role flags <code>g</code>,
 * <code>e</code>, <code>a</code> (approver).
 */
@PersistenceCapable(table = "MEMBER_FOR_DGROUP", identityType = IdentityType.APPLICATION)
@Unique(name = "MEMBER_FOR_DGROUP_UNIQUE", members = {"member", "group"})
public class MemberForGroup extends DBObject {

  @PrimaryKey
  @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
  @Column(name = "MemberForGroupID")
  private Long id;

  @Column(name = "MemberID", allowsNull = "false")
  private Member member;

  @Column(name = "GroupID", allowsNull = "false")
  private Group group;

  // Letters in any order; null means none. A membership marked d remains as a row.
  @Column(name = "EditorFlags")
  private @Nullable String editorFlags;

  // Separate from the role flags in editorFlags; a primitive, so a new membership is not an
  // editor.
  @Column(name = "Editor", jdbcType = "BOOLEAN")
  private boolean editor;

  // Null when no moderator is set for the membership.
  @Column(name = "ModeratorID")
  private @Nullable Member moderator;

  @Column(name = "Notification")
  private @Nullable String notification;

  @Column(name = "MemberGroupDetailsID")
  private @Nullable MemberGroupDetails memberGroupDetails;

  /**
   * @param member the member
   * @param group  the group
   */
  public MemberForGroup(Member member, Group group) {
    // Only one membership may exist for each member and group pair, so persisting a second one for
    // the same pair fails.
    this.member = member;
    this.group = group;
  }

  @Override
  public Long getId() {
    return this.id;
  }

  public Member getMember() {
    return this.member;
  }

  public Group getGroup() {
    return this.group;
  }

  public @Nullable String getEditorFlags() {
    return this.editorFlags;
  }

  public boolean isEditor() {
    return this.editor;
  }

  public @Nullable String getNotification() {
    return this.notification;
  }

}
