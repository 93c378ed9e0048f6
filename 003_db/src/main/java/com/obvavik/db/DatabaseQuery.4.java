package com.obvavik.db;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.model.GroupForGroup;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberGroupDetails;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jdo.JDOException;
import javax.jdo.Query;

import org.eclipse.jdt.annotation.Nullable;

public final class DatabaseQuery {
  public static long profiling = GlobalSettings.getLong("profiling" , 5000);

  public static List<MemberForGroup> getMembersForGroupByGroupIdAlphaCol(Database db, int page, int pagesize, Long groupid,
      boolean deleted, @Nullable Collection<String> usernames, @Nullable Collection<Long> memberids) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query<MemberForGroup> q = null;
    try {
      // Build query
      String clause = "this.group.id == gid";
      if (!deleted) {
        // Memberships whose editor flags contain 'd' count as deleted; a null flags value is
        // treated as not deleted.
        clause += " && (this.editorFlags == null || this.editorFlags.indexOf('d') == -1)";
      }
      Map<String, Object> params = new HashMap<String, Object>();
      params.put("gid", groupid);
      String paramsDeclaration = "Long gid";
      // Empty or null filter collections add no condition, so they mean "no filter" rather than
      // "match nothing".
      if (usernames != null && !usernames.isEmpty()) {
        clause += " && membernames.contains(this.member.username)";
        paramsDeclaration += ", Collection membernames";
        params.put("membernames", usernames);
      }
      if (memberids != null && !memberids.isEmpty()) {
        clause += " && memberids.contains(this.member.id)";
        paramsDeclaration += ", Collection memberids";
        params.put("memberids", memberids);
      }
      // The parameter declaration must list exactly the names put into params, in the same
      // conditional branches, or execution fails.
      q = db.getPersistenceManager().newQuery(MemberForGroup.class, clause);
      q.declareParameters(paramsDeclaration);
      q.declareImports(
          "import java.lang.Long; " +
      		      "import java.util.Collection");
      q.setOrdering("this.member.surname ascending, this.member.firstName ascending");

      // Apply paging
      setPaging(q, page, pagesize);

      // Results are copied into a list before the finally block closes the query, since closeAll
      // invalidates the query's result.
      return new ArrayList<MemberForGroup>((Collection<MemberForGroup>)q.executeWithMap(params));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
        q = null;
      }
      // Runs on both success and failure, so failed queries are timed too.
      profiling("getMembersForGroupByGroupIdAlpha", before);
    }
  }

  public static @Nullable GroupForGroup getGroupForGroupByMainGroupSubGroup(Database db, Long mainGroupid, Long subGroupid) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query<GroupForGroup> q = null;
    try {
      q = db.getPersistenceManager().newQuery(GroupForGroup.class, "this.group.id == maingroupid && this.memberGroup.id == subgroupid");
      q.declareParameters(   "Long maingroupid"
                         + ", Long subgroupid");
      // Unique means at most one link per main group and subgroup; null is returned when there is
      // none.
      q.setUnique(true);
      return (GroupForGroup)q.execute(mainGroupid, subGroupid);
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
        q = null;
      }
      profiling("getGroupForGroupByMainGroupSubGroup", before);
    }
  }

  public static Collection<GroupForGroup> getGroupForGroupsBySubGroup(Database db, Long subGroupid) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query<GroupForGroup> q = null;
    try {
      q = db.getPersistenceManager().newQuery(GroupForGroup.class, "this.memberGroup.id == subgroupid");
      q.declareParameters("Long subgroupid");
      return new ArrayList<GroupForGroup>((Collection<GroupForGroup>)q.execute(subGroupid));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
        q = null;
      }
      // This reports under the same profiling name as the single-link lookup above.
      profiling("getGroupForGroupByMainGroupSubGroup", before);
    }
  }

  public static List<MemberForGroup> getMembersForGroupByGroupIdSubgroups(Database db, int pagesize, Long groupid, boolean deleted) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query<MemberForGroup> q = null;
    StringBuilder sql = new StringBuilder();
    Map<String, Object> params = new HashMap<String, Object>();
    // Surname, first name and member id are selected under aliases so the outer ORDER BY can refer
    // to them across both halves of the UNION.
    String mfg_member_join = "SELECT MFG.MemberForGroupID, M.Surname sname, M.FirstName fname, M.MemberID mid FROM MEMBER_FOR_DGROUP MFG INNER JOIN MEMBER M ON MFG.MemberID = M.MemberID";
    String gfg_join = " INNER JOIN DGROUP_FOR_DGROUP GFG ON GFG.MemberGroupID = MFG.GroupID";
    try {
      // Build query
      sql.append("SELECT * FROM (");

      // Add direct members
      sql.append("(");
      sql.append(mfg_member_join);
      sql.append(" WHERE MFG.GroupID = " + groupid);
      if (!deleted) {
        sql.append(" AND (MFG.EditorFlags IS NULL OR MFG.EditorFlags NOT LIKE '%d%')");
      }
      // UNION (not UNION ALL) removes duplicates, so a member who is both a direct member and a
      // member through a subgroup appears once, as long as the selected columns match.
      sql.append(") UNION (");

      // Add members via sub-groups
      sql.append(mfg_member_join);
      sql.append(gfg_join);
      sql.append(" WHERE GFG.GroupID = " + groupid);
      // TODO: Check if group membership is deleted
      sql.append(" AND (MFG.EditorFlags IS NULL OR MFG.EditorFlags NOT LIKE '%d%')");
      sql.append(")");

      // Order the results
      sql.append(" ORDER BY sname, fname, mid");
      String dbtype = getDatabaseType();
      // Fetches one row more than the capped page size, so a caller that gets pagesize+1 rows
      // knows more exist; e.g. a cap of 50 gives LIMIT 51.
      int pagesize1 = getMaxPageSize(pagesize) + 1;
      // MySQL takes LIMIT while other databases here take the standard FETCH FIRST ... ROWS ONLY;
      // the type string decides which syntax is appended.
      if ("mysql".equalsIgnoreCase(dbtype)) {
        sql.append(" LIMIT " + pagesize1);
      } else {
        sql.append(" FETCH FIRST " + pagesize1 + " ROWS ONLY");
      }

      // The outer SELECT * wraps the UNION so ORDER BY and the row limit apply to the combined
      // result, and the derived table needs the alias x.
      sql.append(") x");

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(MemberForGroup.class);
      return new ArrayList<MemberForGroup>((Collection<MemberForGroup>)q.executeWithMap(params));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
        q = null;
      }
      profiling("getMembersForGroupByGroupIdSubgroups", before);
    }
  }

  public static Collection<MemberForGroup> getMembersForGroupByGroupIdDeletedAlphaCol(Database db, Long groupid) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query<MemberForGroup> q = null;
    try {
      // No null check on editorFlags here, since a null value cannot contain 'd' and should not
      // match.
      q = db.getPersistenceManager().newQuery(MemberForGroup.class, "this.group.id == gid && this.editorFlags.indexOf('d') != -1");
      q.declareParameters("java.lang.Long gid");
      q.declareImports("import java.lang.Long");
      q.setOrdering("this.member.surname ascending");
      return new ArrayList<MemberForGroup>((Collection<MemberForGroup>)q.execute(groupid));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
        q = null;
      }
      profiling("getMembersForGroupByGroupIdDeletedAlpha", before);
    }
  }

  /**
   * Gets all members whose email address, first name, surname or username start with
   * the specified prefix, regardless of case. If both prefix and domain are specified,
   * then they're ANDed.
   *
   * Note: results are ordered by surname, first name, and then email address.
   *
   * @param prefix    the partial email address to search (case-insensitive), can be null if domain not null
   * @param domain    the domain part of the email address (case-insensitive), can be null if prefix not null
   * @param status    optional status to filter, can be null
   * @param oneMore   if we should set one more than the page size, to test if there are more items
   * @return the list of all members
   */
  public static List<Member> getMembersByPrefixDomain(Database db, int page, int pagesize, @Nullable String prefix, @Nullable String domain, @Nullable String status, boolean oneMore) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query<Member> q = null;
    try {
      StringBuilder clause = new StringBuilder();
      if (prefix != null) {
        clause.append("(this.email" + lowerCase() + ".startsWith(prefix)"
        + " || this.firstName" + lowerCase() + ".startsWith(prefix)"
        + " || this.surname" + lowerCase() + ".startsWith(prefix)"
        + " || this.username" + lowerCase() + ".startsWith(prefix))");
        // Conditions are joined with && only when a later one follows; with no prefix, domain or
        // status the filter is empty and all members match.
        if (domain != null || status != null)
          clause.append(" && ");
      }
      if (domain != null) {
        clause.append("(this.emailDomain" + lowerCase() + " == domain)");
        if (status != null)
          clause.append(" && ");
      }
      // Status values are checked in order against the submit preference letters: 'd' overrides
      // 'p', and 'p' overrides 'u'.
      if ("disabled".equals(status)) {
        clause.append("this.submitPref.indexOf('d') != -1");
      } else if ("set-password".equals(status)) {
        clause.append("(this.submitPref.indexOf('p') != -1 && this.submitPref.indexOf('d') == -1)");
      } else if ("unactivated".equals(status)) {
        clause.append("(this.submitPref.indexOf('u') != -1 && this.submitPref.indexOf('p') == -1 && this.submitPref.indexOf('d') == -1)");
      } else if ("activated".equals(status)) {
        clause.append("(this.submitPref == null || (this.submitPref.indexOf('u') == -1 && this.submitPref.indexOf('p') == -1 && this.submitPref.indexOf('d') == -1))");
      } else if (status != null) {
        throw new IllegalArgumentException("Status invalid");
      }
      q = db.getPersistenceManager().newQuery(Member.class, clause.toString());
      q.setOrdering("surname ascending, firstName ascending, email ascending");
      setPaging(q, page, pagesize, oneMore);
      q.declareParameters("java.lang.String prefix, java.lang.String domain");
      // Parameters are lowered here to match the lowered column expressions; both stay declared
      // even when unused and may be passed as null.
      return new ArrayList<Member>((Collection<Member>)q.execute(prefix != null? prefix.toLowerCase() : null, domain != null? domain.toLowerCase() : null));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
        q = null;
      }
      profiling("getMembersByPrefixDomain", before);
    }
  }

  /**
   * Gets all members associated with a project, whose email address, first name,
   * surname or username start with the specified prefix, regardless of case. If
   * both prefix and domain are specified, then they're ANDed
   *
   * Note: results are ordered by surname, first name, and then email address.
   *
   * @param prefix    the partial email address to search (case-insensitive), can be null if domain not null
   * @param domain    the domain part of the email address (case-insensitive), can be null if prefix not null
   * @param oneMore   if we should set one more than the page size, to test if there are more items
   * @return the list of all members
   */
  public static List<Member> getMembersByPrefixDomainProject(Database db, int page, int pagesize, @Nullable String prefix, @Nullable String domain, String projectname, boolean oneMore) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      // Groups of a project are matched by name prefix, e.g. project "acme" matches groups whose
      // names start with "acme-".
      String projectprefix = projectname + "-";
      // DISTINCT stops a member in several project groups from appearing more than once.
      StringBuilder clause = new StringBuilder("SELECT DISTINCT mfg.member FROM com.obvavik.db.model.MemberForGroup mfg");
      clause.append(" WHERE ");
      clause.append("mfg.group.name.startsWith(projectprefix)");
      if (prefix != null || domain != null)
        clause.append(" && ");
      if (prefix != null) {
        clause.append("(mfg.member.email" + lowerCase() + ".startsWith(prefix)"
            + " || mfg.member.firstName" + lowerCase() + ".startsWith(prefix)"
            + " || mfg.member.surname" + lowerCase() + ".startsWith(prefix)"
            + " || mfg.member.username" + lowerCase() + ".startsWith(prefix))");
        if (domain != null)
          clause.append(" && ");
      }
      if (domain != null) {
        // Unlike the other domain filter, the column is not lowered here, though the parameter is.
        clause.append("(mfg.member.emailDomain == domain)");
      }
      q = db.getPersistenceManager().newQuery(clause.toString());
      q.setClass(MemberForGroup.class);
      q.setOrdering("mfg.member.surname ascending, mfg.member.firstName ascending, mfg.member.email ascending");
      setPaging(q, page, pagesize, oneMore);
      q.declareParameters("java.lang.String prefix, java.lang.String domain, java.lang.String projectprefix");
      return new ArrayList<Member>((Collection<Member>) q.execute(prefix != null ? prefix.toLowerCase() : null, domain != null ? domain.toLowerCase() : null, projectprefix));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
        q = null;
      }
      profiling("getMembersByPrefixDomainProject", before);
    }
  }

  public static Collection<Member> getMembersByGroupId(Database db, Long groupid) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query<Member> q = null;
    StringBuilder sql = new StringBuilder();
    String mfg_member_join = "SELECT M.MemberID memberid FROM MEMBER_FOR_DGROUP MFG INNER JOIN MEMBER M ON MFG.MemberID = M.MemberID";
    String gfg_join = " INNER JOIN DGROUP_FOR_DGROUP GFG ON GFG.MemberGroupID = MFG.GroupID";
    try {
      // Build query
      sql.append("SELECT * FROM (");

      // Add direct members
      sql.append("(");
      sql.append(mfg_member_join);
      sql.append(" WHERE MFG.GroupID = " + groupid);
      sql.append(" AND (MFG.EditorFlags IS NULL OR MFG.EditorFlags NOT LIKE '%d%')");
      sql.append(") UNION (");

      // Add members via sub-groups
      sql.append(mfg_member_join);
      sql.append(gfg_join);
      sql.append(" WHERE GFG.GroupID = " + groupid);
      // TODO: Check if group membership is deleted
      sql.append(" AND (MFG.EditorFlags IS NULL OR MFG.EditorFlags NOT LIKE '%d%')");
      sql.append(")");

      sql.append(") x");

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(Member.class);
      return new ArrayList<Member>((Collection<Member>)q.execute());
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
        q = null;
      }
      profiling("getMembersByGroupId", before);
    }
  }

  public static Collection<Member> getMembersByGroupIdNoSubgroups(Database db, Long groupid) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      StringBuilder clause = new StringBuilder("SELECT DISTINCT mfg.member FROM com.obvavik.db.model.MemberForGroup mfg");
      clause.append(" WHERE ");
      // The group id is concatenated into the query text, not bound as a parameter.
      clause.append("mfg.group.id == " + groupid + " && ");
      clause.append("(mfg.editorFlags == null || mfg.editorFlags.indexOf('d') == -1)");
      q = db.getPersistenceManager().newQuery(clause.toString());
      q.setClass(MemberForGroup.class);
      return new ArrayList<Member>((Collection<Member>) q.execute());
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
        q = null;
      }
      profiling("getMembersByGroupIdNoSubgroups", before);
    }
  }

  public static Collection<Member> getMembersByGroupIdNotification(Database db, Long groupid, String notify) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query<Member> q = null;
    StringBuilder sql = new StringBuilder();
    Map<String, Object> params = new HashMap<String, Object>();
    String mfg_member_join = "SELECT DISTINCT M.MemberID memberid FROM MEMBER_FOR_DGROUP MFG INNER JOIN MEMBER M ON MFG.MemberID = M.MemberID";
    String gfg_join = " INNER JOIN DGROUP_FOR_DGROUP GFG ON GFG.MemberGroupID = MFG.GroupID"
              + " LEFT OUTER JOIN MEMBER_FOR_DGROUP MFG2 ON MFG2.MemberID = M.MemberID AND MFG2.GroupID = " + groupid;
    try {
      // Build query
      sql.append("SELECT * FROM (");

      // Add direct members
      sql.append("(");
      sql.append(mfg_member_join);
      sql.append(" WHERE MFG.GroupID = " + groupid);
      sql.append(" AND (MFG.EditorFlags IS NULL OR MFG.EditorFlags NOT LIKE '%d%')");
      // Only this value is bound as a named parameter; the group id is concatenated into the SQL
      // text as a number.
      sql.append(" AND MFG.Notification = :notify");
      sql.append(") UNION (");

      // Add members via sub-groups
      sql.append(mfg_member_join);
      sql.append(gfg_join);
      sql.append(" WHERE GFG.GroupID = " + groupid);
      // TODO: Check if group membership is deleted
      sql.append(" AND (MFG.EditorFlags IS NULL OR MFG.EditorFlags NOT LIKE '%d%')");
      // Subgroup links with no notification of their own defer to the member's notification in the
      // subgroup.
      sql.append(" AND GFG.Notification IS NULL AND MFG.Notification = :notify");
      // MFG2 is the member's own row in the main group; a subgroup row only counts when there is
      // no such row or it is flagged deleted, so a direct membership's notification setting wins.
      sql.append(" AND (MFG2.MemberID IS NULL OR MFG2.EditorFlags LIKE '%d%')"); // If member in both main group and sub group, use notification from main group
      sql.append(") UNION (");

      // Add members via sub-groups
      sql.append(mfg_member_join);
      sql.append(gfg_join);
      sql.append(" WHERE GFG.GroupID = " + groupid);
      // TODO: Check if group membership is deleted
      sql.append(" AND (MFG.EditorFlags IS NULL OR MFG.EditorFlags NOT LIKE '%d%')");
      // A subgroup link with its own notification overrides the member's setting, so the link's
      // value is matched against the parameter instead.
      sql.append(" AND GFG.Notification = " + lowerCaseSQL(":notify"));
      sql.append(" AND (MFG2.MemberID IS NULL OR MFG2.EditorFlags LIKE '%d%')"); // If member in both main group and sub group, use notification from main group
      sql.append(")");

      sql.append(") x");

      params.put("notify", notify);
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(Member.class);
      return new ArrayList<Member>((Collection<Member>)q.executeWithMap(params));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
        q = null;
      }
      profiling("getMembersByGroupIdNotification", before);
    }
  }

  public static Collection<Member> getMembersByGroupIdApprover(Database db, Long groupid) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query<Member> q = null;
    StringBuilder sql = new StringBuilder();
    String mfg_member_join = "SELECT M.MemberID memberid FROM MEMBER_FOR_DGROUP MFG INNER JOIN MEMBER M ON MFG.MemberID = M.MemberID";
    String gfg_join = " INNER JOIN DGROUP_FOR_DGROUP GFG ON GFG.MemberGroupID = MFG.GroupID";
    try {
      // Build query
      sql.append("SELECT * FROM (");

      // Add direct members
      sql.append("(");
      sql.append(mfg_member_join);
      sql.append(" WHERE MFG.GroupID = " + groupid);
      // Unlike the other queries, NULL EditorFlags never match here, because LIKE '%a%' is false
      // for NULL.
      sql.append(" AND MFG.EditorFlags LIKE '%a%' AND MFG.EditorFlags NOT LIKE '%d%'");
      sql.append(") UNION (");

      // Add members via sub-groups "without explicit roles"
      sql.append(mfg_member_join);
      sql.append(gfg_join);
      sql.append(" WHERE GFG.GroupID = " + groupid);
      // TODO: Check if group membership is deleted
      sql.append(" AND MFG.EditorFlags LIKE '%a%' AND MFG.EditorFlags NOT LIKE '%d%'");
      // Members of a subgroup linked with no role flags are approvers only when their own subgroup
      // membership carries 'a'.
      sql.append(" AND GFG.RoleFlags IS NULL");
      sql.append(") UNION (");

      // Add members via sub-groups "with capability to oversee this group"
      sql.append(mfg_member_join);
      sql.append(gfg_join);
      sql.append(" WHERE GFG.GroupID = " + groupid);
      // TODO: Check if group membership is deleted
      sql.append(" AND (MFG.EditorFlags IS NULL OR MFG.EditorFlags NOT LIKE '%d%')");
      // A subgroup linked with the 'a' role makes all its non-deleted members approvers, whatever
      // their own flags.
      sql.append(" AND GFG.RoleFlags LIKE '%a%'");
      sql.append(")");

      sql.append(") x");

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(Member.class);
      return new ArrayList<Member>((Collection<Member>)q.execute());
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
        q = null;
      }
      profiling("getMembersByGroupIdApprover", before);
    }
  }

  /**
   * Returns the member group details of the first membership of the member
   * in a group with the given owner and details form.
   */
  public static @Nullable MemberGroupDetails getMemberGroupDetailsByMemberIdOwnerForm(Database db, Long memid, String owner, String form) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery(MemberForGroup.class,
            "this.group.owner == theowner && this.group.detailsForm == theform && member.id == mid && this.memberGroupDetails != null");
      q.declareParameters("java.lang.String theowner, java.lang.String theform, java.lang.Long mid");
      q.declareImports("import java.lang.Long; import java.lang.String");
      q.setResult("this.memberGroupDetails");
      // Range 0..1 with ascending id ordering picks the earliest matching membership, so setUnique
      // never sees more than one row.
      q.setRange(0, 1);
      q.setOrdering("this.id ascending");
      q.setUnique(true);
      return (MemberGroupDetails)q.execute(owner, form, memid);
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
        q = null;
      }
      profiling("getMemberGroupDetailsByMemberIdOwnerForm", before);
    }
  }

  public static Collection<Member> getMembersByUsernameEmailNameList(Database db, int page, int pagesize, @Nullable String username, @Nullable String email, @Nullable String firstname, @Nullable String surname) throws QueryFailedException {
    long before = System.currentTimeMillis();

    // With no criteria at all an empty list is returned rather than every member.
    if (Strings.isEmpty(username) && Strings.isEmpty(email) && Strings.isEmpty(firstname) && Strings.isEmpty(surname))
      return Collections.emptyList();

    // Build query
    String queryString = "";
    // Each given field is matched exactly but case-insensitively, and fields are ANDed together.
    String tolowercase = lowerCase();
    if (!Strings.isEmpty(username)) {
      queryString = "this.username" + tolowercase + ".equals(theusername)";
      username = username.toLowerCase();
    }
    if (!Strings.isEmpty(email)) {
      if (queryString.length() != 0)
        queryString += " && ";
      queryString += "this.email" + tolowercase + ".equals(theemail)";
      email = email.toLowerCase();
    }
    if (!Strings.isEmpty(firstname)) {
      if (queryString.length() != 0)
        queryString += " && ";
      queryString += "this.firstName" + tolowercase + ".equals(thefirstname)";
      firstname = firstname.toLowerCase();
    }
    if (!Strings.isEmpty(surname)) {
      if (queryString.length() != 0)
        queryString += " && ";
      queryString += "this.surname" + tolowercase + ".equals(thesurname)";
      surname = surname.toLowerCase();
    }

    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery(Member.class, queryString);
      q.declareImports("import java.lang.String");
      q.declareParameters("java.lang.String theusername, java.lang.String theemail, java.lang.String thefirstname, java.lang.String thesurname");
      setPaging(q, page, pagesize);
      // All four parameters are always passed in declaration order, including the null or empty
      // ones whose conditions were left out.
      return new ArrayList<Member>((Collection<Member>)q.executeWithArray(username, email, firstname, surname));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll();
        q = null;
      }
      profiling("getMembersByUsernameEmailNameList", before);
    }
  }

}
