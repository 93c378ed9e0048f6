package com.obvavik.db.model;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.jdo.annotations.Column;
import javax.jdo.annotations.Element;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.Join;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A comment, task, attachment, workflow, version, publication, note or other link (table XLINK);
 * the content role tells which.
 *
 * <p>The XLinks it replies to are in the join table XLINK_FOR_XLINK (ReplyID, ReplyToID); the
 * locators of a publication in PUBLICATION_FOR_LOCATOR (XLinkID, LocatorID). The properties are
 * a list of <code>key=value|</code> entries, e.g. <code>label=urgent|</code>.
 */
@PersistenceCapable(table = "XLINK", identityType = IdentityType.APPLICATION)
public class XLink extends DBObject {

  /**
   * Null until the row is stored; the database identity column assigns it.
   */
  @PrimaryKey
  @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
  @Column(name = "XLinkID")
  private Long id;

  @Column(name = "MemberID")
  private @Nullable Member member;

  @Column(name = "AuthorEmail")
  private @Nullable String authorEmail;

  /**
   * Required: the content role decides what kind of link this is.
   */
  @Column(name = "ContentRole", allowsNull = "false")
  private String contentRole;

  @Column(name = "ContentTitle", allowsNull = "false", length = 2000)
  private String contentTitle;

  @Column(name = "Type")
  private @Nullable String type;

  @Column(name = "Status")
  private @Nullable String status;

  @Column(name = "Accepted", jdbcType = "BOOLEAN")
  private boolean accepted;

  @Column(name = "AuthorOnly", jdbcType = "BOOLEAN")
  private boolean authorOnly;

  @Column(name = "CreationDate", allowsNull = "false")
  private Date date;

  @Column(name = "ModifiedDate")
  private @Nullable Date modifiedDate;

  @Column(name = "ModifiedByID")
  private @Nullable Member modifiedBy;

  @Column(name = "StatusChangedDate")
  private @Nullable Date statusChangedDate;

  @Column(name = "StatusChangedByID")
  private @Nullable Member statusChangedBy;

  @Column(name = "AssignedToID")
  private @Nullable Member assignedTo;

  @Column(name = "AssignedDate")
  private @Nullable Date assignedDate;

  @Column(name = "DueDate")
  private @Nullable Date dueDate;

  @Column(name = "Priority")
  private @Nullable String priority;

  /**
   * Entries have the form key=value| one after another, e.g. label=urgent|.
   */
  @Column(name = "Properties", jdbcType = "LONGVARCHAR")
  private @Nullable String properties;

  @Column(name = "ThreadEndXLinkID")
  private @Nullable XLink threadEnd;

  @Column(name = "ExternalUserID")
  private @Nullable String externalUserId;

  /**
   * This XLink's ID is in ReplyID and the XLinks it answers are in ReplyToID.
   */
  @Persistent(table = "XLINK_FOR_XLINK")
  @Join(column = "ReplyID")
  @Element(column = "ReplyToID")
  private Set<XLink> replyTos = new HashSet<>();

  @Persistent(mappedBy = "xlink")
  private Set<GroupForXLink> groupsForXLink = new HashSet<>();

  /**
   * Holds the rows whose xlink field is this XLink, that is, the XLinks attached to this one and
   * not the ones it is attached to.
   */
  @Persistent(mappedBy = "xlink")
  private Set<XLinkForAttachedXLink> attached = new HashSet<>();

  /**
   * The URI whose XLinkID column points at this XLink; null when no URI does.
   */
  @Persistent(mappedBy = "xlink")
  private @Nullable URI uri;

  @Persistent(table = "PUBLICATION_FOR_LOCATOR")
  @Join(column = "XLinkID")
  @Element(column = "LocatorID")
  private Set<Locator> publicationLocators = new HashSet<>();

  /**
   * @param member       the author
   * @param contentRole  the content role (<code>Comment</code>, <code>Workflow</code>...)
   * @param contentTitle the title
   */
  public XLink(@Nullable Member member, String contentRole, String contentTitle) {
    this.member = member;
    this.contentRole = contentRole;
    this.contentTitle = contentTitle;
    // The creation date is set only here and has no setter.
    this.date = new Date();
  }

  @Override
  public Long getId() {
    return this.id;
  }

  public @Nullable Member getMember() {
    return this.member;
  }

  public String getContentRole() {
    return this.contentRole;
  }

  public String getContentTitle() {
    return this.contentTitle;
  }

  public @Nullable String getType() {
    return this.type;
  }

  public @Nullable String getStatus() {
    return this.status;
  }

  public boolean getAccepted() {
    return this.accepted;
  }

  public void setAccepted(boolean accepted) {
    this.accepted = accepted;
  }

  public boolean getAuthorOnly() {
    return this.authorOnly;
  }

  public Date getDate() {
    return this.date;
  }

  public void setModifiedDate(Date modifiedDate) {
    this.modifiedDate = modifiedDate;
  }

  public void setModifiedBy(Member modifiedBy) {
    this.modifiedBy = modifiedBy;
  }

  public @Nullable String getProperties() {
    return this.properties;
  }

  public void setProperties(@Nullable String properties) {
    this.properties = properties;
  }

  public @Nullable String getExternalUserId() {
    return this.externalUserId;
  }

  /**
   * @return the XLinks this XLink replies to (the first one is the root of the thread)
   */
  public Iterator<XLink> getReplyTos() {
    // Iterates over the persistent set itself, so a remove through the iterator removes the reply
    // link.
    return this.replyTos.iterator();
  }

  /**
   * @return the links of this XLink to its groups
   */
  public Iterator<GroupForXLink> getGroupsForXLink() {
    return this.groupsForXLink.iterator();
  }

  /**
   * @return the links of this XLink to its groups
   */
  public Collection<GroupForXLink> getGroupsForXLinkCol() {
    // This is the persistent set itself, not a copy.
    return this.groupsForXLink;
  }

  /**
   * @return the links of this XLink to the XLinks attached to it
   */
  public Collection<XLinkForAttachedXLink> getAttached() {
    return this.attached;
  }

  /**
   * @return the URI whose discussion this XLink is
   */
  public @Nullable URI getUri() {
    return this.uri;
  }

}
