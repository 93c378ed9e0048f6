package com.obvavik.db;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Rules;
import com.obvavik.common.util.Strings;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.util.GroupURIs;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jdo.Query;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Database queries.
 *
 * <p>Care with using this class; no user input
 * must be added directly since it can be used
 * for SQL injection.
 */
public final class DatabaseQuery {

  // class attributes
  // ----------------------------------------------------------------------------------------------

  public static long profiling = GlobalSettings.getLong("profiling", 5000);

  // URI queries
  // ----------------------------------------------------------------------------------------------

  /**
   * Returns a collection of External URIs of a specific type.
   *
   * <p>This method can be very heavy if many type of external URIs exist. Use with caution.
   *
   * @param db  The relevant database handler.
   * @param type The type of the URI; may be <code>null</code>.
   *
   * @return list of those URIs of the given type
   *
   * @throws QueryFailedException     if there is a problem executing the query.
   */
  public static List<URI> getExternalURIsByType(Database db, @Nullable String type) throws QueryFailedException {

    // The start time is taken before the try so that the finally block can always report the
    // elapsed time.
    long z = System.currentTimeMillis();
    javax.jdo.Query q = null;

    try {

      Map<String, Object> params = new HashMap<String, Object>();

      // A URI counts as external when its host is flagged external or its path lies outside the
      // site prefix. The trailing "/%" makes the LIKE cover everything below that prefix.
      params.put("psprefix", GlobalSettings.getSitePrefix()+"/%");

      String query =
      "SELECT U.URIID FROM URI U INNER JOIN HOST H ON U.HostID = H.HostID "+
      "WHERE (U.Archived IS NULL OR U.Archived = '0') AND (U.Folder IS NULL OR U.Folder = '0') "+
      "AND ( H.ExternalFlag = '1' OR U.Path NOT LIKE :psprefix)";

      // The "default" type maps to URIs with no behavior at all. Other types must match
      // "url-<type>-" exactly, and a null type applies no behavior filter.
      if ("default".equals(type)) {
        query += " AND U.Behavior IS NULL";
      } else if (type != null) {
        params.put("behavior", "url-"+type+"-");
        query += " AND U.Behavior = :behavior";
      }

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", query);
      q.setClass(URI.class);

      return new ArrayList<URI>((Collection<URI>)q.executeWithMap(params));

    }

    catch (javax.jdo.JDOException ex) {
      // The database error is logged before being rethrown as the checked QueryFailedException,
      // which keeps only the message.
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    }

    finally {
      // Closing the query releases its result set. It has to happen after the copy into an
      // ArrayList, which is why every method copies the results before returning them.
      if (q != null) q.closeAll();
      q = null;
      // Profiling runs in finally, so it measures successful, failed and early-return calls alike
      // from the start time taken on entry.
      profiling("getExternalURIsByType", z);
    }

  }

  /**
   * Returns a collection of External URIs of a specific host; sorted by date
   *
   * @param db  The relevant database handler.
   * @param host The name of the host
   * @param archivedOnly Does not return current version; only archived ones
   * @param page         The page number.
   * @param pagesize     The size of a page.
   * @param plusone      If <code>true</code> one more could be added.
   *
   * @return list of those URIs from the given host
   *
   * @throws QueryFailedException     if there is a problem executing the query.
   */
  public static List<URI> getExternalURIsByHost(Database db, @Nullable String host, boolean archivedOnly,
                                                int page, int pagesize, boolean plusone)
      throws QueryFailedException {

    long z = System.currentTimeMillis();
    javax.jdo.Query q = null;

    try {

      // A null or empty host returns an immutable empty list without touching the database.
      if (host == null || host.isEmpty()) return Collections.emptyList();

      Map<String, Object> params = new HashMap<String, Object>();

      params.put("host", host);
      params.put("psprefix", GlobalSettings.getSitePrefix()+"/%");

      StringBuilder qs = new StringBuilder("SELECT U.URIID FROM URI U INNER JOIN HOST H ON U.HostID = H.HostID "+
          "WHERE H.Name = :host "+
          "AND ( H.ExternalFlag = '1' OR U.Path NOT LIKE :psprefix)");

      // Archived URIs are ordered by archive date and current ones by creation date, newest first
      // in both cases. The ORDER BY has to come before the paging clause is added.
      if (archivedOnly) qs.append(" AND U.Archived = '1' ORDER BY U.DATEARCHIVED DESC");
      else              qs.append(" AND (U.Archived IS NULL OR U.Archived = '0') ORDER BY U.DATECREATED DESC");

      setPaging(qs, page, pagesize, plusone);

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());
      q.setClass(URI.class);

      return new ArrayList<URI>((Collection<URI>)q.executeWithMap(params));

    }

    catch (javax.jdo.JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    }

    finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getExternalURIsByHost", z);
    }

  }

  /**
   * Returns a collection of external URIs mediamatching the given mediatypes.
   *
   * <p>To be used with care as this could be a pretty heavy query.
   *
   * @param db  The relevant database handler.
   * @param mediatypes   The collection of mediatypes.
   * @param hosts        The collection of hosts.
   *
   * @return list of URIs (of type URI).
   *
   * @throws QueryFailedException    If there is an issue associated with the query.
   */
  public static List<URI> getExternalURIsByHostsMediatypes(Database db, @Nullable Collection<String> hosts,
                                                                        @Nullable Collection<String> mediatypes)
      throws QueryFailedException {

    long z = System.currentTimeMillis();
    javax.jdo.Query q = null;

    try {

      Map<String, Object> params = new HashMap<String, Object>();

      params.put("psprefix", GlobalSettings.getSitePrefix()+"/%");

      String query =
          "SELECT U.URIID FROM URI U INNER JOIN HOST H ON U.HostID = H.HostID "+
          "WHERE ( H.ExternalFlag = '1' OR U.Path NOT LIKE :psprefix)";

      // hosts
      if (hosts != null && !hosts.isEmpty()) {
        query += " AND (";
        boolean first = true;
        for (String host : hosts) {
          // Each host gets its own named parameter, so values never enter the SQL text. Two
          // identical hosts would map to the same key; this only rebinds the same value and adds a
          // redundant OR.
          String unique = unique("host", host);
          params.put(unique , host);
          if (!first) query += " OR ";
          query += "H.name = :"+unique;
          first = false;
        }
        query += ")";
      }

      // Within each list the values are ORed, and the two lists are ANDed together. A null or
      // empty collection applies no filter of that kind.
      if (mediatypes != null && !mediatypes.isEmpty()) {
        query += " AND (";
        boolean first = true;
        for (String mediatype : mediatypes) {
          String unique = unique("mediatype", mediatype);
          params.put(unique, mediatype);
          if (!first) query += " OR ";
          query += "U.type = :"+unique;
          first = false;
        }
        query += ")";
      }

      // The archive condition and the ordering are added last, so that they follow whichever
      // optional groups came before.
      query += " AND (U.Archived IS NULL OR U.Archived = '0') ORDER BY U.DATECREATED DESC";

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", query);
      q.setClass(URI.class);

      return new ArrayList<URI>((Collection<URI>)q.executeWithMap(params));

    }

    catch (javax.jdo.JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    }

    finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getExternalURIsByHostsMediatypes", z);
    }

  }

  /**
   * Returns a collection of documents background on the parameters listed.
   *
   * <p>The path passed into the parameters is encoded.
   *
   * @param db  The relevant database handler.
   * @param groupid      The Id of the group (not name)
   * @param scheme       The scheme of the URIs (http, https), not null; uses 'this.scheme'
   * @param host         The host of the URIs, not null; uses 'this.host.name'
   * @param port         The port of the URIs, not null; uses 'this.port'
   * @param dir          The directory of the URIs, not null; uses 'this.parentPathxxx'
   * @param includeFiles <code>true</code> if files have to be included.
   * @param includeFolders <code>true</code> if folders have to be included.
   * @param relationship The relation to others - on 'this.path' - descendants, ancestors, ancestors-siblings or same parent otherwise.
   * @param exclude      The subdirectory to exclude - relative path - the complete dir is automatically excluded
   * @param page         The page number.
   * @param pagesize     The size of a page.
   * @param plusone      If <code>true</code> one more could be added.
   *
   * @return collection of URIs (of type URI).
   *
   * @throws QueryFailedException    If there is an issue associated with the query.
   */
  public static List<URI> getURIsBySchemeHostPortDirectoryType(Database db, Long groupid,
                                                                            String scheme, String host, Integer port,
                                                                            @Nullable String dir, boolean includeFiles, boolean includeFolders,
                                                                            String relationship, @Nullable String exclude, int page, int pagesize, boolean plusone)
      throws QueryFailedException {

    long z = System.currentTimeMillis();
    javax.jdo.Query q = null;

    try {

      // An empty or null directory short-circuits to an immutable empty list before any query is
      // built. The finally block still runs and records profiling.
      if (dir == null || dir.isEmpty()) return Collections.emptyList();

      // Forcing lower case
      String thepath = Rules.uriEncodedPathToDBPath((dir.endsWith("/")? dir.substring(0, dir.length()-1) : dir).toLowerCase());
      Map<String, Object> params = new HashMap<>();

      // DISTINCT is needed because a URI linked to the group through several GroupURIs would
      // otherwise appear once per join row. The columns are listed explicitly so the SQL result
      // maps onto URI.
      StringBuilder sql = new StringBuilder("SELECT DISTINCT ARCHIVED, BEHAVIOR, DATEARCHIVED, DATECREATED, DESCRIPTION, DOCID, FOLDER, U.URIID AS URIID, LABELS, LASTMODIFIED, PARENTPATH, PATH, PORT, SCHEME, SIZE, TYPE, USERTITLE, U.HOSTID AS HostID, XLINKID, DRAFTEDITXLINKID, PATHHASH FROM URI U");

      // add the host and the group
      sql.append(" INNER JOIN HOST H ON U.HostID = H.HostID");
      sql.append(" INNER JOIN URI_FOR_DGROUPURI UFGURI ON UFGURI.URIID = U.URIID");
      sql.append(" INNER JOIN DGROUPURI_FOR_DGROUP GURIFG ON GURIFG.GroupURIID = UFGURI.GroupURIID");

      // conditions
      sql.append(" WHERE U.Scheme = :thescheme");
      sql.append(" AND U.Port = :theport");
      sql.append(" AND H.Name = :thehost");
      sql.append(" AND GURIFG.GroupID = :thegroupid");

      boolean orderByPath = false;

      if ("ancestors-siblings".equalsIgnoreCase(relationship)) {

        // Each non-empty segment extends the running folder path, so "/a/b/c" produces ParentPath
        // matches for "/a", "/a/b" and "/a/b/c". The parameter suffix is the loop index, so
        // skipped empty segments leave gaps in the names but never duplicates.
        String[] folders = Strings.split(thepath, '/');
        String thefolder = "";
        sql.append(" AND (");

        for (int i = 0; i < folders.length; i++) {
          if (folders[i].isEmpty()) continue;
          if (thefolder.length() > 0) sql.append(" OR ");
          thefolder += "/"+folders[i];
          sql.append(lowerCaseSQL("U.ParentPath")+" = :thepath"+i);
          params.put("thepath"+i, thefolder);
        }
        sql.append(")");

        orderByPath = true;

      } else if ("ancestors".equalsIgnoreCase(relationship)) {

        String[] folders = Strings.split(thepath, '/');
        String thefolder = "";

        for (int i = 0; i < folders.length; i++) {
          if (folders[i].isEmpty()) continue;
          // The opening parenthesis is written only before the first non-empty segment. Because of
          // this, the first match is placed after " AND (" and every later one after " OR ".
          if ("".equals(thefolder)) sql.append(" AND (");
          else sql.append(" OR ");
          thefolder += "/"+folders[i];
          sql.append(lowerCaseSQL("U.Path")+" = :thepath"+i);
          params.put("thepath"+i, thefolder);
        }
        sql.append(")");

        orderByPath = true;

      } else if ("descendants".equalsIgnoreCase(relationship)) {

        // case insensitive
        sql.append(" AND "+lowerCaseSQL("U.Path")+" LIKE :thepath");
        // The path is lower cased to match lowerCaseSQL on the column, and "/%" restricts the
        // match to entries strictly below the directory. For example, "/docs" gives "/docs/%",
        // which matches "/docs/x" but neither "/docs" nor "/docsx".
        params.put("thepath", escapeForLike(Rules.uriEncodedPathToDBPath(thepath.toLowerCase()))+"/%");

        // case insensitive: the exclude is lower cased
        if (exclude != null) {
          sql.append(" AND "+lowerCaseSQL("U.Path")+" NOT LIKE :exclude");
          // The excluded subtree is built as directory plus "/" plus exclude, then gets the same
          // trailing "/%". For example, dir "/docs" with exclude "old" removes "/docs/old/..."
          // from the results but keeps "/docs/old" itself.
          params.put("exclude", escapeForLike(Rules.uriEncodedPathToDBPath(thepath.toLowerCase()+"/"+exclude.toLowerCase()))+"/%");
        }

        orderByPath = true;

      } else { // same parent

        sql.append(" AND "+lowerCaseSQL("U.ParentPath")+" = :theparentpath");
        params.put("theparentpath", thepath);

      }

      params.put("thescheme", scheme);
      params.put("thehost", host);
      params.put("theport", port);
      params.put("thegroupid", groupid);

      // add types
      if (!includeFolders) sql.append(" AND U.Type != 'folder'");
      if (!includeFiles)   sql.append(" AND U.Type = 'folder'");

      // The tree relationships are ordered by path only. The same-parent listing puts rows with
      // the higher FOLDER value first, then sorts by title, with path as the tie-breaker.
      if (orderByPath) sql.append(" ORDER BY PATH ASC");
      else             sql.append(" ORDER BY FOLDER DESC, USERTITLE ASC, PATH ASC");

      // Paging is appended after ORDER BY so that it applies to the final ordered result; with
      // plusone the caller may receive one extra row.
      setPaging(sql, page, pagesize, plusone);

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(URI.class);

      return new ArrayList<>((Collection<URI>)q.executeWithMap(params));

    }

    catch (javax.jdo.JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    }

    finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getURIsBySchemeHostPortDirectoryType", z);
    }

  }

  /**
   * Returns a collection of documents background on the parameters listed: for now, only the directory and its children, non-recursive.
   *
   * <p>The path passed into the parameters is encoded.
   *
   * @param db  the relevant database handler.
   * @param scheme    the scheme of the URIs (http, https), not null; uses 'this.scheme'.
   * @param host      the host of the URIs, not null; uses 'this.host.name'
   * @param port      the port of the URIs, not null; uses 'this.port'
   * @param dir       the directory of the URIs, not null; uses 'this.parentPathxxx'.
   * @param mediatype the mediatype of the files; can be <code>null</code>.
   * @param docType   the documentType of the files; can be <code>null</code>.
   * @param sort      whether the collection should be sorted; oredering is ascending.
   *
   * @return collection of URIs (of type URI).
   *
   * @throws QueryFailedException if there is an issue associated with the query.
   */
  public static Collection<URI> getURIsBySchemeHostPortDirectoryMediaDocumentType(Database db,
                                                                                           String scheme, String host, Integer port,
                                                                                           @Nullable String dir, @Nullable String mediatype,
                                                                                           @Nullable String docType, boolean sort)
      throws QueryFailedException {

    long z = System.currentTimeMillis();
    String tolowercase = lowerCase();
    Query q = null;

    try {

      if (dir == null || dir.isEmpty()) return Collections.emptyList();

      if (dir.endsWith("/")) dir = dir.substring(0, dir.length()-1);
      // Forcing lower case
      String thepath = Rules.uriEncodedPathToDBPath(dir.toLowerCase());
      StringBuilder pDec = new StringBuilder("java.lang.String thescheme, java.lang.Integer theport, java.lang.String thepath, java.lang.String thehost");
      Map<String, Object> parameters = new HashMap<>();
      parameters.put("thescheme", scheme);
      parameters.put("theport", port);
      parameters.put("thepath", thepath);
      parameters.put("thehost", host);
      StringBuilder clause = new StringBuilder("scheme == thescheme && port == theport");
      // Here the lowering suffix is applied to the field only, while thepath was already lowered
      // in Java. Both sides therefore compare in lower case.
      clause.append(" && parentPath"+tolowercase+".equals(thepath)");
      clause.append(" && host.name == thehost");

      if (mediatype != null) {
        clause.append(" && type == thetype");
        pDec.append(", java.lang.String thetype");
        parameters.put("thetype", mediatype);
      }

      if (docType != null) {
        // The "default" type turns into an empty name, giving the behavior "psml--"; any other
        // type gives "psml-<type>-".
        if ("default".equalsIgnoreCase(docType)) docType = "";
        clause.append(" && behavior == thebehavior");
        pDec.append(", java.lang.String thebehavior");
        parameters.put("thebehavior", "psml-"+docType+"-");
      }

      q = db.getPersistenceManager().newQuery(URI.class, clause.toString());
      q.declareParameters(pDec.toString());
      q.declareImports("import java.lang.String; import java.lang.Integer");
      if (sort) q.setOrdering("path ascending");

      return new ArrayList<>((Collection<URI>)q.executeWithMap(parameters));
    }

    catch (javax.jdo.JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    }

    finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getURIsBySchemeHostPortDirectoryCol", z);
    }

  }

  /**
   * Query for the getURIsByGroupURIIgnoreArchiveCol and getNumberURIsByGroupURIIgnoreArchiveCol functions.
   *
   * @param db        database manager where the query will be performed.
   * @param guri      the relevant GroupURI.
   * @param subpath   the additional path, may be <code>null</code> in which case nothing is used.
   * @param ignoreArchive whether the URIs under the archive folder are excluded.
   * @param parameters Map to be populated with the useful parameters
   *
   * @return the query
   */
  private static Query<URI> getQueryURIsByGroupURIIgnoreArchiveCol(Database db,
                                                                        GroupURI guri, String subpath,
                                                                        boolean ignoreArchive,
                                                                        Map<String, Object> parameters) {

    // The subpath is converted to its database form before use. A null subpath adds no path
    // restriction.
    subpath = Rules.uriEncodedPathToDBPath(subpath);

    StringBuilder q = new StringBuilder();
    StringBuilder pDec = new StringBuilder();
    // the default parameter: the GroupURI
    q.append("this.groupURIs.contains(guri) && this.type != 'folder'");
    pDec.append("com.obvavik.db.model.GroupURI guri");
    // The fixed parameters for the include and exclude subpaths
    if (ignoreArchive) {
      // When ignoreArchive is set, everything under "<group path>/archive/" is excluded. Folders
      // are always excluded, so callers only ever see or count files.
      q.append(" && !this.path.startsWith(archivepath)");
      parameters.put("archivepath", GroupURIs.truncatePath(guri.getPath()) + "/archive/");
      pDec.append(", String archivepath");
    }
    // The parameter map is filled by this method and is the only way the caller can execute the
    // query; the declared parameters must match the keys put into it.
    parameters.put("guri", guri);
    // Append the variable parameter
    if (subpath != null) {
      q.append(" && this.path.startsWith(subpath)");
      parameters.put("subpath", subpath);
      pDec.append(", String subpath");
    }

    Query<URI> query = db.getPersistenceManager().newQuery(URI.class, q.toString());
    query.declareParameters(pDec.toString());

    return query;
  }

  /**
   * Query for the archived URIs of a group, optionally restricted to some formats.
   *
   * @param db         database manager where the query will be performed.
   * @param guri       the group for which we need access
   * @param formats    if not null only formats included in the list will be retrieved.
   * @param parameters Map to be populated with the useful parameters
   *
   * @return the query
   */
  private static Query<URI> getQueryURIsByGroupURIArchivedFormatsCol(Database db, GroupURI guri,
                                                                          String @Nullable [] formats,
                                                                          Map<String, Object> parameters) {

    StringBuilder pDec = new StringBuilder();
    StringBuilder clause = new StringBuilder();
    clause.append("this.groupURIs.contains(guri)");
    clause.append(" && this.path.startsWith(archivepath)");
    parameters.put("guri", guri);
    // The archive path is built the same way as in the ignore-archive query, so that the two
    // queries partition a group's files into archived and non-archived.
    parameters.put("archivepath", GroupURIs.truncatePath(guri.getPath()) + "/archive/");
    pDec.append("com.obvavik.db.model.GroupURI guri, String archivepath");

    if (formats != null && formats.length > 0) {
      clause.append(" && (");

      // Each format gets its own generated parameter name, declared as a String and added to the
      // map. A null or empty array applies no format restriction.
      for (int i = 0; i < formats.length; i++) {
        String unique = unique("format", formats[i]);
        if (i != 0) clause.append(" || ");
        clause.append("this.behavior.startsWith(").append(unique).append(')');
        // The trailing "-" makes each format a whole-word behavior prefix, so format "psml"
        // matches "psml-..." but not "psmlx-...".
        parameters.put(unique, formats[i] + "-");
        pDec.append(", String " + unique);
      }
      clause.append(')');
    }

    Query<URI> q = db.getPersistenceManager().newQuery(URI.class, clause.toString());
    q.declareParameters(pDec.toString());
    return q;
  }

  public static Collection<Long> getURIsByGroupURIIgnoreArchiveCol(Database db, GroupURI guri, String subpath, boolean ignoreArchive)
      throws QueryFailedException {
    long z = System.currentTimeMillis();
    Query<URI> q = null;

    try {
      Map<String, Object> parameters = new HashMap<>();
      q = getQueryURIsByGroupURIIgnoreArchiveCol(db, guri, subpath, ignoreArchive, parameters);
      // Only the ids are projected, so the returned collection holds Long values and not URI
      // objects.
      q.setResult("this.id");
      return new ArrayList<>((Collection<Long>)q.executeWithMap(parameters));
    }

    catch (javax.jdo.JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    }

    finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getURIsByGroupURIIgnoreArchiveFormatsCol", z);
    }
  }

  public static Long getNumberURIsByGroupURIIgnoreArchiveCol(Database db, GroupURI guri, String subpath, boolean ignoreArchive)
      throws QueryFailedException {
    long z = System.currentTimeMillis();
    Query<URI> q = null;

    try {
      Map<String, Object> parameters = new HashMap<>();
      q = getQueryURIsByGroupURIIgnoreArchiveCol(db, guri, subpath, ignoreArchive, parameters);
      // With a COUNT result the query returns a single Long instead of a collection.
      q.setResult("COUNT(this)");
      return (Long) q.executeWithMap(parameters);
    }

    catch (javax.jdo.JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    }

    finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getNumberURIsByGroupURIIgnoreArchiveCol", z);
    }
  }

  /**
   * Returns a count of all the files under a path.
   *
   * @param db  the relevant database handler.
   * @param path          the directory path.
   *
   * @return              the count.
   * @throws QueryFailedException if there is a problem executing the query.
   */
  public static int getNumberURIFilesByParentPath(Database db, String path)
      throws QueryFailedException {
    long z = System.currentTimeMillis();
    javax.jdo.Query q = null;

    try {

      Map<String, Object> params = new HashMap<String, Object>();

      StringBuilder qs = new StringBuilder();
      qs.append("SELECT COUNT(U.URIID) FROM URI U");

      // Both sides are lower cased so that the parent path match ignores case. Only files are
      // counted, not subfolders.
      qs.append("  WHERE "+lowerCaseSQL("U.ParentPath")+" = :theparentpath");
      params.put("theparentpath", Rules.uriEncodedPathToDBPath(path.toLowerCase()));

      qs.append("  AND U.Type != 'folder'");

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());

      // Get the only result
      Collection<Object[]> results = (Collection<Object[]>)q.executeWithMap(params);
      // The SQL count returns exactly one row, so the first element is taken directly; the driver
      // hands it back as a Long, and it is narrowed to an int for the caller.
      return ((Long)results.toArray()[0]).intValue();

    }

    catch (javax.jdo.JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    }

    finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getNumberURIFilesByParentPath", z);
    }
  }

  // Group queries
  // ----------------------------------------------------------------------------------------------

  /**
   * Returns the number of groups which are not member groups and have no 'f' flag.
   *
   * @param db  The relevant database handler.
   *
   * @return the number of groups.
   *
   * @throws QueryFailedException    If there is an issue associated with the query.
   */
  public static Long getNumberNonMemberGroups(Database db) throws QueryFailedException {

    long z = System.currentTimeMillis();
    Query<Group> q = null;

    try {

      // Groups named "member" or starting with "member-" or "archive-member-" are excluded. The
      // flags column may be null, so it is checked before looking for the 'f' flag.
      q = db.getPersistenceManager().newQuery(Group.class,
          "this.name != 'member' && !this.name.startsWith(\"member-\") && !this.name.startsWith(\"archive-member-\") && (this.flags == null || this.flags.indexOf('f') == -1)");
      q.setResult("COUNT(this)");
      return (Long)q.execute();

    }

    catch (javax.jdo.JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    }

    finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getNumberNonMemberGroups", z);
    }

  }

  // Member queries
  // ----------------------------------------------------------------------------------------------

  /**
   * Returns the number of members.
   *
   * @param db  The relevant database handler.
   *
   * @return the number of members
   *
   * @throws QueryFailedException    If there is an issue associated with the query.
   */
  public static Long getNumberMembers(Database db) throws QueryFailedException {

    long z = System.currentTimeMillis();
    Query<Member> q = null;

    try {

      // With no filter, this counts every Member row; the COUNT projection makes execute return a
      // Long.
      q = db.getPersistenceManager().newQuery(Member.class);
      q.setResult("COUNT(this)");
      return (Long)q.execute();

    }

    catch (javax.jdo.JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    }

    finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getNumberOfMembers", z);
    }

  }

  // Site queries
  // ----------------------------------------------------------------------------------------------

  /**
   * Returns the number of groups the URI belongs to.
   *
   * @param db  The relevant database handler.
   * @param uriid The ID of the URI
   *
   * @return the number of groups
   *
   * @throws QueryFailedException if there is a problem executing the query.
   */
  public static int getNumberGroupsByURIId(Database db, Long uriid) throws QueryFailedException {

    long z = System.currentTimeMillis();
    javax.jdo.Query q = null;

    try {

      StringBuilder qs = new StringBuilder();
      qs.append("SELECT COUNT(DISTINCT GUFG.GroupID) FROM URI_FOR_DGROUPURI UFGU");
      qs.append("  INNER JOIN DGROUPURI_FOR_DGROUP GUFG ON GUFG.GroupURIID = UFGU.GroupURIID");
      qs.append("  WHERE UFGU.URIID = "+uriid);

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());

      // We can only return one result
      Collection<Object[]> results = (Collection<Object[]>)q.execute();
      // COUNT(DISTINCT ...) yields a single row even when the URI belongs to no group, so index
      // zero always exists and a zero count comes back as 0 rather than an empty collection.
      return ((Long)results.toArray()[0]).intValue();

    }

    catch (javax.jdo.JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    }

    finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getNumberGroupsByURIId", z);
    }

  }

  /**
   * Returns the number of manual XRefs to the URI in the given groups.
   *
   * @param db  The relevant database handler.
   * @param uriid The ID of the URI
   * @param group  The group of the source documents
   * @param pgroup The group of the XLinks
   *
   * @return up the one result: the number
   *
   * @throws QueryFailedException if there is a problem executing the query.
   */
  public static int getNumberXRefsByURIGroup(Database db, Long uriid, Group group, Group pgroup)
      throws QueryFailedException {

    long z = System.currentTimeMillis();
    javax.jdo.Query q = null;

    try {

      StringBuilder qs = new StringBuilder();
      qs.append("SELECT COUNT(XL.XLinkID) FROM XLINK XL");
      qs.append("    INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XL.XLinkID");
      qs.append("    INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID");
      qs.append("    INNER JOIN LOCATOR L ON LFX.LocatorID = L.LocatorID");
      qs.append("    INNER JOIN LOCATOR_FOR_XLINK LFX2 ON LFX2.XLinkID = XL.XLinkID");
      qs.append("    INNER JOIN LOCATOR L2 ON LFX2.LocatorID = L2.LocatorID");
      qs.append("    INNER JOIN URI_FOR_DGROUPURI UFGU ON L2.URIID = UFGU.URIID");
      qs.append("    INNER JOIN DGROUPURI_FOR_DGROUP GUFG ON GUFG.GroupURIID = UFGU.GroupURIID");
      qs.append("  WHERE L.URIID = "+uriid);
      // The parentheses opened here and closed on the next line keep the OR between the XLink
      // group and the source document group from escaping the AND conditions that follow.
      qs.append("  AND (GF.GroupID = "+pgroup.getId());
      qs.append("  OR GUFG.GroupID = "+group.getId()+")");
      qs.append("  AND XL.ContentRole LIKE 'XRef%'");
      qs.append("  AND LFX.Role = 'xref-link'");
      qs.append("  AND LFX2.Role = 'xref-source-manual-link'");

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());

      // We can only return one result
      Collection<Object[]> results = (Collection<Object[]>)q.execute();
      // The count always produces one row. Both Locator joins hang off the same XLink: L is the
      // target of the 'xref-link' role and L2 is the manual source, and a group match on either
      // side counts the link.
      return ((Long)results.toArray()[0]).intValue();

    }

    catch (javax.jdo.JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    }

    finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getNumberXRefsByURIGroup", z);
    }

  }

}
