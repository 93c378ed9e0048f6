package com.obvavik.db.model;

import javax.jdo.annotations.Column;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A place in a URI that XLinks point to (table LOCATOR): the fragment <code>default</code> is the
 * whole document.
 */
@PersistenceCapable(table = "LOCATOR", identityType = IdentityType.APPLICATION)
public class Locator extends DBObject {

  @PrimaryKey
  @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
  @Column(name = "LocatorID")
  private Long id;

  @Column(name = "Fragment", allowsNull = "false")
  private String fragment;

  /**
   * A primitive, so a new locator starts as not accepted.
   */
  @Column(name = "Accepted", jdbcType = "BOOLEAN")
  private boolean accepted;

  @Column(name = "Behavior")
  private @Nullable String behavior;

  /**
   * Required; one URI can have several locators, told apart by their fragment.
   */
  @Column(name = "URIID", allowsNull = "false")
  private URI uri;

  /**
   * @param uri      the URI
   * @param fragment the fragment
   */
  public Locator(URI uri, String fragment) {
    // Accepted starts false and behavior starts null; the ID is assigned when the row is
    // persisted.
    this.uri = uri;
    this.fragment = fragment;
  }

  @Override
  public Long getId() {
    return this.id;
  }

  public String getFragment() {
    return this.fragment;
  }

  public URI getURI() {
    return this.uri;
  }

}
