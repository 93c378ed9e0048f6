/*
 * Maps one row of the DGROUP table to a JDO persistent object with a database-generated key, a
 * required unique name, and optional flags, title, index version, control group and owner details.
 * Only the name is set at construction, and only the flags can be changed afterwards, through
 * setFlags. hasFlag reads that flag string one letter at a time.
 */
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
 * A group (table DGROUP).
 *
 * <p>Names are hyphenated for sub-groups (e.g. <code>project-sub</code>); the flags are letters:
 * <code>f</code> project, <code>d</code> archived, <code>p</code> public.
 */
@PersistenceCapable(table = "DGROUP", identityType = IdentityType.APPLICATION)
public class Group extends DBObject {

  /**
   * Assigned by the database identity column when the object is persisted; the constructor leaves
   * it null until then.
   */
  @PrimaryKey
  @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
  @Column(name = "GroupID")
  private Long id;

  /**
   * The DGROUP_GROUPNAME_UNIQUE constraint makes the database reject a second group stored under
   * an existing name.
   */
  @Unique(name = "DGROUP_GROUPNAME_UNIQUE")
  @Column(name = "GroupName", allowsNull = "false")
  private String name;

  @Column(name = "Flags")
  private @Nullable String flags;

  @Column(name = "Title")
  private @Nullable String title;

  @Column(name = "IndexVersion")
  private @Nullable Integer indexVersion;

  @Column(name = "ControlGroupName")
  private @Nullable String controlGroupName;

  @Column(name = "Owner")
  private @Nullable String owner;

  @Column(name = "OwnerDirectory")
  private @Nullable String ownerDirectory;

  @Column(name = "DetailsForm")
  private @Nullable String detailsForm;

  /**
   * @param name the name of the group
   */
  public Group(String name) {
    this.name = name;
  }

  @Override
  public Long getId() {
    return this.id;
  }

  public String getName() {
    return this.name;
  }

  public @Nullable String getFlags() {
    return this.flags;
  }

  public void setFlags(@Nullable String flags) {
    this.flags = flags;
  }

  /**
   * @param c the flag letter
   * @return whether the flags include that letter
   */
  public boolean hasFlag(char c) {
    // A null flag string counts as having no flags, and the letter may sit at any position. For
    // flags "fp", hasFlag('p') finds index 1 and returns true, while hasFlag('d') gets -1 and
    // returns false.
    return this.flags != null && this.flags.indexOf(c) >= 0;
  }

  public @Nullable String getTitle() {
    return this.title;
  }

  public @Nullable Integer getIndexVersion() {
    return this.indexVersion;
  }

  public @Nullable String getControlGroupName() {
    return this.controlGroupName;
  }

  public @Nullable String getOwner() {
    return this.owner;
  }

  public @Nullable String getOwnerDirectory() {
    return this.ownerDirectory;
  }

  public @Nullable String getDetailsForm() {
    return this.detailsForm;
  }

}
