package com.obvavik.db;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.ReverseXRefs;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jdo.JDOException;
import javax.jdo.Query;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A set of utility methods that help query the database.
 *
 * <p>Methods starting with <code>getXLink</code> will return a single <code>XLink</code> or <code>null</code> if no object
 * is found.
 *
 * <p>All other methods are treated on a case per case basis.
 */
public final class DatabaseQuery {

  // Class fields
  // ----------------------------------------------------------------------------------------------

  /**
   * Time for profiling logging.
   */
  public static long profiling = GlobalSettings.getLong("profiling", 5000);

  // Public static methods
  // ----------------------------------------------------------------------------------------------

  /**
   * Returns the reverse XRefs for a URI, given group and creation and updated date filter.
   *
   * <p>Returns fragments as the result of the entry.
   *
   * @param db             A current database access.
   * @param uri            The uri.
   * @param group          The group.
   * @param creationBefore The filtering on creation date before.
   * @param statusChangedAfter The filtering on updated date after.
   * @param page           The page for paging.
   * @param pagesize       The size of the page for paging.
   *
   * @return Return the corresponding reverse XRefs.
   *
   * @throws QueryFailedException if there was a problem
   */
  public static @Nullable ReverseXRefs getXLinksByURIGroupReverseXRefsCreationBeforeStatusChangedAfter(Database db, URI uri,
      Group group,
      @Nullable Date creationBefore,
      @Nullable Date statusChangedAfter,
      int page, int pagesize) throws QueryFailedException {

    long before = System.currentTimeMillis();

    boolean external = uri.getExternal();
    // DISTINCT is needed because the two LOCATOR_FOR_XLINK joins can pair the same XLink with
    // several locators, which would otherwise repeat rows.
    StringBuilder clause = new StringBuilder("SELECT DISTINCT XL.XLinkID AS XLinkID, L.Fragment FROM XLINK AS XL");

    Query q = null;
    try {
      Map<String, Object> params = new HashMap<String, Object>();

      clause.append("    INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR L ON LFX.LocatorID = L.LocatorID");
      // The second locator join (LFX2/L2) is the other end of the same XLink. U2 and H2 exist only
      // so the archive filter below can test that end's path and host.
      clause.append("    INNER JOIN LOCATOR_FOR_XLINK LFX2 ON LFX2.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR L2 ON LFX2.LocatorID = L2.LocatorID");
      clause.append("    INNER JOIN URI U2 ON L2.URIID = U2.URIID");
      clause.append("    INNER JOIN HOST H2 ON U2.HostID = H2.HostID");

      // For an external URI, the linking document can also be visible through a group URI mapping.
      // These joins only exist in that case, so GUFG must not be referenced when external is
      // false.
      if (external) {
        clause.append("    INNER JOIN URI_FOR_DGROUPURI UFGU ON L2.URIID = UFGU.URIID");
        clause.append("    INNER JOIN DGROUPURI_FOR_DGROUP GUFG ON GUFG.GroupURIID = UFGU.GroupURIID");
      }

      clause.append("  WHERE L.URIID = "+uri.getId());

      if (external) {
        // Causes an extra lookup on every external call. External XRefs are accepted if they
        // belong to the public group or are mapped to the given group.
        Group pgroup = DatabaseQuery.getPublicGroup(db);
        // The opening and closing parentheses span two appends. They keep the OR from binding to
        // the rest of the AND chain.
        clause.append("  AND (GF.GroupID = " + pgroup.getId());
        clause.append("  OR GUFG.GroupID = " + group.getId() + ")");
      }  else {
        clause.append("  AND GF.GroupID = "+group.getId());
      }

      clause.append("  AND XL.ContentRole LIKE 'XRef%'");
      clause.append("  AND LFX.Role = 'xref-link'");
      clause.append("  AND LFX2.Role = 'xref-source-manual-link'");
      // Excludes links whose source sits under the site's archive path, unless that source is on
      // an external host.
      clause.append("  AND (U2.Path NOT LIKE '"+GlobalSettings.getSitePrefix()+"/archive/%'");
      clause.append("    OR H2.ExternalFlag = '1')");

      if (creationBefore != null) {
        clause.append(" AND XL.CreationDate <= :creationBefore");
        params.put("creationBefore", new Timestamp(creationBefore.getTime()));
      }
      if (statusChangedAfter != null) {
        // XLinks whose status never changed (null date) are kept rather than dropped by the
        // comparison.
        clause.append(" AND (XL.StatusChangedDate IS NULL OR XL.StatusChangedDate >= :statusChangedAfter)");
        params.put("statusChangedAfter", new Timestamp(statusChangedAfter.getTime()));
      }
      // Without any date filter, ignore Old Documentation
      if ((creationBefore == null) && (statusChangedAfter == null))
        clause.append("  AND (XL.Status IS NULL OR XL.Status != 'Documentation-Old')");

      // Paging
      setPaging(clause, page, pagesize);

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());
      Collection<Object []> results = (Collection<Object []>) q.executeWithMap(params);

      // Each row is {XLinkID, Fragment}. getLong normalises whatever numeric type the driver
      // returns for the id column.
      ReverseXRefs xrefs = new ReverseXRefs(results.size());
      for (Object [] result : results) {
        xrefs.addReverseXRef((String)result[1], DatabaseQuery.getLong(result[0]));
      }
      return xrefs;
    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      // Closing the query releases the result sets. The collection has already been consumed into
      // xrefs or copied into a list before this runs.
      if (q != null) q.closeAll(); q = null;
      // Runs on success and failure alike, so slow or failing queries are both timed.
      DatabaseQuery.profiling("getXLinksByURIGroupReverseXRefsCreationBeforeStatusChangedAfter", clause.toString(), before);
    }
  }

  /**
   * Returns the reverse XRefs for a URI &amp; fragment, given group.
   *
   * <p>The parameter <code>uri</code> and <code>fragment</code> must be matched, i.e. the
   * fragment must be found for that URI.
   *
   * @param db        A current database access.
   * @param uri       The uri.
   * @param fragment  The fragment.
   * @param wgroup    The working group.
   *
   * @return Return the corresponding reverse Xrefs, or an empty list.
   *
   * @throws QueryFailedException if there was a problem
   */
  public static Collection<XLink> getReverseXRefsByURIFragmentGroup(Database db, URI uri, String fragment, Group wgroup) throws QueryFailedException {

    long before = System.currentTimeMillis();

    boolean external = uri.getExternal();
    StringBuilder clause = new StringBuilder("SELECT DISTINCT XL.XLinkID AS XLinkID FROM XLINK AS XL");

    Query q = null;
    try {
      Map<String, Object> params = new HashMap<String, Object>();

      clause.append("    INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR L ON LFX.LocatorID = L.LocatorID");
      clause.append("    INNER JOIN LOCATOR_FOR_XLINK LFX2 ON LFX2.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR L2 ON LFX2.LocatorID = L2.LocatorID");
      clause.append("    INNER JOIN URI U2 ON L2.URIID = U2.URIID");
      clause.append("    INNER JOIN HOST H2 ON U2.HostID = H2.HostID");

      if (external) {
        clause.append("    INNER JOIN URI_FOR_DGROUPURI UFGU ON L2.URIID = UFGU.URIID");
        clause.append("    INNER JOIN DGROUPURI_FOR_DGROUP GUFG ON GUFG.GroupURIID = UFGU.GroupURIID");
      }

      // The fragment is bound as a parameter. Only numeric ids are concatenated directly into the
      // SQL text.
      clause.append("  WHERE L.URIID = "+uri.getId());
      clause.append("  AND L.Fragment = :fragment");
      params.put("fragment", fragment);

      if (external) {
        Group pgroup = DatabaseQuery.getPublicGroup(db);
        clause.append("  AND (GF.GroupID = " + pgroup.getId());
        clause.append("  OR GUFG.GroupID = " + wgroup.getId() + ")");
      }  else {
        clause.append("  AND GF.GroupID = "+wgroup.getId());
      }

      clause.append("  AND XL.ContentRole LIKE 'XRef%'");
      clause.append("  AND LFX.Role = 'xref-link'");
      clause.append("  AND LFX2.Role = 'xref-source-manual-link'");
      clause.append("  AND (U2.Path NOT LIKE '"+GlobalSettings.getSitePrefix()+"/archive/%'");
      clause.append("    OR H2.ExternalFlag = '1')");
      // Unlike the date-filtered variants, old documentation is always excluded here.
      clause.append("  AND (XL.Status IS NULL OR XL.Status != 'Documentation-Old')");

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());
      // setClass maps each returned XLinkID to an XLink object, so the selected column must stay
      // aliased as XLinkID.
      q.setClass(XLink.class);
      // Copied into a new list so the result is still usable after closeAll in the finally block.
      return new ArrayList<XLink>((Collection<XLink>)q.executeWithMap(params));
    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll(); q = null;
      DatabaseQuery.profiling("getReverseXRefsByURIFragmentGroup", clause.toString(), before);
    }
  }

  /**
   * Returns the XLinks for a URI, given group, and creation and updated date filter.
   *
   * @param db                 A current database access.
   * @param uri                The uri.
   * @param group              The group.
   * @param creationBefore     The filtering on creation date.
   * @param statusChangedAfter The filtering on status changed date.
   * @param forward            True if we are interested in forward xrefs.
   * @param reverse            True if we are interested in reverse xrefs.
   * @param page               The page for paging, no paging unless greater than 0.
   * @param pagesize           The size of the page for paging.
   *
   * @return Return the corresponding set of xlinks, or an empty list.
   *
   * @throws QueryFailedException if there was a problem
   */
  public static List<XLink> getXLinksByURIGroupXRefsCreationBeforeStatusChangedAfter(Database db, URI uri, Group group,
      @Nullable Date creationBefore,
      @Nullable Date statusChangedAfter,
      boolean forward, boolean reverse,
      int page, int pagesize) throws QueryFailedException {

    // With neither direction requested, the OR group below would be empty and produce invalid SQL,
    // so this returns an empty list without querying.
    if (!forward && !reverse) return new ArrayList<XLink>();

    long before = System.currentTimeMillis();

    StringBuilder clause = new StringBuilder("SELECT DISTINCT XL.XLinkID AS XLinkID FROM XLINK AS XL");

    Query q = null;
    try {
      Map<String, Object> params = new HashMap<String, Object>();

      clause.append("    INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR L ON LFX.LocatorID = L.LocatorID");
      clause.append("    INNER JOIN LOCATOR_FOR_XLINK LFX2 ON LFX2.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR L2 ON LFX2.LocatorID = L2.LocatorID");
      clause.append("    INNER JOIN URI U2 ON L2.URIID = U2.URIID");
      clause.append("    INNER JOIN HOST H2 ON U2.HostID = H2.HostID");

      // This variant has no external/public-group branch, and only the given group is matched.
      clause.append("  WHERE GF.GroupID = "+group.getId());
      clause.append("  AND XL.ContentRole LIKE 'XRef%'");
      clause.append("  AND L.URIID = "+uri.getId());
      clause.append("  AND (");
      // Forward means the URI's locator is not the target and the other end is the 'xref-link'
      // target. Reverse is the inverse, restricted to manual sources outside the archive.
      if (forward) {
        clause.append("  (LFX.Role != 'xref-link'");
        clause.append("  AND LFX2.Role = 'xref-link')");
      }
      if (reverse) {
        // The OR is only needed when both branches are present. The guard at the top ensures at
        // least one is.
        if (forward) clause.append(" OR");
        clause.append("  (LFX.Role = 'xref-link'");
        clause.append("  AND LFX2.Role = 'xref-source-manual-link'");
        clause.append("  AND (U2.Path NOT LIKE '"+GlobalSettings.getSitePrefix()+"/archive/%'");
        clause.append("    OR H2.ExternalFlag = '1'))");
      }
      clause.append(")");

      if (creationBefore != null) {
        clause.append(" AND XL.CreationDate <= :creationBefore");
        params.put("creationBefore", new Timestamp(creationBefore.getTime()));
      }
      if (statusChangedAfter != null) {
        clause.append(" AND (XL.StatusChangedDate IS NULL OR XL.StatusChangedDate >= :statusChangedAfter)");
        params.put("statusChangedAfter", new Timestamp(statusChangedAfter.getTime()));
      }
      // Without any date filter, ignore Old Documentation
      if ((creationBefore == null) && (statusChangedAfter == null))
        clause.append("  AND (XL.Status IS NULL OR XL.Status != 'Documentation-Old')");

      // Ordering is applied before paging so that pages are taken from a stable, newest-id-first
      // sequence.
      clause.append(" ORDER BY XLinkID DESC");

      // Paging
      if (page > 0) setPaging(clause, page, pagesize);

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());
      q.setClass(XLink.class);
      return new ArrayList<XLink>((Collection<XLink>)q.executeWithMap(params));
    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll(); q = null;
      DatabaseQuery.profiling("getXLinksByURIGroupXRefsCreationBeforeStatusChangedAfter", clause.toString(), before);
    }
  }

  /**
   * Returns the URIs linked by XRefs to a locator, given group, created or status changed after a date.
   *
   * @param db                 A current database access.
   * @param loc                The base locator.
   * @param group              The group.
   * @param xrefdate           The filtering on the dates.
   * @param forward            True if we are interested in forward xrefs.
   * @param reverse            True if we are interested in reverse xrefs.
   * @param embedtrans         True if we are interested in embed and transclude forward xrefs only.
   * @param page               The page for paging.
   * @param pagesize           The size of the page for paging.
   *
   * @return Return the corresponding set of uris, or an empty list.
   *
   * @throws QueryFailedException if there was a problem
   */
  public static List<URI> getURIsByLocatorGroupXRefsCreatedStatusChangedAfter(Database db, Locator loc, Group group,
                                                                              Date xrefdate,
                                                                              boolean forward, boolean reverse,
                                                                              boolean embedtrans,
                                                                              int page, int pagesize) throws QueryFailedException {

    // Same guard as above: at least one direction must be requested for the OR group to be valid.
    if (!forward && !reverse) return new ArrayList<URI>();

    long before = System.currentTimeMillis();

    // Only the URI of the far end is returned, so several XLinks to one URI yield that URI once.
    StringBuilder clause = new StringBuilder("SELECT DISTINCT(L2.URIID) AS URIID FROM XLINK AS XL");

    Query q = null;
    try {
      Map<String, Object> params = new HashMap<String, Object>();

      clause.append("    INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR_FOR_XLINK LFX2 ON LFX2.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR L2 ON LFX2.LocatorID = L2.LocatorID");

      clause.append("  WHERE GF.GroupID = "+group.getId());
      clause.append("  AND XL.ContentRole LIKE 'XRef%'");
      clause.append("  AND LFX.LocatorID = "+loc.getId());
      // Stops a locator row from being paired with itself, so L2 is always the other end of the
      // link.
      clause.append("  AND LFX.LocatorForXLinkID != LFX2.LocatorForXLinkID");
      clause.append("  AND (");
      if (forward) {
        clause.append("  (LFX2.Role = 'xref-link'");
        // Applies only to the forward branch. Reverse matches are never narrowed by label.
        if (embedtrans) clause.append("  AND (LFX.Label = 'embed' or LFX.Label = 'transclude')");
        clause.append("  AND LFX.Role = 'xref-source-manual-link')");
      }
      if (reverse) {
        if (forward) clause.append(" OR");
        clause.append("  (LFX.Role = 'xref-link'");
        clause.append("  AND LFX2.Role = 'xref-source-manual-link')");
      }
      clause.append(")");

      // Either a creation or a status change after the date qualifies. Rows with a null
      // StatusChangedDate can still match on CreationDate.
      if (xrefdate != null) {
        clause.append(" AND (XL.CreationDate > :xrefDate OR XL.StatusChangedDate > :xrefDate)");
        params.put("xrefDate", new Timestamp(xrefdate.getTime()));
      }

      // Paging
      setPaging(clause, page, pagesize);

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());
      q.setClass(URI.class);
      return new ArrayList<URI>((Collection<URI>)q.executeWithMap(params));
    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll(); q = null;
      DatabaseQuery.profiling("getXLinksByLocatorGroupXRefsCreationBeforeStatusChangedAfter", clause.toString(), before);
    }
  }

  /**
   * Returns the URIs targeted by forward XRefs from a URI, created or status changed after a date.
   *
   * <p>This only searches for <code>Source</code> forward xrefs.
   *
   * @param db                 A current database access.
   * @param uriid              the uriid of the uri to check in xlinks.
   * @param xrefdate           The filtering on created and updated date.
   * @param forwardtype        The filtering on xref label if not null.
   *
   * @return Return the corresponding set of uris, or an empty list.
   *
   * @throws QueryFailedException if there was a problem
   */
  public static List<URI> getURIsByURIForwardXRefsCreatedStatusChangedAfter(Database db, Long uriid, @Nullable Date xrefdate,
                                                                            @Nullable String forwardtype) throws QueryFailedException {

    long before = System.currentTimeMillis();

    StringBuilder clause = new StringBuilder("SELECT DISTINCT(L2.URIID) AS URIID FROM LOCATOR L");

    Query q = null;
    try {
      Map<String, Object> params = new HashMap<String, Object>();

      clause.append("    INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.LocatorID = L.LocatorID");
      clause.append("    INNER JOIN XLINK XL ON XL.XLinkID = LFX.XLinkID");
      clause.append("    INNER JOIN LOCATOR_FOR_XLINK LFX2 ON LFX2.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR L2 ON LFX2.LocatorID = L2.LocatorID");

      clause.append("  WHERE XL.ContentRole LIKE 'XRef%'");
      // uriid is concatenated as is, so a null value would yield "URIID = null" and match nothing.
      clause.append("  AND L.URIID = "+uriid);
      // As above, this prevents a locator from matching itself as the far end.
      clause.append("  AND LFX.LocatorForXLinkID != LFX2.LocatorForXLinkID");
      clause.append("  AND LFX2.Role = 'xref-link'");
      // Only manual-source forward links are followed, regardless of forwardtype.
      clause.append("  AND LFX.Role = 'xref-source-manual-link'");

      if (forwardtype != null) {
        clause.append("  AND LFX.Label = :forwardType");
        params.put("forwardType", forwardtype);
      }
      if (xrefdate != null) {
        clause.append(" AND (XL.CreationDate > :xrefDate OR XL.StatusChangedDate > :xrefDate)");
        params.put("xrefDate", new Timestamp(xrefdate.getTime()));
      }

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());
      q.setClass(URI.class);
      return new ArrayList<URI>((Collection<URI>)q.executeWithMap(params));
    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll(); q = null;
      DatabaseQuery.profiling("getURIsByURIForwardXRefsCreatedStatusChangedAfter", clause.toString(), before);
    }
  }

  /**
   * Returns all URI transcluded from this Locator for any group.
   *
   * <p>This only searches for <code>transclude</code> forward xrefs.
   *
   * <p>Note: the xrefs are looked up on the given locator and on the default locator of its URI.
   *
   * @param db                 A current database access.
   * @param loc                The base locator.
   *
   * @return Return the corresponding set of uris, or an empty list.
   *
   * @throws QueryFailedException if there was a problem
   */
  public static List<URI> getURIsByLocatorTranscludedAllGroups(Database db, Locator loc) throws QueryFailedException {

    long before = System.currentTimeMillis();

    StringBuilder clause = new StringBuilder("SELECT DISTINCT(L2.URIID) AS URIID FROM LOCATOR L");

    Query q = null;
    try {
      Map<String, Object> params = new HashMap<String, Object>();

      // L3 is the 'default' locator of the same URI. The OR join picks up XRefs attached either to
      // the given fragment or to the document as a whole.
      clause.append("    INNER JOIN LOCATOR L3 ON L3.URIID = L.URIID");
      clause.append("    INNER JOIN LOCATOR_FOR_XLINK LFX ON (LFX.LocatorID = L.LocatorID OR LFX.LocatorID = L3.LocatorID)");
      clause.append("    INNER JOIN XLINK XL ON LFX.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR_FOR_XLINK LFX2 ON LFX2.XLinkID = XL.XLinkID");
      clause.append("    INNER JOIN LOCATOR L2 ON LFX2.LocatorID = L2.LocatorID");

      clause.append("  WHERE XL.ContentRole LIKE 'XRef%'");
      clause.append("  AND L.LocatorID = "+loc.getId());
      clause.append("  AND L3.Fragment = 'default'");
      clause.append("  AND LFX.Role = 'xref-link'");
      // The far end must be a source locator, and its label restricts the result to transclusions.
      // No group filter is applied here.
      clause.append("  AND LFX2.Role != 'xref-link'");
      clause.append("  AND LFX2.Label = 'transclude'");
      clause.append("  AND (XL.Status IS NULL OR XL.Status != 'Documentation-Old')");

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());
      q.setClass(URI.class);
      return new ArrayList<URI>((Collection<URI>)q.executeWithMap(params));
    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll(); q = null;
      DatabaseQuery.profiling("getURIsByLocatorTranscludedAllGroups", clause.toString(), before);
    }
  }

  /**
   * Returns a collection of all xlinks for workflow for a group.
   *
   * @param db           A current database access.
   * @param groupid      The id for the group.
   *
   * @return The workflow for this group.
   *
   * @throws QueryFailedException if there was a problem
   */
  public static List<XLink> getWorkflowsByGroupId(Database db, Long groupid) throws QueryFailedException {

    long before = System.currentTimeMillis();

    Query q = null;
    try {
      // TODO look to see if we can do this directly against the xlink and add a groupid?
      String clause = "SELECT DISTINCT Latest.XLinkID FROM XLINK Latest " +
          " INNER JOIN XLINK Root ON Root.ThreadEndXLinkID = Latest.XLinkID " +
          " INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = Latest.XLinkID" +
          " WHERE Latest.ContentRole = 'Workflow' AND GF.GroupID = " + groupid;

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause);
      q.setClass(XLink.class);
      // TODO Add index to table
      return new ArrayList<XLink>((Collection<XLink>) q.execute());
    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll(); q = null;
      // No SQL is passed for this method's profiling.
      DatabaseQuery.profiling("getWorkflowsByGroupId", before);
    }
  }

  /**
   * Returns the last change XLink on the locator if any.
   *
   * @param db           A current database access.
   * @param crolesEquals The array of exact role if any.
   * @param crolesStartsWith The array of role prefixes if any.
   * @param locId        The locator:id.
   *
   * @return The last change for this locator or null.
   *
   * @throws QueryFailedException  if there was a problem
   */
  public static @Nullable XLink getXLinkByContentRoleLocatorLastChange(Database db, String @Nullable [] crolesEquals,
                                                                       String @Nullable [] crolesStartsWith,
                                                                       Long locId) throws QueryFailedException {

    long before = System.currentTimeMillis();
    Query q1 = null, q2 = null;
    try {
      StringBuilder clause = new StringBuilder();

      // This is a JDOQL filter, not SQL. The id is inlined, so the expression reads e.g.
      // "this.locator.id == 42".
      clause.append("this.locator.id == ").append(locId);

      if (crolesEquals != null && (crolesEquals.length > 0)) {
        StringBuilder sclause = new StringBuilder();
        for (int i = 0; i < crolesEquals.length; ++i) {
          if (i != 0) sclause.append(" || ");
          // Exact roles are ORed together and quoted in single quotes. For example, {"A","B"}
          // gives (this.xlink.contentRole == 'A' || this.xlink.contentRole == 'B').
          sclause.append("this.xlink.contentRole == '").append(crolesEquals[i]).append("'");
        }
        // Always true after the loop, because the array is non-empty. Both groups are ANDed onto
        // the locator condition.
        if (sclause.length() > 0) {
          if (clause.length() > 0) clause.append(" && ");
          clause.append('(').append(sclause.toString()).append(')');
        }
      }

      // slow
      if (crolesStartsWith != null && (crolesStartsWith.length > 0)) {
        StringBuilder sclause = new StringBuilder();
        for (int i = 0; i < crolesStartsWith.length; ++i) {
          if (i != 0) sclause.append(" || ");
          // Prefix matches use startsWith, which cannot use an exact-match comparison, hence the
          // "slow" note above.
          sclause.append("this.xlink.contentRole.startsWith(\"").append(crolesStartsWith[i]).append("\")");
        }
        if (sclause.length() > 0) {
          if (clause.length() > 0) clause.append(" && ");
          clause.append('(').append(sclause.toString()).append(')');
        }
      }

      // Subquery returning the highest XLink id for the locator
      q1 = db.getPersistenceManager().newQuery(LocatorForXLink.class, clause.toString());
      q1.declareImports("import java.lang.Long");
      q1.declareParameters("java.lang.Long locid");
      // The subquery yields a single value: the highest XLink id linked to the locator that passes
      // the role filters. The highest id is taken as the last change.
      q1.setResult("MAX(this.xlink.id)");

      // Compound
      q2 = db.getPersistenceManager().newQuery(XLink.class, "this.id == maxid");
      q2.declareVariables("java.lang.Long maxid");
      // Binds the subquery result to the variable maxid used in the outer filter.
      q2.addSubquery(q1, "java.lang.Long maxid", null);
      // With setUnique, execute returns one XLink, or null when the subquery finds no matching
      // link.
      q2.setUnique(true);

      return (XLink) q2.execute();
    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      // Both queries are closed, in either order, whether or not the compound query succeeded.
      if (q1 != null) q1.closeAll(); q1 = null;
      if (q2 != null) q2.closeAll(); q2 = null;
      DatabaseQuery.profiling("getXLinkByContentRoleLocatorLastChange", before);
    }
  }

}
