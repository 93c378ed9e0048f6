package com.obvavik.db;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.ISO8601;
import com.obvavik.common.util.Rules;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jdo.JDOException;
import javax.jdo.Query;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Query methods for moderators, replies, locators and URIs, built on JDO and SQL.
 */
public final class DatabaseQuery {

  /**
   * This is the threshold, in milliseconds, passed to profiling. It defaults to 5000 and can be
   * overridden by the "profiling" global setting.
   */
  public static long profiling = GlobalSettings.getLong("profiling", 5000L);

  /**
   * Returns the moderator of the specified group, excluding deleted ones.
   *
   * @param db    the database
   * @param groupid
   *          the group ID of the group which the moderator is looking after
   * @return the moderator associated with the specified group
   */
  public static @Nullable MemberForGroup getModeratorByGroupId(Database db, Long groupid) throws QueryFailedException {
    return getModeratorByGroupId(db, groupid, false);
  }

  /**
   * Returns the moderator of the specified group.
   *
   * @param db    the database
   * @param groupid
   *          the group ID of the group which the moderator is looking after
   * @param includedeleted whether to include deleted moderators
   * @return the moderator associated with the specified group
   */
  public static @Nullable MemberForGroup getModeratorByGroupId(Database db, Long groupid, boolean includedeleted) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query<MemberForGroup> q = null;
    try {
      q = db.getPersistenceManager().newQuery(MemberForGroup.class,
        "this.moderator != null && this.group.id == gid"+ (includedeleted? "" : " && (this.editorFlags == null || this.editorFlags.indexOf('d') == -1)"));
      q.declareParameters("java.lang.Long gid");
      q.declareImports("import java.lang.Long");
      Collection<MemberForGroup> c = (Collection<MemberForGroup>) q.execute(groupid);
      // If several moderators match, the one returned depends on iteration order, because the
      // query sets no ordering.
      return c == null || c.isEmpty() ? null : c.iterator().next();
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      // closeAll releases the result collection. It must run after the first element has been
      // read, which the finally block guarantees because the return value is computed first.
      if (q != null) {
        q.closeAll();
      }
      q = null;
      profiling("getModeratorByGroupId", before);
    }
  }

  /**
   * Returns the replies sorted by xlink ID in <b>ascending</b> order for the specified groups.
   *
   * @param db the database
   * @param xl the <code>XLink</code> (question) for which the replies belong
   * @return the list of replies for the given question and groups
   */
  public static List<XLink> getRepliesByGroups(Database db, XLink xl, Collection<String> groups)
      throws QueryFailedException {
    return getRepliesByGroupsArchivedAccepted(db, xl, groups, false, false);
  }

  /**
   * Returns the replies for the specified question in the specified groups.
   * The collection can be empty if no corresponding reply can be found.
   *
   * @param db       the database
   * @param xl       the <code>XLink</code> (question) for which the replies belong
   * @param archived Whether to include archived replies
   * @return the list of replies for the given question and groups
   */
  public static List<XLink> getRepliesByGroupsArchivedAccepted(Database db, XLink xl, Collection<String> groups, boolean archived, boolean acceptedOnly) throws QueryFailedException {
    return getRepliesByGroupsArchivedAccepted(db, xl, groups, archived, acceptedOnly, 1, 1000);
  }

  /**
   * Returns the replies for the specified question in all groups.
   * The collection can be empty if no corresponding reply can be found.
   *
   * @param db       the database
   * @param xl       the <code>XLink</code> (question) for which the replies belong
   * @param archived Whether to include archived replies
   * @return the list of replies for the given question
   */
  public static List<XLink> getRepliesByArchivedAcceptedAllGroups(Database db, XLink xl, boolean archived, boolean acceptedOnly) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query<XLink> q = null;
    try {
      StringBuilder clause = new StringBuilder("SELECT DISTINCT(X.XLinkID) as XLinkID FROM XLINK_FOR_XLINK XX ");

      clause.append("INNER JOIN XLINK X ON XX.ReplyID = X.XLinkID ");

      // ID
      clause.append("WHERE XX.ReplyToID = ").append(xl.getId()).append(' ');
      clause.append("AND XX.ReplyID != ").append(xl.getId()).append(' ');

      // Accepted is compared against the string '1', which matches how the column is written.
      if (acceptedOnly)
        clause.append("AND X.Accepted = '1' ");

      // archived
      if (!archived) {
        // Archived replies are recognised by ContentRole, either an 'archive-' prefix or exactly
        // 'Archive'. Both tests must stay in step with the other queries in this class.
        clause.append("AND X.ContentRole NOT LIKE 'archive-%' AND X.ContentRole != 'Archive' ");
      }

      // Don't forget to order by ascending ID
      clause.append(" ORDER BY X.XLinkID ASC");
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());
      q.setClass(XLink.class);
      return new ArrayList<>((Collection<XLink>) q.execute());
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
      profiling("getRepliesByArchivedAcceptedAllGroups", before);
    }
  }

  public static List<XLink> getRepliesByGroupsArchivedAccepted(Database db, XLink xl, Collection<String> groups, boolean archived, boolean acceptedOnly, int page, int pagesize) throws QueryFailedException {
    // An empty or null group list is rejected rather than treated as "no filter". Without any
    // group to OR, the clause would match only 'p'-flagged groups.
    if (groups != null && !groups.isEmpty()) {
      long before = System.currentTimeMillis();
      Query<XLink> q = null;
      try {
        StringBuilder clause = new StringBuilder("SELECT DISTINCT(X.XLinkID) as XLinkID FROM XLINK_FOR_XLINK XX ");

        clause.append("INNER JOIN XLINK X ON XX.ReplyID = X.XLinkID ");
        clause.append("INNER JOIN DGROUP_FOR_XLINK GFX ON GFX.XLinkID = X.XLinkID ");
        clause.append("INNER JOIN DGROUP  G ON G.GroupID = GFX.GroupID ");

        // ID
        clause.append("WHERE XX.ReplyToID = ").append(xl.getId()).append(' ');
        clause.append("AND XX.ReplyID != ").append(xl.getId()).append(' ');

        if (acceptedOnly)
          clause.append("AND X.Accepted = '1' ");

        // archived
        if (!archived) {
          clause.append("AND X.ContentRole NOT LIKE 'archive-%' AND X.ContentRole != 'Archive' ");
        }

        // Groups
        Map<String, String> parameters = new HashMap<>();
        // Records match if they are linked to any group flagged 'p', or to a group named in the
        // list. So a reply in a 'p'-flagged group is returned even when that group is not in the
        // list.
        clause.append("AND (G.Flags LIKE '%p%'"); // Groups flagged 'p' or named in the list
        for (String gname : groups) {
          // Each group name is bound through its own named parameter from unique(...), so names
          // are never pasted into the SQL. The key depends on the name, so a duplicate name in the
          // list writes the same map entry twice and adds a redundant OR clause with no other
          // effect.
          String unique = unique("groupname", gname);
          clause.append(" OR G.GroupName = :" + unique);
          parameters.put(unique, gname);
        }
        clause.append(')');

        // Don't forget to order by ascending ID
        clause.append(" ORDER BY X.XLinkID ASC");


        // Paging?
        setPaging(clause, page, pagesize);

        q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());
        q.setClass(XLink.class);
        // DISTINCT is needed because the group joins yield one row per matching group. A reply in
        // three matching groups would otherwise appear three times.
        return new ArrayList<>((Collection<XLink>) q.executeWithMap(parameters));
      } catch (JDOException ex) {
        logDatabaseException(ex);
        throw new QueryFailedException(ex.getMessage());
      } finally {
        if (q != null) {
          q.closeAll();
        }
        q = null;
        profiling("getRepliesByGroupsArchivedAccepted", before);
      }
    } else {
      throw new QueryFailedException("Groups must not be null or empty.");
    }
  }

  /**
   * Returns the first reply based on their XLink ID, for the specified question and groups.
   *
   * @param db       the database
   * @param xl       the <code>XLink</code> (question) for which the replies belong
   * @param groups   The groups to search in
   * @param archived Whether to include archived replies
   * @return the first reply, or <code>null</code> if none.
   */
  public static @Nullable XLink getFirstReplyByGroupsArchivedAccepted(Database db, XLink xl, Collection<String> groups, boolean archived, boolean acceptedOnly) throws QueryFailedException {
    if (groups != null && !groups.isEmpty()) {
      long before = System.currentTimeMillis();
      Query<XLink> q = null;
      try {
        // MIN over the matching replies yields at most one row, so setUnique is valid. When
        // nothing matches, the result is null as documented.
        StringBuilder clause = new StringBuilder("SELECT MIN(X.XLinkID) as XLinkID FROM XLINK_FOR_XLINK XX ");

        clause.append("INNER JOIN XLINK X ON XX.ReplyID = X.XLinkID ");

        // Groups
        if (groups != null && !groups.isEmpty()) {
          clause.append("INNER JOIN DGROUP_FOR_XLINK GFX ON GFX.XLinkID = X.XLinkID ");
          clause.append("INNER JOIN DGROUP  G ON G.GroupID = GFX.GroupID ");
        }

        // ID
        clause.append("WHERE XX.ReplyToID = ").append(xl.getId()).append(' ');
        clause.append("AND XX.ReplyID != ").append(xl.getId()).append(' ');

        if (acceptedOnly)
          clause.append("AND X.Accepted  = '1' ");

        // archived
        if (!archived) {
          clause.append("AND X.ContentRole NOT LIKE 'archive-%' AND X.ContentRole != 'Archive' ");
        }

        // Groups
        Map<String, String> parameters = new HashMap<>();
        clause.append("AND (G.Flags LIKE '%p%'"); // Groups flagged 'p' or named in the list
        for (String gname : groups) {
          String unique = unique("groupname", gname);
          clause.append(" OR G.GroupName = :" + unique);
          parameters.put(unique, gname);
        }
        clause.append(')');

        q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());
        q.setClass(XLink.class);
        q.setUnique(true);
        return (XLink) q.executeWithMap(parameters);
      } catch (JDOException ex) {
        logDatabaseException(ex);
        throw new QueryFailedException(ex.getMessage());
      } finally {
        if (q != null) {
          q.closeAll();
        }
        q = null;
        profiling("getFirstReplyByGroupsArchivedAccepted", before);
      }
    } else {
      throw new QueryFailedException("Groups must not be null or empty.");
    }
  }

  /**
   * Returns the last reply based on their XLink ID, for the specified question and groups.
   *
   * @param db       the database
   * @param xlinkid  the <code>XLink</code>ID (question) for which the replies belong
   * @param groups   The groups to search in
   * @param archived Whether to include archived replies
   * @return the last reply, or <code>null</code> if none.
   */
  public static @Nullable XLink getLastReplyByGroupsArchivedAccepted(Database db, Long xlinkid, Collection<String> groups, boolean archived, boolean acceptedOnly) throws QueryFailedException {
    if (groups != null && !groups.isEmpty()) {
      long before = System.currentTimeMillis();
      Query<XLink> q = null;
      try {
        // MAX gives the reply with the highest ID, which is the last one in the ascending order
        // used by the list queries.
        StringBuilder clause = new StringBuilder("SELECT MAX(X.XLinkID) as XLinkID FROM XLINK_FOR_XLINK XX ");

        clause.append("INNER JOIN XLINK X ON XX.ReplyID = X.XLinkID ");

        // Groups
        clause.append("INNER JOIN DGROUP_FOR_XLINK GFX ON GFX.XLinkID = X.XLinkID ");
        clause.append("INNER JOIN DGROUP  G ON G.GroupID = GFX.GroupID ");

        // ID
        clause.append("WHERE XX.ReplyToID = ").append(xlinkid).append(' ');
        clause.append("AND XX.ReplyID != ").append(xlinkid).append(' ');

        if (acceptedOnly)
          clause.append("AND X.Accepted = '1' ");

        // archived
        if (!archived) {
          clause.append("AND X.ContentRole NOT LIKE 'archive-%' AND X.ContentRole != 'Archive' ");
        }

        // Groups
        Map<String, String> parameters = new HashMap<>();
        clause.append("AND (G.Flags LIKE '%p%'"); // Groups flagged 'p' or named in the list
        for (String gname : groups) {
          String unique = unique("groupname", gname);
          clause.append(" OR G.GroupName = :" + unique);
          parameters.put(unique, gname);
        }
        clause.append(')');

        q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());
        q.setClass(XLink.class);
        q.setUnique(true);
        return (XLink) q.executeWithMap(parameters);
      } catch (JDOException ex) {
        logDatabaseException(ex);
        throw new QueryFailedException(ex.getMessage());
      } finally {
        if (q != null) {
          q.closeAll();
        }
        q = null;
        profiling("getLastReplyByGroupsArchivedAccepted", before);
      }
    } else {
      throw new QueryFailedException("Groups must not be null or empty.");
    }
  }

  /**
   * Returns the accepted, non-archived replies whose status is not NULL.
   * The collection can be empty if no corresponding reply can be found.
   *
   * @param db       the database
   * @param xl       the <code>XLink</code> (question) for which the replies belong
   * @return the list of replies with a status for the given question
   */
  public static List<XLink> getRepliesByStatusNotNull(Database db, XLink xl) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query<XLink> q = null;
    try {
      StringBuilder clause = new StringBuilder("SELECT X.XLinkID as XLinkID FROM XLINK_FOR_XLINK XX ");

      clause.append("INNER JOIN XLINK X ON XX.ReplyID = X.XLinkID ");

      // ID
      clause.append("WHERE XX.ReplyToID = ").append(xl.getId());

      clause.append(" AND XX.ReplyID != ").append(xl.getId());

      clause.append(" AND X.Status IS NOT NULL");
      clause.append(" AND X.Accepted  = '1'");
      clause.append(" AND X.ContentRole NOT LIKE 'archive-%' AND X.ContentRole != 'Archive'");

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString() + " ORDER BY X.XLinkID ASC");
      q.setClass(XLink.class);
      return new ArrayList<>((Collection<XLink>) q.execute());
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
      profiling("getRepliesByStatusNotNull", before);
    }
  }


  /**
   * Returns the replies of the specified <code>XLink</code> having the provided email
   * and whose creation date is after the provided date.
   *
   * @param db          the database
   * @param authoremail the email address of the member
   * @param date        the date to filter the xlinks relying on the creation date
   * @return collection of <code>XLink</code> respecting the criteria
   */
  public static Collection<XLink> getRepliesByAuthorEmailDateAfter(Database db, XLink xl, @Nullable String authoremail, @Nullable Date date) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query<XLink> q = null;
    try {
      StringBuilder clause = new StringBuilder("SELECT X.XLinkID as XLinkID FROM XLINK_FOR_XLINK XX ");

      clause.append("INNER JOIN XLINK X ON XX.ReplyID = X.XLinkID ");

      // The MEMBER join is added only when filtering by email, because the OR below must also
      // match replies whose author email lives on the member record.
      if (authoremail != null && !authoremail.isEmpty()) {
        clause.append("INNER JOIN MEMBER M ON X.MemberID = M.MemberID ");
      }

      // Criteria
      clause.append("WHERE XX.ReplyToID = ").append(xl.getId()).append(' ');
      clause.append("AND XX.ReplyID != ").append(xl.getId()).append(' ');

      Map<String, String> parameters = new HashMap<>();

      if (authoremail != null && !authoremail.isEmpty()) {
        // The same named parameter :email is used twice, so a single map entry feeds both
        // comparisons.
        clause.append("AND (X.AuthorEmail = :email OR M.Email = :email)");
        parameters.put("email", authoremail);
      }
      if (date != null) {
        // The date is formatted as ISO 8601 text and inlined as a literal, not bound as a
        // Timestamp as in the date filters further down. The comparison is strict, so replies
        // created at exactly that instant are excluded.
        clause.append("AND X.CreationDate > '").append(ISO8601.DATETIME.format(date.getTime())).append("'");
      }

      // Don't forget to order by ascending ID
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString() + " ORDER BY X.XLinkID ASC");
      q.setClass(XLink.class);
      return new ArrayList<>((Collection<XLink>) q.executeWithMap(parameters));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
      profiling("getRepliesByAuthorEmailDateAfter", before);
    }
  }


  /**
   * Returns the replies for the specified XLink allowing only certain content roles.
   * The collection can be empty if no corresponding reply can be found.
   *
   * @param db           the database
   * @param xl           the <code>XLink</code> (question) for which the replies belong
   * @param includeRoles The list of roles to be included (optional)
   * @param excludeRoles the list of roles to be excluded (optional)
   * @return the replies for the specified document.
   */
  public static List<XLink> getRepliesByContentRole(Database db, XLink xl, String[] includeRoles, String[] excludeRoles) throws QueryFailedException {
    return getRepliesByGroupContentRoleDates(db, xl, null, includeRoles, excludeRoles, null, null);
  }

  /**
   * Returns the replies for the specified XLink with the specified group, content roles and creation dates.
   * The collection can be empty if no corresponding reply can be found.
   *
   * @param db           the database
   * @param xl           the <code>XLink</code> (question) for which the replies belong
   * @param includeRoles The list of roles to be included (optional)
   * @param excludeRoles the list of roles to be excluded (optional)
   * @return the replies for the specified document.
   */
  public static List<XLink> getRepliesByGroupContentRoleDates(Database db, XLink xl, @Nullable Long groupid, String @Nullable [] includeRoles, String @Nullable [] excludeRoles, @Nullable Date creationFrom, @Nullable Date creationTo) throws QueryFailedException {
    return getRepliesByGroupContentRoleDates(db, xl, groupid, includeRoles, excludeRoles, creationFrom, creationTo, false);
  }

  /**
   * Returns the replies for the specified XLink with the specified group, content roles and creation dates.
   * The collection can be empty if no corresponding reply can be found.
   *
   * @param db           the database
   * @param xl           the <code>XLink</code> (question) for which the replies belong
   * @param groupid      the group ID for which we need to retrieve replies
   * @param includeRoles The list of roles to be included (optional)
   * @param excludeRoles the list of roles to be excluded (optional)
   * @param nostatus     if true then we will return only replies that have NULL in their status field
   * @return the replies for the specified document.
   */
  public static List<XLink> getRepliesByGroupContentRoleDates(Database db, XLink xl, @Nullable Long groupid, String @Nullable [] includeRoles, String @Nullable [] excludeRoles, @Nullable Date creationFrom, @Nullable Date creationTo, boolean nostatus) throws QueryFailedException {
    long start = System.currentTimeMillis();
    Query<XLink> q = null;
    try {
      StringBuilder clause = new StringBuilder("SELECT X.XLinkID as XLinkID FROM XLINK_FOR_XLINK XX ");

      clause.append("INNER JOIN XLINK X ON XX.ReplyID = X.XLinkID ");

      // The group join is needed only when a group ID is given. Without it there are no GFX rows,
      // so the GroupID condition further down is skipped too.
      if (groupid != null) {
        clause.append("INNER JOIN DGROUP_FOR_XLINK GFX ON GFX.XLinkID = X.XLinkID ");
      }

      // Criteria
      clause.append("WHERE XX.ReplyToID = ").append(xl.getId()).append(' ');
      clause.append("AND XX.ReplyID != ").append(xl.getId()).append(' ');

      if (groupid != null) {
        clause.append("AND GFX.GroupID = ").append(groupid).append(' ');
      }

      Map<String, Object> parameters = new HashMap<>();

      // Include roles
      if (includeRoles != null && includeRoles.length > 0) {
        clause.append("AND (");
        for (int i = 0; i < includeRoles.length; i++) {
          if (i != 0)
            clause.append(" OR ");
          String unique = unique("include", includeRoles[i]);
          clause.append("X.ContentRole = :" + unique);
          parameters.put(unique, includeRoles[i]);
        }
        clause.append(") ");
      }

      // Exclude roles
      if (excludeRoles != null && excludeRoles.length > 0) {
        // Each excluded role adds its own AND ... != condition. SQL treats a NULL ContentRole as
        // unknown here, so rows with a NULL ContentRole are dropped whenever any role is excluded.
        for (String excludeRole : excludeRoles) {
          String unique = unique("exclude", excludeRole);
          clause.append("AND X.ContentRole != :").append(unique).append(" ");
          parameters.put(unique, excludeRole);
        }
      }

      // Dates
      if (creationFrom != null) {
        clause.append("AND X.CreationDate >= :creationFrom ");
        parameters.put("creationFrom", new Timestamp(creationFrom.getTime()));
      }
      if (creationTo != null) {
        clause.append("AND X.CreationDate <= :creationTo ");
        parameters.put("creationTo", new Timestamp(creationTo.getTime()));
      }

      // No status
      if (nostatus) {
        clause.append("AND X.Status IS NULL ");
      }

      // Don't forget to order by ascending ID
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString() + " ORDER BY X.XLinkID ASC");
      q.setClass(XLink.class);
      return new ArrayList<>((Collection<XLink>) q.executeWithMap(parameters));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
      // The profiling label differs from the method name, so log entries for this method appear
      // under this label.
      profiling("getRepliesByContentRoleDates", start);
    }
  }

  /**
   * Returns the locator with the specified ID.
   *
   * @param db the database
   * @param id the ID of the locator to be returned
   * @return the single locator associated with the specified ID.
   */
  public static @Nullable Locator getLocatorById(Database db, Long id) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query<Locator> q = null;
    try {
      q = db.getPersistenceManager().newQuery(Locator.class, "id == theid");
      q.declareParameters("java.lang.Long theid");
      q.declareImports("import java.lang.Long");
      q.setUnique(true);
      return (Locator) q.execute(id);
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
      profiling("getLocatorById", before);
    }
  }

  public static @Nullable URI getURIById(Database db, Long id) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query<URI> q = null;
    try {
      q = db.getPersistenceManager().newQuery(URI.class, "id == theid");
      q.declareParameters("java.lang.Long theid");
      q.declareImports("import java.lang.Long");
      q.setUnique(true);
      return (URI) q.execute(id);
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
      profiling("getURIById", before);
    }
  }

  public static @Nullable URI getUriByHostDocumentID(Database db, String host, String docid) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query<URI> q = null;
    try {
      // Excludes URIs whose path contains '/archive/'
      q = db.getPersistenceManager().newQuery(URI.class, "this.docID == thedocid && this.host.name == thehost && this.path"+lowerCase()+".indexOf('/archive/') == -1");
      q.declareParameters("java.lang.String thedocid, java.lang.String thehost");
      q.declareImports("import java.lang.String");
      q.setUnique(true);
      // The parameters are passed in the order they are declared: doc ID first, then host.
      // setUnique means more than one match raises a JDOException instead of returning a list.
      return (URI) q.executeWithArray(docid, host);
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
      // The profiling label differs from the method name.
      profiling("getUriByHostDateTime", before);
    }
  }

  public static @Nullable URI getURIBySchemeHostIDPortPathCase(Database db, String scheme, Long hostid, Integer port, String path) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query<URI> q = null;
    try {
      StringBuilder sql = new StringBuilder("SELECT URIID FROM URI U WHERE");
      sql.append(" U.Scheme = :thescheme AND");
      sql.append(" U.Port = :theport AND");
      sql.append(" U.HostID = :thehost AND");
      // binarySQL() is placed before the path parameter so the comparison can be case-sensitive.
      // This is the difference from the case-insensitive lookup below.
      sql.append(" U.Path =" + binarySQL() + " :thepath");
      Map<String, Object> params = new ConcurrentHashMap<>();
      params.put("thescheme", scheme);
      params.put("thehost", hostid);
      // The path is converted from its URI-encoded form to the stored form before comparing,
      // because the column does not hold the encoded text.
      params.put("thepath", Rules.uriEncodedPathToDBPath(path));
      params.put("theport", port);
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(URI.class);
      q.setUnique(true);
      return (URI)q.executeWithMap(params);
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
      profiling("getURIBySchemeHostIDPortPathCase", before);
    }
  }

  public static @Nullable URI getURIBySchemeHostIDPortPath(Database db, String scheme, Long hostid, Integer port, String path) throws QueryFailedException {
    long before = System.currentTimeMillis();
    String tolowercase = lowerCase();
    Query<URI> q = null;
    try {
      q = db.getPersistenceManager().newQuery(URI.class,
          "scheme == thescheme && port == theport && path" + tolowercase + " == thepath && host.id == thehost");
      q.declareParameters("java.lang.String thescheme, java.lang.Integer theport, java.lang.String thepath, java.lang.Long thehost");
      q.declareImports("import java.lang.String; import java.lang.Integer; import java.lang.Long");
      q.setUnique(true);
      // The parameter is lower-cased here, and the column may be lower-cased in the query through
      // lowerCase(), so the match ignores case. A null path is passed through unchanged rather
      // than lower-cased.
      return (URI)q.executeWithArray(scheme, port, Rules.uriEncodedPathToDBPath(path==null?null:path.toLowerCase()), hostid);
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
      }
      q = null;
      profiling("getURIBySchemeHostIDPortPath", before);
    }
  }

}
