package com.obvavik.db;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.HostAlias;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberForGroupStatus;
import com.obvavik.db.model.Role;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jdo.JDOException;
import javax.jdo.Query;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A class containing valuable queries for simple and complex data retrieval.
 *
 */
public final class DatabaseQuery {

  /**
   * Profiling threshold in milliseconds (global setting "profiling").
   */
  public static long profiling = GlobalSettings.getLong("profiling", 5000L);

  /**
   * Returns the GroupURIs matching the given scheme, host and port whose path is an
   * ancestor of the given path (optionally including the path itself) or, when
   * descendants are requested, a descendant of the given path.
   *
   * @param db        the database object to process the request
   * @param scheme    the scheme of the request
   * @param host      the host of the request
   * @param port      the port of the request
   * @param path      the path of the request
   * @param descendants Whether descendants are included or not
   * @param includeSelf Whether to include the current node
   *
   * @return a Collection with the matching GroupURI, empty if the path has no ancestor to look up
   *
   * @throws QueryFailedException If the query failed
   */
  public static Collection<GroupURI> getGroupURIsBySchemeHostPortSuperSubpathCol(Database db, String scheme, String host, Integer port, String path, boolean descendants, boolean includeSelf)
      throws QueryFailedException {
    long start = System.currentTimeMillis();
    Query<GroupURI> q = null;
    try {
      Map<String, Object> pmap = new HashMap<>();
      String sql = "SELECT GURI.GroupURIID AS GroupURIID FROM DGROUPURI GURI INNER JOIN HOST H ON GURI.HostID = H.HostID WHERE H.Name = :thehost AND GURI.Port = :theport AND GURI.Scheme = :thescheme AND ";
      pmap.put("thescheme", scheme);
      pmap.put("theport", port);
      pmap.put("thehost", host);

      String cpa = path.replaceFirst("/\\*?$", "").toLowerCase();

      if (!descendants) {
        List<String> tests = new ArrayList<>();
        // When the path itself is excluded, the walk starts at the parent: "/docs/a/b" starts from
        // "/docs/a".
        String subpath = includeSelf ? cpa : cpa.replaceFirst("/[^/]+$", "");
        // we continue while there are at least two '/'
        while (subpath.indexOf('/', 1) != -1) {
          // Each ancestor gets its own parameter named after its length. Ancestors of one path
          // always have distinct lengths, so names never collide. For "/docs/a/b" the parameters
          // are p9, p7 and p5.
          tests.add(lowerCaseSQL("GURI.path") + " = :p" + subpath.length());
          pmap.put("p" + subpath.length(), subpath + "/*");
          // The loop stops once one '/' remains, so a top-level segment like "/docs" is never
          // tested on its own and the root "/" never is.
          subpath = subpath.replaceFirst("/[^/]+$", "");
        }
        // Avoid unnecessary database call
        if (tests.isEmpty()) return Collections.emptyList();
        // The OR list is wrapped in parentheses so it binds as a single condition after the host,
        // port and scheme tests.
        sql += "("+String.join(" OR ", tests) +")";

      } else {
        if (includeSelf) {
          sql += lowerCaseSQL("GURI.path") + " like :thepath";
          pmap.put("thepath", cpa + "/%");
        } else {
          sql += "(" + lowerCaseSQL("GURI.path") + " like :thepath AND " + lowerCaseSQL("GURI.path") + " != :thepath2)";
          pmap.put("thepath", cpa + "/%");
          pmap.put("thepath2", cpa + "/*");
        }
      }

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql);
      q.setClass(GroupURI.class);
      // Copied into a new list so the result is still usable after closeAll in the finally block.
      return new ArrayList<>((Collection<GroupURI>)q.executeWithMap(pmap));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      // closeAll runs on success and failure alike, releasing query resources. The timing is
      // always logged even when the query throws.
      if (q != null) q.closeAll();
      profiling("getGroupURIsBySchemeHostPortSuperSubpathCol", start);
    }
  }

  /**
   * Returns the GroupURI that match the given informations or that belong to a particular group.
   *
   * @param db        the database object to process the request
   * @param scheme    the scheme of the request
   * @param host      the host of the request
   * @param port      the port of the request
   * @param subpath   the subpath of the request
   * @param groupid   the id of the group
   *
   * @return a List<GroupURI> with the GroupURI under the given path or attached to the given group
   */
  public static List<GroupURI> getGroupURIsBySchemeHostPortSubpathGroup(Database db, String scheme, String host, Integer port, String subpath, Long groupid)
      throws QueryFailedException {
    long start = System.currentTimeMillis();
    Query<GroupURI> q = null;
    try {
      // the path is compared in lower case
      q = db.getPersistenceManager().
          newQuery("javax.jdo.query.SQL",
              "SELECT DISTINCT GURI.GroupURIID AS GroupURIID FROM DGROUPURI GURI INNER JOIN DGROUPURI_FOR_DGROUP GURIFG "+
              "ON GURI.GroupURIID = GURIFG.GroupURIID INNER JOIN HOST H ON GURI.HostID = H.HostID "+
              "WHERE (H.Name = :thehost AND GURI.Port = :theport AND GURI.Scheme = :thescheme AND "+lowerCaseSQL("GURI.path")+" like :thepath) "+
              " OR GURIFG.GroupID = :thegroupid");

      // A trailing "/" is added only when missing, so "/a" and "/a/" both give the pattern "/a/%".
      String path = !subpath.endsWith("/")? subpath+"/%" : subpath + "%";
      Map<String, Object> pmap = new HashMap();
      pmap.put("thescheme", scheme);
      pmap.put("theport", port);
      pmap.put("thepath", path.toLowerCase());
      pmap.put("thehost", host);
      pmap.put("thegroupid", groupid);

      q.setClass(GroupURI.class);
      return new ArrayList<>((Collection<GroupURI>)q.executeWithMap(pmap));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getGroupURIsBySchemeHostPortSubpathGroup", start);
    }
  }

  /**
   * Returns the host with the given name
   *
   * @param db         the database object to process the request
   * @param name       the name of the host to search
   *
   * @return the host matching the given name or <code>null</code> if not found.
   */
  public static @Nullable Host getHostByName(Database db, String name)
      throws QueryFailedException {
    long start = System.currentTimeMillis();
    Query<Host> q = null;
    try {
      q = db.getPersistenceManager().newQuery(Host.class, "name == thename");
      q.declareImports("import java.lang.String");
      q.declareParameters("java.lang.String thename");
      Collection<Host> hosts = (Collection<Host>) q.execute(name);
      // The query is not marked unique, so when several hosts share a name the first one returned
      // is used.
      if (hosts == null || hosts.isEmpty()) return null;
      return hosts.iterator().next();
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getHostByName", start);
    }
  }

  /**
   * Returns the host with the given id.
   *
   * @param db         the database object to process the request
   * @param id         the id of the host to search
   *
   * @return the host with the given id or <code>null</code> if not found.
   */
  public static @Nullable Host getHostById(Database db, long id)
      throws QueryFailedException {
    long start = System.currentTimeMillis();
    Query<Host> q = null;
    try {
      q = db.getPersistenceManager().newQuery(Host.class, "id == theid");
      q.declareImports("import java.lang.Long");
      q.declareParameters("java.lang.Long theid");
      // The primitive id is boxed to Long to match the declared parameter type.
      Collection<Host> hosts = (Collection<Host>) q.execute(id);
      if (hosts == null || hosts.isEmpty()) return null;
      return hosts.iterator().next();
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getHostById", start);
    }
  }

  /**
   * Returns the host alias with the given name
   *
   * @param db         the database object to process the request
   * @param name       the name of the host alias to search
   *
   * @return the host alias matching the given name or <code>null</code> if not found.
   */
  public static @Nullable HostAlias getHostAliasByName(Database db, String name)
      throws QueryFailedException {
    long start = System.currentTimeMillis();
    Query<HostAlias> q = null;
    try {
      q = db.getPersistenceManager().newQuery(HostAlias.class, "name == thename");
      q.declareImports("import java.lang.String");
      q.declareParameters("java.lang.String thename");
      // With setUnique, execute returns a single object or null, and JDO throws if more than one
      // row matches.
      q.setUnique(true);
      return (HostAlias) q.execute(name);
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getHostAliasByName", start);
    }
  }

  /**
   * Returns the user with the given email.
   *
   * @param db        the database object to process the request
   * @param email     the email of the user
   *
   * @return the user matching the requested email
   */
  public static @Nullable Member getMemberByEmail(Database db, String email)
      throws QueryFailedException {
    long start = System.currentTimeMillis();
    Query<Member> q = null;
    try {
      q = db.getPersistenceManager().newQuery(Member.class, "email"+lowerCase()+" == theemail");
      q.declareImports("import java.lang.String");
      q.declareParameters("java.lang.String theemail");
      q.setUnique(true);
      // Both sides are compared in lowercase, so email lookup ignores case.
      return (Member) q.execute(email.toLowerCase());
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getMemberByEmail", start);
    }
  }

  /**
   * Returns the user with the given id.
   *
   * @param db        the database object to process the request
   * @param id   the id of member
   *
   * @return the user matching the requested id
   */
  public static @Nullable Member getMemberById(Database db, Long id)
      throws QueryFailedException {
    long start = System.currentTimeMillis();
    Query<Member> q = null;
    try {
      q = db.getPersistenceManager().newQuery(Member.class, "id == theid");
      q.declareImports("import java.lang.Long");
      q.declareParameters("java.lang.Long theid");
      q.setUnique(true);
      return (Member) q.execute(id);
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getMemberById", start);
    }
  }

  /**
   * Returns the user with the given username.
   *
   * @param db        the database object to process the request
   * @param username  the username of the user
   *
   * @return the user matching the requested username or <code>null</code> if not found
   */
  public static @Nullable Member getMemberByUsername(Database db, @Nullable String username)
      throws QueryFailedException {

    // A null username returns null before any query runs or any timing is recorded.
    if (username == null) return null;

    long start = System.currentTimeMillis();
    Query<Member> q = null;
    try {
      q = db.getPersistenceManager().newQuery(Member.class, "username"+lowerCase()+" == theusername");
      q.declareImports("import java.lang.String");
      q.declareParameters("java.lang.String theusername");
      q.setUnique(true);
      // Lowercased to match the lowercased column, making username lookup case-insensitive.
      return (Member) q.execute(username.toLowerCase());
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getMemberByUsername", start);
    }
  }

  /**
   * Returns the MemberForGroup information object containing the group and user
   * information.
   *
   * @param db         the database object to process the request
   * @param gid        the id of a group
   * @param mid        the id of a user
   *
   * @return the MemberForGroup information object containing the group and user information
   */
  public static @Nullable MemberForGroup getMemberForGroupByGroupIdMemberId(Database db, Long gid, Long mid)
      throws QueryFailedException {
    long start = System.currentTimeMillis();
    Query<MemberForGroup> q = null;
    try {
      String s = "(this.member.id == mid && this.group.id == gid)";
      q = db.getPersistenceManager().newQuery(MemberForGroup.class, s);
      // Parameters are bound in declared order: gid first, then mid, matching execute(gid, mid).
      q.declareParameters("Long gid, Long mid");
      q.setUnique(true);
      return (MemberForGroup) q.execute(gid, mid);
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getMemberForGroupByGroupIdMemberId", start);
    }
  }

  /**
   * Returns the Collection containing all the members of group.
   *
   * @param db the database object to process the request
   * @param gid the id of the group to lookup.
   *
   * @return the MemberForGroup objects of the group
   */
  public static Collection<MemberForGroup> getMemberForGroupsByGroupId(Database db, Long gid)
      throws QueryFailedException {
    long start = System.currentTimeMillis();
    Query<MemberForGroup> q = null;
    StringBuilder sql = new StringBuilder();
    try {
      sql.append("SELECT DISTINCT MFG.MemberForGroupID AS MemberForGroupID FROM MEMBER_FOR_DGROUP MFG");
      // The id is concatenated into the SQL rather than bound. Being a Long, it yields only digits
      // or the text "null", and null matches no row.
      sql.append("  WHERE MFG.GroupID = ").append(gid);
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(MemberForGroup.class);
      return new ArrayList<MemberForGroup>((Collection<MemberForGroup>)q.execute());
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getMemberForGroupsByGroupId", start);
    }
  }

  /**
   * Returns the Collection containing the memberships of the given user in the given group
   * and, optionally, in its subgroups.
   *
   * @param db the database object to process the request
   * @param gid the id of the group to search in
   * @param mid the id of the member to lookup.
   * @param subgroups whether to include the memberships in subgroups
   *
   * @return the MemberForGroup objects matching the member and group
   */
  public static Collection<MemberForGroup> getMemberForGroupsByGroupIdMemberId(Database db, Long gid, Long mid, boolean subgroups)
      throws QueryFailedException {
    long start = System.currentTimeMillis();
    Query<MemberForGroup> q = null;
    StringBuilder sql = new StringBuilder();
    try {
      sql.append("SELECT DISTINCT MFG.MemberForGroupID AS MemberForGroupID FROM MEMBER_FOR_DGROUP MFG");
      if (subgroups) {
        // The outer join keeps rows with no parent group, so direct memberships still match when
        // subgroups are requested.
        sql.append(" LEFT OUTER JOIN DGROUP_FOR_DGROUP GFG ON MFG.GroupID = GFG.MemberGroupID");
      }
      // The parentheses keep the member test applied to both the direct and the subgroup
      // alternatives.
      sql.append("  WHERE MFG.MemberID = "+mid+" AND (MFG.GroupID = "+gid);
      if (subgroups) {
        sql.append(" OR GFG.GroupID = "+gid);
      }
      sql.append(")");
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(MemberForGroup.class);
      return new ArrayList<MemberForGroup>((Collection<MemberForGroup>)q.execute());
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getMemberForGroupsByGroupIdMemberId", start);
    }
  }

  /**
   * Add the queries to search by prefix or details
   */
  private static void sqlMemberDetails(String prefix, String login,
      String fname, String sname, String email,
      StringBuilder sql, Map<String, Object> params) {
    if (login != null) {
      // Each non-null criterion adds an AND test. Every value is lowercased against a lowercased
      // column, so matching ignores case.
      sql.append(" AND " + lowerCaseSQL("M.Username") + " = :theusername");
      params.put("theusername", login.toLowerCase());
    }
    if (fname != null) {
      sql.append(" AND " + lowerCaseSQL("M.FirstName") + " = :thefirstname");
      params.put("thefirstname", fname.toLowerCase());
    }
    if (sname != null) {
      sql.append(" AND " + lowerCaseSQL("M.Surname") + " = :thesurname");
      params.put("thesurname", sname.toLowerCase());
    }
    if (email != null) {
      sql.append(" AND " + lowerCaseSQL("M.Email") + " = :theemail");
      params.put("theemail", email.toLowerCase());
    }
    // Search by prefix
    if (!Strings.isEmpty(prefix)) {
      // One prefix is matched against username, first name, surname and email together; any one
      // match is enough.
      sql.append(" AND (" + lowerCaseSQL("M.Username") + " LIKE :prefix OR " +
                            lowerCaseSQL("M.FirstName") + " LIKE :prefix OR " +
                            lowerCaseSQL("M.Surname") + " LIKE :prefix OR " +
                            lowerCaseSQL("M.Email") + " LIKE :prefix)");
      // LIKE wildcards in the user prefix are escaped before "%" is appended, so "a_b" matches
      // literally and only as a prefix.
      params.put("prefix", escapeForLike(prefix.toLowerCase()) + "%");
    }
  }

  /**
   * Add the queries to specify status or optional fields
   */
  private static void sqlMemberGroupDetails(List<MemberForGroupStatus> status, @Nullable Map<String, String> fields,
    StringBuilder sql, Map<String, Object> params) {
    // Add the status
    if (!status.isEmpty()) {
      // Statuses are ORed inside one parenthesised group, so several statuses widen the result
      // rather than narrow it.
      sql.append(" AND (");
      for (int i = 0; i < status.size(); i++) {
        MemberForGroupStatus s = status.get(i);
        if (i != 0) sql.append(" OR ");
        // Statuses are read from single-letter EditorFlags. NORMAL is any row without 'd',
        // including a null flag string. DISABLED requires 'd' with none of 'n', 's' or 'm'.
        if (s == MemberForGroupStatus.NORMAL)
          sql.append("(MFG.EditorFlags IS NULL OR MFG.EditorFlags NOT LIKE '%d%')");
        else if (s == MemberForGroupStatus.DISABLED)
          sql.append("(MFG.EditorFlags LIKE '%d%' AND MFG.EditorFlags NOT LIKE '%n%' AND MFG.EditorFlags NOT LIKE '%s%' AND MFG.EditorFlags NOT LIKE '%m%')");
        else if (s == MemberForGroupStatus.INVITED)
          sql.append("MFG.EditorFlags LIKE '%n%'");
        else if (s == MemberForGroupStatus.SELF_INVITED)
          sql.append("MFG.EditorFlags LIKE '%s%'");
        else if (s == MemberForGroupStatus.MODERATED)
          sql.append("MFG.EditorFlags LIKE '%m%'");
      }
      sql.append(")");
    }
    // Add the details
    if (fields != null && !fields.isEmpty()) {
      // Only keys "field1" to "field15" are read; any other key in the map is ignored.
      for (int i = 1; i <= 15; i++) {
        String value = fields.get("field"+i);
        if (value != null) {
          // An empty value selects rows where the field is NULL instead of matching an empty
          // string.
          if (value.isEmpty()) {
            sql.append(" AND D.Field"+i+" IS NULL");
          } else {
            sql.append(" AND D.Field"+i+" = :thefield"+i);
            params.put("thefield"+i, value);
          }
        }
      }
    }
  }

  /**
   * Search for the given criterias
   */
  public static List<MemberForGroup> getMemberForGroupByGroupIDDetailsSubgroups(
      Database db, Long groupid, String prefix, String login, String fname, String sname, String email,
      Role role, List<MemberForGroupStatus> status, Map<String, String> fields, boolean subgroups,
      int page, int pagesize)
      throws QueryFailedException {
    long start = System.currentTimeMillis();
    Query<MemberForGroup> q = null;
    StringBuilder sql = new StringBuilder();
    Map<String, Object> params = new HashMap<String, Object>();
    try {
      // The union is wrapped in a derived table so ORDER BY and paging apply to the combined
      // direct and subgroup rows.
      sql.append("SELECT * FROM (");
      sqlMemberForGroupByGroupIDDetailsSubgroups(
          groupid, prefix, login, fname, sname, email, role, status, fields, subgroups, sql, params);

      // Ordering ends on mid so members with the same name keep a stable order across pages.
      sql.append(" ORDER BY sname, fname, mid");
      setPaging(sql, page, pagesize, true);
      sql.append(") x");

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(MemberForGroup.class);
      return new ArrayList<>((Collection<MemberForGroup>)q.executeWithMap(params));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getMemberForGroupByGroupIDDetailsSubgroups", start);
    }
  }

  /**
   * Search for the given criterias
   */
  public static int getMemberForGroupByGroupIDDetailsSubgroupsCount(
      Database db, Long groupid, String prefix, String login, String fname, String sname, String email,
      Role role, List<MemberForGroupStatus> status, Map<String, String> fields, boolean subgroups)
      throws QueryFailedException {
    long start = System.currentTimeMillis();
    Query q = null;
    StringBuilder sql = new StringBuilder();
    Map<String, Object> params = new HashMap<String, Object>();
    try {
      // Counts distinct members, because a member can appear both directly and through a subgroup.
      // This total can therefore be lower than the row count of the paged query.
      sql.append("SELECT COUNT(DISTINCT mid) FROM (");
      sqlMemberForGroupByGroupIDDetailsSubgroups(
          groupid, prefix, login, fname, sname, email, role, status, fields, subgroups, sql, params);
      sql.append(") x");

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      Collection results = (Collection)q.executeWithMap(params);
      // COUNT always returns exactly one row. The value arrives as a Long and is narrowed to int.
      return ((Long)results.toArray()[0]).intValue();
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getMemberForGroupByGroupIDDetailsSubgroupsCount", start);
    }
  }

  /**
   * Search for the given criterias
   */
  public static void sqlMemberForGroupByGroupIDDetailsSubgroups(
      Long groupid, String prefix, String login, String fname, String sname, String email,
      Role role, List<MemberForGroupStatus> status, Map<String, String> fields, boolean subgroups,
      StringBuilder sql, Map<String, Object> params) {

    // Columns are aliased sname, fname and mid so the outer query can sort and count on them by
    // name.
    String mfg_member_join = "SELECT MFG.MemberForGroupID, M.Surname sname, M.FirstName fname, M.MemberID mid FROM MEMBER_FOR_DGROUP MFG INNER JOIN MEMBER M ON MFG.MemberID = M.MemberID";
    String mgd_join = " LEFT OUTER JOIN MEMBER_GROUP_DETAILS D ON D.MemberGroupDetailsID = MFG.MemberGroupDetailsID";
    String gfg_join = " INNER JOIN DGROUP_FOR_DGROUP GFG ON GFG.MemberGroupID = MFG.GroupID";

    // Direct members of the group
    sql.append("(");
    sql.append(mfg_member_join);
    // The details table is joined only when field filters are given, because sqlMemberGroupDetails
    // refers to alias D only in that case.
    if (fields != null && !fields.isEmpty())
      sql.append(mgd_join);
    // The opening parenthesis starts the direct-member branch. Every path below appends the
    // matching ")".
    sql.append(" WHERE MFG.GroupID = "+groupid);
    sqlMemberDetails(prefix, login, fname, sname, email, sql, params);
    sqlMemberGroupDetails(status, fields, sql, params);
    // A role pins every attribute exactly: the editor bit, the moderator and each of the g, e and
    // a flags must all match. Unset flags are required to be absent.
    if (role != null) {
      // MemberForGroup status
      if (role.isEditor())
        sql.append(" AND MFG.Editor = '1'");
      else
        sql.append(" AND MFG.Editor = '0'");
      if (role.isModerator())
        sql.append(" AND MFG.ModeratorID IS NOT NULL");
      else
        sql.append(" AND MFG.ModeratorID IS NULL");
      // Editor flags
      if (role.hasFlag('g'))
        sql.append(" AND MFG.EditorFlags LIKE '%g%'");
      else
        sql.append(" AND (MFG.EditorFlags IS NULL OR MFG.EditorFlags NOT LIKE '%g%')");
      if (role.hasFlag('e'))
        sql.append(" AND MFG.EditorFlags LIKE '%e%'");
      else
        sql.append(" AND (MFG.EditorFlags IS NULL OR MFG.EditorFlags NOT LIKE '%e%')");
      if (role.hasFlag('a'))
        sql.append(" AND MFG.EditorFlags LIKE '%a%'");
      else
        sql.append(" AND (MFG.EditorFlags IS NULL OR MFG.EditorFlags NOT LIKE '%a%')");
    }
    // Subgroup members are added only when NORMAL status is wanted, or when no status filter is
    // given. They are always filtered as NORMAL.
    if (subgroups && (status.isEmpty() || status.contains(MemberForGroupStatus.NORMAL))) {
      // Union with the subgroup members
      sql.append(") UNION (");
      // Subgroup members (if status normal is accepted)
      sql.append(mfg_member_join);
      sql.append(gfg_join);
      sql.append(" WHERE GFG.GroupID = "+groupid);
      sqlMemberDetails(prefix, login, fname, sname, email, sql, params);
      // Field filters are not applied to subgroup members: null is passed, and the details table
      // is not joined in this branch.
      sqlMemberGroupDetails(Collections.singletonList(MemberForGroupStatus.NORMAL), null, sql, params);
      sql.append(")");
    } else {
      sql.append(")");
    }
  }

  /**
   * Returns the MemberForGroup information object containing the group and user
   * information.
   *
   * @param db        the database object to process the request
   * @param mid   the id of the MemberForGroup
   *
   * @return the MemberForGroup information object containing the group and user information
   */
  public static @Nullable MemberForGroup getMemberForGroupById(Database db, Long mid)
      throws QueryFailedException {
    long start = System.currentTimeMillis();
    Query<MemberForGroup> q = null;
    try {
      q = db.getPersistenceManager().newQuery(MemberForGroup.class, "id == theid");
      // The declaration order of parameters and imports does not matter to JDO here.
      q.declareParameters("java.lang.Long theid");
      q.declareImports("import java.lang.Long");
      q.setUnique(true);
      return (MemberForGroup) q.execute(mid);
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getMemberForGroupById", start);
    }
  }

  /**
   * Returns the Iterator containing the members of group for the given page.
   *
   * @param gid         the id of the group to search in
   *
   * @return the Iterator containing the members for a given group
   */
  public static Iterator<MemberForGroup> getMembersForGroupByGroupIdAlpha(Database db, int page, int pagesize, Long gid) throws QueryFailedException {
    // Iterates over the same list the Col variant returns, so that whole page is loaded first.
    return getMembersForGroupByGroupIdAlphaCol(db, page, pagesize, gid).iterator();
  }

  /**
   * Returns the list containing the members of group for the given page.
   *
   * @param gid         the id of the group to search in
   *
   * @return the list containing the members for a given group
   */
  public static List<MemberForGroup> getMembersForGroupByGroupIdAlphaCol(Database db, int page, int pagesize, Long gid) throws QueryFailedException {
    // Delegates with false and two nulls, the defaults of the fuller overload.
    return getMembersForGroupByGroupIdAlphaCol(db, page, pagesize, gid, false, null, null);
  }

}
