package com.obvavik.db.model;

import javax.jdo.annotations.Column;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A host name of URIs and group URIs (table HOST); external hosts serve content outside this
 * server.
 */
@PersistenceCapable(table = "HOST", identityType = IdentityType.APPLICATION)
public class Host extends DBObject {

  @PrimaryKey
  @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
  @Column(name = "HostID")
  private Long id;

  @Column(name = "Name", allowsNull = "false")
  private String name;

  /**
   * The column allows null, and isExternal reads null as not external.
   */
  @Column(name = "ExternalFlag", jdbcType = "BOOLEAN")
  private @Nullable Boolean external;

  /**
   * @param name     the host name
   * @param external whether the host is external
   */
  public Host(String name, boolean external) {
    this.name = name;
    // Autoboxed from the primitive, so a host created here always has the flag set to true or
    // false.
    this.external = external;
  }

  @Override
  public Long getId() {
    return this.id;
  }

  public String getName() {
    return this.name;
  }

  /**
   * @return whether the host is flagged external (no flag means not external)
   */
  public boolean isExternal() {
    return Boolean.TRUE.equals(this.external);
  }

}
