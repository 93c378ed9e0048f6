package com.obvavik.db;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.model.Discussion;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jdo.JDOException;
import javax.jdo.Query;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Database queries.
 */
public final class DatabaseQuery {
  /**
   * Reports any query that takes more ms than this value.
   */
  public static long profiling = GlobalSettings.getLong("profiling", 5 * 1000);

  /**
   * Returns the most recent Documentation-Structure XLink with status Documentation-Old
   * on the default fragment of the URI in the group.
   * @param db the database
   * @param uri the URI
   * @param group the Group
   * @return the XLink or null if none
   * @throws QueryFailedException on a database error
   */
  public static @Nullable XLink getXLinkPreviousURIStructure(Database db, URI uri, Group group) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      // MAX over the matching ids picks the most recent link, assuming ids grow over time; the
      // aggregate always returns one row, which holds null when nothing matches.
      StringBuilder sql = new StringBuilder("SELECT MAX(XL.XLinkID) from XLINK XL");
      sql.append("  INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XL.XLinkID");
      sql.append("  INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID");
      sql.append("  INNER JOIN LOCATOR L ON L.LocatorID = LFX.LocatorID");
      sql.append("  INNER JOIN URI U ON U.URIID = L.URIID");
      sql.append("  WHERE XL.ContentRole = 'Documentation-Structure'");
      sql.append("  AND L.Fragment = 'default'");
      sql.append("  AND U.URIID = ").append(uri.getId());
      sql.append("  AND GF.GroupID = ").append(group.getId());
      sql.append("  AND XL.Status = 'Documentation-Old'");
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      @SuppressWarnings("unchecked")
      Collection<Object> results = (Collection<Object>)q.execute();
      // An aggregate query normally yields one row, so this guard only covers a driver returning
      // no rows at all.
      if (results == null || results.isEmpty()) return null;
      // The single value is converted through getLong because the driver may report the numeric
      // column as a type other than Long.
      Long id = getLong(results.iterator().next());
      return getXLinkById(db, id);
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      // Closing in finally releases the query's result resources on both success and failure; the
      // elapsed time is reported there too, so failed queries are also profiled.
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getXLinkPreviousURIStructure", before);
    }
  }

  /**
   * Returns the notes for a URI and Group sorted by fragment
   * @param db the database
   * @param uri the URI
   * @param groupid the group id
   * @param creationFrom include notes on XLinks created on or after this date or null if no filter
   * @param creationTo include notes on XLinks created on or before this date or null if no filter
   * @return the lists of notes for each fragment sorted by ascending id
   * @throws QueryFailedException on a database error
   */
  public static Map<String, List<XLink>> getXLinksByURIGroupNotesCreationBeforeAfter(Database db,
      URI uri, Long groupid, @Nullable Date creationFrom, @Nullable Date creationTo) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      StringBuilder sql = new StringBuilder("SELECT L.Fragment, X.XLinkID FROM XLINK X");
      // Notes are replies; the reply's group is filtered, but the URI locator and the creation
      // dates are taken from the XLink being replied to (EX).
      sql.append(" INNER JOIN XLINK_FOR_XLINK   XX ON  X.XLinkID    = XX.ReplyID");
      sql.append(" INNER JOIN XLINK             EX ON XX.ReplyToID  = EX.XLinkID");
      sql.append(" INNER JOIN DGROUP_FOR_XLINK  GX ON  X.XLinkID    = GX.XLinkID");
      sql.append(" INNER JOIN LOCATOR_FOR_XLINK LX ON XX.ReplyToID  = LX.XLinkID");
      sql.append(" INNER JOIN LOCATOR            L ON LX.LocatorID  =  L.LocatorID");
      sql.append(" INNER JOIN URI                U ON  L.URIID      =  U.URIID");
      sql.append(" WHERE GX.GroupID = ").append(groupid);
      sql.append("   AND  U.URIID = "  ).append(uri.getId());
      sql.append("   AND  X.ContentRole = 'Documentation-Note'");
      // Dates are bound as named parameters converted to SQL timestamps; a null bound adds no
      // condition, so both null means no date filter.
      Map<String, Object> params = new HashMap<>();
      if (creationFrom != null) {
        sql.append(" AND EX.CreationDate >= :creationFrom");
        params.put("creationFrom", new java.sql.Timestamp(creationFrom.getTime()));
      }
      if (creationTo != null) {
        sql.append(" AND EX.CreationDate <= :creationTo");
        params.put("creationTo", new java.sql.Timestamp(creationTo.getTime()));
      }
      // Ascending id order means each fragment's list is filled oldest id first, because rows are
      // appended as they are read.
      sql.append(" ORDER BY X.XLinkID ASC");
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      @SuppressWarnings("unchecked")
      Collection<Object[]> result = (Collection<Object[]>)q.executeWithMap(params);
      Map<String, List<XLink>> notes = new HashMap<>();
      for (Object[] row : result) {
        String frag = (String) row[0];
        List<XLink> alreadyThere = notes.get(frag);
        if (alreadyThere == null) {
          alreadyThere = new ArrayList<>();
          notes.put(frag, alreadyThere);
        }
        // Each note is loaded with its own lookup, so the number of database calls grows with the
        // number of notes returned.
        alreadyThere.add(getXLinkById(db, getLong(row[1])));
      }
      return notes;
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getXLinksByURIGroupNotesCreationBeforeAfter", before);
    }
  }

  /**
   * Returns the XLink ids of all references in the current document.
   * @param db the database
   * @param uri the URI
   * @param group the Group
   * @param creationBefore include XRef nodes dated on or before this date or null if no filter
   * @param statusChangedAfter include XRef nodes with status changed dated on or after this date
   *   or null if no filter
   * @return a map of the XLink ids for each fragment.
   * @throws QueryFailedException on a database error
   */
  public static Map<String, Collection<Long>>getXLinksByURIGroupOutgoingXRefsFragmentCreationBeforeStatusChangedAfter(
      Database db, URI uri, Group group, Date creationBefore, Date statusChangedAfter) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    StringBuilder clause = new StringBuilder("SELECT XL.XLinkID AS XLinkID, L.Fragment FROM XLINK AS XL");
    try {
      Map<String, Object> params = new HashMap<>();
      clause.append("    INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR L ON L.LocatorID = LFX.LocatorID");
      clause.append("  WHERE L.URIID = " + uri.getId());
      clause.append("  AND GF.GroupID = " + group.getId());
      clause.append("  AND XL.ContentRole LIKE 'XRef%'");
      // Locators whose role starts with "xref-link" are excluded, so only the source side of each
      // cross-reference is matched on this URI.
      clause.append(" AND LFX.Role NOT LIKE 'xref-link%'");
      if (creationBefore != null) {
        clause.append(" AND XL.CreationDate <= :creationBefore");
        params.put("creationBefore", new java.sql.Timestamp(creationBefore.getTime()));
      }
      if (statusChangedAfter != null) {
        // Either no status change date or a status change on or after the date
        clause.append(" AND (XL.StatusChangedDate IS NULL OR XL.StatusChangedDate >= :statusChangedAfter)");
        params.put("statusChangedAfter", new java.sql.Timestamp(statusChangedAfter.getTime()));
      }
      // With neither date given the query falls back to links that have no status at all.
      if (creationBefore == null && statusChangedAfter == null) {
        clause.append(" AND XL.Status IS NULL");
      }
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());
      @SuppressWarnings("unchecked")
      Collection<Object[]> results = (Collection<Object[]>)q.executeWithMap(params);
      // Ids are grouped by fragment in the order rows arrive; the query has no ORDER BY, so that
      // order is not defined.
      Map<String, Collection<Long>> reverseXrefs = new HashMap<>();
      for (Object[] result : results) {
        String frag = (String) result[1];
        Collection<Long> ids = reverseXrefs.get(frag);
        if (ids == null) {
          ids = new ArrayList<>();
          reverseXrefs.put(frag, ids);
        }
        ids.add(getLong(result[0]));
      }
      return reverseXrefs;
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getXLinksByURIGroupOutgoingXRefsFragmentCreationBeforeStatusChangedAfter", clause.toString(), before);
    }
  }

  /**
   * @param db the database
   * @param uri the URI
   * @return how many Discussion or Attachments are attached to this URI.
   * @throws QueryFailedException  on a database error
   */
  public static int getAttachedToCountByURI(Database db, URI uri) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    StringBuilder clause = new StringBuilder("SELECT COUNT(DISTINCT XL.XLinkID) FROM XLINK AS XL");
    try {
      clause.append("    INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR L ON L.LocatorID = LFX.LocatorID");
      clause.append("    INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN DGROUP G on G.GroupID = GF.GroupID");
      clause.append("  WHERE L.URIID = " + uri.getId());
      // A non-null locator role means content attached to this URI as a whole;
      // getDiscussionCountByURI counts the null-role case instead.
      clause.append("  AND LFX.Role IS NOT NULL");
      clause.append("  AND (XL.ContentRole = 'Comment' OR XL.ContentRole = 'File Attachment')");
      clause.append("  AND XL.Accepted  = '1'");
      // Don't take admin or archived group xlinks into account
      clause.append("  AND G.GroupName  != 'admin' AND G.GroupName NOT LIKE 'archive-%'");
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());
      @SuppressWarnings("unchecked")
      Collection<Object[]> results = (Collection<Object[]>)q.execute();
      // COUNT always returns exactly one row, so the first element is read directly; the value is
      // narrowed from long to int.
      return ((Long) results.toArray()[0]).intValue();
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getAttachedToCountByURI", clause.toString(), before);
    }
  }

  /**
   * @param db the database
   * @param uri the URI
   * @return how many Discussion or Attachments are attached to individual fragments of this URI.
   * @throws QueryFailedException  on a database error
   */
  public static int getDiscussionCountByURI(Database db, URI uri) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    StringBuilder clause = new StringBuilder("SELECT COUNT(DISTINCT XL.XLinkID) FROM XLINK AS XL");
    try {
      clause.append("    INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR L ON L.LocatorID = LFX.LocatorID");
      clause.append("    INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN DGROUP G on G.GroupID = GF.GroupID");
      clause.append("  WHERE L.URIID = " + uri.getId());
      // Only null-role locators are counted, which is the complement of getAttachedToCountByURI.
      clause.append("  AND LFX.Role IS NULL");
      clause.append("  AND (XL.ContentRole = 'Comment' OR XL.ContentRole = 'File Attachment')");
      clause.append("  AND XL.Accepted  = '1'");
      // Don't take admin or archived group xlinks into account
      clause.append("  AND G.GroupName  != 'admin' AND G.GroupName NOT LIKE 'archive-%'");
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());
      @SuppressWarnings("unchecked")
      Collection<Object[]> results = (Collection<Object[]>)q.execute();
      return ((Long) results.toArray()[0]).intValue();
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getDiscussionCountByURI", clause.toString(), before);
    }
  }

  /**
   * @param db the database
   * @param uri the URI
   * @return the locators of the Discussion or Attachments on this URI.
   * @throws QueryFailedException  on a database error
   */
  public static List<LocatorForXLink> getLocatorForXLinksByURIDiscussion(Database db, URI uri)
      throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    StringBuilder clause = new StringBuilder("SELECT DISTINCT LFX.LocatorForXLinkID FROM XLINK AS XL");
    try {
      clause.append("    INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR L ON L.LocatorID = LFX.LocatorID");
      clause.append("    INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN DGROUP G on G.GroupID = GF.GroupID");
      clause.append("  WHERE L.URIID = " + uri.getId());
      clause.append("  AND (XL.ContentRole = 'Comment' OR XL.ContentRole = 'File Attachment')");
      clause.append("  AND XL.Accepted  = '1'");
      // Don't take admin or archived group xlinks into account
      clause.append("  AND G.GroupName  != 'admin' AND G.GroupName NOT LIKE 'archive-%'");
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());
      // Setting the candidate class makes the selected id column map back to LocatorForXLink
      // objects rather than raw rows.
      q.setClass(LocatorForXLink.class);
      @SuppressWarnings("unchecked")
      Collection<LocatorForXLink> results = (Collection<LocatorForXLink>)q.execute();
      // The results are copied into a new list so the caller keeps a list that is separate from
      // the query's collection closed in finally.
      return new ArrayList<>(results);
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getLocatorForXLinksByURIDiscussion", clause.toString(), before);
    }
  }

  /**
   * Returns the ids of amendments/comments for the specified URI for these groups (public are added automatically)
   *
   * @param db the database
   * @param uri the URI
   * @param groups the names of the groups (e.g. "group" or "archive-group")
   * @param fragment the specific fragment if any
   * @param attachedto whether to include content attached to another URI/fragment
   * @param maxresults the maximum number of results
   * @return a map of discussions ids with respect to each fragment
   * @throws QueryFailedException on a database error
   */
  public static Map<String, List<Discussion>> getDiscussionsFragmentsByURIGroups(Database db, URI uri,
      Collection<String> groups, @Nullable String fragment, boolean attachedto,
      int maxresults) throws QueryFailedException {
    // No groups means nothing can match, so return an empty map before any query runs; building
    // the OR clause with no names would also leave a dangling "OR" after the public-flag test.
    if (groups.isEmpty()) return new LinkedHashMap<>();
    long before = System.currentTimeMillis();
    Query q = null;
    StringBuilder clause = new StringBuilder("SELECT DISTINCT XL.XLinkID AS XLinkID, L.Fragment FRAG, LFX.Role FROM XLINK AS XL");
    try {
      Map<String, Object> params = new HashMap<>();
      // Groups flagged 'p' always match, so public discussions are included whatever names are
      // passed; each name is then OR-ed in as its own named parameter.
      StringBuilder gs = new StringBuilder("G.Flags LIKE '%p%' OR ");
      Iterator<String>gnames = groups.iterator();
      while (gnames.hasNext()) {
        String gname = gnames.next();
        // Each group name needs a distinct parameter key, since all values share one params map
        // and a repeated key would overwrite the earlier name.
        String unique = unique("groupname", gname);
        params.put(unique, gname);
        gs.append("G.GROUPNAME = :").append(unique);
        if (gnames.hasNext()) gs.append(" OR ");
      }
      clause.append("    INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN DGROUP G on G.GroupID = GF.GroupID");
      clause.append("    INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR L ON L.LocatorID = LFX.LocatorID");
      clause.append("  WHERE L.URIID = ").append(uri.getId());
      if (fragment != null) {
        // Match the fragment or its discussion fragment
        params.put("fragment", fragment);
        // A fragment's discussions may sit on a locator named after it with "//Discussion"
        // appended, e.g. fragment "2" also matches "2//Discussion".
        params.put("discfragment", fragment + "//Discussion");
        clause.append("  AND (L.Fragment = :fragment OR L.Fragment = :discfragment)");
      }
      // The group conditions are wrapped in parentheses so the OR chain does not bind loosely
      // against the AND filters around it.
      clause.append("  AND (").append(gs.toString()).append(")");
      clause.append("  AND XL.Accepted  = '1'");
      clause.append("  AND (XL.ContentRole = 'Comment' OR XL.ContentRole = 'File Attachment'");
      clause.append("    OR XL.ContentRole = 'archive-Comment' OR XL.ContentRole = 'archive-File Attachment')");
      if (!attachedto) {
        clause.append(" AND LFX.Role IS NULL");
      }
      clause.append(" ORDER BY FRAG, XLINKID");
      String dbtype = getDatabaseType();
      // The requested count is passed through getMaxPageSize before it is written into the SQL, so
      // the row limit used is the adjusted value, not the caller's raw one.
      maxresults = getMaxPageSize(maxresults);
      // Only MySQL gets LIMIT; every other database type gets the standard FETCH FIRST form, which
      // MySQL does not accept.
      if ("mysql".equalsIgnoreCase(dbtype)) {
        clause.append(" LIMIT " + maxresults);
      } else {
       clause.append(" FETCH FIRST " + maxresults + " ROWS ONLY");
      }
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());
      @SuppressWarnings("unchecked")
      Collection<Object[]> results = (Collection<Object[]>)q.executeWithMap(params);
      // A LinkedHashMap keeps fragments in the order the query sorted them (by fragment, then id),
      // so callers iterate fragments in that order.
      Map<String, List<Discussion>> discussions = new LinkedHashMap<>();
      for (Object[] result : results) {
        String frag = (String) result[1];
        List<Discussion> ids = discussions.get(frag);
        if (ids == null) {
          ids = new ArrayList<>();
          discussions.put(frag, ids);
        }
        Discussion d = new Discussion(getLong(result[0]), groups);
        // A non-null locator role marks content attached to another URI or fragment; with
        // attachedto false the query only returns null roles, so every entry is unattached.
        d.setAttached(result[2] != null);
        ids.add(d);
      }
      return discussions;
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getDiscussionsFragmentsByURIGroups", clause.toString(), before);
    }
  }

  /**
   * Returns the ids of edit Xlinks for the specified URI and group.
   *
   * @param db the database
   * @param uri the URI
   * @param groupname the group name
   * @param fragment the fragment
   * @param maxresults the maximum number of results
   * @return a map of edit ids with respect to each fragment
   * @throws QueryFailedException on a database error
   */
  public static Map<String, List<Long>> getEditIDsFragmentsByURIGroup(Database db, URI uri,
      String groupname, @Nullable String fragment, int maxresults) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    StringBuilder clause = new StringBuilder("SELECT DISTINCT XL.XLinkID AS XLinkID, L.Fragment FRAG FROM XLINK AS XL");
    try {
      Map<String, Object> params = new HashMap<>();
      params.put("groupname", groupname);
      clause.append("    INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN DGROUP G on G.GroupID = GF.GroupID");
      clause.append("    INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR L ON L.LocatorID = LFX.LocatorID");
      clause.append("  WHERE L.URIID = ").append(uri.getId());
      if (fragment != null) {
        // Match the fragment or its discussion fragment
        params.put("fragment", fragment);
        // Same pairing as for discussions: fragment "2" also matches locator fragment
        // "2//Discussion".
        params.put("discfragment", fragment + "//Discussion");
        clause.append("  AND (L.Fragment = :fragment OR L.Fragment = :discfragment)");
      }
      clause.append("  AND G.GROUPNAME = :groupname");
      clause.append("  AND XL.Accepted  = '1'");
      // The prefix match takes every Documentation role; the exclusions below remove the version,
      // release, structure and note roles so only edits remain.
      clause.append("  AND XL.ContentRole LIKE 'Documentation%'");
      clause.append("  AND XL.ContentRole != 'Documentation-Version'");
      clause.append("  AND XL.ContentRole != 'Documentation-Release'");
      clause.append("  AND XL.ContentRole != 'Documentation-Structure'");
      clause.append("  AND XL.ContentRole != 'Documentation-Note'");
      clause.append(" ORDER BY FRAG, XLINKID");
      String dbtype = getDatabaseType();
      // The requested count is adjusted by getMaxPageSize before going into the SQL, and the
      // dialect then decides between LIMIT and FETCH FIRST.
      maxresults = getMaxPageSize(maxresults);
      if ("mysql".equalsIgnoreCase(dbtype)) {
        clause.append(" LIMIT ").append(maxresults);
      } else {
        clause.append(" FETCH FIRST ").append(maxresults).append(" ROWS ONLY");
      }
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());
      @SuppressWarnings("unchecked")
      Collection<Object[]> results = (Collection<Object[]>)q.executeWithMap(params);
      Map<String, List<Long>> edits = new LinkedHashMap<>();
      for (Object[] result : results) {
        String frag = (String) result[1];
        // Ids are appended in query order, so within a fragment they stay in ascending XLinkID
        // order.
        List<Long> ids = edits.computeIfAbsent(frag, s -> new ArrayList<>());
        ids.add(getLong(result[0]));
      }
      return edits;
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getEditIDsFragmentsByURIGroup", clause.toString(), before);
    }
  }

}
