package com.obvavik.db;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.model.XLinkForAttachedXLink;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jdo.JDOException;
import javax.jdo.Query;

import org.eclipse.jdt.annotation.Nullable;

@SuppressWarnings({ "unchecked", "serial" })
public final class DatabaseQuery {

// Threshold in milliseconds for the profiling calls, 5000 by default, read once from the global
// settings when the class loads.
public static long profiling = GlobalSettings.getLong("profiling", 5000L);

// Publication Reverse XRef related queries -----------------------------------------------------------

public static List<Group> getGroupsByURIReverseXRefs(Database db, @Nullable Long uriid) throws QueryFailedException {
        long before = System.currentTimeMillis();
    Query q = null;
    try {
      if (uriid == null) return Collections.emptyList();
      StringBuilder qs = new StringBuilder();
      qs.append("SELECT DISTINCT(G.GroupID) AS GroupID FROM XLINK XL");
      qs.append("    INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID");
      qs.append("    INNER JOIN LOCATOR L ON LFX.LocatorID = L.LocatorID");
      // The second locator pair identifies the manual source document, whose groups are the ones
      // returned; the first pair ties the link to the target URI.
      qs.append("    INNER JOIN LOCATOR_FOR_XLINK LFX2 ON LFX2.XLinkID = XL.XLinkID");
      qs.append("    INNER JOIN LOCATOR L2 ON LFX2.LocatorID = L2.LocatorID");
      qs.append("    INNER JOIN URI_FOR_DGROUPURI UFGU ON L2.URIID = UFGU.URIID");
      qs.append("    INNER JOIN DGROUPURI_FOR_DGROUP GUFG ON GUFG.GroupURIID = UFGU.GroupURIID");
      qs.append("    INNER JOIN DGROUP G ON G.GroupID = GUFG.GroupID");
      qs.append("  WHERE L.URIID = "+uriid);
      qs.append("  AND XL.ContentRole LIKE 'XRef%'");
      qs.append("  AND LFX.Role = 'xref-link'");
      qs.append("  AND LFX2.Role = 'xref-source-manual-link'");
      // Links whose status is Documentation-Old are skipped, while a NULL status is kept.
      qs.append("  AND (XL.Status IS NULL OR XL.Status != 'Documentation-Old')");
      qs.append("  AND G.GroupName != 'admin'");
      qs.append("  AND G.GroupName != 'public'");
      // Groups with a d in their flags are left out, as are the admin and public groups.
      qs.append("  AND (G.Flags IS NULL OR G.Flags NOT LIKE '%d%')");
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());
      q.setClass(Group.class);
      return new ArrayList<>((Collection<Group>) q.execute());
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      // closeAll releases the query results once they have been copied into the returned list,
      // which is why the copy happens before returning.
      if (q != null) q.closeAll(); q = null;
            profiling("getGroupsByURIReverseXRefs", before);
    }
  }

  /**
   * Return the list of all XRefs (or Associations) to the specified URI
   * @param db        The Database connection.
   * @param uriid     The URI ID.
   * @param groups    Groups to filter
   * @return  The list of XLINK objects.
   * @throws QueryFailedException If anything goes wrong
   */
  public static List<XLink> getReverseXRefsByURIGroups(Database db, @Nullable Long uriid, Collection<Group> groups,
      int page, int pagesize, boolean plusone) throws QueryFailedException {

    // An empty group collection means nothing can be visible, so the method returns before
    // building any SQL.
    if (groups.isEmpty())  return Collections.emptyList();
    if (uriid == null)     return Collections.emptyList();

    boolean admin = false;
    StringBuilder gs = new StringBuilder();
    for (Iterator<Group> groupi = groups.iterator(); groupi.hasNext();) {
      Group group = groupi.next();
      // An admin group switches the query to every non-flagged group, so the remaining groups are
      // not needed and the loop stops early, leaving gs partial and unused.
      if ("admin".equals(group.getName())) { admin = true; break; }
      gs.append("GUFG.GroupID = ").append(group.getId());
      gs.append(" OR ");
    }
        long before = System.currentTimeMillis();
    Query q = null;
    try {
      Group pub = getPublicGroup(db);
      StringBuilder qs = new StringBuilder();
      qs.append("SELECT DISTINCT(XL.XLinkID) AS XLinkID FROM XLINK XL");
      // Join Locator_For_XLink twice to Locator to catch all XLinks from target and xrefs
      // to the same document
      qs.append("    INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID");
      qs.append("    INNER JOIN LOCATOR L ON LFX.LocatorID = L.LocatorID");
      qs.append("    INNER JOIN LOCATOR_FOR_XLINK LFX2 ON LFX2.XLinkID = XL.XLinkID");
      qs.append("    INNER JOIN LOCATOR L2 ON LFX2.LocatorID = L2.LocatorID");

      // Outer joins keep XLinks whose manual source URI is in no group, so the public-group
      // attachment alone can make them visible.
      qs.append("    LEFT OUTER JOIN URI_FOR_DGROUPURI UFGU ON L2.URIID = UFGU.URIID");
      qs.append("    LEFT OUTER JOIN DGROUPURI_FOR_DGROUP GUFG ON GUFG.GroupURIID = UFGU.GroupURIID");

      // The public group is matched in the join condition rather than in WHERE so that XLinks not
      // attached to it still survive the outer join, with GFX columns NULL.
      qs.append("    LEFT OUTER JOIN DGROUP_FOR_XLINK GFX ON (GFX.XLinkID = XL.XLinkID AND GFX.GroupID = " + pub.getId() + ")");
      if (admin) {
        // With admin, the DGROUP join is what drops XLinks that match neither a URI group nor the
        // public group, because the outer joins above keep rows where both are NULL.
        qs.append("    INNER JOIN DGROUP G ON (G.GroupID = GUFG.GroupID OR G.GroupID = GFX.GroupID)");
      }

      qs.append("  WHERE L.URIID = "+uriid);
      qs.append("  AND XL.ContentRole LIKE 'XRef%'");
      qs.append("  AND LFX.Role = 'xref-link'");
      qs.append("  AND LFX2.Role = 'xref-source-manual-link'");
      qs.append("  AND (XL.Status IS NULL OR XL.Status != 'Documentation-Old')");
      if (admin) {
        qs.append("  AND (G.Flags IS NULL OR G.Flags NOT LIKE '%d%')");
      } else {
        // Non-admin callers see an XLink only if its manual source URI belongs to one of their
        // groups or it is attached to the public group; gs ends with " OR ", so the public clause
        // must follow it directly to complete the expression.
        qs.append("  AND (").append(gs).append("GFX.GroupID = "+pub.getId()+")");
      }
      // Sorting newest first before paging keeps pages stable between calls.
      qs.append(" ORDER BY XLinkID DESC");

      setPaging(qs, page, pagesize, plusone);

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());
      q.setClass(XLink.class);
      return new ArrayList<>((Collection<XLink>) q.execute());
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll(); q = null;
            profiling("getReverseXRefsByURIGroups", before);
    }
  }
  
  /**
   * Return the list of the locators of all XRefs (or Associations) to the specified URI
   * @param db        The Database connection.
   * @param uri       The URI.
   * @return  The list of locators.
   * @throws QueryFailedException If anything goes wrong
   */
  public static List<LocatorForXLink> getLocatorForXLinksByURIReverseXRef(Database db, URI uri) throws QueryFailedException {
        long before = System.currentTimeMillis();
    Query q = null;
    StringBuilder qs = new StringBuilder();
    try {
      Group pub = getPublicGroup(db);

      qs.append("SELECT DISTINCT LFX.LocatorForXLinkID FROM XLINK XL");
      // Join Locator_For_XLink twice to Locator to catch all XLinks from target and xrefs
      // to the same document
      qs.append("    INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID");
      qs.append("    INNER JOIN LOCATOR L ON LFX.LocatorID = L.LocatorID");
      qs.append("    INNER JOIN LOCATOR_FOR_XLINK LFX2 ON LFX2.XLinkID = XL.XLinkID");
      qs.append("    INNER JOIN LOCATOR L2 ON LFX2.LocatorID = L2.LocatorID");

      qs.append("    LEFT OUTER JOIN URI_FOR_DGROUPURI UFGU ON L2.URIID = UFGU.URIID");
      qs.append("    LEFT OUTER JOIN DGROUPURI_FOR_DGROUP GUFG ON GUFG.GroupURIID = UFGU.GroupURIID");

      qs.append("    LEFT OUTER JOIN DGROUP_FOR_XLINK GFX ON (GFX.XLinkID = XL.XLinkID AND GFX.GroupID = " + pub.getId() + ")");
      qs.append("    INNER JOIN DGROUP G ON (G.GroupID = GUFG.GroupID OR G.GroupID = GFX.GroupID)");

      qs.append("  WHERE L.URIID = "+uri.getId());
      qs.append("  AND XL.ContentRole LIKE 'XRef%'");
      qs.append("  AND LFX.Role = 'xref-link'");
      qs.append("  AND LFX2.Role = 'xref-source-manual-link'");
      qs.append("  AND (XL.Status IS NULL OR XL.Status != 'Documentation-Old')");
      qs.append("  AND (G.Flags IS NULL OR G.Flags NOT LIKE '%d%')");

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());
      q.setClass(LocatorForXLink.class);
      return new ArrayList<>((Collection<LocatorForXLink>) q.execute());

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll(); q = null;
            profiling("getLocatorForXLinksByURIReverseXRef", qs.toString(), before);
    }
  }

  /**
   * Return the count of the XRefs (or Associations) to the specified URI
   * @param db        The Database connection.
   * @param uri       The URI.
   * @return  The number of XRefs.
   * @throws QueryFailedException If anything goes wrong
   */
  public static int getReverseXRefCountByURI(Database db, URI uri) throws QueryFailedException {
        long before = System.currentTimeMillis();
    Query q = null;
    StringBuilder qs = new StringBuilder();
    try {
      Group pub = getPublicGroup(db);
      qs.append("SELECT COUNT(DISTINCT XL.XLinkID) FROM XLINK XL");
      // Join Locator_For_XLink twice to Locator to catch all XLinks from target and xrefs
      // to the same document
      qs.append("    INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID");
      qs.append("    INNER JOIN LOCATOR L ON LFX.LocatorID = L.LocatorID");
      qs.append("    INNER JOIN LOCATOR_FOR_XLINK LFX2 ON LFX2.XLinkID = XL.XLinkID");
      qs.append("    INNER JOIN LOCATOR L2 ON LFX2.LocatorID = L2.LocatorID");

      qs.append("    LEFT OUTER JOIN URI_FOR_DGROUPURI UFGU ON L2.URIID = UFGU.URIID");
      qs.append("    LEFT OUTER JOIN DGROUPURI_FOR_DGROUP GUFG ON GUFG.GroupURIID = UFGU.GroupURIID");

      qs.append("    LEFT OUTER JOIN DGROUP_FOR_XLINK GFX ON (GFX.XLinkID = XL.XLinkID AND GFX.GroupID = " + pub.getId() + ")");
      qs.append("    INNER JOIN DGROUP G ON (G.GroupID = GUFG.GroupID OR G.GroupID = GFX.GroupID)");

      qs.append("  WHERE L.URIID = "+uri.getId());
      qs.append("  AND XL.ContentRole LIKE 'XRef%'");
      qs.append("  AND LFX.Role = 'xref-link'");
      qs.append("  AND LFX2.Role = 'xref-source-manual-link'");
      qs.append("  AND (XL.Status IS NULL OR XL.Status != 'Documentation-Old')");
      qs.append("  AND (G.Flags IS NULL OR G.Flags NOT LIKE '%d%')");

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());
      Collection<Object[]> results = (Collection<Object[]>) q.execute();
      // COUNT returns exactly one row whose single value comes back as a Long; it is narrowed to
      // int, so counts above Integer.MAX_VALUE would wrap.
      return ((Long)results.toArray()[0]).intValue();
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll(); q = null;
            profiling("getReverseXRefCountByURI", qs.toString(), before);
    }
  }
  /**
   * Get groups by reverse xrefs and comments
   * @param db        the database
   * @param uriid     the URI ID
   * @return the list of all groups
   * @throws QueryFailedException If anything goes wrong
   */
  public static Set<Group> getGroupsByURIReverseXRefsComments(Database db, Long uriid) throws QueryFailedException {
    // A set is used so that a group found by both reverse XRefs and comments appears only once;
    // this relies on Group equality.
    Set<Group> groups = new HashSet<>();
    groups.addAll(getGroupsByURIReverseXRefs(db, uriid));
    groups.addAll(getGroupsByURIComments(db, uriid));
    return groups;
  }

  public static List<XLink> getXRefsByGroupsURIContentRoleStatusCreatedStatusChanged(Database db,
      @Nullable Collection<String> grpc, @Nullable URI uri, boolean forward, @Nullable Collection<String> includeTypes,
      @Nullable Collection<String> excludeTypes, @Nullable String statusNotEquals, @Nullable Date creationBefore,
      @Nullable Date statusChangedAfter, int page, int pagesize) throws QueryFailedException {

    // No groups means no visible XRefs, so no query is run; a null URI likewise gives an empty
    // list inside the try.
    if (grpc == null || grpc.isEmpty())  return new ArrayList<XLink>();
        long before = System.currentTimeMillis();
    Query q = null;
    try {
      if (uri == null) return Collections.emptyList();
      Map<String, Object> params = new HashMap<>();
      StringBuilder qs = new StringBuilder();
      qs.append("SELECT Distinct(X.XLinkID) AS XLinkID FROM XLINK X ");
      qs.append("  INNER JOIN LOCATOR_FOR_XLINK LFX ON X.XLinkID = LFX.XLinkID ");
      qs.append("  INNER JOIN LOCATOR L             ON LFX.LocatorID = L.LocatorID");
      qs.append("  INNER JOIN DGROUP_FOR_XLINK GFX  ON GFX.XLinkID = X.XLinkID");
      qs.append("  INNER JOIN DGROUP G              ON GFX.GroupID = G.GroupID");
      qs.append(" WHERE X.ContentRole LIKE 'XRef%'");
      qs.append("  AND L.URIID  = ").append(uri.getId());
      qs.append("  AND (");
      boolean first = true;
      for (String gp : grpc) {
        if (!first) qs.append(" OR ");
        // Each value gets its own named parameter so user-supplied group names and labels are
        // bound rather than spliced into the SQL.
        String unique = unique("group", gp);
        qs.append("G.GroupName = :").append(unique);
        params.put(unique, gp);
        first = false;
      }
      qs.append(')');
      // In reverse mode only locators whose role does not start with xref-source are matched, and
      // label filters are ignored, since labels are only checked when forward is true.
      qs.append("  AND LFX.Role ").append(forward ? "" : "NOT ").append("LIKE 'xref-source%'");
      if (forward) {
        if (includeTypes != null && !includeTypes.isEmpty()) {
          qs.append("  AND (");
          first = true;
          for (String type : includeTypes) {
            if (!first) qs.append(" OR ");
            String unique = unique("ifl", type);
            qs.append("LFX.Label = :").append(unique);
            params.put(unique, type);
            first = false;
          }
          qs.append(")");
        }
        if (excludeTypes != null && !excludeTypes.isEmpty()) {
          for (String type : excludeTypes) {
            String unique = unique("efl", type);
            // Each excluded label adds its own AND clause, so a locator must differ from all of
            // them; note that a NULL label fails the != test and is excluded too.
            qs.append(" AND LFX.Label != :").append(unique);
            params.put(unique, type);
          }
        }
      }
      if (statusNotEquals != null) {
        // XLinks with no status are kept, because a NULL status would otherwise fail the !=
        // comparison.
        qs.append("  AND (X.Status IS NULL OR X.Status != :statusNotEquals)");
        params.put("statusNotEquals", statusNotEquals);
      }

      if (creationBefore != null) {
        qs.append("  AND X.CreationDate <= :creationBefore");
        // Dates are converted to Timestamp so the time of day is kept when binding against the
        // date columns.
        params.put("creationBefore", new Timestamp(creationBefore.getTime()));
      }
      if (statusChangedAfter != null) {
        // XLinks whose status has never changed are kept regardless of the cutoff.
        qs.append("  AND (X.StatusChangedDate IS null OR X.StatusChangedDate >= :statusChangedAfter)");
        params.put("statusChangedAfter", new Timestamp(statusChangedAfter.getTime()));
      }

      qs.append(" ORDER BY XLinkID ASC");

      // Paging is applied only when page is positive; zero or a negative page returns every
      // matching XLink.
      if (page > 0) setPaging(qs, page, pagesize);

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());
      q.setClass(XLink.class);
      return new ArrayList<>((Collection<XLink>) q.executeWithMap(params));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll(); q = null;
            profiling("getXLinksByGroupsAndURI", before);
    }
  }
  // Publication related

  /**
   * Find the corresponding publication by root URI
   * @param db        The Database connection.
   * @param uri       The root URI.
   * @param archived  Whether URIs in an archive folder are included.
   * @return the publication or null
   * @throws QueryFailedException If anything goes wrong
   */
  public static @Nullable Publication getPublicationByRootURI(Database db, URI uri, boolean archived) throws QueryFailedException {
    // Filter out archives
    if (!archived && uri.getPath().indexOf("/archive/") != -1) return null;

    return getPublicationByRootURIID(db, uri.getId());
  }

  public static @Nullable Publication getPublicationByRootURIID(Database db, Long uriid) throws QueryFailedException {
        long before = System.currentTimeMillis();
    Query q = null;
    try {
      StringBuilder sql = new StringBuilder("SELECT X2.XLinkID as XLinkID FROM XLINK X2");
      sql.append(" INNER JOIN XLINK_FOR_XLINK XX ON XX.ReplyID = X2.XLinkID ");
      sql.append(" INNER JOIN XLINK X1 ON XX.ReplyToID = X1.XLinkID");
      sql.append(" INNER JOIN URI U ON U.XLinkID = X1.XLinkID");
      sql.append(" WHERE U.URIID = ").append(uriid);
      sql.append("  AND X2.ContentRole = 'publication'");
      // ordering and paging
      sql.append("  ORDER BY XLinkID ASC");
      // MySQL has no FETCH FIRST syntax; every other database type is assumed to accept the
      // standard row-limiting clause.
      if ("mysql".equalsIgnoreCase(getDatabaseType())) {
        sql.append(" LIMIT 1");
      } else
        sql.append(" FETCH FIRST 1 ROWS ONLY");
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(XLink.class);
      Collection<XLink> xlinks = (Collection<XLink>) q.execute();

      // Only the lowest XLinkID is taken, so when several publication XLinks reply to the root
      // URI's XLink the oldest wins consistently.
      return xlinks == null || xlinks.isEmpty()? null : publicationFromXLink(xlinks.iterator().next());
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll(); q = null;
            profiling("getPublicationByRootURIGroup", before);
    }
  }

  public static @Nullable Publication getPublicationByVersion(Database db, Long versionid)
                                                              throws QueryFailedException {
        long before = System.currentTimeMillis();
    try {
      XLink release = getXLinkById(db, versionid);
      if (release == null)  return null;
      Collection <XLinkForAttachedXLink> att = release.getAttached();
      // Get the first one
      if (att.isEmpty()) return null;
      return publicationFromXLink(att.iterator().next().getAttachedXLink());

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
            profiling("getPublicationByVersion", before);
    }
  }

  public static @Nullable Publication getPublicationByPublicationIDHost(Database db, String publicationId, Host host)
      throws DatabaseException {
    return getPublicationByPublicationIDHost(db, publicationId, host.getId());
  }

  public static @Nullable Publication getPublicationByPublicationIDHost(Database db, String publicationId, Long host)
                                                                        throws DatabaseException {
        long before = System.currentTimeMillis();
    Query q = null;
    try {
      // Publication IDs are expected to be unique within a host,
      // more than one result is reported as an error
      StringBuilder sql = new StringBuilder("SELECT X2.XLinkID as XLinkID FROM XLINK X2");
      sql.append(" INNER JOIN XLINK_FOR_XLINK XX ON XX.ReplyID = X2.XLinkID");
      sql.append(" INNER JOIN XLINK X1 ON XX.ReplyToID = X1.XLinkID");
      sql.append(" INNER JOIN URI U ON U.XLinkID = X1.XLinkID");
      sql.append(" WHERE U.HostID = ").append(host);
      // Root URIs in an archive folder are never considered when resolving a publication ID.
      sql.append("  AND U.Path NOT LIKE '%/archive/%'");
      sql.append("  AND X2.ContentRole = 'publication'");
      sql.append("  AND X2.ContentTitle = :title");
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(XLink.class);
      Collection<XLink> xlinks = (Collection<XLink>) q.executeWithMap(Collections.singletonMap("title", publicationId));

      // Publication IDs must be unique within a host, so more than one match is reported as an
      // error listing every root URI ID involved rather than choosing one.
      if (xlinks.isEmpty())  return null;
      else if (xlinks.size() > 1) {
        // Check URIs
        StringBuilder msg = new StringBuilder("The publication ID ");
        msg.append(publicationId).append(" should only be on one root URI but is used on URI IDs ");
        for (Iterator<XLink> all = xlinks.iterator(); all.hasNext();) {
          msg.append(publicationFromXLink(all.next()).getRootURIId());
          if (all.hasNext()) msg.append(", ");
        }
        throw new DatabaseException(msg.toString());
      }
      return publicationFromXLink(xlinks.iterator().next());
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll(); q = null;
            profiling("getPublicationByPublicationIDHost", before);
    }
  }

}
