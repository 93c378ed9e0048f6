package com.obvavik.db.model;

import javax.jdo.annotations.Column;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Links an XLink to a locator (table LOCATOR_FOR_XLINK).
 *
 * <p>No role is a plain comment; <code>xref-link</code> is the target end of a cross reference and
 * <code>xref-source-...</code> its source end. The label is the kind of cross reference
 * (<code>embed</code>, <code>transclude</code>, <code>image</code>...).
 */
@PersistenceCapable(table = "LOCATOR_FOR_XLINK", identityType = IdentityType.APPLICATION)
public class LocatorForXLink extends DBObject {

  @PrimaryKey
  @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
  @Column(name = "LocatorForXLinkID")
  private Long id;

  @Column(name = "LocatorID", allowsNull = "false")
  private Locator locator;

  @Column(name = "XLinkID", allowsNull = "false")
  private XLink xlink;

  /**
   * Null marks a plain comment; the class comment lists the cross reference values.
   */
  @Column(name = "Role")
  private @Nullable String role;

  /**
   * The constructor never sets this, so it is null on a new object.
   */
  @Column(name = "Label")
  private @Nullable String label;

  /**
   * @param locator the locator
   * @param xlink   the XLink
   * @param role    the role, <code>null</code> for a comment
   */
  public LocatorForXLink(Locator locator, XLink xlink, @Nullable String role) {
    // An XLink that points at several locators has one row for each of them.
    this.locator = locator;
    this.xlink = xlink;
    this.role = role;
  }

  @Override
  public Long getId() {
    return this.id;
  }

}
