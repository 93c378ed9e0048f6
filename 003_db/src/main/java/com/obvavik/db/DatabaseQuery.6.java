package com.obvavik.db;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Rules;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.jdo.JDOException;
import javax.jdo.Query;

import org.eclipse.jdt.annotation.Nullable;

public final class DatabaseQuery {

  /**
   * Value of the "profiling" setting in milliseconds, 5000 if absent.
   */
  public static long profiling = GlobalSettings.getLong("profiling", 5000L);

  public static @Nullable URI getURIBySchemeHostPortPath(final Database db, final String scheme, final String host, final Integer port, final String path)
      throws QueryFailedException {
    // The start time is taken before the try block, so the finally block records the time even
    // when the query fails or returns early.
    final long before = System.currentTimeMillis();
    String tolowercase = lowerCase();
    Query<URI> q = null;
    try {
      // The lowerCase() fragment is appended to the path field so the stored path is compared in
      // lower case against the lower-cased parameter.
      q = db.getPersistenceManager().newQuery(URI.class,
          "scheme == thescheme && port == theport"
          +" && path"+tolowercase+" == thepath"
          +" && host.name == thehost"
          );
      q.declareParameters("java.lang.String thescheme, "
                      + "java.lang.Integer theport, "
                      + "java.lang.String thepath, "
                      + "java.lang.String thehost");
      q.declareImports("import java.lang.String; import java.lang.Integer");
      q.setUnique(true);
      // Lower-casing happens before the DB-path conversion, matching the lower-cased path column
      // built from lowerCase(). setUnique makes the query return a single URI or null, and it
      // fails if more than one row matches.
      return (URI) q.executeWithArray(scheme, port, Rules.uriEncodedPathToDBPath(path == null ? null : path.toLowerCase()), host);
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getURIBySchemeHostPortPath", before);
    }
  }

  /** Counts the URIs matching scheme, host and port whose lower-cased path matches the given LIKE pattern, optionally by behavior */
  public static int getURICountBySchemeHostPortPathLike(final Database db,
      final String scheme, final String host, final Integer port, final String path, final String behavior)
      throws QueryFailedException {
    final long before = System.currentTimeMillis();
    // The path is lower-cased after conversion and compared with the lower-cased column, so the
    // match ignores case. The path is not LIKE-escaped, so any % or _ it holds acts as a wildcard.
    String apath = Rules.uriEncodedPathToDBPath(path).toLowerCase();
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL",
          "SELECT COUNT(U.URIID) FROM URI U "
          +"WHERE U.Scheme = :ascheme AND U.Port = :aport "
          +"AND "+lowerCaseSQL("U.Path")+" LIKE :apath "
          +"AND U.HostID IN (SELECT H.HostID FROM HOST H WHERE H.Name = :ahost)"
          +(behavior == null ? "" : " AND U.Behavior = :abehavior")
          );
      Map<String, Object> params = new HashMap<String, Object>();
      params.put("ascheme", scheme);
      params.put("aport", port);
      params.put("apath", apath);
      params.put("ahost", host);
      if (behavior != null)
        params.put("abehavior", behavior);
      @SuppressWarnings("unchecked")
      Collection<Object[]> results = (Collection<Object[]>) q.executeWithMap(params);
      // A COUNT query always returns exactly one row, and its value comes back as a Long. An empty
      // result would throw here rather than return zero.
      int size = ((Long)results.toArray()[0]).intValue();
      return size;
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getURICountBySchemeHostPortPathLike", before);
    }
  }

  /**
   * Without host-filter; returns the first matching URI.
   */
  public static @Nullable URI getURIBySchemePortPath(final Database db, final String scheme, final Integer port, final String path)
      throws QueryFailedException {
    final long before = System.currentTimeMillis();
    String tolowercase = lowerCase();
    Query<URI> q = null;
    try {
      q = db.getPersistenceManager().newQuery(URI.class,
          "scheme == thescheme && port == theport"
          +" && path"+tolowercase+" == thepath"
          );
      q.declareParameters("java.lang.String thescheme, "
                      + "java.lang.Integer theport, "
                      + "java.lang.String thepath");
      q.declareImports("import java.lang.String; import java.lang.Integer");
      // There is no host filter and no ordering, so when several hosts hold the same path, which
      // URI is returned depends on the database.
      @SuppressWarnings("unchecked")
      Collection<URI> uris = (Collection<URI>) q.executeWithArray(scheme, port, Rules.uriEncodedPathToDBPath(path == null ? null : path.toLowerCase()));
      if (uris.isEmpty()) {
        return null;
      }
      return uris.iterator().next();
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getURIBySchemePortPath", before);
    }
  }

  /** URIs of the given GroupURI that are also shared with groups other than the given group */
  public static Collection<URI> getURIsByGroupURISharedPSML(final Database db, @Nullable final GroupURI default_guri, @Nullable final Group gr)
      throws QueryFailedException {
    final long before = System.currentTimeMillis();
    Query<URI> q = null;
    try {
      // A missing GroupURI, an unsaved one with no id, or a missing group gives an empty list
      // without querying. The ids are concatenated into the SQL, so they must be present.
      if (default_guri == null || default_guri.getId() == null || gr == null)
        return new ArrayList<URI>();
      StringBuilder clause = new StringBuilder();
      clause.append("SELECT DISTINCT U.URIID AS URIID FROM URI U");
      clause.append(" INNER JOIN URI_FOR_DGROUPURI UFG ON UFG.URIID = U.URIID");
      // The second join on URI_FOR_DGROUPURI finds the other GroupURIs that hold the same URI.
      // DISTINCT removes the duplicates produced when a URI is shared with several groups.
      clause.append(" INNER JOIN URI_FOR_DGROUPURI UFG2 ON UFG2.URIID = U.URIID");
      clause.append(" INNER JOIN DGROUPURI_FOR_DGROUP GURIFG ON GURIFG.GroupURIID = UFG2.GroupURIID");
      clause.append(" WHERE UFG.GroupURIID = "+default_guri.getId());
      clause.append(" AND GURIFG.GroupID != "+gr.getId());
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());
      q.setClass(URI.class);
      return new ArrayList<URI>((Collection<URI>) q.execute());
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getURIsByGroupURISharedPSML", before);
    }
  }

  public static Collection<URI> getURIsByGroupURI(final Database db, @Nullable final GroupURI guri)
      throws QueryFailedException {
    final long before = System.currentTimeMillis();
    Query<URI> q = null;
    try {
      // An unsaved GroupURI with no id cannot be in any relation, so an empty list is returned
      // without querying.
      if (guri == null || guri.getId() == null)
        return new ArrayList<URI>();
      q = db.getPersistenceManager().newQuery(URI.class, "this.groupURIs.contains(guri)");
      q.declareParameters("com.obvavik.db.model.GroupURI guri");
      return new ArrayList<URI>((Collection<URI>) q.execute(guri));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getURIsByGroupURI", before);
    }
  }

  /** Get all PSML URIs of a group */
  public static Collection<URI> getURIsByGroupURIPSML(final Database db, @Nullable final GroupURI guri)
      throws QueryFailedException {
    final long before = System.currentTimeMillis();
    Query<URI> q = null;
    try {
      if (guri == null || guri.getId() == null)
        return new ArrayList<URI>();
      q = db.getPersistenceManager().newQuery(URI.class,
              "this.groupURIs.contains(guri) && this.behavior.startsWith('psml-')");
      q.declareParameters("com.obvavik.db.model.GroupURI guri");
      return new ArrayList<URI>((Collection<URI>) q.execute(guri));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getURIsByGroupURIPSML", before);
    }
  }

  /**
   * Fetch all URIs directly within a folder of a GroupURI path
   * @param db The database
   * @param guri The guri containing the URI
   * @param folderpath The path of the current folder
   * @param onlyFolders Whether to return folders only
   * @param page The page number, starting at 1
   * @param pagesize Sets the maximum number of results per call (0: no limit)
   * @return The URIs in the folder, folders first
   * @throws QueryFailedException if the query to the database failed
   */
  @Deprecated
  public static List<URI> getURIsByGroupURIInFolder(final Database db, final GroupURI guri, final String folderpath, final boolean onlyFolders,
                                                    final int page, final int pagesize)
      throws QueryFailedException {
    final long before = System.currentTimeMillis();
    Query q = null;
    StringBuilder clause = new StringBuilder();
    try {
      clause.append("SELECT U.URIID AS URIID, U.Type, U.Path FROM URI U")
             .append(" INNER JOIN URI_FOR_DGROUPURI UFG ON UFG.URIID = U.URIID")
             .append(" WHERE UFG.GroupURIID = " + guri.getId())
             .append(" AND U.Path != :thepath0")
             .append(" AND U.Path LIKE :thepath1")
             .append(" AND U.Path NOT LIKE :thepath2");
      if (onlyFolders) {
        clause.append(" AND U.Type = 'folder'");
      }
      // Non-folder rows sort after folders because the boolean expression U.Type!='folder' is 0
      // for folders and 1 otherwise; within each group rows are ordered by Path.
      clause.append(" ORDER BY U.Type!='folder', U.Path"); // Folders first, then sort by Path
      Map<String, Object> params = new HashMap<String, Object>();
      String path = Rules.uriEncodedPathToDBPath(folderpath);
      // The folder's own entry, stored with a trailing slash, is excluded from its listing.
      params.put("thepath0", path+"/");
      // The folder path is escaped so that any % or _ inside it matches literally, and only the
      // appended "/%" acts as a wildcard.
      params.put("thepath1", escapeForLike(path)+"/%");
      // Excludes deeper descendants, so only direct children of the folder are kept. For folder
      // "/a", "/a/b" passes but "/a/b/c" is dropped.
      params.put("thepath2", escapeForLike(path)+"/%/%");
      // The requested page size goes through getMaxPageSize first, so it may be capped. Paging
      // only applies when both the page and the resulting size are positive; otherwise every row
      // is returned.
      int ps = getMaxPageSize(pagesize);
      if (page > 0 && ps > 0) {
        int start = (page-1) * ps;
        // Fetches ps+1 rows so the caller can tell another page exists when more than ps come
        // back. With page 3 and ps 20, this reads rows from offset 40, up to 21 of them.
        clause.append(" LIMIT "+start+","+(ps+1));
      }

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());
      q.setClass(URI.class);
      return new ArrayList<URI>((Collection<URI>) q.executeWithMap(params));
    } catch (JDOException ex) {
      System.out.println(q != null ? q.toString() : "null");
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getURIsByGroupURIInFolder", clause.toString(), before);
    }
  }

  /** Get URIs by scheme, host, port and case-insensitive path */
  public static Collection<URI> getURIsBySchemeHostPortPathCol(final Database db, final String scheme, final String host, final Integer port, final String path)
      throws QueryFailedException {
    final long before = System.currentTimeMillis();
    String tolowercase = lowerCase();
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery(URI.class,
          "scheme == thescheme && port == theport"
          +" && path"+tolowercase+" == thepath"
          +" && host.name == thehost"
          );
      q.declareParameters("java.lang.String thescheme, "
                      + "java.lang.Integer theport, "
                      + "java.lang.String thepath, "
                      + "java.lang.String thehost");
      q.declareImports("import java.lang.String; import java.lang.Integer");
      Collection<URI> uris = (Collection<URI>)q.executeWithArray(scheme, port, Rules.uriEncodedPathToDBPath(path == null ? null : path.toLowerCase()), host);
      return new ArrayList<URI>(uris);
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getURIsBySchemeHostPortPathCol", before);
    }
  }


  /** Folders too by default */
  public static Collection<URI> getURIsBySchemeHostPortSubpathCol(final Database db,
      final String scheme, final String host, final Integer port, final String subpath)
      throws QueryFailedException {
    return getURIsBySchemeHostPortSubpath(db, scheme, host, port, subpath, true);
  }

  public static Collection<URI> getURIsBySchemeHostPortSubpath(final Database db, final String scheme, final String host, final Integer port,
                                                               final String subpath, final boolean folders)
                                                               throws QueryFailedException {
    final long before = System.currentTimeMillis();
    Query q = null;
    try {
      StringBuilder sql = new StringBuilder("SELECT URIID FROM URI U");
      sql.append(" INNER JOIN HOST H ON U.HostID = H.HostID WHERE");
      sql.append(" U.Scheme = :thescheme AND ");
      sql.append(" U.Port = :theport AND ");
      sql.append(" H.Name = :thehost AND ");
      sql.append(lowerCaseSQL("U.Path")+" LIKE :thepath");
      // ConcurrentHashMap rejects null keys and values, so a null scheme, host or port throws
      // NullPointerException here instead of becoming a SQL NULL.
      Map<String, Object> params = new ConcurrentHashMap<String, Object>();
      params.put("thescheme", scheme);
      params.put("thehost", host);
      // The subpath is lower-cased, converted and LIKE-escaped before the trailing % is added, so
      // it acts as a literal prefix. A null subpath throws before the query runs.
      params.put("thepath", escapeForLike(Rules.uriEncodedPathToDBPath(subpath.toLowerCase())) + "%");
      params.put("theport", port);
      if (!folders)
        sql.append(" AND U.Type != 'folder'");
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(URI.class);
      Collection<URI> uris = (Collection<URI>)q.executeWithMap(params);
      return new ArrayList<URI>(uris);
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getURIsBySchemeHostPortSubpathCol", before);
    }
  }

  /** Get URIs under a subpath, optionally filtered by PSML document type (behavior) and media type */
  public static Collection<URI> getURIsBySchemeHostPortSubpathMediaDocumentType(
      final Database db, final String scheme, final String host, final Integer port,
      final String subpath, @Nullable String mediatype, @Nullable String documenttype)
      throws QueryFailedException {
    final long before = System.currentTimeMillis();
    Query q = null;
    try {
      StringBuilder sql = new StringBuilder("SELECT URIID FROM URI U");
      sql.append(" INNER JOIN HOST H ON U.HostID = H.HostID WHERE");
      sql.append(" U.Scheme = :thescheme AND ");
      sql.append(" U.Port = :theport AND ");
      sql.append(" H.Name = :thehost AND ");
      sql.append(lowerCaseSQL("U.Path")+" LIKE :thepath");
      Map<String, Object> params = new ConcurrentHashMap<String, Object>();
      params.put("thescheme", scheme);
      params.put("thehost", host);
      params.put("thepath", escapeForLike(Rules.uriEncodedPathToDBPath(subpath.toLowerCase())) + "%");
      params.put("theport", port);
      if (documenttype != null) {
        // The document type "default" in any case maps to the behavior "psml--", with an empty
        // type between the dashes. Behavior is matched exactly, not as a prefix.
        if ("default".equalsIgnoreCase(documenttype))
          documenttype = "";
        sql.append(" AND U.Behavior = :thebehavior");
        params.put("thebehavior", "psml-"+documenttype+"-");
      }
      if (mediatype != null) {
        sql.append(" AND U.Type = :thetype");
        params.put("thetype", mediatype);
      }
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(URI.class);
      Collection<URI> uris = (Collection<URI>)q.executeWithMap(params);
      return new ArrayList<URI>(uris);
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      // This reuses the profiling label of getURIsBySchemeHostPortSubpath, so timings for both
      // methods appear under the same name.
      profiling("getURIsBySchemeHostPortSubpathCol", before);
    }
  }

  /**
   * @param db The database
   * @param fromuri Get URIs linked to this source-URI
   * @param old If true, also include XRefs with status Documentation-Old
   * @throws QueryFailedException if the query to the database failed
   */
  public static Collection<URI> getURIsByURIXRefsAllGroups(final Database db, URI fromuri, boolean old)
      throws QueryFailedException {
    final long before = System.currentTimeMillis();
    Query q = null;
    try {
      StringBuilder qs = new StringBuilder();
      qs.append("SELECT DISTINCT(L2.URIID) AS URIID FROM LOCATOR L1 ");
      qs.append("  INNER JOIN LOCATOR_FOR_XLINK LFX1 ON LFX1.LocatorID = L1.LocatorID");
      qs.append("  INNER JOIN XLINK X                ON X.XLinkID = LFX1.XLinkID ");
      qs.append("  INNER JOIN LOCATOR_FOR_XLINK LFX2 ON X.XLinkID = LFX2.XLinkID");
      qs.append("  INNER JOIN LOCATOR L2             ON LFX2.LocatorID = L2.LocatorID ");
      qs.append("  INNER JOIN URI U2                 ON L2.URIID = U2.URIID");
      qs.append("  INNER JOIN HOST H2                ON U2.HostID = H2.HostID");
      qs.append(" WHERE X.ContentRole LIKE 'XRef%'");
      if (!old)
        qs.append("   AND (X.Status IS NULL OR X.Status != 'Documentation-Old')");
      // Each pair of locators on an XLink is linked from the xref-link side to any other role, or
      // from a manual source link back to an xref-link. This catches targets in either direction.
      qs.append("   AND ((LFX1.Role = 'xref-link' AND LFX2.Role != 'xref-link')");
      qs.append("     OR (LFX2.Role = 'xref-link' AND LFX1.Role = 'xref-source-manual-link'))");
      // fromuri must not be null; its id is concatenated into the SQL. The second condition leaves
      // out links that point back to the same URI.
      qs.append("   AND L1.URIID  = "+fromuri.getId());
      qs.append("   AND L2.URIID != "+fromuri.getId());
      // URIs under the site's archive path are dropped unless their host is flagged external.
      qs.append("   AND (U2.Path NOT LIKE '"+GlobalSettings.getSitePrefix()+"/archive/%'");
      qs.append("     OR H2.ExternalFlag = '1')");
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());
      q.setClass(URI.class);
      return new ArrayList<URI>((Collection<URI>) q.execute());
    } catch (JDOException ex) {
      System.out.println(q != null ? q.toString() : "null");
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getURIsByURIXRefsGroup", before);
    }
  }

  /**
   * Ids of external URIs targeted by xref-links from xref-source-manual-links
   * of content within the given group.
   * @param db The database
   * @param groupid The group id; an empty list is returned if null
   * @param urltype The URL type ("default" for no behavior), or null for any
   * @throws QueryFailedException if the query to the database failed
   */
  public static Collection<Long> getExternalURIsUsedInGroupByType(final Database db, final @Nullable Long groupid, final @Nullable String urltype)
    throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      // A null group gives an immutable empty list without querying.
      if (groupid == null)
        return Collections.emptyList();
      Map<String, Object> params = new HashMap<String, Object>();
      // This pattern matches paths under the site prefix. With ExternalFlag it keeps URIs on
      // external hosts, or those not under the site prefix.
      params.put("psprefix", GlobalSettings.getSitePrefix()+"/%");

      StringBuilder clause = new StringBuilder()
      .append("SELECT Distinct(U.URIID) FROM XLINK AS XL")
      .append("    INNER JOIN LOCATOR_FOR_XLINK LFX      ON LFX.XLinkID = XL.XLinkID")
      .append("    INNER JOIN LOCATOR L                  ON LFX.LocatorID = L.LocatorID")
      .append("    INNER JOIN URI U                      ON L.URIID = U.URIID")
      .append("    INNER JOIN HOST H                     ON U.HostID = H.HostID")
      .append("    INNER JOIN LOCATOR_FOR_XLINK LFX2     ON LFX2.XLinkID = XL.XLinkID")
      .append("    INNER JOIN LOCATOR L2                 ON LFX2.LocatorID = L2.LocatorID")
      .append("    INNER JOIN URI_FOR_DGROUPURI UFGU     ON L2.URIID = UFGU.URIID")
      .append("    INNER JOIN DGROUPURI_FOR_DGROUP GUFG  ON GUFG.GroupURIID = UFGU.GroupURIID")
      .append("  WHERE (XL.Status IS NULL OR XL.Status != 'Documentation-Old')")
      .append("    AND (U.Archived IS NULL OR U.Archived = '0')")
      .append("    AND (U.Folder IS NULL OR U.Folder = '0')")
      .append("    AND GUFG.GroupID = "+groupid)
      .append("    AND (H.ExternalFlag = '1' OR U.Path NOT LIKE :psprefix)")
      .append("    AND XL.ContentRole LIKE 'XRef%'")
      .append("    AND LFX.Role = 'xref-link'")
      .append("    AND LFX2.Role = 'xref-source-manual-link'");
      // "default" selects URIs with no behavior. Any other type t matches the exact behavior
      // "url-t-", and null applies no behavior filter.
      if ("default".equals(urltype)) {
        clause.append("    AND U.Behavior IS NULL");
      } else if (urltype != null) {
        params.put("behavior", "url-"+urltype+"-");
        clause.append("    AND U.Behavior = :behavior");
      }
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());
      @SuppressWarnings("unchecked")
      Collection<Object> ltquery = (Collection<Object>)q.executeWithMap(params);
      ArrayList<Long> ids = new ArrayList<Long>();
      for (Object o : ltquery) {
        // The driver may return the id as several numeric types, so getLong normalizes each one to
        // a Long.
        ids.add(getLong(o));
      }
      return ids;
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getExternalURIsUsedInGroupByType", before);
    }
  }

  /**
   * Ids of external URIs linked by accepted comments or file attachments of the given group.
   * @param db The database
   * @param groupid The group id; an empty list is returned if null
   * @param urltype The URL type ("default" for no behavior), or null for any
   * @return The URI ids
   * @throws QueryFailedException if the query to the database failed
   */
  public static Collection<Long> getExternalURIsCommentsInGroupByType(final Database db, final @Nullable Long groupid, final @Nullable String urltype)
    throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      if (groupid == null)
        return Collections.emptyList();
      Map<String, Object> params = new HashMap<String, Object>();
      params.put("psprefix", GlobalSettings.getSitePrefix()+"/%");
      StringBuilder clause = new StringBuilder()
      .append("SELECT Distinct(U.URIID) FROM XLINK AS XL")
      .append("    INNER JOIN LOCATOR_FOR_XLINK LFX      ON LFX.XLinkID = XL.XLinkID")
      .append("    INNER JOIN LOCATOR L                  ON LFX.LocatorID = L.LocatorID")
      .append("    INNER JOIN URI U                      ON L.URIID = U.URIID")
      .append("    INNER JOIN HOST H                     ON U.HostID = H.HostID")
      .append("    INNER JOIN DGROUP_FOR_XLINK GFX       ON GFX.XLinkID = XL.XLinkID")
      .append("  WHERE (XL.ContentRole = 'Comment' or XL.ContentRole = 'File Attachment')")
      .append("    AND XL.Accepted='1'")
      .append("    AND (U.Archived IS NULL OR U.Archived = '0')")
      .append("    AND (U.Folder IS NULL OR U.Folder = '0')")
      .append("    AND GFX.GroupID = "+groupid)
      .append("    AND (H.ExternalFlag = '1' OR U.Path NOT LIKE :psprefix)");
      if ("default".equals(urltype)) {
        clause.append("    AND U.Behavior IS NULL");
      } else if (urltype != null) {
        params.put("behavior", "url-"+urltype+"-");
        clause.append("    AND U.Behavior = :behavior");
      }
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());
      @SuppressWarnings("unchecked")
      Collection<Object> ltquery = (Collection<Object>)q.executeWithMap(params);
      ArrayList<Long> ids = new ArrayList<Long>();
      for (Object o : ltquery) {
        ids.add(getLong(o));
      }
      return ids;
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getExternalURIsCommentsInGroupByType", before);
    }
  }




  /**
   * Combine the URI ids from both the used-in-group and the comments-in-group method
   * @param db The database
   * @param groupid The group id
   * @param urltype The URL type ("default" for no behavior), or null for any
   * @return The distinct URI ids
   * @throws QueryFailedException if the query to the database failed
   */
  public static Collection<Long> getExternalURIsUsedOrCommentsInGroupByType(
      final Database db, final Long groupid, final @Nullable String urltype)
      throws QueryFailedException {
    // Using a set merges the ids returned by both queries, so an id found by both appears once.
    // The order of the result is not defined. A null groupid gives an empty result from both
    // queries.
    Set<Long> uriids = new HashSet<Long>();
    uriids.addAll(getExternalURIsUsedInGroupByType(db, groupid, urltype));
    uriids.addAll(getExternalURIsCommentsInGroupByType(db, groupid, urltype));
    return uriids;
  }

}
