package com.obvavik.db.model;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.PSQuery;
import com.obvavik.db.Predicate;
import com.obvavik.db.QueryFailedException;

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
 * A document, folder or external URL (table URI).
 *
 * <p>The path is stored decoded, with its case. The group URIs (group folders) containing the
 * URI are in the join table URI_FOR_DGROUPURI; the legacy table DGROUP_FOR_URI links URIs to
 * groups directly.
 */
@PersistenceCapable(table = "URI", identityType = IdentityType.APPLICATION)
public class URI extends DBObject {

  /**
   * Null until the URI is stored; the database identity column assigns it.
   */
  @PrimaryKey
  @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
  @Column(name = "URIID")
  private Long id;

  @Column(name = "HostID", allowsNull = "false")
  private Host host;

  @Column(name = "Scheme", allowsNull = "false")
  private String scheme;

  @Column(name = "Port", allowsNull = "false")
  private Integer port;

  @Column(name = "Path", allowsNull = "false", length = 2000)
  private String path;

  @Column(name = "ParentPath", length = 2000)
  private @Nullable String parentPath;

  @Column(name = "DocID")
  private @Nullable String docID;

  @Column(name = "Type")
  private @Nullable String type;

  @Column(name = "Behavior")
  private @Nullable String behavior;

  @Column(name = "Folder", jdbcType = "BOOLEAN")
  private @Nullable Boolean folder;

  @Column(name = "Archived", jdbcType = "BOOLEAN")
  private @Nullable Boolean archived;

  @Column(name = "DateArchived")
  private @Nullable Date dateArchived;

  @Column(name = "DateCreated")
  private @Nullable Date dateCreated;

  @Column(name = "LastModified")
  private @Nullable Date lastModified;

  @Column(name = "Description", jdbcType = "LONGVARCHAR")
  private @Nullable String description;

  @Column(name = "Labels", jdbcType = "LONGVARCHAR")
  private @Nullable String labels;

  @Column(name = "Size")
  private @Nullable Long size;

  @Column(name = "UserTitle", length = 2000)
  private @Nullable String userTitle;

  @Column(name = "XLinkID")
  private @Nullable XLink xlink;

  @Column(name = "DraftEditXLinkID")
  private @Nullable XLink draftEditXLink;

  @Column(name = "PathHash")
  private @Nullable String pathHash;

  @Persistent(table = "URI_FOR_DGROUPURI")
  @Join(column = "URIID")
  @Element(column = "GroupURIID")
  private Set<GroupURI> groupURIs = new HashSet<>();

  @Persistent(table = "DGROUP_FOR_URI")
  @Join(column = "URIID")
  @Element(column = "GroupID")
  private Set<Group> groups = new HashSet<>();

  /**
   * @param host   the host
   * @param scheme the scheme
   * @param port   the port
   * @param path   the path (decoded)
   */
  public URI(Host host, String scheme, Integer port, String path) {
    this.host = host;
    this.scheme = scheme;
    this.port = port;
    this.path = path;
    // The parent is everything before the last slash: "/a/b" gives "/a" and "/a/b/" gives "/a/b".
    // "/a" and a path without a slash have no parent (null).
    this.parentPath = path.lastIndexOf('/') > 0 ? path.substring(0, path.lastIndexOf('/')) : null;
    // Set only when the object is built, not when it is loaded from the database.
    this.dateCreated = new Date();
  }

  @Override
  public Long getId() {
    return this.id;
  }

  public Host getHost() {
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

  public @Nullable String getDocID() {
    return this.docID;
  }

  public @Nullable String getType() {
    return this.type;
  }

  /**
   * A URI is external when its host is flagged external or its path is outside the site prefix.
   *
   * @return whether this URI is external
   */
  public boolean getExternal() {
    // The trailing slash matters: for prefix P, "P/doc" is internal, but "P" itself and "Px/doc"
    // are external.
    return this.host.isExternal() || !this.path.startsWith(GlobalSettings.getSitePrefix() + "/");
  }

  /**
   * @return whether this URI is external
   * @see #getExternal()
   */
  public boolean isExternal() {
    return getExternal();
  }

  /**
   * @return whether this URI is a folder (no flag means not a folder)
   */
  public boolean isFolder() {
    // A null flag counts as false.
    return Boolean.TRUE.equals(this.folder);
  }

  /**
   * @return the group URIs (group folders) that contain this URI
   */
  public Collection<GroupURI> getGroupURIsCol() {
    // This is the persistent set itself, so changes to it change the join table rows.
    return this.groupURIs;
  }

  /**
   * @param p the predicate selecting the locators
   * @return the locators of this URI matching the predicate
   * @throws QueryFailedException if the query failed
   */
  public Iterator<Locator> getLocators(Predicate p) throws QueryFailedException {
    // The ID is put into the filter text as is; before the URI is stored it is null and the filter
    // reads "== null".
    return new PSQuery<Locator>(Locator.class, "this.uri.id == " + this.id, p).execute().iterator();
  }

}
