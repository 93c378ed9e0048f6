package com.obvavik.db;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Rules;
import com.obvavik.db.model.Discussion;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Groups;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jdo.JDOException;
import javax.jdo.Query;

import org.eclipse.jdt.annotation.Nullable;

public final class DatabaseQuery {

  /**
   * Threshold in milliseconds read from the "profiling" setting, defaulting to 5000. Every query
   * below reports its start time to profiling() in its finally block.
   */
  public static long profiling = GlobalSettings.getLong("profiling", 5000L);

  /**
   * Returns the newest uri-properties reply to xl, or xl itself when there is none, so a non-null
   * xl never yields null. When beforeId is given, only replies with a smaller id count, and the
   * 'Documentation-Old' status is not filtered out. Without it, those old entries are skipped
   * instead.
   */
  public static @Nullable XLink getXLinkByLastReplyBefore(Database db, XLink xl, @Nullable Long beforeId) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      // MAX always yields one row, so setUnique(true) is valid. A reply can be linked to itself,
      // which is why ReplyID != the id of xl is excluded.
      String sql = "SELECT MAX(X.XLinkID) AS XLinkID FROM XLINK X ";
      sql += "INNER JOIN XLINK_FOR_XLINK XX ON X.XLinkID = XX.ReplyID ";
      sql += "WHERE XX.ReplyToID = " + xl.getId() + " AND ";
      sql += "XX.ReplyID != " + xl.getId() + " AND ";
      sql += "X.ContentRole = 'uri-properties' AND ";
      if (beforeId != null) {
        sql += "X.XLinkID < " + beforeId;
      } else {
        sql += "(X.Status IS NULL OR X.Status != 'Documentation-Old')";
      }
      q = db.getPersistenceManager().newQuery(Query.SQL, sql);
      q.setClass(XLink.class);
      q.setUnique(true);
      XLink reply = (XLink)q.execute();
      // No matching reply means MAX is NULL, and then the given XLink is returned as the fallback.
      if (reply != null) return reply;
      return xl;
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      // Queries are closed in finally so that result sets are released on both the success and the
      // failure path.
      if (q != null) {
        q.closeAll();
      }
      q = null;
      profiling("getXLinkByLastReplyBefore", before);
    }
  }

  /**
   * Only the first locator of the URI with fragment "default" is used. Any further ones are
   * ignored. A null URI or no such locator gives an empty list without querying.
   */
  public static List<XLink> getXLinksByURIRootReleaseAllGroups(Database db, @Nullable URI uri, int page, int pagesize, boolean plusone) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      if (uri == null) return new ArrayList<XLink>();
      Iterator<Locator> loci = uri.getLocators(Predicates.predicateLocatorFragment(db, "default"));
      if (!loci.hasNext()) return new ArrayList<XLink>();
      q = db.getPersistenceManager().newQuery(LocatorForXLink.class,
          "this.locator.id == locid && (this.xlink.contentRole == 'Documentation-Version' || this.xlink.contentRole == 'Documentation-Release' || this.xlink.contentRole == 'archive-Documentation-Release')");
      q.declareImports("import java.lang.Long");
      q.declareParameters("java.lang.Long locid");
      q.setResult("DISTINCT this.xlink");
      // Newest first by id. A stable ordering is required for the paging below to return
      // consistent pages.
      q.setOrdering("this.xlink.id descending");
      // A pagesize of zero or less means no paging, and every match is returned.
      if (pagesize > 0) {
        setPaging(q, page, pagesize, plusone);
      }
      return new ArrayList<XLink>((Collection<XLink>)q.execute(loci.next().getId()));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
      profiling("getXLinksByURIRootReleaseAllGroups", before);
    }
  }

  /**
   * Lists workflow and release XLinks, including archived ones, attached to the default locator of
   * the URI. They are ordered oldest id first. A null URI gives an empty list.
   */
  public static List<XLink> getXLinksByURIRootWorkflowAllGroups(Database db, @Nullable URI uri) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      if (uri == null) return new ArrayList<XLink>();
      StringBuilder qs = new StringBuilder();
      qs.append("SELECT X.XLinkID AS XLinkID FROM XLINK X ");
      qs.append(" INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = X.XLinkID");
      qs.append(" INNER JOIN LOCATOR L ON LFX.LocatorID = L.LocatorID");
      qs.append(" WHERE L.Fragment = 'default'");
      qs.append("   AND (X.ContentRole = 'Workflow' OR X.ContentRole = 'archive-Workflow' OR");
      qs.append("        X.ContentRole = 'Documentation-Release' OR X.ContentRole = 'archive-Documentation-Release')");
      qs.append("   AND L.URIID = ").append(uri.getId());
      qs.append(" ORDER BY XLinkID ASC");
      q = db.getPersistenceManager().newQuery(Query.SQL, qs.toString());
      q.setClass(XLink.class);
      return new ArrayList<XLink>((Collection<XLink>)q.execute());
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
      profiling("getXLinksByURIRootWorkflowAllGroups", before);
    }
  }

 /**
  * get all the uri-properties XLinks replying to the discussion of the given URI,
  * optionally only those of type creation or upload.
  */
  public static List<XLink> getXLinksByURIModification(Database db, @Nullable Long uriid, boolean creation_upload) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      if (uriid == null) return new ArrayList<XLink>();

      // The returned database type is not used here.
      getDatabaseType();
      StringBuilder qs = new StringBuilder();
      qs.append("SELECT Comment.XLinkID as XLinkID FROM XLINK Comment   "); // discussion in which the comment is
      qs.append(" INNER JOIN XLINK_FOR_XLINK XFX ON XFX.ReplyID = Comment.XLinkID");
      qs.append("    INNER JOIN URI U ON U.XLinkID = XFX.ReplyToID"); // discussion in which the uri properties comment is
      qs.append(" WHERE U.URIID = ").append(uriid);
      qs.append(" AND Comment.ContentRole = 'uri-properties'");
      if (creation_upload) {
        qs.append(" AND (Comment.Type = 'creation' OR Comment.Type = 'upload')");
      }
      qs.append(" ORDER BY Comment.XLinkID ASC");
      q = db.getPersistenceManager().newQuery(Query.SQL, qs.toString());
      q.setClass(XLink.class);
      return new ArrayList<XLink>((Collection<XLink>)q.execute());

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
      profiling("getXLinksByURIModification", before);
    }
  }

  public static Long getTotalNumberOfMembers(Database db) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query<Member> q = null;
    try {
      q = db.getPersistenceManager().newQuery(Member.class);
      q.setResult("COUNT(this)");
      return (Long)q.execute();
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
      profiling("getTotalNumberOfMembers", before);
    }
  }

  /**
   * Excludes the "member" group and every group named with "member-" or "archive-member-". It also
   * excludes any group whose flags contain 'f'. Groups with null flags are counted.
   */
  public static Long getTotalNumberOfNonMemberGroups(Database db) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query<Group> q = null;
    try {
      q = db.getPersistenceManager().newQuery(Group.class,
          "this.name != 'member'"
          + " && !this.name.startsWith(\"member-\")"
          + " && !this.name.startsWith(\"archive-member-\")"
          + " && (this.flags == null || this.flags.indexOf('f') == -1)");
      q.setResult("COUNT(this)");
      return (Long)q.execute();
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
      profiling("getTotalNumberOfNonMemberGroups", before);
    }
  }

  /**
   * Counts groups whose flags contain 'f' but not 'd', excluding the same member groups. Unlike
   * the count above, this filter has no null check on flags.
   */
  public static Long getTotalNumberOfNonArchivedProjects(Database db) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query<Group> q = null;
    try {
      q = db.getPersistenceManager().newQuery(Group.class,
          "flags.indexOf('f') != -1"
          + " && flags.indexOf('d') == -1"
          + " && this.name != 'member'"
          + " && !this.name.startsWith(\"member-\")"
          + " && !this.name.startsWith(\"archive-member-\")");
      q.setResult("COUNT(this)");
      return (Long)q.execute();
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
      profiling("getTotalNumberOfNonArchivedProjects", before);
    }
  }

  /**
   * dueafter is inclusive and duebefore is exclusive, so consecutive ranges never count a task
   * twice. Both dates are required. Only accepted, assigned thread ends are returned.
   */
  public static List<XLink> getTasksByDuedateStatus(Database db,
                                                               int page,
                                                               int pagesize,
                                                               Date dueafter,
                                                               Date duebefore,
                                                               Collection<String> statuses,
                                                               boolean plusone) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      Map<String, Object> params = new HashMap<String, Object>();

      StringBuilder qs = new StringBuilder(
          "SELECT DISTINCT Latest.XLinkID as XLinkID, Latest.DueDate FROM XLINK Root "
          + " INNER JOIN XLINK Latest ON Root.ThreadEndXLinkID = Latest.XLinkID");
      qs.append(" WHERE Root.ThreadEndXLinkID IS NOT NULL");
      qs.append(" AND (Latest.ContentRole = 'Comment' OR Latest.ContentRole = 'File Attachment'");
      qs.append("    OR Latest.ContentRole = 'Documentation-Release' OR Latest.ContentRole = 'Workflow')");
      qs.append(" AND Latest.Accepted='1' AND Latest.AssignedToID IS NOT NULL");

      // An empty status collection does not mean "no filter". It matches any task that has a
      // non-null status.
      if (!statuses.isEmpty()) {
        Iterator<String> statusesIt = statuses.iterator();
        qs.append(" AND (");
        while(statusesIt.hasNext()) {
          String status = statusesIt.next();
          // Each value gets its own parameter name from unique(), so several statuses can be bound
          // in one map.
          String unique = unique("status", status);
          qs.append("Latest.Status = :").append(unique);
          if (statusesIt.hasNext()) {
            qs.append(" OR ");
          }
          params.put(unique, status);
        }
        qs.append(")");
      } else {
        qs.append(" AND Latest.STATUS IS NOT NULL");
      }

      String unique = unique("dueafter", dueafter.toString());
      qs.append(" AND Latest.DueDate >= :").append(unique);
      params.put(unique, new Timestamp(dueafter.getTime()));

      String unique1 = unique("duebefore", duebefore.toString());
      qs.append(" AND Latest.DueDate < :").append(unique1);
      params.put(unique1, new Timestamp(duebefore.getTime()));

      qs.append(" ORDER BY Latest.DueDate ASC"); // Always need to order when paging
      setPaging(qs, page, pagesize, plusone);
      q = db.getPersistenceManager().newQuery(Query.SQL, qs.toString());
      q.setClass(XLink.class);
      return new ArrayList<XLink>((Collection<XLink>)q.executeWithMap(params));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
      profiling("getTasksByDuedateStatus", before);
    }
  }

/**
 * Returns one Discussion per thread whose latest accepted XLink belongs to any of the groups. A
 * null or empty groups collection returns an empty list before any query runs.
 */
public static List<Discussion> getTasksByFilterParams(Database db,
                                                                                   int page, int pagesize,
                                                                                   @Nullable Collection<Group> groups,
                                                                                   @Nullable Collection<String> paths, /*paths to filter bubbles on*/
                                                                                   @Nullable String contenttitle,
                                                                                   @Nullable String type,
                                                                                   @Nullable Collection<String> types,
                                                                                   @Nullable Member author,
                                                                                   @Nullable Long assignedto,
                                                                                   @Nullable Date createdafter,
                                                                                   @Nullable Date createdbefore,
                                                                                   @Nullable Date modifiedafter,
                                                                                   @Nullable Date dueafter,
                                                                                   @Nullable Date duebefore,
                                                                                   @Nullable Date assignedafter,
                                                                                   @Nullable Date assignedbefore,
                                                                                   @Nullable Collection<String> priorities,
                                                                                   @Nullable Collection<String> statuses,
                                                                                   @Nullable Collection<String> labels,
                                                                                   boolean general, String contentrole, 
                                                                                   @Nullable XLink pubXlink) throws QueryFailedException {

    if (groups == null || groups.isEmpty()) {
      return new ArrayList<>();
    }
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      Map<String, Object> params = new HashMap<String, Object>();

      // Using SQL so that we have DISTINCT

      String dbtype = getDatabaseType();
      // On MySQL, the Accepted_idx index is ignored for the Latest join. The hint must sit
      // directly after the table alias, as the existing note on join order says.
      String latest_hint = "mysql".equalsIgnoreCase(dbtype)? " IGNORE INDEX (Accepted_idx)": "";
      String join = " INNER JOIN";
      // The locator and URI tables are joined only when a path filter, general exclusion or
      // publication filter needs the aliases LFX, L and U. Otherwise the extra join would multiply
      // rows.
      String includeURITable = (paths != null && !paths.isEmpty()) || !general || pubXlink != null?
    		  join +" LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = Root.XLinkID" + join + " LOCATOR L ON L.LocatorID = LFX.LocatorID" + join + " URI U ON U.URIID = L.URIID" 
  		  :"";
      // This join refers to U and L, so it must be appended after includeURITable. It is only
      // added when pubXlink is set, and that case always triggers the URI join.
      String publicationLocatorJoin = " INNER JOIN LOCATOR L2 ON L2.URIID = U.URIID"+
      		" INNER JOIN PUBLICATION_FOR_LOCATOR PFL "+
      		" ON PFL.LocatorID = L2.LocatorID"+
      		"    AND (L2.Fragment = 'default' OR L.Fragment = 'default' OR L2.LocatorID = L.LocatorID)";
      // Note the order is important to proper user HINTS
      StringBuilder qs = new StringBuilder("SELECT DISTINCT Root.XLinkID AS ThreadID," 
    	+ "    Latest.XLinkID, Latest.CreationDate FROM XLINK Root "
        + " INNER JOIN XLINK Latest" + latest_hint + " ON Root.ThreadEndXLinkID = Latest.XLinkID "
        + " INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = Latest.XLinkID");
      qs.append(includeURITable);
      if (pubXlink != null) {
    	  qs.append(publicationLocatorJoin);
      }

      qs.append(" WHERE Root.ThreadEndXLinkID IS NOT NULL AND (");

      StringBuilder gs = new StringBuilder();

      Iterator<Group> grps =  groups.iterator();
      while(grps.hasNext()) {
        Group group = grps.next();
        gs.append("GF.GroupID = ").append(group.getId());
        if (grps.hasNext()) {
          gs.append(" OR ");
        }
      }
      qs.append(gs.toString());
      qs.append(")");
      
      if (pubXlink != null) {
    	  qs.append(" AND PFL.XLinkID = "+pubXlink.getId());
      }
      
      // contentrole "workflow" keeps only Documentation-Release and Workflow. "comment" keeps only
      // Comment and File Attachment. Any other value keeps all four. The separator " OR " is added
      // only when both halves are present.
      qs.append("  AND (");
      if (!"workflow".equals(contentrole)) {
    	  qs.append("Latest.ContentRole = 'Comment' OR Latest.ContentRole = 'File Attachment'");
      }
      if (!"workflow".equals(contentrole) && !"comment".equals(contentrole)) {
    	  qs.append(" OR ");
      }
      if (!"comment".equals(contentrole)) {
    	  qs.append("Latest.ContentRole = 'Documentation-Release' OR Latest.ContentRole = 'Workflow'");
      }
      qs.append(")");
      qs.append(" AND Latest.Accepted='1'");

      if (types != null && !types.isEmpty()) {
        Iterator<String> typesIt = types.iterator();
        qs.append(" AND (");
        while(typesIt.hasNext()) {
          String t = typesIt.next();
          // An empty string in types selects XLinks with no Type at all, rather than an empty
          // Type.
          if (t.isEmpty()) {
            qs.append("Latest.Type IS NULL");
          } else {
            String unique = unique("type", t);
            qs.append("Latest.Type = :").append(unique);
            params.put(unique, t);
          }
          if (typesIt.hasNext()) {
            qs.append(" OR ");
          }
        }
        qs.append(")");
      }

      // As with the due-date query, no statuses means any non-null status.
      if (statuses != null && !statuses.isEmpty()) {
        Iterator<String> statusesIt = statuses.iterator();
        qs.append(" AND (");
        while(statusesIt.hasNext()) {
          String status = statusesIt.next();
          String unique = unique("status", status);
          qs.append("Latest.Status = :").append(unique);
          if (statusesIt.hasNext()) {
            qs.append(" OR ");
          }
          params.put(unique, status);
        }
        qs.append(")");
      } else {
        qs.append(" AND Latest.STATUS IS NOT NULL");
      }

      if (contenttitle != null) {
        // "**" stands for a literal '*' and a single trailing '*' for a prefix match. A newline
        // marks the escaped star so that endsWith("*") ignores it. For example, "a**b*" becomes
        // "a*\nb*", which is a LIKE on the prefix "a*b". "ab**" becomes "ab*\n", which is an exact
        // match on "ab*".
        String ctitle = contenttitle.replace("**", "*\n"); // simple way to look for text containing *
        // Change wildcard
        String unique = unique("title", ctitle);
        if (ctitle.endsWith("*")) {
          ctitle = ctitle.substring(0, ctitle.length() - 1);
          qs.append(" AND Latest.ContentTitle LIKE CONCAT(:").append(unique).append(",'%')");
        } else {
          qs.append(" AND Latest.ContentTitle = :").append(unique);
        }
        ctitle = ctitle.replace("\n", ""); // remove the markers added for escaped '*'
        params.put(unique, ctitle);
      }

      if (type != null) {
        // This uses the same "**" escape and trailing-wildcard rule as the content title.
        String thetype = type.replace("**", "*\n"); // simple way to look for text containing *
        // Change wildcard
        String unique = unique("type", thetype);
        if (thetype.endsWith("*")) {
          thetype = thetype.substring(0, thetype.length() - 1);
          qs.append(" AND Latest.Type LIKE CONCAT(:").append(unique).append(",'%')");
        } else {
          qs.append(" AND Latest.Type = :").append(unique);
        }
        thetype = thetype.replace("\n", ""); // remove the markers added for escaped '*'
        params.put(unique, thetype);
      }

      if (author != null) {
        qs.append(" AND Latest.MemberID = ").append(author.getId());
      }

      // An assignedto of 0 means unassigned and matches a null AssignedToID. Any other value must
      // match exactly.
      if (assignedto != null && assignedto.equals(0L)) {
        qs.append(" AND Latest.AssignedToID IS NULL");
      } else if (assignedto != null) {
       qs.append(" AND Latest.AssignedToID = ").append(assignedto);
      }

      // All the date bounds below are exclusive on both sides. This differs from
      // getTasksByDuedateStatus, where dueafter is inclusive.
      if (createdafter != null) {
        String unique = unique("createdafter", createdafter.toString());
        qs.append(" AND Latest.CreationDate > :").append(unique);
        params.put(unique, new Timestamp(createdafter.getTime()));
      }

      if (createdbefore != null) {
        String unique = unique("createdbefore", createdbefore.toString());
        qs.append(" AND Latest.CreationDate < :").append(unique);
        params.put(unique, new Timestamp(createdbefore.getTime()));
      }

      if (modifiedafter != null) {
        String unique = unique("modifiedafter", modifiedafter.toString());
        // An XLink that was never modified falls back to its creation date, so new items still
        // count as modified after the bound.
        qs.append(" AND (Latest.ModifiedDate > :").append(unique);
        qs.append(" OR (Latest.ModifiedDate IS NULL AND Latest.CreationDate > :").append(unique);
        qs.append("))");
        params.put(unique, new Timestamp(modifiedafter.getTime()));
      }

      if (dueafter != null) {
        String unique = unique("dueafter", dueafter.toString());
        qs.append(" AND Latest.DueDate > :").append(unique);
        params.put(unique, new Timestamp(dueafter.getTime()));
      }

      if (duebefore != null) {
        String unique = unique("duebefore", duebefore.toString());
        qs.append(" AND Latest.DueDate < :").append(unique);
        params.put(unique, new Timestamp(duebefore.getTime()));
      }

      if (assignedafter != null) {
        String unique = unique("assignedafter", assignedafter.toString());
        qs.append(" AND Latest.AssignedDate > :").append(unique);
        params.put(unique, new Timestamp(assignedafter.getTime()));
      }

      if (assignedbefore != null) {
        String unique = unique("assignedbefore", assignedbefore.toString());
        qs.append(" AND Latest.AssignedDate < :").append(unique);
        params.put(unique, new Timestamp(assignedbefore.getTime()));
      }

      if (priorities != null && !priorities.isEmpty()) {
        Iterator<String> prioritiesIt = priorities.iterator();
        qs.append(" AND (");
        while(prioritiesIt.hasNext()) {
          String priority = prioritiesIt.next();
          String unique = unique("priority", priority);
          qs.append("Latest.Priority = :").append(unique);
          if (prioritiesIt.hasNext()) {
            qs.append(" OR ");
          }
          params.put(unique, priority);
        }
        qs.append(")");
      }

      // Labels are joined with AND, so every label given must be present. Each one is matched as
      // "label=<value>|" inside Properties, with LIKE characters in the value escaped.
      if (labels != null && !labels.isEmpty()) {
        Iterator<String> labelsIt = labels.iterator();
        qs.append(" AND (");
        while(labelsIt.hasNext()) {
          String label = labelsIt.next();
          String unique = unique("label", label);
          qs.append("Latest.Properties LIKE :").append(unique);
          if (labelsIt.hasNext()) {
            qs.append(" AND ");
          }
          params.put(unique, "%label=" + escapeForLike(label) + "|%");
        }
        qs.append(")");
      }

      // Only locators with a null role are considered whenever the URI tables are in use through
      // path or general filtering.
      if ((paths != null && !paths.isEmpty()) ||  !general) {
        qs.append(" AND LFX.Role IS NULL");
        if (!general) {
          qs.append(" AND U.Path NOT LIKE '" + GlobalSettings.get("servletPrefix") + "/com.obvavik.general/%'");
        }
        if (paths != null && !paths.isEmpty()) {
          qs.append(" AND (");
          Iterator<String> pathsIt = paths.iterator();
          while(pathsIt.hasNext()) {
            // Paths are converted to their database form and compared in lower case on both sides.
            // A trailing '*' turns the path into an escaped prefix match.
            String path = Rules.uriEncodedPathToDBPath(pathsIt.next()).toLowerCase();
            String unique = unique("path", path);
            if (path.endsWith("*")) {
              qs.append(lowerCaseSQL("U.Path") + " LIKE :").append(unique);
              params.put(unique, escapeForLike(path.substring(0, path.length() - 1)) + "%");
            } else {
              qs.append(lowerCaseSQL("U.Path") + " = :").append(unique);
              params.put(unique, path);
            }
            if (pathsIt.hasNext()) {
              qs.append(" OR ");
            }
          }
          qs.append(")");
        }
      }

      // Paging needs a fixed order. Newest latest-XLink first.
      qs.append(" ORDER BY Latest.XLinkID DESC"); // Always need to order when paging
      setPaging(qs, page, pagesize);
      q = db.getPersistenceManager().newQuery(Query.SQL, qs.toString());

      // Since we use SQL to pick distinct results, the query does not return the objects
      // but the values to define the objects instead
      // So we create the objects ourselves.
      Collection<Object[]> results = (Collection<Object[]>) q.executeWithMap(params);
      List<Discussion> discussions = new ArrayList<Discussion>();
      Collection<String> groupnames = Groups.getGroupNames(groups);
      // The column order must match the SELECT list: [0] the root thread id, [1] the latest XLink
      // id and [2] its creation date. Every Discussion receives the names of all requested groups,
      // not just the group that matched.
      for (Object[] result : results) {
        discussions.add(new Discussion(getLong(result[0]), null, getLong(result[1]), getDate(result[2]), groupnames));
      }

      return discussions;

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
      profiling("getTasksByFilterParams", before);
    }
  }

}
