/*
 * Maps a row of HOST_ALIAS that gives a host another name. The alias and its host are set once at
 * construction, and the key comes from the database.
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
 * Another name of a host (table HOST_ALIAS).
 */
@PersistenceCapable(table = "HOST_ALIAS", identityType = IdentityType.APPLICATION)
public class HostAlias extends DBObject {

  @PrimaryKey
  @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
  @Column(name = "HostAliasID")
  private Long id;

  /**
   * The HOST_ALIAS_NAME_UNIQUE constraint keeps alias names distinct across all hosts, so one
   * alias can point to only one host.
   */
  @Unique(name = "HOST_ALIAS_NAME_UNIQUE")
  @Column(name = "Name", allowsNull = "false")
  private String name;

  @Column(name = "HostID", allowsNull = "false")
  private Host host;

  /**
   * @param name the alias
   * @param host the host it names
   */
  public HostAlias(String name, Host host) {
    this.name = name;
    this.host = host;
  }

  @Override
  public Long getId() {
    return this.id;
  }

  public Host getHost() {
    return this.host;
  }

}
