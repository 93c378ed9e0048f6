package com.obvavik.db;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Rules;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jdo.JDOException;
import javax.jdo.Query;

import org.eclipse.jdt.annotation.Nullable;

public final class DatabaseQuery {

  /**
   * Profiling data.
   */
  public static long profiling = GlobalSettings.getLong("profiling", 5000l);

  /** Encapsulates a URI ID and a fragment */
  public static class URIFragmentPair {
    /** Always has a value */
    private final Long uri;    
    /** Can be null */
    private final String fragment;

    /**
     * The URI ID must not be null, because equals and hashCode dereference it. The fragment may be
     * null.
     */
    public URIFragmentPair(Long u, String f) {
      this.uri = u;
      this.fragment = f;
    }

    public Long getUri() {
      return this.uri;
    }

    public String getFragment() {
      return this.fragment;
    }

    @Override
    public boolean equals(Object obj) {
      if (obj instanceof URIFragmentPair) {
        URIFragmentPair other = (URIFragmentPair)obj;

        // Two null fragments are equal and a null never equals a non-null fragment, which keeps
        // equals consistent with hashCode below.
        return other.uri.longValue() == this.uri.longValue()
            && ((this.fragment == null && other.fragment == null)
               || (this.fragment != null && this.fragment.equals(other.fragment)));
      }

      return false;
    }

    @Override
    public int hashCode() {
      return this.uri.hashCode()*13 + (this.fragment == null ? 0 : this.fragment.hashCode()*7);
    }
  }

  /**
   *  Retrieves the XLinks for the given parameters for all XLink type events in the URIHistoryPanel.
   *
   *  The query requires the caller to provide the group,
   *  otherwise an empty list is returned.
   *
   * @param db  the DB connection
   * @param page    the page number
   * @param pagesize page size
   * @param plusone plusone flag, used to determine a next page (no total count query)
   *
   *
   * @param author  The author of the events.
   * @param label   The label given to the events.
   * @param group   The group where the view action occurred.  This group is needed even if the uri is provided.
   * @param uriid   The uriid.
   * @param folder  The folder, if using Event Type (exclusive with uriid).
   * @param documenttype The document type.
   * @param eventTypes The event types
   * @param createdafter    The date from which to bound the search result.
   * @param createdbefore   The date to which to bound the search result.
   * @param pubXlink        The publication XLink if it is a publication (the uriid will be null in this case).
   *
   **/
  public static List<XLink> getXLinksByURIHistory(Database db, int page, int pagesize, boolean plusone,
                                              @Nullable Member author,
                                              @Nullable String label,
                                              @Nullable Group group,
                                              @Nullable Long uriid,
                                              @Nullable String folder,
                                              @Nullable String documenttype,
                                              @Nullable List<String> eventTypes,
                                              @Nullable Date createdafter,
                                              @Nullable Date createdbefore,
                                              @Nullable XLink pubXlink) throws QueryFailedException {
    // The group is required because its ID is bound as :groupid in every branch, and an empty
    // event type list would produce a query with no branches; both cases return an empty mutable
    // list instead of querying.
    if (group == null || eventTypes == null || eventTypes.isEmpty()) return new ArrayList<>();

    long before = System.currentTimeMillis();

    Query q = null;
    try {
      getDatabaseType();

      Map<String, Object> params = new HashMap<>();
      params.put("groupid", group.getId());


      // The same WHERE text is appended to both branches, so every condition added here must only
      // use aliases that both branches define: U, Comment, GF and, when pubXlink is set, PFL.
      StringBuilder where_qs = new StringBuilder();
      where_qs.append(" WHERE Comment.Accepted = '1'");

      // specific uri related stuff
      if (uriid != null) {
        // When a URI ID is given, the folder, document type and publication filters are ignored.
        where_qs.append(" AND U.URIID = ").append(uriid);

      } else {

        if (pubXlink != null) {
          // PFL only exists when the publication join is added, which happens in both branches
          // under the same pubXlink check.
          where_qs.append(" AND PFL.XLinkID = "+pubXlink.getId());
        }

        // general uri related stuff
        where_qs.append(" AND U.Path != '"+GlobalSettings.get("servletPrefix")+"/com.obvavik.general/"+group.getId()+"'");
        if (folder != null && !folder.isEmpty()) {
          // folder specific events
          if (!folder.endsWith("/")) folder+="/";
          // Parameter names are generated from a prefix and the value, so names never collide
          // between filters.
          String unique = unique("folder", folder);
          where_qs.append(" AND "+lowerCaseSQL("U.Path")+" LIKE :").append(unique);
          // The folder is lower-cased and converted to the stored path form, then escaped so its
          // own % and _ characters match literally before the trailing wildcard is added.
          params.put(unique, escapeForLike(Rules.uriEncodedPathToDBPath(folder.toLowerCase()))+'%');
        } else {
          // in group only
          where_qs.append(" AND GF.GroupID = :groupid");
        }
        if (documenttype != null) {
          // refine by document type
          String unique = unique("documenttype", documenttype.toString());
          where_qs.append(" AND U.Behavior = :").append(unique);
          // The behaviour value has the form "psml-<type>-"; the document type "default" maps to
          // "psml--".
          params.put(unique, "psml-"+("default".equals(documenttype)?"":documenttype)+"-");
        }
        // end folder
      }

      // general event specific stuff
      // add specific dates and put into list
      if (createdafter != null) {
        String unique = unique("createdafter", createdafter.toString());
        where_qs.append(" AND Comment.CreationDate > :").append(unique);
        params.put(unique, new Timestamp(createdafter.getTime()));
      }
      if (createdbefore != null) {
        String unique = unique("createdbefore", createdbefore.toString());
        where_qs.append(" AND Comment.CreationDate < :").append(unique);
        params.put(unique, new Timestamp(createdbefore.getTime()));
      }
      // restrict to author?
      if (author != null) {
        String unique = unique("author", String.valueOf(author.getId()));
        where_qs.append(" AND Comment.MemberID = :").append(unique);
        params.put(unique, author.getId());
      }
      if (label != null) {
        String unique = unique("label", label);
        where_qs.append(" AND Comment.Properties LIKE :").append(unique);
        // Labels are stored in Properties as "label=<value>|", so the trailing bar stops a label
        // from matching a longer label that starts with it, and escaping keeps wildcard characters
        // in the label literal.
        params.put(unique, "%label="+escapeForLike(label)+"|%");
      }

      // Every clause is ORed inside one parenthesised group of the locator branch, so adding a
      // clause widens the result and never narrows it.
      List<String> clauses = new ArrayList<>();

      // Uploads
      if (eventTypes.contains("upload")) {
        clauses.add("Comment.ContentRole = 'File Upload'");
      }

      // Creations
      if (eventTypes.contains("creation")) {
        clauses.add("Comment.ContentRole = 'File Creation'");
      }

      // Fragments and Structure Edits
      if (eventTypes.contains("structure")) {
        clauses.add("Comment.ContentRole = 'Documentation-Structure' AND (Comment.ContentTitle = 'Fragment Move' OR Comment.ContentTitle = 'Structure Edit')");
      }

      // Workflow
      if (eventTypes.contains("workflow")) {
        clauses.add("Comment.ContentRole = 'Workflow'");
        clauses.add("Comment.ContentRole = 'Documentation-Release' AND Comment.Status IS NOT NULL");
      }

      if (eventTypes.contains("version")) {
        clauses.add("Comment.ContentRole = 'Documentation-Version'");
        clauses.add("Comment.ContentRole = 'Documentation-Release'");
      }
      // Edits
      if (eventTypes.contains("edit")) {
        // A null Status is tested first because "Status != 'Documentation-Draft'" alone would drop
        // edits with no status.
        clauses.add("Comment.ContentRole = 'Documentation' AND (Comment.Status IS NULL OR Comment.Status != 'Documentation-Draft')");
        clauses.add("Comment.ContentRole = 'Documentation-Hidden'");
      }

      // Draft
      if (eventTypes.contains("draft")) {
        clauses.add("Comment.Status = 'Documentation-Draft' AND Comment.ContentRole = 'Documentation'");
      }

      // Note
      if (eventTypes.contains("note")) {
        clauses.add("Comment.ContentRole = 'Documentation-Note'");
      }

      // XRefs
      if (eventTypes.contains("xref")) {
        // The xref and image event types split the same XRef links by LFX.Label: a null label or
        // any label other than 'image' counts as an xref, and only 'image' counts as an image. Two
        // clauses are needed because "!=" never matches a null label.
        clauses.add("Comment.ContentRole LIKE 'XRef%' AND LFX.Role LIKE 'xref-source%' AND LFX.Label IS NULL");
        clauses.add("Comment.ContentRole LIKE 'XRef%' AND LFX.Role LIKE 'xref-source%' AND LFX.Label != 'image'");
      }

      // Image XRefs
      if (eventTypes.contains("image")) {
        clauses.add("Comment.ContentRole LIKE 'XRef%' AND LFX.Role LIKE 'xref-source%' AND LFX.Label = 'image'");
      }

      // Comments
      if (eventTypes.contains("comment")) {
        // Comments and tasks differ only by Comment.Status: null means a plain comment, non-null
        // means a task.
        clauses.add("LFX.Role IS NULL AND Comment.Status IS NULL AND Comment.ContentRole = 'Comment' AND GF.GroupID = :groupid");
        clauses.add("LFX.Role IS NULL AND Comment.Status IS NULL AND Comment.ContentRole = 'File Attachment' AND GF.GroupID = :groupid");
      }

      // Tasks
      if (eventTypes.contains("task")) {
        clauses.add("LFX.Role IS NULL AND Comment.Status IS NOT NULL AND Comment.ContentRole = 'Comment' AND GF.GroupID = :groupid");
        clauses.add("LFX.Role IS NULL AND Comment.Status IS NOT NULL AND Comment.ContentRole = 'File Attachment' AND GF.GroupID = :groupid");
      }

      String select_reply_sql =  "SELECT DISTINCT Comment.XLinkID as XLinkID FROM URI U";

      StringBuilder qs = new StringBuilder();

      // The whole union is wrapped as a derived table aliased "x", which lets one ORDER BY and one
      // paging clause apply to the combined result of both branches.
      qs.append("SELECT * FROM (");

      boolean hasModification = eventTypes.contains("modification");
      boolean hasCreation = eventTypes.contains("creation");
      boolean hasUpload = eventTypes.contains("upload");
      boolean hasRevert = eventTypes.contains("revert");
      boolean hasMove = eventTypes.contains("move");

      String publication_uri_join = " INNER JOIN LOCATOR L ON L.URIID = U.URIID INNER JOIN PUBLICATION_FOR_LOCATOR PFL " +
                                   " ON PFL.LocatorID = L.LocatorID";

      String publication_locator_join = " INNER JOIN LOCATOR L2 ON L2.URIID = U.URIID INNER JOIN PUBLICATION_FOR_LOCATOR PFL " +
                                   " ON PFL.LocatorID = L2.LocatorID" +
                                   "    AND (L2.Fragment = 'default' OR L.Fragment = 'default' OR L2.LocatorID = L.LocatorID)";
      String join = " INNER JOIN";

      // Build the qualifying SQL for the uri properties joined via XLink for XLink
      // (a modification is a uri-properties reply with no type)
      if (hasModification || hasCreation || hasUpload || hasRevert || hasMove) {
        qs.append("(");
        qs.append(select_reply_sql);
        qs.append(join+" XLINK_FOR_XLINK XFX1 ON U.XLinkID = XFX1.ReplyToID");
        qs.append(join+" XLINK Comment ON XFX1.ReplyID = Comment.XLinkID");
        qs.append(" INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = Comment.XLinkID");
        if (pubXlink != null) {
          qs.append(publication_uri_join);
        }
        qs.append(where_qs.toString());
        qs.append(" AND Comment.ContentRole = 'uri-properties'");
        qs.append(" AND (");

        if (hasCreation) {
          // Each type appends " OR " only when a later type in this fixed order is also requested,
          // so the parenthesised list never ends with a dangling OR. For example, creation plus
          // move gives "Comment.Type = 'creation' OR Comment.Type = 'move'".
          qs.append("Comment.Type = 'creation'").append(hasUpload || hasRevert || hasMove || hasModification?" OR ":"");
        }
        if (hasUpload) {
          qs.append("Comment.Type = 'upload'").append(hasRevert || hasMove || hasModification?" OR ":"");
        }
        if (hasRevert) {
          qs.append("Comment.Type = 'revert'").append(hasMove || hasModification?" OR ":"");
        }
        if (hasMove) {
          qs.append("Comment.Type = 'move'").append(hasModification?" OR ":"");
        }
        if (hasModification) {
          // A modification is a 'uri-properties' reply whose Type is null, so it is matched with
          // IS NULL rather than by value.
          qs.append("Comment.Type IS NULL");
        }
        qs.append("))");
      }

      // Combine both queries
      if ((hasModification || hasCreation || hasUpload || hasRevert || hasMove) && !clauses.isEmpty()) qs.append(" UNION ");

      // Build the qualifying SQL for the locator based events
      if (!clauses.isEmpty()) {
          // OR together the list of clauses
        qs.append("(");
        qs.append(select_reply_sql);
        qs.append(" INNER JOIN LOCATOR L ON U.URIID = L.URIID");
        qs.append(" INNER JOIN LOCATOR_FOR_XLINK LFX ON L.LocatorID = LFX.LocatorID");
        qs.append(join+" XLINK_FOR_XLINK XFX1 ON LFX.XLinkID = XFX1.ReplyToID");
        qs.append(join+" XLINK Comment ON XFX1.ReplyID = Comment.XLinkID");
        qs.append(" INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = Comment.XLinkID");
        if (pubXlink != null) {
          qs.append(publication_locator_join);
        }
        qs.append(where_qs.toString());
        qs.append(" AND (GF.GroupID = :groupid OR Comment.ContentRole != 'Comment' OR Comment.ContentRole != 'File Attachment')");
        qs.append(" AND (");

        // Each clause is parenthesised before being ORed, because clauses contain their own AND
        // and OR and would otherwise bind across one another.
        for (int i = 0; i < clauses.size(); i++) {
          if (i > 0) qs.append(" OR ");
          qs.append('(').append(clauses.get(i)).append(')');
        }
        qs.append(')');
        qs.append(" AND (LFX.Role IS NULL OR LFX.XLinkID = Comment.XLinkID OR (Comment.ContentRole != 'Comment' AND Comment.ContentRole != 'File Attachment'))");
        qs.append(")");
      }
      // Sorting on XLinkID descending puts the newest XLinks first when IDs grow over time, and
      // gives paging a stable order across calls.
      qs.append(" ORDER BY XLinkID DESC");

      // page and get x-links
      setPaging(qs, page, pagesize, plusone);

      // Closes the derived table opened by "SELECT * FROM (", so the ORDER BY and paging from
      // setPaging sit inside it and the outer SELECT wraps the paged rows.
      qs.append(") x");
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());
      q.setClass(XLink.class);
      @SuppressWarnings("unchecked")
      Collection<XLink> c = (Collection<XLink>) q.executeWithMap(params);
      // The native query returns a live result tied to the query, so it is copied into a new list
      // before the finally block calls closeAll and invalidates it.
      return new ArrayList<>(c);

    } catch (JDOException ex) {
      logDatabaseException(ex);
      // JDO errors are logged and rethrown as QueryFailedException carrying only the message,
      // which is what callers are declared to handle.
      throw new QueryFailedException(ex.getMessage());
    } finally {
      // The query is closed in finally so its resources are released whether the query succeeds or
      // throws; timing is recorded in both cases.
      if (q != null) q.closeAll();
      q = null;
      profiling("getXLinksByURIHistory", before);
    }
  }

  /**
   * Retrieves the list of XRefs for a source location in a given group
   *
   * @param db         the DB connection
   * @param uri        the URI, if null, returns an empty list
   * @param group      the group, must have a value
   * @param sourcefrag the fragment, if any
   * @return the list of xrefs
   * @throws QueryFailedException
   */
  public static List<XLink> getXRefsForwardURIGroupFragment(Database db,
                                @Nullable URI uri,
                                Group group,
                                @Nullable String sourcefrag) throws QueryFailedException {

    long before = System.currentTimeMillis();
    Query q = null;
    try {
      // A null URI returns an immutable empty list, unlike the group check in
      // getXLinksByURIHistory, so callers must not add to it.
      if (uri == null) return Collections.emptyList();

      Map<String, Object> params = new HashMap<>();

      StringBuilder qs = new StringBuilder();
      qs.append("SELECT Distinct(X.XLinkID) AS XLinkID FROM XLINK X ");
      qs.append("  INNER JOIN LOCATOR_FOR_XLINK LFX  ON X.XLinkID = LFX.XLinkID ");
      qs.append("  INNER JOIN LOCATOR L              ON LFX.LocatorID = L.LocatorID");
      qs.append("  INNER JOIN DGROUP_FOR_XLINK GFX   ON GFX.XLinkID = X.XLinkID");
      qs.append("  INNER JOIN DGROUP G               ON GFX.GroupID = G.GroupID");
      qs.append(" WHERE X.ContentRole LIKE 'XRef%'");
      qs.append("  AND G.GroupID = ").append(group.getId());
      qs.append("  AND L.URIID  = ").append(uri.getId());
      qs.append("  AND LFX.Role LIKE 'xref-source%'");
      // XRefs with Status 'Documentation-Old' are excluded; a null status is tested separately
      // because "!=" never matches null.
      qs.append("  AND (X.Status IS NULL OR X.Status != 'Documentation-Old')");

      // An empty fragment is treated like null, so no fragment filter is applied and links from
      // every fragment of the URI are returned.
      if (sourcefrag != null && !sourcefrag.isEmpty()) {
        String unique = unique("fragment", sourcefrag);
        qs.append("  AND L.Fragment = :").append(unique);
        params.put(unique, sourcefrag);
      }

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());
      q.setClass(XLink.class);

      @SuppressWarnings("unchecked")
      Collection<XLink> results = (Collection<XLink>) q.executeWithMap(params);
      return new ArrayList<>(results);

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getXRefsForwardURIGroupFragmentTypes", before);
    }
  }

  /**
   * Retrieves a list containing all the different source URIs found linking to
   * this URI.  This is cross group.
   *
   * This will return a list of a paired Long URIID and fragment
   * (which can be null).
   *
   * @param db the DB connection
   * @param uriid the URI, if null, returns an empty list
   * @param fragment the fragment of the target URI, if any
   * @param includeDefault whether to include the xrefs to the default fragment (a document)
   * @param types the restriction to the type of link (can be null), for example "xref-source-doc-link"
   * -> will look at LFX2.Label
   * @return the list of URI and fragment pairs relating to the parameters given
   * @throws QueryFailedException
   */
  public static List<URIFragmentPair> getXLinksByReverseXRefsURITypeAllGroups(Database db,
                                          @Nullable Long uriid,
                                          @Nullable String fragment,
                                          boolean includeDefault,
                                          @Nullable List<String> types) throws QueryFailedException {

    long before = System.currentTimeMillis();
    Query q = null;
    try {

      if (uriid == null) return Collections.emptyList();

      Map<String, Object> params = new HashMap<>();

      StringBuilder qs = new StringBuilder();

      // L is the locator on the target side (role 'xref-link') and L2 is every other locator of
      // the same XRef, so each row gives a source URI and fragment. Rows are not made distinct and
      // may repeat.
      qs.append("SELECT L2.URIID, L2.Fragment FROM XLINK X ");
      qs.append("  INNER JOIN LOCATOR_FOR_XLINK LFX  ON X.XLinkID = LFX.XLinkID ");
      qs.append("  INNER JOIN LOCATOR L              ON LFX.LocatorID = L.LocatorID");
      qs.append("  INNER JOIN LOCATOR_FOR_XLINK LFX2 ON LFX2.XLinkID = X.XLinkID");
      qs.append("  INNER JOIN LOCATOR L2             ON LFX2.LocatorID = L2.LocatorID");
      qs.append(" WHERE X.ContentRole LIKE 'XRef%'");
      qs.append("  AND L.URIID  = ").append(uriid);
      qs.append("  AND LFX.Role = 'xref-link'");
      qs.append("  AND LFX2.Role != 'xref-link'");
      qs.append("  AND (X.Status IS NULL OR X.Status != 'Documentation-Old')");

      // limit by fragment
      if (fragment != null) {
        String unique = unique("fragment", fragment);
        qs.append(" AND (");
        // With includeDefault, links to the whole document are returned alongside links to the
        // requested fragment.
        if (includeDefault) qs.append(" L.Fragment = 'default' OR");
        qs.append(" L.Fragment = :").append(unique).append(')');
        params.put(unique, fragment);
      }

      // list of labels required
      if (types != null && !types.isEmpty()) {
        // The labels are ORed, so a row matches when LFX2 has any of the requested labels; a null
        // or empty list applies no label filter.
        qs.append("  AND (");
        boolean first = true;
        for (String type : types) {
          if (!first) qs.append(" OR ");
          String unique = unique("type", type);
          qs.append("LFX2.Label = :").append(unique);
          params.put(unique, type);
          first = false;
        }
        qs.append(")");
      }

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());
      @SuppressWarnings("unchecked")
      Collection<Object[]> results = (Collection<Object[]>) q.executeWithMap(params);

      List<URIFragmentPair> pairs = new ArrayList<>();
      for (Object[] result : results) {
        // The URI ID column may come back as a different numeric type depending on the database,
        // so it is converted through getLong; the fragment may be null.
        pairs.add(new URIFragmentPair(getLong(result[0]), (String)result[1]));
      }

      return pairs;

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getXLinksByReverseXRefsURITypeAllGroups", before);
    }
  }

  /**
   * Retrieves a count of the different XRefs linking to this URI from
   * manual link sources, excluding sources in the archive unless they
   * are on an external host.
   *
   * Currently, it looks at all the groups.
   *
   * @param db the DB connection
   * @param uriid the URI, if null, returns 0
   * @return the number of distinct XRefs
   * @throws QueryFailedException
   */
  public static Integer getXLinksCountByReverseXRefsURIAllGroups(Database db,
                                          @Nullable Long uriid) throws QueryFailedException {

    long before = System.currentTimeMillis();
    Query q = null;
    try {

      if (uriid == null) return 0;

      Map<String, Object> params = new HashMap<>();

      StringBuilder qs = new StringBuilder();

      // Only sources with role 'xref-source-manual-link' count. Sources under the site's archive
      // path are skipped unless their host is flagged external.
      qs.append("SELECT COUNT(DISTINCT X.XLinkID) FROM XLINK X ");
      qs.append("  INNER JOIN LOCATOR_FOR_XLINK LFX  ON X.XLinkID = LFX.XLinkID ");
      qs.append("  INNER JOIN LOCATOR L              ON LFX.LocatorID = L.LocatorID");
      qs.append("  INNER JOIN LOCATOR_FOR_XLINK LFX2 ON X.XLinkID = LFX2.XLinkID");
      qs.append("  INNER JOIN LOCATOR L2             ON LFX2.LocatorID = L2.LocatorID");
      qs.append("  INNER JOIN URI U2                 ON L2.URIID = U2.URIID");
      qs.append("  INNER JOIN HOST H2                ON U2.HostID = H2.HostID");
      qs.append(" WHERE X.ContentRole LIKE 'XRef%'");
      qs.append("  AND L.URIID  = ").append(uriid);
      qs.append("  AND LFX.Role = 'xref-link'");
      qs.append("  AND LFX2.Role = 'xref-source-manual-link'");
      qs.append("  AND (U2.Path NOT LIKE '"+GlobalSettings.getSitePrefix()+"/archive/%'");
      qs.append("    OR H2.ExternalFlag = '1')");
      qs.append("  AND (X.Status IS NULL OR X.Status != 'Documentation-Old')");

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());

      @SuppressWarnings("unchecked")
      Collection<Object[]> lr = (Collection<Object[]>) q.executeWithMap(params);
      // COUNT always returns exactly one row, returned here as a single Long value, so taking the
      // first element is valid even when nothing matches and the count is 0.
      return (int)(long) (Long)lr.toArray()[0];

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getXLinksCountByReverseXRefsURIAllGroups", before);
    }
  }

  /**
   * Retrieves a list of groups in which there are comments attached to that
   * URI through locators.
   *
   * @param db the DB connection
   * @param uriid the URI
   * @return the list of unique groups
   * @throws QueryFailedException
   */
  public static List<Group> getGroupsByURIComments(Database db,
                                          @Nullable Long uriid) throws QueryFailedException {

    long before = System.currentTimeMillis();
    Query q = null;
    try {

      if (uriid == null) return Collections.emptyList();

      StringBuilder qs = new StringBuilder();

      qs.append("SELECT DISTINCT(G.GroupID) AS GroupID FROM XLINK XL");
      qs.append("    INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID");
      qs.append("    INNER JOIN LOCATOR L ON LFX.LocatorID = L.LocatorID");
      qs.append("    INNER JOIN DGROUP_FOR_XLINK GFX ON GFX.XLinkID = XL.XLinkID");
      qs.append("    INNER JOIN DGROUP G ON G.GroupID = GFX.GroupID");
      qs.append("  WHERE L.URIID = "+uriid);
      // Only accepted comments and file attachments count. The admin and public groups, and groups
      // whose Flags contain "d", are left out; a null Flags value is kept.
      qs.append("  AND (XL.ContentRole = 'Comment' or XL.ContentRole = 'File Attachment')");
      qs.append("  AND XL.Accepted = '1'");
      qs.append("  AND G.GroupName != 'admin'");
      qs.append("  AND G.GroupName != 'public'");
      qs.append("  AND (G.Flags IS NULL OR G.Flags NOT LIKE '%d%')");

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());
      q.setClass(Group.class);

      @SuppressWarnings("unchecked")
      Collection<Group> c = (Collection<Group>) q.execute();
      return new ArrayList<>(c);

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getGroupsByURIComments", before);
    }
  }

}
