package com.obvavik.db;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.model.Discussion;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.model.XLinkForAttachedXLink;
import java.sql.Timestamp;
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

public final class DatabaseQuery {

  /**
   * Shared threshold read from the "profiling" setting, 5000 when unset; each method passes its
   * own start time to profiling(...) in its finally block.
   */
  public static long profiling = GlobalSettings.getLong("profiling", 5000);

//////////////////
// Query begins //
//////////////////

  public static Long getNumberNonArchivedProjects(Database db) throws QueryFailedException {
    // The local start time hides the static field of the same name inside this method; the same
    // pattern is used in every query method.
    long profiling = System.currentTimeMillis();
    Query<Group> q = null;
    try {
      // Counts groups whose flags contain 'f' and not 'd', leaving out the "member" group and any
      // whose name starts with "member-" or "archive-member-".
      String filter = "flags.indexOf('f') != -1 && flags.indexOf('d') == -1 && this.name != 'member'"+
          " && !this.name.startsWith(\"member-\") && !this.name.startsWith(\"archive-member-\")";
      q = db.getPersistenceManager().newQuery(Group.class, filter);
      q.setResult("COUNT(this)");
      // COUNT returns a Long, and it is 0 rather than null when no rows match.
      return (Long)q.execute();
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      // closeAll releases the results; every method in this class copies results into a new
      // collection before this runs.
      if (q != null) {
        q.closeAll();
        q = null;
      }
      profiling("getNumberNonArchivedProjects", profiling);
    }
  }

  public static Long getNumberURIsByGroupURIArchivedFormatsCol(Database db, GroupURI guri, String[] formats) throws QueryFailedException {
    long profiling = System.currentTimeMillis();
    Query<URI> q = null;
    try {
      Map<String, Object> parameters = new HashMap<String, Object>();
      // The helper fills the parameters map that executeWithMap needs below; only the result is
      // changed to a count, so this count matches the list query.
      q = getQueryURIsByGroupURIArchivedFormatsCol(db, guri, formats, parameters);
      q.setResult("COUNT(this)");
      return (Long)q.executeWithMap(parameters);
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
        q = null;
      }
      profiling("getNumberURIsByGroupURIArchivedFormatsCol", profiling);
    }
  }

//////////////
// XLinks //
//////////////

  /**
   * Get the XLink by its database Id.
   *
   * @return the XLink or <code>null</code>
   */
  public static @Nullable XLink getXLinkById(Database db, Long id) throws QueryFailedException {
    long profiling = System.currentTimeMillis();
    Query<XLink> q = null;
    try {
      q = db.getPersistenceManager().newQuery(XLink.class,"id == theid");
      q.declareParameters("java.lang.Long theid");
      q.declareImports("import java.lang.Long");
      // A unique query returns the single object or null rather than a collection; more than one
      // match would raise a JDOException.
      q.setUnique(true);
      XLink xlink = (XLink)q.execute(id);
      return xlink;
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
        q = null;
      }
      profiling("getXLinkById", profiling);
    }
  }

  @SuppressWarnings("unchecked")
  public static List<XLink> getXLinkMemberDataByTypeList(Database db, Long memberid, String type) throws QueryFailedException {
    long profiling = System.currentTimeMillis();
    Query<XLink> q = null;
    try {
      String filter = "member.id == memberid && contentRole == 'member-data' && type == thetype";
      q = db.getPersistenceManager().newQuery(XLink.class, filter);
      q.declareParameters("java.lang.Long memberid, java.lang.String thetype");
      q.declareImports("import java.lang.Long; import java.lang.String");
      // Newest first, assuming ids rise with creation.
      q.setOrdering("this.id descending");
      // The copy keeps the list usable after closeAll in finally.
      return new ArrayList<XLink>((Collection<XLink>)q.execute(memberid, type));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
        q = null;
      }
      profiling("getXLinkMemberDataByTypeList", profiling);
    }
  }

  @SuppressWarnings("unchecked")
  public static List<XLink> getXLinkMemberDataList(Database db, Long memberid) throws QueryFailedException {
    long profiling = System.currentTimeMillis();
    Query<XLink> q = null;
    try {
      String filter = "member.id == memberid && contentRole == 'member-data'";
      q = db.getPersistenceManager().newQuery(XLink.class, filter);
      q.declareParameters("java.lang.Long memberid");
      return new ArrayList<XLink>((Collection<XLink>)q.execute(memberid));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
        q = null;
      }
      profiling("getXLinkMemberDataList", profiling);
    }
  }

  public static Long getXLinkMemberDataCount(Database db, Long memberid) throws QueryFailedException {
    long profiling = System.currentTimeMillis();
    Query<XLink> q = null;
    try {
      String filter = "member.id == memberid && contentRole == 'member-data'";
      q = db.getPersistenceManager().newQuery(XLink.class, filter);
      q.setResult("COUNT(this)");
      q.declareParameters("java.lang.Long memberid");
      q.declareImports("import java.lang.Long");
      Long count = (Long)q.execute(memberid);
      return count;
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
        q = null;
      }
      profiling("getXLinkMemberDataCount", profiling);
    }
  }
  @SuppressWarnings("unchecked")
  public static Collection<XLink> getXLinksByMember(Database db, Long memberid) throws QueryFailedException {
    long profiling = System.currentTimeMillis();
    Query<XLink> q = null;
    try {
      q = db.getPersistenceManager().newQuery(XLink.class, "this.member.id == memberid");
      q.declareParameters("java.lang.Long memberid");
      return new ArrayList<XLink>((Collection<XLink>)q.execute(memberid));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
        q = null;
      }
      profiling("getXLinksByMember", profiling);
    }
  }

  /**
   * Get the author-only Comment, File Attachment and Workflow XLinks of the member.
   *
   * @return the drafts, most recent first
   */

  @SuppressWarnings("unchecked")
  public static List<XLink> getCommentDraftsByMember(Database db, int page, int pagesize, Long memberid, boolean oneMore) throws QueryFailedException {
    long profiling = System.currentTimeMillis();
    Query<XLink> q = null;
    try {
      // Only author-only XLinks with role Comment, File Attachment or Workflow are treated as
      // drafts.
      q = db.getPersistenceManager().newQuery(XLink.class, "this.member.id == memberid && this.authorOnly && (this.contentRole == 'Comment' || this.contentRole == 'File Attachment'|| this.contentRole == 'Workflow')");
      q.declareParameters("java.lang.Long memberid");
      q.setOrdering("this.id descending");
      // With oneMore set, setPaging presumably fetches one extra row so the caller can tell
      // whether another page exists.
      setPaging(q, page, pagesize, oneMore);
      return new ArrayList<XLink>((Collection<XLink>)q.execute(memberid));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
        q = null;
      }
      profiling("getCommentDraftsByMember", profiling);
    }
  }

  @SuppressWarnings("unchecked")
  public static List<XLink> getCommentDraftsByMemberReplyTo(Database db, Long memberid, Long replytoid) throws QueryFailedException {
    long profiling = System.currentTimeMillis();
    Query q = null;
    // Called for its effect only; the result is discarded.
    getDatabaseType();
    try {
      StringBuilder sql = new StringBuilder("SELECT X.XLinkID as XLinkID FROM XLINK_FOR_XLINK XX");
      sql.append(" INNER JOIN XLINK X ON XX.ReplyID = X.XLinkID ");
      // The ids are appended straight into the SQL, with no parameters. Replies that are the
      // parent itself and archived roles are left out.
      sql.append(" WHERE X.ContentRole NOT LIKE 'archive-%' AND XX.ReplyToID = ").append(replytoid);
      sql.append(" AND XX.ReplyID != ").append(replytoid);
      sql.append(" AND X.MemberID = ").append(memberid);
      // AuthorOnly is stored as the character '1' in this table.
      sql.append(" AND X.AuthorOnly='1'");
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      // The native query returns only XLinkID, and setClass maps each row to an XLink by that id.
      q.setClass(XLink.class);
      return new ArrayList<XLink>((Collection)q.execute());
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
        q = null;
      }
      profiling("getCommentDraftsByMemberReplyTo", profiling);
    }
  }

  /**
   * Get the XLinks by modifiedBy
   *
   * @return List of XLink
   */
  @SuppressWarnings("unchecked")
  public static Collection<XLink> getXLinksByModifiedBy(Database db, Long memberid) throws QueryFailedException {
    long profiling = System.currentTimeMillis();
    Query<XLink> q = null;
    try {
      q = db.getPersistenceManager().newQuery(XLink.class,"this.modifiedBy.id == memberid");
      q.declareParameters("java.lang.Long memberid");
      return new ArrayList<XLink>((Collection<XLink>)q.execute(memberid));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
        q = null;
      }
      profiling("getXLinksByModifiedBy", profiling);
    }
  }

  /**
   * Get the XLinks by status changed by
   *
   * @return List of XLink
   */
  @SuppressWarnings("unchecked")
  public static Collection<XLink> getXLinksByStatusChangedBy(Database db, Long memberid) throws QueryFailedException {
    long profiling = System.currentTimeMillis();
    Query<XLink> q = null;
    try {
      q = db.getPersistenceManager().newQuery(XLink.class,"this.statusChangedBy.id == memberid");
      q.declareParameters("java.lang.Long memberid");
      return new ArrayList<XLink>((Collection<XLink>)q.execute(memberid));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
        q = null;
      }
      profiling("getXLinksByStatusChangedBy", profiling);
    }
  }

  /**
   * Get the XLinks by one XLink being attached to another
   *
   * @return List of XLink
   */
  @SuppressWarnings("unchecked")
  public static Collection<XLink> getXLinksByAttachedTo(Database db, Long xlinkid) throws QueryFailedException {
    long profiling = System.currentTimeMillis();
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery(XLinkForAttachedXLink.class, "this.attachedXLink.id == xlid");
      q.declareParameters("java.lang.Long xlid");
      // The result is the attaching XLink, not the join row, so the collection holds XLink
      // objects.
      q.setResult("this.xlink");
      return new ArrayList<XLink>((Collection<XLink>)q.execute(xlinkid));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
        q = null;
      }
      profiling("getXLinksByAttachedTo", profiling);
    }
  }

  /**
   * Get the XLinks by one XLink being attached to another
   *
   * @return List of XLink
   */
  @SuppressWarnings("unchecked")
  public static Collection<XLinkForAttachedXLink> getXLinksForAttachedByAttachedTo(Database db, Long xlinkid) throws QueryFailedException {
    long profiling = System.currentTimeMillis();
    Query<XLinkForAttachedXLink> q = null;
    try {
      q = db.getPersistenceManager().newQuery(XLinkForAttachedXLink.class, "this.attachedXLink.id == xlid");
      q.declareParameters("java.lang.Long xlid");
      return new ArrayList<XLinkForAttachedXLink>((Collection<XLinkForAttachedXLink>)q.execute(xlinkid));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
        q = null;
      }
      profiling("getXLinksForAttachedByAttachedTo", profiling);
    }
  }

  /**
   * Get the original XLinks for any attached,
   * by title and created
   *
   * @return List of XLink
   */
  @SuppressWarnings("unchecked")
  public static Collection<XLinkForAttachedXLink> getXLinksForAttachedByAttachedToTitleCreated(Database db, Long xlinkid, String title, Date created) throws QueryFailedException {
    long profiling = System.currentTimeMillis();
    Query<XLinkForAttachedXLink> q = null;
    try {
      // Matches on the exact title and exact date, so a Date with a different millisecond value
      // will not match.
      q = db.getPersistenceManager().newQuery(XLinkForAttachedXLink.class, "this.attachedXLink.id == xlid && this.xlink.contentTitle.equals(title) && this.xlink.date == created");
      q.declareParameters("java.lang.Long xlid, java.lang.String title, java.util.Date created");
      return new ArrayList<XLinkForAttachedXLink>((Collection<XLinkForAttachedXLink>)q.execute(xlinkid, title, created));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
        q = null;
      }
      profiling("getXLinksForAttachedByAttachedToTitleCreated", profiling);
    }
  }

  /**
   * Get the XLinks by assignedTo
   *
   * @return List of XLink
   */
  @SuppressWarnings("unchecked")
  public static Collection<XLink> getXLinksByAssignedTo(Database db, Long memberid) throws QueryFailedException {
    long profiling = System.currentTimeMillis();
    Query<XLink> q = null;
    try {
      q = db.getPersistenceManager().newQuery(XLink.class,"this.assignedTo.id == memberid");
      q.declareParameters("java.lang.Long memberid");
      return new ArrayList<XLink>((Collection<XLink>)q.execute(memberid));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
        q = null;
      }
      profiling("getXLinksByAssignedTo", profiling);
    }
  }

  /**
   * Returns the distinct titles of the version and release XLinks in the group.
   */
  @SuppressWarnings("unchecked")
  public static Collection<String> getUniqueReleaseTitlesByGroup(Database db, Group group) throws QueryFailedException {
    long profiling = System.currentTimeMillis();
    Query q = null;
    try {
      String query = "SELECT DISTINCT X.ContentTitle FROM XLINK X  "+
              " INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = X.XLinkID "+
              " WHERE GF.GroupID = :groupid AND (X.ContentRole = 'Documentation-Version' OR X.ContentRole = 'Documentation-Release') "+
              " ORDER BY X.ContentTitle";
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", query);
      // The group must not be null, because its id is read for the :groupid parameter.
      return new ArrayList<String>((Collection<String>)q.executeWithMap(Collections.singletonMap("groupid", group.getId())));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
        q = null;
      }
      profiling("getUniqueReleaseTitlesByGroup", profiling);
    }
  }

  /**
   * Returns the version XLinks with the given date on the default fragment locator of the URI.
   */
  @SuppressWarnings("unchecked")
  public static Collection<XLink> getReleaseXLinksByDateAllGroups(Database db, @Nullable URI uri, Date date) throws QueryFailedException {
    long profiling = System.currentTimeMillis();
    Query q = null;
    try {
      // A null URI, or a URI with no "default" fragment locator, gives an empty list without
      // running any query.
      if (uri == null) return new ArrayList<>();
      Iterator<Locator> loci = uri.getLocators(Predicates.predicateLocatorFragment(db, "default"));
      if (!loci.hasNext()) return new ArrayList<>();
      q = db.getPersistenceManager().newQuery(LocatorForXLink.class, "this.locator.id == locid && this.xlink.contentRole == 'Documentation-Version' && this.xlink.date == date");
      q.declareImports("import java.lang.Long; import java.util.Date");
      q.declareParameters("java.lang.Long locid, java.util.Date date");
      // DISTINCT removes an XLink reached through more than one join row; only the first default
      // locator is used.
      q.setResult("DISTINCT this.xlink");
      q.setOrdering("this.xlink.id ascending");
      return new ArrayList<XLink>((Collection<XLink>)q.execute(loci.next().getId(), date));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
        q = null;
      }
      profiling("getReleaseXLinksByDateAllGroups", profiling);
    }
  }

  /**
   * Returns the draft XLinks on the locator in the group that were created after the latest
   * non-draft XLink, optionally restricted to (or excluding) the given member.
   */

  @SuppressWarnings("unchecked")
  public static Iterator<XLink> getXLinksByDraftGroupLocatorMember(Database db, Long groupid , Long locid, @Nullable Long memberid, boolean memberEquals) throws QueryFailedException {
    long profiling = System.currentTimeMillis();
    Query<LocatorForXLink> q0 = null, q1 = null;
    try {
      // Stays at 0 only until the MAX query returns; it is always overwritten below, so the second
      // query never sees 0.
      long lastid = 0L;
      Map<String, Object> map0 = new HashMap<>();
      map0.put("groupid", groupid);
      map0.put("locid", locid);

      // Latest non-draft XLink on the locator in the group
      String sql0 = "this.locator.id == locid"+
                    " && (this.xlink.status == null || this.xlink.status != 'Documentation-Draft')" +
                    " && this.xlink.accepted"+
                    " && this.xlink.contentRole.startsWith(\"Documentation\")"+
                    " && this.xlink.groupsForXLink.contains(gfx)"+
                    " && gfx.group.id == groupid";

      q0 = db.getPersistenceManager().newQuery(LocatorForXLink.class, sql0);
      q0.declareImports("import java.lang.Long; import com.obvavik.db.model.GroupForXLink");
      q0.declareParameters("java.lang.Long locid, java.lang.Long groupid");
      q0.declareVariables("com.obvavik.db.model.GroupForXLink gfx");
      q0.setResult("MAX(this.xlink.id)");
      Long lastedit = (Long)q0.executeWithMap(map0);
      // With no non-draft XLink on the locator, MAX yields null and -1 is used, so every draft id
      // (all positive) passes "id > lastid" and all drafts are returned.
      lastid = lastedit == null ? -1L : lastedit;

      // Drafts created since that XLink
      Map<String, Object> map1 = new HashMap<>();
      map1.put("groupid", groupid);
      map1.put("locid", locid);
      map1.put("lastid", lastid);
      
      String sql1 = "this.locator.id == locid && this.xlink.status == 'Documentation-Draft'" +
                    " && this.xlink.contentRole.startsWith(\"Documentation\")" +
                    " && (this.xlink.id > lastid)" +
                    " && this.xlink.groupsForXLink.contains(gfx2)" +
                    " && gfx2.group.id == groupid";

      // lastid is declared as primitive long because map1 holds a long that autoboxes to Long; the
      // other ids stay Long so they can be passed as objects.
      String param1 = "java.lang.Long locid, java.lang.Long groupid, long lastid";
      // A null memberid adds no member condition, so memberEquals is ignored and drafts by every
      // member are returned.
      if (memberid != null) {
        // The added clause starts with "&&" and has no leading space; it still parses because the
        // filter before it ends with "groupid".
        sql1 = sql1 + (memberEquals ? "&& this.xlink.member.id == thememid" : "&& this.xlink.member.id != thememid");
        map1.put("thememid", memberid);
        param1 = param1 + ", java.lang.Long thememid";
      }
      q1 = db.getPersistenceManager().newQuery(LocatorForXLink.class, sql1);
      q1.declareImports("import java.lang.Long; import com.obvavik.db.model.GroupForXLink");
      q1.declareParameters(param1);
      q1.declareVariables("com.obvavik.db.model.GroupForXLink gfx2");
      q1.setResult("this.xlink");

      // The results are copied into a list before the finally block closes the query, so the
      // returned iterator still works once closeAll has run.
      return new ArrayList<XLink>((Collection<XLink>)q1.executeWithMap(map1)).iterator();
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      // Both queries are closed whichever one failed; q1 is still null if the first query threw.
      if (q1 != null) {
        q1.closeAll();
        q1 = null;
      }
      if (q0 != null) {
        q0.closeAll();
        q0 = null;
      }
      profiling("getXLinksByDraftGroupLocatorMember", profiling);
    }
  }


  /**
   * Get the XLinks by Edit/Draft & Member
   *
   * Only documentation XLinks with status Documentation-Draft are returned.
   *
   * @return List of XLink
   */
  @SuppressWarnings("unchecked")
  public static List<XLink> getXLinksByDraftEditMember(Database db, int page, int pagesize, Long memberid, boolean oneMore) throws QueryFailedException {
    long profiling = System.currentTimeMillis();
    Query<XLink> q = null;
    try {
      q = db.getPersistenceManager().newQuery(XLink.class,"this.member.id == memberid && this.status == 'Documentation-Draft' && this.contentRole.startsWith(\"Documentation\")");
      q.declareParameters("java.lang.Long memberid");
      q.setOrdering("this.id descending");
      setPaging(q, page, pagesize, oneMore);
      return new ArrayList<XLink>((Collection<XLink>)q.execute(memberid));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
        q = null;
      }
      profiling("getXLinksByDraftEditMember", profiling);
    }
  }

  /**
   * Get the Discussions for one or more groups.
   *
   * Pass in either a set of Group names or a Group and any createdafter date.
   *
   * @return a Collection of Discussions containing thread XLink Id, thread end XLinkId and thread end date, ordered by descending Id
   */

  @SuppressWarnings("unchecked")
  public static Collection<Discussion> getDiscussionsByGroups(Database db, @Nullable Collection<String> groupnames, @Nullable Group group, int page, int pagesize, @Nullable Date createdafter, boolean archived) throws QueryFailedException {
    // short-circuit
    if (group == null && (groupnames == null || groupnames.isEmpty())) return Collections.emptyList();
    // Named parameters for the native SQL; each key comes from unique() so repeated group names or
    // dates do not collide.
    Map<String, Object> params = new HashMap<String, Object>();
    StringBuilder gs = new StringBuilder();
    if (group != null) {
      // With a group given, its id goes straight into the SQL and groupnames is replaced by that
      // group's name, so every Discussion carries just that one name.
      gs.append("GF.GroupID = ").append(group.getId());
      groupnames = Collections.singleton(group.getName());
    } else {
      // groupnames cannot be null or empty here because of the short-circuit above, so the OR list
      // always has at least one term. Example: names a and b give "G.GROUPNAME = :x OR G.GROUPNAME
      // = :y".
      for (Iterator<String> gnames = groupnames.iterator(); gnames.hasNext(); ) {
        String gname = gnames.next();
        String unique = unique("groupname", gname);
        params.put(unique, gname);
        gs.append("G.GROUPNAME = :").append(unique);
        if (gnames.hasNext()) gs.append(" OR ");
      }
    }
    // Called for its effect only; the return value is not used.
    getDatabaseType();
    StringBuilder qs = new StringBuilder("SELECT DISTINCT Root.XLinkID AS ThreadID,"+
            "    Latest.XLinkID, Latest.CreationDate"+
            " FROM XLINK Root"+
            "  INNER JOIN XLINK Latest ON Root.ThreadEndXLinkID = Latest.XLinkID"+
            "  INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = Latest.XLinkID"+
            (group != null ? "" : "  INNER JOIN DGROUP G on G.GroupID = GF.GroupID")+
            " WHERE ("+gs.toString()+") AND Root.ThreadEndXLinkID IS NOT NULL"+
            " AND (Latest.ContentRole = 'Comment' OR Latest.ContentRole = 'File Attachment'"+
            (archived ? " OR Latest.ContentRole = 'archive-Comment' OR Latest.ContentRole = 'archive-File Attachment'" : "")+") AND Latest.Accepted='1'");
    if (createdafter != null) {
      String unique = unique("createdafter", createdafter.toString());
      qs.append(" AND Latest.CreationDate > :").append(unique);
      // The date is sent as a java.sql.Timestamp so the comparison with CreationDate keeps time of
      // day, not just the date.
      params.put(unique, new Timestamp(createdafter.getTime()));
    }
    // Newest latest-reply first; paging is added after ORDER BY so pages follow this order.
    qs.append(" ORDER BY Latest.XLinkID DESC");
    setPaging(qs, page, pagesize);
    // Timing starts here, so the SQL building above is not included in the profiled time.
    long profiling = System.currentTimeMillis();
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());
      Collection<Discussion> discussions = new ArrayList<Discussion>();
      // Each row is ThreadID, latest XLinkID and CreationDate, in the order of the SELECT list;
      // getLong and getDate convert the driver's column types.
      for (Object[] result : ((Collection<Object[]>)q.executeWithMap(params))) {
        Discussion disc = new Discussion(getLong(result[0]), null, getLong(result[1]), getDate(result[2]), groupnames);
        discussions.add(disc);
      }
      return discussions;
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
        q = null;
      }

      // The profiling label is not the method name, which matters when searching the timing logs.
      profiling("getDiscussionsByGroup", profiling);
    }
  }

}
