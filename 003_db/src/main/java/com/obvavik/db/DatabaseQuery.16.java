package com.obvavik.db;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForXLink;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jdo.JDOException;
import javax.jdo.Query;

import org.eclipse.jdt.annotation.Nullable;

@SuppressWarnings("unchecked")
public final class DatabaseQuery {

  /**
   * Number of milliseconds before the JDO methods are logged as being too slow.
   */
  public static long profiling = GlobalSettings.getLong("profiling", 5000L);

  // Publications
  // ------------------------------------------------------------------

  /**
   * Finds the publication with the specified ID that has no root URI.
   *
   * @param db             The database to be used for the query.
   * @param publicationId  The publication ID.
   *
   * @return The publication object if found.
   *
   * @throws DatabaseException If unable to execute the query.
   */
  public static @Nullable Publication getPublicationByPublicationNoHost(Database db, String publicationId) throws DatabaseException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      StringBuilder sql = new StringBuilder("SELECT X2.XLinkID as XLinkID FROM XLINK X2");
      sql.append(" LEFT OUTER JOIN XLINK_FOR_XLINK XX ON XX.ReplyID = X2.XLinkID");
      sql.append(" LEFT OUTER JOIN XLINK X1 ON XX.ReplyToID = X1.XLinkID");
      sql.append(" LEFT OUTER JOIN URI U ON U.XLinkID = X1.XLinkID");
      // The left joins keep publications whose reply-to chain has no URI, and this test keeps only
      // those rows, so matches are publications without a root URI.
      sql.append(" WHERE U.URIID IS NULL");
      sql.append("  AND X2.ContentRole = 'publication'");
      sql.append("  AND X2.ContentTitle = :title");
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(XLink.class);
      // The publication ID is compared with ContentTitle through a named parameter rather than by
      // concatenation.
      Collection<XLink> xlinks = (Collection<XLink>)q.executeWithMap(Collections.singletonMap("title", publicationId));
      if (xlinks.isEmpty()) return null;
      // More than one match is treated as corrupt data and raises an error listing each root URI
      // ID; publicationFromXLink may itself throw while building that message.
      if (xlinks.size() > 1) {
        StringBuilder msg = new StringBuilder("The publication ID ");
        msg.append(publicationId).append(" should only be on one root URI but is used on URI IDs ");
        Iterator<XLink> all = xlinks.iterator();
        while (all.hasNext()) {
          msg.append(DatabaseQuery.publicationFromXLink(all.next()).getRootURIId());
          if (all.hasNext()) msg.append(", ");
        }
        throw new DatabaseException(msg.toString());
      }
      XLink xl = xlinks.iterator().next();
      // Only title, ID and type are known here; -1 and null stand for the unknown root URI and
      // group fields.
      return new Publication(xl.getContentTitle(), -1L, -1L, null, null, xl.getId(), -1L, xl.getType());
    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      // The query is closed in every case, including after the duplicate-ID exception, so its
      // results are released before profiling runs.
      if (q != null) q.closeAll();
      q = null;
      profiling("getPublicationByPublicationNoHost", before);
    }
  }

  /**
   * Returns the list of all the publications not under an archive path.
   *
   * @param db             The database to be used for the query.
   *
   * @throws QueryFailedException If unable to execute the query.
   */
  public static List<Publication> getAllPublications(Database db) throws QueryFailedException  {
    List<Publication> publications = new ArrayList<>();
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      Map<String, Object> params = new HashMap<>();
      StringBuilder sql = new StringBuilder("SELECT DISTINCT X.XLinkID AS XLinkID FROM XLINK X");
      sql.append(" INNER JOIN XLINK_FOR_XLINK XX ON XX.ReplyID = X.XLinkID");
      sql.append(" INNER JOIN XLINK X1 ON XX.ReplyToID = X1.XLinkID");
      sql.append(" INNER JOIN URI U ON U.XLinkID = X1.XLinkID");
      sql.append(" WHERE X.ContentRole = 'publication'");
      // Publications whose root path contains an "/archive/" segment anywhere are excluded.
      sql.append("  AND U.Path NOT LIKE '%/archive/%'");
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(XLink.class);
      for (XLink xlink : (Collection<XLink>)q.executeWithMap(params))
        publications.add(publicationFromXLink(xlink));
      return publications;
    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getAllPublications", before);
    }
  }


  /**
   * Finds the publications whose root URI belongs to any of the specified groups, excluding archives.
   *
   * @param db             The database to be used for the query.
   * @param groups         The list of groups to restrict the publications to.
   * @param page           The page to resume from.
   * @param pagesize       The number of rows per page to return.
   *
   * @throws QueryFailedException If unable to execute the query.
   */
  public static List<Publication> getPublicationsByGroups(Database db, Collection<String> groups, int page, int pagesize) throws QueryFailedException {
    return getPublicationsByGroups(db, groups, false, page, pagesize);
  }

  /**
   * Finds the publications whose root URI belongs to any of the specified groups.
   *
   * @param db             The database to be used for the query.
   * @param groups         The list of groups to restrict the publications to.
   * @param archive        Whether to include publications under an archive path.
   * @param page           The page to resume from.
   * @param pagesize       The number of rows per page to return.
   *
   * @throws QueryFailedException If unable to execute the query.
   */
  public static List<Publication> getPublicationsByGroups(Database db, Collection<String> groups, boolean archive, int page, int pagesize) throws QueryFailedException {
    List<Publication> publications = new ArrayList<>();
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      Map<String, Object> params = new HashMap<>();
      StringBuilder sql = new StringBuilder("SELECT DISTINCT X.XLinkID AS XLinkID, U.UserTitle, U.Path FROM XLINK X");
      sql.append(" INNER JOIN XLINK_FOR_XLINK XX ON XX.ReplyID = X.XLinkID");
      sql.append(" INNER JOIN XLINK X1 ON XX.ReplyToID = X1.XLinkID");
      sql.append(" INNER JOIN URI U ON U.XLinkID = X1.XLinkID");
      sql.append(" INNER JOIN URI_FOR_DGROUPURI UFGU ON UFGU.URIID = U.URIID");
      sql.append(" INNER JOIN DGROUPURI_FOR_DGROUP GUFG ON GUFG.GroupURIID = UFGU.GroupURIID");
      sql.append(" INNER JOIN DGROUP G ON GUFG.GroupID = G.GroupID");
      sql.append(" WHERE X.ContentRole = 'publication'");
      if (!archive)
        sql.append("  AND U.Path NOT LIKE '%/archive/%'");
      sql.append("  AND (");
      // An empty group collection leaves "AND ()" in the statement, which is invalid SQL and would
      // fail as a query error.
      Iterator<String> gnames = groups.iterator();
      while (gnames.hasNext()) {
        String gname = gnames.next();
        String unique = DatabaseQuery.unique("groupname", gname);
        params.put(unique, gname);
        // Each group name is bound as a parameter whose name derives from its hash, so equal names
        // reuse one parameter.
        sql.append("G.GroupName = :"+unique);
        if (gnames.hasNext()) sql.append(" OR ");
      }
      sql.append(")");
      // Ordering by title then path gives a stable sequence so that page offsets stay consistent
      // between calls.
      sql.append(" ORDER BY U.UserTitle ASC, U.Path ASC");
      // Paging is appended last, after ORDER BY, as both LIMIT/OFFSET and OFFSET/FETCH require.
      setPaging(sql, page, pagesize);
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(XLink.class);
      for (XLink xlink : (Collection<XLink>)q.executeWithMap(params))
        publications.add(publicationFromXLink(xlink));
      return publications;
    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getPublicationsByGroups", before);
    }
  }

  /**
   * Finds the publications and the associated root URI and group matching the specified locator.
   *
   * @param db             The database to be used for the query.
   * @param loc            The locator for which to find the publications.
   *
   * @throws QueryFailedException If unable to execute the query.
   */
  public static List<Publication> getPublicationsByLocator(Database db, Locator loc) throws QueryFailedException {
    List<Publication> publications = new ArrayList<>();
    long before = System.currentTimeMillis();
    URI uri = loc.getURI();
    Query q = null;
    try {
      StringBuilder sql = new StringBuilder("SELECT Distinct(PFL.XLinkID) as XLinkID FROM PUBLICATION_FOR_LOCATOR PFL");
      sql.append(" INNER JOIN LOCATOR L ON PFL.LocatorID = L.LocatorID ");
      // For the default fragment every locator on the URI qualifies; for any other fragment only
      // this locator or the URI's default locator does.
      if ("default".equals(loc.getFragment())) {
        // IDs are appended directly as numbers; a null URI ID would produce the text "null" in the
        // statement.
        sql.append(" WHERE L.URIID = ").append(uri.getId());
      } else {
        sql.append(" WHERE L.LocatorID = ").append(loc.getId());
        sql.append("  OR (L.Fragment = 'default' AND L.URIID = ").append(uri.getId()).append(")");
      }
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(XLink.class);
      for (XLink xlink : (Collection<XLink>)q.execute())
        publications.add(publicationFromXLink(xlink));
      return publications;
    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getPublicationsByLocator", before);
    }
  }

  /**
   * Finds the publications directly linking to the specified URI.
   *
   * @param db             The database to be used for the query.
   * @param uriid          The URI to find the publications by.
   *
   * @throws QueryFailedException If unable to execute the query.
   */
  public static List<Publication> getPublicationsByURI(Database db, Long uriid) throws QueryFailedException {
    List<Publication> publications = new ArrayList<>();
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      StringBuilder sql = new StringBuilder("SELECT Distinct(PFL.XLinkID) as XLinkID FROM PUBLICATION_FOR_LOCATOR PFL");
      sql.append(" INNER JOIN LOCATOR L ON PFL.LocatorID = L.LocatorID ");
      sql.append(" WHERE L.URIID = ").append(uriid);
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(XLink.class);
      for (XLink xlink : (Collection<XLink>)q.execute())
        publications.add(publicationFromXLink(xlink));
      return publications;
    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getPublicationsByURI", before);
    }
  }

  /**
   * Finds the publications linked to the URIs of the fragments embedded in the specified URI.
   *
   * @param db             The database to be used for the query.
   * @param uriid          The URI to find the publications by.
   *
   * @throws QueryFailedException If unable to execute the query.
   */
  public static List<Publication> getPublicationsByURIEmbeded(Database db, Long uriid) throws QueryFailedException {
    List<Publication> publications = new ArrayList<>();
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      StringBuilder sql = new StringBuilder("SELECT Distinct(PFL.XLinkID) as XLinkID FROM LOCATOR L");
      sql.append(" INNER JOIN LOCATOR_FOR_XLINK LFX ON L.LocatorID = LFX.LocatorID ");
      sql.append(" INNER JOIN XLINK X ON LFX.XLinkID = X.XLinkID ");
      sql.append(" INNER JOIN LOCATOR_FOR_XLINK LFX2 ON X.XLinkID = LFX2.XLinkID ");
      sql.append(" INNER JOIN LOCATOR L2 ON LFX2.LocatorID = L2.LocatorID ");
      sql.append(" INNER JOIN LOCATOR L3 ON L2.URIID = L3.URIID ");
      // A publication counts if attached either to the embedded locator itself or to the default
      // locator of the embedded URI.
      sql.append(" INNER JOIN PUBLICATION_FOR_LOCATOR PFL ON (PFL.LocatorID = L3.LocatorID OR PFL.LocatorID = L2.LocatorID)");
      sql.append(" WHERE X.ContentRole LIKE 'XRef%'");
      sql.append("  AND L.URIID  = ").append(uriid);
      sql.append("  AND L.Fragment = 'default'");
      sql.append("  AND L3.Fragment = 'default'");
      sql.append("  AND LFX.Role = 'xref-link'");
      sql.append("  AND LFX2.Role != 'xref-link'");
      sql.append("  AND LFX2.Label = 'embed'");
      // A null status must be tested explicitly, because "!=" alone would drop rows with no
      // status.
      sql.append("  AND (X.Status IS NULL OR X.Status != 'Documentation-Old')");
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(XLink.class);
      for (XLink xlink : (Collection<XLink>)q.execute())
        publications.add(publicationFromXLink(xlink));
      return publications;
    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getPublicationsByURIEmbeded", before);
    }
  }

  /**
   * Finds the publications whose root URI is the specified URI, restricted to public groups or the specified groups.
   *
   * @param db             The database to be used for the query.
   * @param uriid          The URI for which to find the publications.
   * @param groups         The list of groups to restrict the publications to.
   * @param archive        Whether to include archive publications or not.
   *
   * @throws QueryFailedException If unable to execute the query.
   */
  public static List<Publication> getPublicationsByRootURIGroups(Database db, Long uriid, Collection<String> groups, boolean archive) throws QueryFailedException {
    List<Publication> publications = new ArrayList<>();
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      Map<String, Object> params = new HashMap<>();
      StringBuilder sql = new StringBuilder("SELECT Distinct(X2.XLinkID) as XLinkID FROM XLINK X2");
      sql.append(" INNER JOIN XLINK_FOR_XLINK XX ON XX.ReplyID = X2.XLinkID ");
      sql.append(" INNER JOIN XLINK X1 ON XX.ReplyToID = X1.XLinkID");
      sql.append(" INNER JOIN URI U ON U.XLinkID = X1.XLinkID");
      sql.append(" INNER JOIN DGROUP_FOR_XLINK GFX ON GFX.XLinkID = X2.XLinkID");
      sql.append(" INNER JOIN DGROUP G ON GFX.GroupID = G.GroupID");
      sql.append(" WHERE (X2.ContentRole = 'publication'");
      if (archive)
        sql.append("  OR X2.ContentRole = 'archive-publication'");
      sql.append("  )");
      sql.append("  AND U.URIID = ").append(uriid);
      // Groups flagged with "p" always qualify, so an empty group collection still returns
      // publications in such groups.
      sql.append("  AND (G.flags LIKE '%p%'");
      for (String gname : groups) {
        String unique = DatabaseQuery.unique("groupname", gname);
        params.put(unique, gname);
        sql.append(" OR G.GroupName = :").append(unique);
      }
      sql.append(") ORDER BY XLinkID DESC");
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(XLink.class);
      for (XLink xlink : (Collection<XLink>)q.executeWithMap(params))
        publications.add(publicationFromXLink(xlink));
      return publications;
    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getPublicationsByRootURIGroups", before);
    }
  }

  /**
   * Finds the associated publications and the associated root URI and group matching the specified uri.
   *
   * @param db             The database to be used for the query.
   * @param uriid          The URI for which to find the publications.
   * @param groups         The list of groups to restrict the publications to.
   *
   * @throws QueryFailedException If unable to execute the query.
   */
  public static List<Publication> getPublicationsByURIGroups(Database db, Long uriid, Collection<String> groups) throws QueryFailedException {
    List<Publication> publications = new ArrayList<>();
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      Map<String, Object> params = new HashMap<>();
      StringBuilder sql = new StringBuilder("SELECT Distinct(PFL.XLinkID) as XLinkID FROM PUBLICATION_FOR_LOCATOR PFL");
      sql.append(" INNER JOIN LOCATOR L ON PFL.LocatorID = L.LocatorID ");
      // Membership in "admin" lifts the group restriction entirely and needs no parameters, so the
      // map stays empty.
      if (groups.contains("admin")) {
        sql.append(" WHERE L.URIID = ").append(uriid);
      } else {
        sql.append(" INNER JOIN XLINK_FOR_XLINK XX ON XX.ReplyID = PFL.XLinkID");
        sql.append(" INNER JOIN XLINK X1 ON XX.ReplyToID = X1.XLinkID");
        sql.append(" INNER JOIN URI U ON U.XLinkID = X1.XLinkID");
        sql.append(" INNER JOIN URI_FOR_DGROUPURI UFGU ON UFGU.URIID = U.URIID");
        sql.append(" INNER JOIN DGROUPURI_FOR_DGROUP GUFG ON GUFG.GroupURIID = UFGU.GroupURIID");
        sql.append(" INNER JOIN DGROUP G ON GUFG.GroupID = G.GroupID");
        sql.append(" WHERE L.URIID = ").append(uriid);
        sql.append("  AND (G.flags LIKE '%p%'");
        for (String gname : groups) {
          String unique = DatabaseQuery.unique("groupname", gname);
          params.put(unique, gname);
          sql.append(" OR G.GroupName = :").append(unique);
        }
        sql.append(")");
      }
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(XLink.class);
      for (XLink xlink : (Collection<XLink>)q.executeWithMap(params))
        publications.add(publicationFromXLink(xlink));
      return publications;
    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getPublicationsByURIGroups", before);
    }
  }

  /**
   * Finds the publications of the specified type for the specified project.
   *
   * @param db             The database to be used for the query.
   * @param project        The name of the project the publication relies on.
   * @param type           The type of publications to search for.
   *
   * @throws QueryFailedException If unable to execute the query.
   */
  public static List<Publication> getPublicationsByProjectType(Database db, String project, String type) throws QueryFailedException {
    List<Publication> publications = new ArrayList<>();
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      Map<String, Object> params = new HashMap<>();
      StringBuilder sql = new StringBuilder("SELECT X2.XLinkID as XLinkID FROM XLINK X2");
      sql.append(" INNER JOIN XLINK_FOR_XLINK XX ON XX.ReplyID = X2.XLinkID");
      sql.append(" INNER JOIN XLINK X1 ON XX.ReplyToID = X1.XLinkID");
      sql.append(" INNER JOIN URI U ON U.XLinkID = X1.XLinkID");
      sql.append(" INNER JOIN DGROUP_FOR_XLINK GFX ON GFX.XLinkID = X2.XLinkID");
      sql.append(" INNER JOIN DGROUP G ON GFX.GroupID = G.GroupID");
      sql.append(" WHERE X2.ContentRole = 'publication'");
      sql.append("  AND U.Path NOT LIKE '%/archive/%'");
      // A null type means publications of every type.
      if (type != null) {
        String unique = DatabaseQuery.unique("type", type);
        sql.append(" AND X2.Type = :").append(unique);
        params.put(unique, type);
      }
      String unique = DatabaseQuery.unique("groupname", project);
      sql.append("  AND G.GroupName LIKE :").append(unique);
      // The project matches any group named "<project>-<something>"; a "%" or "_" inside the
      // project name also acts as a wildcard.
      params.put(unique, project+"-%");
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(XLink.class);
      for (XLink xlink : (Collection<XLink>)q.executeWithMap(params))
        publications.add(publicationFromXLink(xlink));
      return publications;
    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getPublicationsByProjectType", before);
    }
  }

  /**
   * Returns a publication from an existing XLink.
   */
  private static Publication publicationFromXLink(XLink xlink) throws ObjectStateException {

    // Find the root URI and its default group
    XLink root = xlink;
    // The root is the first reply-to of the publication XLink; with no reply-to the XLink itself
    // is taken as root.
    Iterator<XLink> thread = xlink.getReplyTos();
    if (thread.hasNext()) root = thread.next();
    URI uri = root.getUri();
    if (uri == null) throw new ObjectStateException("Publication "+xlink.getContentTitle()+" has no root document");
    Group defaultGroup = null;
    for (GroupURI guri : uri.getGroupURIsCol()) {
      for (Group group : guri.getGroupsCol()) {
        String defaultPath = GlobalSettings.getSitePrefix() + "/" + group.getName().replace('-', '/') + "/*";
        // When several groups match, the one with the longest name wins, which picks the deepest
        // of the nested paths.
        if (defaultPath.equals(guri.getPath()) && (defaultGroup == null || defaultGroup.getName().length() < group.getName().length())) {
          defaultGroup = group;
        }
      }
    }

    // The group of the publication
    Group first = null;
    boolean found = false;
    for (GroupForXLink gfx : xlink.getGroupsForXLinkCol()) {
      Group grp = gfx.getGroup();
      // Pick one in case of emergency
      if (first == null && !"admin".equals(grp.getName())) {
        first = grp;
      }
      // Find the best one
      if (defaultGroup != null && gfx.getGroup().getId() == defaultGroup.getId()) {
        found = true;
        break;
      }
    }
    // The default group is used only if the XLink is also linked to it; otherwise the first
    // non-admin group, or null.
    return new Publication(xlink, uri, found? defaultGroup : first);
  }

  public static class URIFragmentPair {

    private final Long uri;
    private final String fragment;

    public URIFragmentPair(Long u, String f) {
      this.uri = u;
      this.fragment = f;
    }

    public Long getUri() { return this.uri; }
    public String getFragment() { return this.fragment; }

    @Override
    public boolean equals(Object obj) {
      if (obj instanceof URIFragmentPair) {
        URIFragmentPair other = (URIFragmentPair)obj;
        // Both URIs must be non-null, since they are unboxed; fragments match when both are null
        // or equal.
        return other.uri.longValue() == this.uri.longValue()
            && ((this.fragment == null && other.fragment == null) || (this.fragment != null && this.fragment.equals(other.fragment)));
      }
      return false;
    }

    @Override
    public int hashCode() {
      // Consistent with equals: equal URI and fragment give equal hash, and a null fragment
      // contributes 0.
      return this.uri.hashCode() * 13 + (this.fragment == null? 0 : this.fragment.hashCode() * 7);
    }
  }

  // Paging
  // ------------------------------------------------------------------

  /**
   * Sets a paging for the specified query.
   *
   * @param query The query.
   * @param page The page number.
   * @param pagesize The page size (or -1 for all).
   */
  public static void setPaging(Query<?> query, final int page, final int pagesize) {
    setPaging(query, page, pagesize, false);
  }

  /**
   * Sets a paging for the specified query.
   *
   * @param query The query.
   * @param page The page number.
   * @param pagesize The page size (or -1 for all).
   */
  public static void setPaging(Query<?> query, int page, int pagesize, boolean plusone) {
    pagesize = DatabaseQuery.getMaxPageSize(pagesize);
    // Set the paging parameters
    if (page < 1) page = 1;
    // With page 3 and pagesize 20 the range is rows 40 to 60 (end exclusive), or 40 to 61 with
    // plusone; pagesize has already been capped, so a negative size never reaches this line.
    query.setRange((pagesize * (page - 1)), (pagesize * page) + (plusone? 1 : 0) );
  }

  /**
   * Appends the paging to the specified SQL statement.
   *
   * @param sql The SQL statement.
   * @param page The page number.
   * @param pagesize The page size (or -1 for all).
   */
  private static void setPaging(StringBuilder sql, final int page, final int pagesize) {
    setPaging(sql, page, pagesize, false);
  }

  /**
   * Sets the paging parameters on the SQL query, using the syntax of the configured database type.
   *
   * @param sql The SQL statement.
   * @param page The page.
   * @param pagesize The number of elements per page.
   * @param plusone true if pagesize should be pagesize + 1
   */
  private static void setPaging(StringBuilder sql, int page, int pagesize, boolean plusone) {
    String dbtype = getDatabaseType();
    pagesize = DatabaseQuery.getMaxPageSize(pagesize);
    // Set the paging parameters
    if (page < 1) page = 1;
    // Skip is computed before the plusone increment, so the extra row only widens the fetch and
    // never shifts the start: page 2, size 10, plusone gives skip 10 and 11 rows.
    int skip = (pagesize * (page - 1));
    pagesize += (plusone? 1 : 0);
    // MySQL takes LIMIT before OFFSET; other databases take OFFSET ... ROWS before FETCH FIRST, so
    // the two clauses are appended in different orders.
    if ("mysql".equalsIgnoreCase(dbtype)) {
      // After getMaxPageSize the size is never negative, so the limit is always written; a size of
      // zero asks for no rows.
      if (pagesize >= 0) sql.append(" LIMIT "+pagesize);
      if (skip > 0) sql.append(" OFFSET "+skip);
    } else {
      if (skip > 0) sql.append(" OFFSET "+skip+" ROWS");
      if (pagesize >= 0) sql.append(" FETCH FIRST "+pagesize+" ROWS ONLY");
    }
  }

  /**
   * Returns the page size, replaced by the configured maximum when negative or above it.
   *
   * @param pagesize The requested page size.
   * @return the page size to use
   */
  public static int getMaxPageSize(int pagesize) {
    int max = GlobalSettings.getInt("maxPageSize", 10000);
    // A negative size, meant as "all", becomes the configured maximum (10000 by default), so every
    // paged query stays bounded.
    if (pagesize < 0 || pagesize > max) pagesize = max;
    return pagesize;
  }

  /**
   * Returns a query parameter name built from the prefix and the hash of the value.
   *
   * @param prefix the prefix of the variable name
   * @param s      the value of the string to put into the variable name
   *
   * @return the corresponding variable name
   */
  private static String unique(String prefix, String s) {
    // A null value always maps to the same name, so two null values share one parameter.
    if (s == null) return prefix + "0";
    int hash = s.hashCode();
    // Math.abs(Integer.MIN_VALUE) stays negative, so that hash maps to 0 to keep a digit-only
    // name; distinct values with equal hashes give the same name, and the later put then
    // overwrites the earlier value in the parameter map.
    return prefix + Math.abs(hash == Integer.MIN_VALUE ? 0 : hash);
  }

  /**
   * Returns the database type from the database settings.
   *
   * @return the database type
   */
  public static String getDatabaseType() {
    return Settings.get(SettingsFile.DATABASE, "DatabaseType");
  }


  private static Long getLong(Object value) {
    if (value == null) return null;
    // Values that are not Long are assumed to be Integer; any other type throws
    // ClassCastException.
    return (value instanceof Long? ((Long)value).longValue() : ((Integer)value).longValue());
  }

  private static @Nullable Date getDate(@Nullable Object value) {
    if (value == null) return null;
    // A LocalDateTime is read in the JVM's default time zone, so the resulting instant depends on
    // the server's zone.
    return value instanceof Date? ((Date) value) : Date.from(((LocalDateTime)value).atZone(ZoneId.systemDefault()).toInstant());
  }

}
/* class DatabaseQuery */
