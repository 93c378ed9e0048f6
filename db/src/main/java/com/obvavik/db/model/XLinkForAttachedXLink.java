package com.obvavik.db.model;

import javax.jdo.annotations.Column;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * Attaches an XLink (e.g. a publication) to another (e.g. a release) (table
 * XLINK_FOR_ATTACHED_XLINK).
 */
@PersistenceCapable(table = "XLINK_FOR_ATTACHED_XLINK", identityType = IdentityType.APPLICATION)
public class XLinkForAttachedXLink extends DBObject {

  @PrimaryKey
  @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
  @Column(name = "XLinkForAttachedXLinkID")
  private Long id;

  /**
   * The XLink attached to, such as a release; XLink.getAttached collects rows by this field.
   */
  @Column(name = "XLinkID", allowsNull = "false")
  private XLink xlink;

  /**
   * The XLink being attached, such as a publication. Both ends are required.
   */
  @Column(name = "AttachedXLinkID", allowsNull = "false")
  private XLink attachedXLink;

  /**
   * @param xlink         the XLink attached to
   * @param attachedXLink the XLink attached
   */
  public XLinkForAttachedXLink(XLink xlink, XLink attachedXLink) {
    this.xlink = xlink;
    this.attachedXLink = attachedXLink;
  }

  @Override
  public Long getId() {
    return this.id;
  }

  public XLink getAttachedXLink() {
    return this.attachedXLink;
  }

}
