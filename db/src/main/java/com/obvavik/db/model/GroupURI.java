package com.obvavik.db.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.jdo.annotations.Column;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The URI of a folder attached to groups (table DGROUPURI); its path ends with <code>/*</code>.
 */
@PersistenceCapable(table = "DGROUPURI", identityType = IdentityType.APPLICATION)
public class GroupURI extends DBObject {

  @PrimaryKey
  @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
  @Column(name = "GroupURIID")
  private Long id;

  /**
   * Stored rows may hold no host, so callers of getHost must handle null.
   */
  @Column(name = "HostID")
  private @Nullable Host host;

  @Column(name = "Scheme")
  private String scheme;

  @Column(name = "Port")
  private Integer port;

  @Column(name = "Path")
  private String path;

  /**
   * The inverse side of GroupURIForGroup.groupURI: JDO fills this set from the rows that point at
   * this group URI.
   */
  @Persistent(mappedBy = "groupURI")
  private Set<GroupURIForGroup> groupURIForGroups = new HashSet<>();

  /**
   * @param host   the host
   * @param scheme the scheme
   * @param port   the port
   * @param path   the path, ending with <code>/*</code>
   */
  public GroupURI(Host host, String scheme, Integer port, String path) {
    this.host = host;
    this.scheme = scheme;
    this.port = port;
    this.path = path;
  }

  @Override
  public Long getId() {
    return this.id;
  }

  public @Nullable Host getHost() {
    return this.host;
  }

  public String getScheme() {
    return this.scheme;
  }

  public Integer getPort() {
    return this.port;
  }

  public String getPath() {
    return this.path;
  }

  /**
   * @return the groups this group URI is attached to
   */
  public Collection<Group> getGroupsCol() {
    // Each group URI and group pair is unique, so no group appears twice; the order follows the
    // set and is not fixed.
    Collection<Group> groups = new ArrayList<>(this.groupURIForGroups.size());
    for (GroupURIForGroup gufg : this.groupURIForGroups) {
      groups.add(gufg.getGroup());
    }
    return groups;
  }

}
