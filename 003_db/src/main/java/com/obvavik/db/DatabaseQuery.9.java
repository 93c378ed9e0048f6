package com.obvavik.db;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.model.Discussion;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForXLink;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Groups;
import com.obvavik.db.util.XLinks;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.jdo.JDOException;
import javax.jdo.Query;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Utility class for querying the database.
 */
public final class DatabaseQuery {

  /**
   * Read once when the class loads; 5000 is used when the "profiling" setting is absent. Every
   * query method passes its name and start time to profiling() in its finally block.
   */
  public static long profiling = GlobalSettings.getLong("profiling", 5000L);

  // class selects -----------------------------------------------------------------------------------

  /**
   * Returns the number of groups linked to the given URI.
   *
   * @param db database connection
   * @param uriid the uri id
   * @return count
   * @throws QueryFailedException in case of error
   */
  public static long getGroupForURICount(Database db, Long uriid) throws QueryFailedException {
    // count(*) with no GROUP BY always returns exactly one row, even when no group is linked, so
    // next() below always has a row to read.
    String sql = "SELECT count(*) FROM DGROUP_FOR_URI WHERE URIID = "+uriid.toString();
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql);
      List<Object> results = (List<Object>)q.execute();

      Object result = results.iterator().next();
      // getLong converts whatever numeric type the driver returns for the count.
      return getLong(result);

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getGroupForURICount", before);
    }
  }

  /**
   * Returns the MAX of the CreationDate or ModifiedDate of a comment for the group.
   *
   * @param db   database connection
   * @param groupid the group id
   * @return the latest creation or modification date, or null
   * @throws QueryFailedException in case of error
   */
  public static Date getCommentLastmodifiedDate(Database db, Long groupid) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      getDatabaseType();

      // This shared tail is appended to two separate SELECTs, so both maxima are taken over the
      // same accepted Comment and File Attachment rows of the group.
      String sql = " FROM XLINK AS XL INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XL.XLinkID WHERE GF.GroupID = "+groupid.toString()+" AND (XL.ContentRole = 'Comment' or XL.ContentRole = 'File Attachment') AND XL.Accepted='1'";

      // find latest creation date, then latest modification date
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", "SELECT MAX(XL.CreationDate)"+sql);

      List<Object> results = (List<Object>)q.execute();

      // MAX over no matching rows still yields one row, holding a null value.
      Object result = results.iterator().next();
      Date created = getDate(result);
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", "SELECT MAX(XL.ModifiedDate)"+sql);
      results = (List<Object>)q.execute();

      result = results.iterator().next();
      Date modified = getDate(result);
      // Returns the later of the two dates. If created is null, modified is returned even if it is
      // also null. On a tie, modified is returned, which holds the same instant.
      if (created != null && (modified == null || created.after(modified)))
        return created;
      return modified;

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getCommentLastmodifiedDate", before);
    }
  }

  /**
   * Returns the reply count for the group.
   *
   * @param db   database connection
   * @param discussionid the discussion id
   * @param groups the allowed groups
   * @return the reply count
   * @throws QueryFailedException if an error occurs
   */
  public static int getReplyCount(Database db, Long discussionid, Collection<String> groups) throws QueryFailedException {
    // An empty collection would leave "WHERE (  )" in the SQL, so it is rejected before any SQL is
    // built.
    if (groups == null || groups.isEmpty())
      throw new QueryFailedException("Groups must not be null or empty.");

    Map<String, Object> params = new HashMap<>();

    StringBuilder gs = new StringBuilder();
    // add the groups
    Iterator<String> gnames = groups.iterator();
    // Each group name is bound as its own named parameter instead of being placed in the SQL text.
    // unique() supplies the parameter name, so names of different groups do not collide in the
    // map.
    while (gnames.hasNext()) {
      String gname = gnames.next();
      String unique = unique("groupname", gname);
      params.put(unique, gname);
      gs.append("G.GROUPNAME = :").append(unique);
      // " OR " is only added between terms. For example, two groups give "G.GROUPNAME = :a OR
      // G.GROUPNAME = :b", where a and b stand for the generated names.
      if (gnames.hasNext()) gs.append(" OR ");
    }

    getDatabaseType();

    // Counts distinct replies that belong to one of the allowed groups. The discussion itself is
    // excluded by the ReplyID check, and only accepted replies with one of the four listed content
    // roles are counted.
    String sql =
        "SELECT count(DISTINCT Reply.XLinkID) FROM XLINK Reply "
      + " INNER JOIN XLINK_FOR_XLINK XFX ON XFX.ReplyID = Reply.XLinkID "
      + " INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XFX.ReplyID "
      + " INNER JOIN DGROUP G on G.GroupID = GF.GroupID "
      + " WHERE (" + gs.toString() + "  ) AND XFX.ReplyToID = "+discussionid.toString()+"   "
      + " AND XFX.ReplyID != "+discussionid.toString()+"   "
      + " AND (Reply.ContentRole = 'Comment' OR Reply.ContentRole = 'File Attachment' OR        "
      + " Reply.ContentRole = 'Documentation-Release' OR Reply.ContentRole = 'Workflow')   "
      + " AND Accepted='1'";

    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql);

      List<Object> results = (List<Object>)q.executeWithMap(params);

      Object result = results.iterator().next();
      // The driver may return the count as Integer or Long. Any other type fails with a
      // ClassCastException.
      return result instanceof Integer ? ((Integer) result).intValue() : ((Long)result).intValue();

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getReplyCount", before);
    }
  }

  /**
   * Returns the discussion for the given id or null if not found or not a comment.
   *
   * @param db   database connection
   * @param discussionid the discussion id
   * @param groups the allowed groups
   * @return the discussion or null
   * @throws QueryFailedException if an error occurs
   */
  public static @Nullable Discussion getDiscussionByGroups(Database db, Long discussionid, Collection<Group> groups) throws QueryFailedException {
    XLink xl = getXLinkById(db, discussionid);
    // Returns null when the id is unknown or the xlink is not a comment. Otherwise the discussion
    // is built from the thread root, not from the xlink that was passed in.
    if (xl != null && (XLinks.isComment(xl))) {
      XLink root = XLinks.getThreadRoot(xl);
      if (root == null) return null;
      return new Discussion(root, Groups.getGroupNames(groups));
    }
    return null;
  }

  /**
   * Returns all the comments in a group.
   *
   * @param db      database connection
   * @param groupid the group id
   * @return all comments for the given group
   * @throws QueryFailedException in case of error
   */
  public static Collection<XLink> getCommentsByGroupId(Database db, Long groupid) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q     = null;
    try {
      String clause            = "this.group.id == gid "
                               + "&& this.xlink.accepted "
                               + "&& (this.xlink.contentRole == 'Comment' || this.xlink.contentRole == 'File Attachment')";
      String             paramsDeclaration  = "java.lang.Long gid";
      String             importDeclaration  = "import java.lang.Long";

      final Map<String, Object> params = new HashMap<>();
      params.put("gid", groupid);

      // The filter given here is set again on the next line. The import declaration lets the
      // filter resolve the java.lang.Long type of the gid parameter.
      q = db.getPersistenceManager().newQuery(GroupForXLink.class, clause);
      q.setFilter(clause);
      q.declareImports(importDeclaration);
      q.declareParameters(paramsDeclaration);
      // Selects the linked XLink of each GroupForXLink row, not the link row itself.
      q.setResult("this.xlink");
      // The result is copied into an ArrayList before closeAll() runs in the finally block, so
      // callers keep their results after the query is closed.
      return new ArrayList<>((Collection<XLink>)q.executeWithMap(params));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getCommentsByGroupId", before);
    }
  }

  /**
   * Returns all the comments in a group since the given date.
   *
   * @param db      database connection
   * @param groupid the group id
   * @param date    the date after which to search
   * @return all comments for the given group
   * @throws QueryFailedException in case of error
   */
  public static Collection<XLink> getCommentsByGroupIdDateAfter(Database db, Long groupid, Date date) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      String clause   = "this.group.id == gid && this.xlink.accepted && (this.xlink.contentRole == 'Comment' || this.xlink.contentRole == 'File Attachment')";
      String params   = "java.lang.Long gid";
      String imports  = "import java.lang.Long";

      final Map<String, Object> queryparams = new HashMap<>();
      queryparams.put("gid", groupid);

      // The query is created with the base filter. setFilter below replaces that filter, so the
      // date condition added in between takes effect.
      q = db.getPersistenceManager().newQuery(GroupForXLink.class, clause);
      // With a null date, every accepted comment and attachment of the group is returned.
      // Otherwise the filter becomes the base filter plus "&& this.xlink.date > thedate", with a
      // matching import and parameter declaration.
      if (date != null) {
        clause = clause + " && this.xlink.date > thedate";
        imports = imports + "; import java.util.Date";
        params = params + ", java.util.Date thedate";
        // The date is passed as a java.sql.Timestamp, which is a subclass of Date, so it matches
        // the declared java.util.Date parameter. The comparison is strict, so an xlink dated
        // exactly at the given time is excluded.
        queryparams.put("thedate", new Timestamp(date.getTime()));
      }
      q.setFilter(clause);
      q.declareImports(imports);
      q.declareParameters(params);
      q.setResult("this.xlink");
      return new ArrayList<>((Collection<XLink>)q.executeWithMap(queryparams));

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getCommentsByGroupIdDateAfter", before);
    }
  }

  /**
   * Returns the xlinks for the uri and group and edits.xml fragment.
   * If ascending is false, will be sorted in descending order
   *
   * @param db the database connection
   * @param uri        the uri
   * @param group      the group
   * @param fragment the fragment
   * @param ascending  if true than the sort will be from low to high
   * @return the list of xlinks
   * @throws QueryFailedException in case of error
   */
  public static List<XLink> getXLinksByURIGroupEditsFragment(Database db, URI uri, Group group, String fragment, boolean ascending) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {

      // The selected column is aliased XLinkID so that setClass(XLink.class) can map each returned
      // id row to an XLink.
      StringBuilder qs = new StringBuilder("SELECT DISTINCT X.XLinkID AS XLinkID FROM XLINK X");
      qs.append(" LEFT OUTER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = X.XLinkID");
      qs.append("  INNER JOIN DGROUP G on G.GroupID = GF.GroupID");
      qs.append(" LEFT OUTER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = X.XLinkID");
      qs.append("  INNER JOIN LOCATOR LOC         ON LFX.LocatorID = LOC.LocatorID");
      qs.append("  INNER JOIN URI U               ON U.URIID = LOC.URIID");
      qs.append(" WHERE G.GROUPID = ").append(group.getId());
      qs.append("  AND U.URIID = ").append(uri.getId());
      qs.append("  AND (X.ContentRole = 'Documentation' OR X.ContentRole = 'Documentation-Hidden'");
      qs.append("    OR X.ContentRole = 'Documentation-Original')");
      // The fragment is bound as a named parameter. Group and URI ids are appended as numbers.
      qs.append("  AND LOC.Fragment = :thefragment");
      // Sorting is by id only. The ascending flag picks ASC or DESC.
      qs.append(" ORDER BY XLINKID " + (ascending ? "ASC" : "DESC"));

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());
      q.setClass(XLink.class);

      return new ArrayList<>((Collection<XLink>)q.executeWithMap(Collections.singletonMap("thefragment", fragment)));

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getXLinksByURIGroupEditsFragment", before);
    }
  }

  /**
   * Returns the ids of the xlinks for the uri and group and edits.xml fragment,
   * sorted in ascending order.
   *
   * @param db the database connection
   * @param uri        the uri
   * @param group      the group
   * @param fragment the fragment
   * @return the ordered list of xlink ids
   * @throws QueryFailedException in case of error
   */
  public static List<Long> getXLinkIDsByURIGroupEditsFragment(Database db, URI uri, Group group, String fragment) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      StringBuilder qs = new StringBuilder("SELECT DISTINCT X.XLinkID FROM XLINK X");
      qs.append(" LEFT OUTER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = X.XLinkID");
      qs.append("  INNER JOIN DGROUP G on G.GroupID = GF.GroupID");
      qs.append(" LEFT OUTER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = X.XLinkID");
      qs.append("  INNER JOIN LOCATOR LOC         ON LFX.LocatorID = LOC.LocatorID");
      qs.append("  INNER JOIN URI U               ON U.URIID = LOC.URIID");
      qs.append(" WHERE G.GROUPID = ").append(group.getId());
      qs.append("  AND U.URIID = ").append(uri.getId());
      qs.append("  AND (X.ContentRole = 'Documentation' OR X.ContentRole = 'Documentation-Hidden'");
      qs.append("    OR X.ContentRole = 'Documentation-Original')");
      qs.append("  AND LOC.Fragment = :thefragment");
      qs.append(" ORDER BY XLINKID ASC");

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());

      // Raw column values are converted through getLong, so the list holds Long values whatever
      // numeric type the driver returns.
      return ((Collection<Object>)q.executeWithMap(Collections.singletonMap("thefragment", fragment)))
          .stream()
          .map(DatabaseQuery::getLong)
          .collect(Collectors.toList());

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getXLinkIDsByURIGroupEditsFragment", before);
    }
  }


  /**
   * Return all the xlinks which describe the structure for the uri and the group.
   *
   * @param db the database connection
   * @param uri   the URI
   * @param group the viewing group
   * @return all the xlinks which describe the structure for the uri
   * @throws QueryFailedException in case of error
   */
  public static List<XLink> getXLinksURIStructure(Database db, URI uri, Group group) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      StringBuilder qs = new StringBuilder("SELECT DISTINCT X.XLinkID AS XLinkID FROM XLINK X");
      qs.append(" LEFT OUTER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = X.XLinkID");
      qs.append("  INNER JOIN DGROUP G on G.GroupID = GF.GroupID");
      qs.append(" LEFT OUTER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = X.XLinkID");
      qs.append("  INNER JOIN LOCATOR LOC         ON LFX.LocatorID = LOC.LocatorID");
      qs.append("  INNER JOIN URI U               ON U.URIID = LOC.URIID");
      qs.append(" WHERE G.GROUPID = ").append(group.getId());
      qs.append("  AND U.URIID = ").append(uri.getId());
      qs.append("  AND X.ContentRole = 'Documentation-Structure'");
      // Structure xlinks are only read from the 'default' fragment.
      qs.append("  AND LOC.Fragment = 'default'");
      qs.append(" ORDER BY XLinkID ASC");

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());
      q.setClass(XLink.class);

      return new ArrayList<>((Collection<XLink>)q.execute());

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getXLinksURIStructure", before);
    }
  }

  /**
   * Return the xlink of the highest id and thus last entered which describe the whole and final uri
   * for the uri
   * and the group and edits.xml fragment
   *
   * @param db the database connection
   * @param uri        the uri
   * @param group      the group
   * @param fragment the edits.xml fragment
   * @param includeOriginal true to get the last doc even if it has been replaced
   * @param includeAnyDraft false to exclude draft article
   * @param includeArchive false to exclude archived article
   * @param draftMemberId the member whose drafts are still included, or null
   * @param creationBefore the creation date before which to search, or current
   * @param statusChangedAfter the status changed date after which to search, or latest
   * @throws QueryFailedException in case of error
   *
   * @return xlink
   */
  public static @Nullable XLink getXLinkByURIGroupLastEditFragmentDraftCreationBeforeStatusChangedAfter(
      Database db, URI uri, Group group, String fragment, boolean includeOriginal,
      boolean includeAnyDraft, boolean includeArchive, @Nullable Long draftMemberId,
      @Nullable Date creationBefore, @Nullable Date statusChangedAfter) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query query = null;
    // Declared outside the try block so that the finally block can pass the final SQL text to
    // profiling().
    StringBuilder clause = new StringBuilder("SELECT MAX(XL.XLinkID) FROM XLINK AS XL");
    try {
      // create SQL query
      Map<String, Object> params = new HashMap<>();
      // MAX picks the highest, and therefore most recent, matching xlink id.
      clause.append(
            "    INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XL.XLinkID")
          .append(  "    INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID")
          .append(  "    INNER JOIN LOCATOR L ON L.LocatorID = LFX.LocatorID")
          .append("  WHERE L.URIID = " + uri.getId())
          .append("  AND GF.GroupID = " + group.getId())
          .append("  AND (XL.ContentRole = 'Documentation'");
      if (includeOriginal)
        clause.append("  OR XL.ContentRole = 'Documentation-Original'");
      if (includeArchive)
        clause.append("  OR XL.ContentRole = 'Documentation-Hidden'");
      clause.append(  "  OR XL.ContentRole = 'Documentation-Deleted')");
      if (!includeAnyDraft) {
        // Drafts are excluded unless they belong to draftMemberId. A NULL status must be allowed
        // explicitly, because "!=" against NULL is not true in SQL and would drop those rows.
        clause.append(" AND ((XL.Status IS NULL OR XL.Status != 'Documentation-Draft')");
        if (draftMemberId != null) {
          clause.append(" OR XL.MemberID = " + draftMemberId);
        }
        clause.append(')');
      }

      // With a null fragment, xlinks in every fragment are considered.
      if (fragment != null) {
        params.put("thefrag", fragment);
        clause.append(" AND L.Fragment = :thefrag");
      }

      if (creationBefore != null) {
        clause.append(" AND (XL.CreationDate <= :creationBeforeDate");
        // With includeOriginal, Documentation-Original rows pass whatever their creation date. The
        // parenthesis opened with the date test is closed on both branches.
        if (includeOriginal)
          clause.append(" OR XL.ContentRole = 'Documentation-Original')");
        else
          clause.append(")");
        params.put("creationBeforeDate", new Timestamp(creationBefore.getTime()));
      }
      if (statusChangedAfter != null) {
        // Rows that have never had a status change (NULL date) always pass this test.
        clause.append(" AND (XL.StatusChangedDate IS NULL OR XL.StatusChangedDate >= :statusChangedAfterDate)");
        params.put("statusChangedAfterDate", new Timestamp(statusChangedAfter.getTime()));
      }

      // call query with logging
      query = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());

      Collection<Object> results = (Collection<Object>)query.executeWithMap(params);

      // MAX with no matching rows returns one null value, not an empty result, so both cases lead
      // to null.
      Object id = results.isEmpty() ? null : results.iterator().next();
      // The id is looked up again to load the full XLink.
      return id == null ? null : getXLinkById(db, getLong(id));

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (query != null)
        query.closeAll();
      query = null;
      profiling("getXLinksByURIGroupLastEditFragmentDraftCreationBeforeStatusChangedAfter", clause.toString(), before);
    }
  }

  /**
   * Returns the last xlink in the database with type content role
   * Documentation-Structure from the
   * given date.
   *
   * @param db the database connection
   * @param uri     The uri
   * @param group      The group
   * @param creationBefore the creationDate before the search, inclusive
   * @return the the corresponding xlink
   * @throws QueryFailedException if an error occurs
   */
  public static @Nullable XLink getXLinkURIStructure(Database db, URI uri, Group group, @Nullable Date creationBefore) throws QueryFailedException {
    // false excludes structures with status Documentation-New.
    return getXLinkURIStructure(db, uri, group, creationBefore, false);
  }

  /**
   * Returns the last xlink in the database with type content role
   * Documentation-Structure from the
   * given date.
   *
   * @param db the database connection
   * @param uri     The uri
   * @param group   The group
   * @param creationBefore the creationDate before the search, inclusive
   * @param includeNew true for the new structure
   * @return the the corresponding xlink
   * @throws QueryFailedException if an error occurs
   */
  public static @Nullable XLink getXLinkURIStructure(Database db, URI uri, Group group, @Nullable Date creationBefore, boolean includeNew) throws QueryFailedException {
    // An idBefore of -1 means no id limit.
    return getXLinkURIStructure(db, uri, group, creationBefore, -1, includeNew);
  }

  /**
   * Returns the last xlink in the database with type content role
   * Documentation-Structure from the
   * given date.
   *
   * @param db the database connection
   * @param uri     The uri
   * @param group   The group
   * @param creationBefore the creationDate before the search, inclusive, or null
   * @param idBefore the highest xlink id to consider, used only when creationBefore is null and it is positive
   * @param includeNew true for the new structure
   * @return the the corresponding xlink
   * @throws QueryFailedException if an error occurs
   */
  public static @Nullable XLink getXLinkURIStructure(Database db, URI uri, Group group, @Nullable Date creationBefore, long idBefore, boolean includeNew) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      StringBuilder sql = new StringBuilder("SELECT MAX(XL.XLINKID) from XLINK XL");
      sql.append("  INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XL.XLinkID");
      sql.append("  INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID");
      sql.append("  INNER JOIN LOCATOR L ON L.LocatorID = LFX.LocatorID");
      sql.append("  INNER JOIN URI U ON U.URIID = L.URIID");
      sql.append("  WHERE XL.ContentRole = 'Documentation-Structure'");
      sql.append("  AND L.Fragment = 'default'");
      sql.append("  AND U.URIID = ").append(uri.getId());
      sql.append("  AND GF.GroupID = ").append(group.getId());

      // Without includeNew, Documentation-New structures are skipped. NULL status is kept
      // explicitly for the same reason as above.
      if (!includeNew)
        sql.append("  AND (XL.Status IS NULL OR XL.Status != 'Documentation-New')");

      Map<String, Object> params = new HashMap<>();
      // Only one limit is applied, in this order: the creation date first, then a positive
      // idBefore. When neither is given, Documentation-Old structures are also excluded, so only
      // the current structure is found.
      if (creationBefore != null) {
        sql.append(" AND XL.CreationDate <= :before");
        params.put("before", new Timestamp(creationBefore.getTime()));
      } else if (idBefore > 0) {
        sql.append(" AND XL.XLINKID <= :beforeid");
        params.put("beforeid", idBefore);
      } else {
        sql.append(" AND (XL.Status IS NULL OR XL.Status != 'Documentation-Old')");
      }

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());

      Collection<Object> results = (Collection<Object>)q.executeWithMap(params);

      // MAX yields a single row whose value is null when no row matches. Both that case and an
      // empty result return null.
      if (results == null || results.isEmpty()) return null;

      Object id = results.iterator().next();
      if (id  == null) return null;

      return getXLinkById(db, getLong(id));

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getXLinkURIStructure", before);
    }
  }

  /**
   * Returns the last xlink in the database with type content role
   * Documentation-Structure and status Documentation-New.
   *
   * @param db the database connection
   * @param uri     the uri
   * @param group   the group
   * @return the corresponding xlink or null
   * @throws QueryFailedException in case of error
   */
  public static @Nullable XLink getXLinkURIStructureNew(Database db, URI uri, Group group) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {

      // Unlike getXLinkURIStructure, this method requires the Documentation-New status and has no
      // date or id limit.
      String sql = "SELECT MAX(XL.XLINKID) from XLINK XL"
                 + "  INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XL.XLinkID"
                 + "  INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID"
                 + "  INNER JOIN LOCATOR L ON L.LocatorID = LFX.LocatorID"
                 + "  INNER JOIN URI U ON U.URIID = L.URIID"
                 + "  WHERE XL.ContentRole = 'Documentation-Structure'"
                 + "  AND XL.Status = 'Documentation-New'"
                 + "  AND L.Fragment = 'default'"
                 + "  AND U.URIID = " + uri.getId()
                 + "  AND GF.GroupID = " + group.getId();

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql);

      Collection<Object> results = (Collection<Object>)q.execute();

      if (results == null || results.isEmpty()) return null;

      Object id = results.iterator().next();
      if (id  == null) return null;

      return getXLinkById(db, getLong(id));

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getXLinkURIStructure", before);
    }
  }

}
