package com.obvavik.db;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForXLink;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.GroupURIForGroup;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jdo.JDOException;
import javax.jdo.Query;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lookup query methods for the database.
 */
public final class DatabaseQuery {

  /**
   * Logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseQuery.class);

  /**
   * Profiling threshold, read from the global settings.
   */
  public static long profiling = GlobalSettings.getLong("profiling", 5000);

  // /////////////////////////////////////////////////////////////////////////////

  /**
   * Get the locators for the publication XLink.
   */
  public static Collection<Locator> getLocatorsForPublication(Database db, XLink xlink) throws QueryFailedException  {
    long before = System.currentTimeMillis();
    Query<Locator> q = null;
    try {
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT L.LocatorID as LocatorID, Fragment, Accepted, Behavior, URIID");
      sql.append(" FROM PUBLICATION_FOR_LOCATOR PFL, LOCATOR L");
      sql.append(" where L.LocatorID = PFL.LocatorID");
      // The id is concatenated into the SQL text rather than bound as a parameter; it is a numeric
      // id, so the statement text changes per XLink.
      sql.append(" and PFL.XLinkID=" + xlink.getId());
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(Locator.class);
      // The copy is taken inside the try so that iteration happens before closeAll in the finally
      // block.
      return new ArrayList<Locator>((Collection<Locator>) q.execute());
    } catch (JDOException ex) {
      logDatabaseException(ex);
      // Only the message is kept; the full exception and its cause have already been written to
      // the log above.
      throw new QueryFailedException(ex.getMessage());
    } finally {
      // Closing the query releases the result set, which is why every result is copied into a new
      // ArrayList before this runs; returning the raw query result would leave callers with a
      // closed collection.
      if (q != null) { q.closeAll(); } q=null;
      // Profiling runs in finally so that failed queries are timed as well as successful ones.
      profiling("getLocatorsForPublication",before);
    }
  }

  /**
   * Get the URIs for the publication XLink.
   */
  public static Collection<URI> getURIsForPublication(Database db, XLink xlink) throws QueryFailedException  {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      StringBuilder sql = new StringBuilder("SELECT DISTINCT ARCHIVED, U.BEHAVIOR AS Behavior, DATEARCHIVED, DATECREATED, DESCRIPTION, DOCID, FOLDER, U.URIID AS URIID, LABELS, LASTMODIFIED, PARENTPATH, PATH, PORT, SCHEME, SIZE, TYPE, USERTITLE, HOSTID, U.XLINKID AS XLinkID, DRAFTEDITXLINKID, PATHHASH FROM URI U");
      sql.append(" INNER JOIN LOCATOR L ON L.URIID = U.URIID");
      sql.append(" INNER JOIN PUBLICATION_FOR_LOCATOR PFL ON PFL.LocatorID = L.LocatorID");
      sql.append(" WHERE PFL.XLinkID=" + xlink.getId());
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(URI.class);
      return new ArrayList<URI>((List) q.execute());
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) { q.closeAll(); } q=null;
      profiling("getURIsForPublication",before);
    }
  }

  /**
   * Check whether a host is referenced by a URI or GroupURI.
   */
  public static boolean isHostReferenced(Database db, Host host) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query<GroupURI> q1 = null;
    Query<URI> q2 = null;
    try {
      // The GroupURI table is checked first and the method returns as soon as any reference is
      // found, so the URI count is only run when no GroupURI points at the host.
      q1 = db.getPersistenceManager().newQuery(GroupURI.class, "this.host.id == hid");
      q1.declareParameters("java.lang.Long hid");
      q1.setResult("COUNT(this.id)");
      Long count = (Long) q1.execute(host.getId());
      // COUNT returns a Long; a zero count falls through to the next check rather than returning.
      if (count > 0) return true;
      q2 = db.getPersistenceManager().newQuery(URI.class, "this.host.id == hid");
      q2.declareParameters("java.lang.Long hid");
      q2.setResult("COUNT(this)");
      count = (Long) q2.execute(host.getId());
      if (count > 0) return true;
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q1 != null) { q1.closeAll(); } q1=null;
      // Both queries are closed independently because either may still be null if the first one
      // found a reference or failed.
      if (q2 != null) { q2.closeAll(); } q2=null;
      profiling("isHostReferenced",before);
    }
    // Reached only when both counts are zero.
    return false;
  }

  public static Collection<Member> getAllMembersCol(Database db) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query<Member> q = null;
    try {
      q = db.getPersistenceManager().newQuery(Member.class);
      return new ArrayList<Member>((Collection<Member>) q.execute());
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) { q.closeAll(); } q=null;
      profiling("getAllMembersCol",before);
    }
  }

  /**
   * Execute a SQL query and print the results to the PrintWriter.
   *
   * Rows returned as Object[] are printed as comma-separated values.
   *
   */
  public static void executeSQLQuery(Database db, String sql, PrintWriter out) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql);
      Collection result = (Collection) q.execute();
      // The header counts rows, with "result" singular only for exactly one row, e.g. "Found 1
      // result:" versus "Found 3 results:".
      out.println("Found "+result.size()+" result"+(result.size() == 1 ? "":"s")+":");
      for (Object object: result) {
        // Multi-column rows arrive as Object[] and are joined with commas and no spaces;
        // single-column rows arrive as a scalar.
        if (object instanceof Object[]) {
          Object[] objs = (Object[])object;
          for (int i=0; i < objs.length; i++) {
            if (i != 0) { out.print(","); }
            out.print(objs[i]);
          }
        }
        else if (object instanceof String || object instanceof Long) {
          out.print(object);
        } else {
          // Any scalar other than String or Long is not printed; only its class is reported.
          out.print("Unknown class for result: "+object.getClass());
        }
        out.println();
      }
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) { q.closeAll(); } q=null;
      // The SQL text is included in the profiling label so slow ad-hoc statements can be
      // identified.
      profiling("executeSQLQuery "+sql,before);
    }
  }



  public static Collection<Member> getAllMembersListAlpha(Database db, int page, int pagesize) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query<Member> q = null;
    try {
      q = db.getPersistenceManager().newQuery(Member.class);
      q.setOrdering("surname ascending");
      // Paging is applied after ordering so that each page is a stable slice of the surname-sorted
      // list.
      setPaging(q,page,pagesize);
      return new ArrayList<Member>((Collection<Member>) q.execute());
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) { q.closeAll(); } q=null;
      profiling("getAllMembersListAlpha",before);
    }
  }

  public static @Nullable Group getGroupById(Database db, Long id) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query<Group> q = null;
    try {
      q = db.getPersistenceManager().newQuery(Group.class,"id == theid");
      q.declareImports("import java.lang.Long");
      q.declareParameters("java.lang.Long theid");
      // With unique set, execute returns a single Group or null when no row matches, hence the
      // Nullable return.
      q.setUnique(true);
      return (Group) q.execute(id);
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) { q.closeAll(); } q=null;
      profiling("getGroupById",before);
    }
  }

  public static Collection<Group> getAllNonArchivedProjects(Database db) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query<Group> q = null;
    try {
      // A project has flag 'f' and no archived flag 'd'; member groups named "member",
      // "member-..." or "archive-member-..." are excluded.
      q = db.getPersistenceManager().newQuery(Group.class,"flags.indexOf('f') != -1 && flags.indexOf('d') == -1 && this.name != 'member' && !this.name.startsWith('member-') && !this.name.startsWith('archive-member-')");
      return new ArrayList<Group>((Collection<Group>) q.execute());
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) { q.closeAll(); } q=null;
      profiling("getAllNonArchivedProjects",before);
    }
  }

  public static Collection<Group> getAllProjects(Database db) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query<Group> q = null;
    try {
      // Same filter as getAllNonArchivedProjects but without the 'd' check, so archived projects
      // are included.
      q = db.getPersistenceManager().newQuery(Group.class,"flags.indexOf('f') != -1 && this.name != 'member' && !this.name.startsWith('member-') && !this.name.startsWith('archive-member-')");
      return new ArrayList<Group>((Collection<Group>) q.execute());
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) { q.closeAll(); } q=null;
      profiling("getAllProjects",before);
    }
  }


  public static Group getAdminGroup(Database db) throws QueryFailedException {
    Group group = getGroupByName(db, "admin");
    // The assertion only runs with assertions enabled; otherwise a missing admin group is returned
    // as null despite the non-null signature.
    assert group != null;
    return group;
  }

  public static Group getPublicGroup(Database db) throws QueryFailedException {
    Group group = getGroupByName(db, "public");
    assert group != null;
    return group;
  }

  public static @Nullable Group getGroupByName(Database db, String name) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query<Group> q = null;
    try {
      q = db.getPersistenceManager().newQuery(Group.class,"this.name == thename");
      q.declareImports("import java.lang.String");
      q.declareParameters("java.lang.String thename");
      q.setUnique(true);
      return (Group) q.execute(name);
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) { q.closeAll(); } q=null;
      profiling("getGroupByName",before);
    }
  }

  public static Collection<Group> getGroupsByNameStartsWith(Database db, String name) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query<Group> q = null;
    try {
      q = db.getPersistenceManager().newQuery(Group.class,"name.startsWith(thename)");
      q.declareImports("import java.lang.String");
      q.declareParameters("java.lang.String thename");
      return new ArrayList<Group>((Collection<Group>) q.execute(name));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) { q.closeAll(); } q=null;
      profiling("getGroupsByNameStartsWith",before);
    }
  }
  public static Collection<Group> getGroupsByControlGroupNameCol(Database db, String name, boolean includeArchived) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query<Group> q = null;
    try {
      // The null check keeps groups without flags; excluding archived groups only adds the 'd'
      // test, which would otherwise skip rows whose flags are null.
      String clause = !includeArchived ? " && (flags == null || flags.indexOf('d') == -1)" : "";
      q = db.getPersistenceManager().newQuery(Group.class,"controlGroupName == thename" + clause);
      q.declareImports("import java.lang.String");
      q.declareParameters("java.lang.String thename");
      return new ArrayList<Group>((Collection<Group>) q.execute(name));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) { q.closeAll(); } q=null;
      profiling("getGroupsByControlGroupNameCol",before);
    }
  }

  public static Collection<Group> getGroupsByOwnerColAlpha(Database db, String owner) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query<Group> q = null;
    try {
      q = db.getPersistenceManager().newQuery(Group.class,"owner == thename && this.name != 'member' && !this.name.startsWith('member-') && !this.name.startsWith('archive-member-')");
      q.declareImports("import java.lang.String");
      q.declareParameters("java.lang.String thename");
      q.setOrdering("name ascending");
      return new ArrayList<Group>((Collection<Group>) q.execute(owner));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) { q.closeAll(); } q=null;
      profiling("getGroupsByOwnerColAlpha",before);
    }
  }

  public static Collection<Group> getGroupsByOwnerDirectoryNonArchivedCol(Database db, String owner) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query<Group> q = null;
    try {
      // Unlike the owner query, "archive-member-" names are not excluded here, but archived groups
      // are filtered by the 'd' flag instead.
      q = db.getPersistenceManager().newQuery(Group.class,"this.ownerDirectory == thename && this.name != 'member' && !this.name.startsWith('member-') && (flags == null || flags.indexOf('d') == -1)");
      q.declareImports("import java.lang.String");
      q.declareParameters("java.lang.String thename");
      return new ArrayList<Group>((Collection<Group>) q.execute(owner));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) { q.closeAll(); } q=null;
      profiling("getGroupsByOwnerDirectoryCol",before);
    }
  }

  public static Collection<GroupURIForGroup> getGroupURIForGroupsByURI(Database db, URI uri) throws QueryFailedException {
    PSQuery<GroupURIForGroup> query = new PSQuery<GroupURIForGroup>(GroupURIForGroup.class, db);
    query.addClause("guris.contains(this.groupURI)");
    query.addParameter("java.util.Collection guris", uri.getGroupURIsCol());
    query.setResult("DISTINCT this");
    return query.execute();
  }

  public static Collection<GroupURI> getGroupURIsByURIGroup(Database db, URI uri, Group group) throws QueryFailedException {
    // The query runs over GroupURIForGroup but the result is projected to this.groupURI, so the
    // element type differs from the candidate class.
    PSQuery<GroupURI> query = new PSQuery<GroupURI>(GroupURIForGroup.class, db);
    query.addClause("guris.contains(this.groupURI) && this.group.id == groupid");
    query.addParameter("java.util.Collection guris", uri.getGroupURIsCol());
    query.addParameter("Long groupid", group.getId());
    query.setResult("DISTINCT this.groupURI");
    return query.execute();
  }

  public static Collection<Group> getGroupsByURIIdCol(Database db, Long id) throws QueryFailedException  {
    return queryGroupsByURIIdCol(db, getURIById(db,id)).execute();
  }

  public static Collection<Group> getGroupsByURIIdColNameNotEquals(Database db, Long id, String @Nullable [] names) throws QueryFailedException  {
    long before = System.currentTimeMillis();
    Query<GroupURIForGroup> q1 = null;
    try {
      URI uri = getURIById(db,id);
      Collection<GroupURI> guris = uri == null ? null : uri.getGroupURIsCol();
      // An unknown URI or one with no group URIs returns an empty list without querying, since
      // contains() on an empty collection cannot match.
      if (guris == null || guris.isEmpty()) {
        return Collections.emptyList();
      }
      StringBuilder clause = new StringBuilder("guris.contains(this.groupURI)");
      StringBuilder paramsDeclaration = new StringBuilder("java.util.Collection guris");
      Map<String,Object> params = new HashMap<String, Object>();
      params.put("guris",guris);

      if (names != null) {
        for (String name : names) {
          // Each excluded name gets its own parameter name so that several names can be bound in
          // one query.
          String unique = unique("name",name);
          // The clause is appended with no leading space, relying on the "&&" token separating it
          // from the previous parameter name.
          clause.append("&& this.group.name != ").append(unique);
          paramsDeclaration.append(", java.lang.String "+unique);
          params.put(unique, name);
        }
      }
      q1 = db.getPersistenceManager().newQuery(GroupURIForGroup.class, clause.toString());
      q1.declareParameters(paramsDeclaration.toString());
      // DISTINCT collapses a group linked through several group URIs to a single entry.
      q1.setResult("DISTINCT this.group");
      q1.setOrdering("this.id ascending");
      return new ArrayList<Group>((Collection<Group>) q1.executeWithMap(params));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q1 != null) { q1.closeAll(); } q1=null;
      profiling("getGroupsByURIIdCol",before);
    }
  }

  /**
   * Returns a PSQuery preset to execute and return the Groups for a specific URI.
   *
   * @return the query to execute
   */
  public static PSQuery<Group> queryGroupsByURIIdCol(Database db, URI uri) {
    // The candidate class is GroupURIForGroup while the result type is Group, because the result
    // is projected to this.group.
    PSQuery<Group> query = new PSQuery<Group>(GroupURIForGroup.class, db);
    query.addClause("guris.contains(this.groupURI)");
    query.addParameter("java.util.Collection guris", uri.getGroupURIsCol());
    query.setResult("DISTINCT this.group");
    query.setOrdering("this.group.id ascending");
    return query;
  }

  public static Collection<GroupForXLink> getGroupForXLinksByGroup(Database db, Group gp) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query<GroupForXLink> q = null;
    try {
      q = db.getPersistenceManager().newQuery(GroupForXLink.class,"this.group.id == gid");
      q.declareImports("import java.lang.Long");
      q.declareParameters("java.lang.Long gid");
      return new ArrayList<GroupForXLink>((Collection<GroupForXLink>) q.execute(gp.getId()));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) { q.closeAll(); } q=null;
      profiling("getGroupForXLinksByGroup",before);
    }
  }
  public static @Nullable GroupURI getGroupURIById(Database db, Long id) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query<GroupURI> q = null;
    try {
      q = db.getPersistenceManager().newQuery(GroupURI.class,"id == theid");
      q.declareImports("import java.lang.Long");
      q.declareParameters("java.lang.Long theid");
      q.setUnique(true);
      return (GroupURI) q.execute(id);
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) { q.closeAll(); } q=null;
      profiling("getGroupURIById",before);
    }
  }

  public static @Nullable GroupURI getGroupURIBySchemeHostPortPath(Database db, String scheme, String host, Integer port, String path) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query<GroupURI> q = null;
    try {
      // The stored path is compared after lowerCase() is applied, and the argument is lowercased
      // below, so path matching is case-insensitive while scheme and host are compared as given.
      q = db.getPersistenceManager().newQuery(GroupURI.class,"scheme == thescheme && port == theport && path"+lowerCase()+" == thepath && host.name == thehost");
      q.declareImports("import java.lang.String; import java.lang.Integer");
      q.declareParameters("java.lang.String thescheme, java.lang.Integer theport, java.lang.String thepath, java.lang.String thehost");
      q.setUnique(true);
      // Arguments follow the declared parameter order: scheme, port, path, host, which differs
      // from the method's own argument order.
      return (GroupURI) q.executeWithArray(scheme, port, path.toLowerCase(), host);
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) { q.closeAll(); } q=null;
      profiling("getGroupURIBySchemeHostPortPath",before);
    }
  }

  public static @Nullable GroupURI getGeneralDiscussionGroupURI(Database db, Group group) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      // indexOf must be greater than 1, so the "/com.obvavik.general/<id>" segment has to start
      // after at least the first two characters of the stored path.
      q = db.getPersistenceManager().newQuery(GroupURIForGroup.class, "this.groupURI.path.indexOf(path) > 1 && this.group.id == groupid");
      q.declareParameters("String path, Long groupid");
      q.setResult("this.groupURI");
      q.setUnique(true);
      // The group id appears both inside the path pattern and as the group parameter; for group 42
      // the pattern is "/com.obvavik.general/42".
      return (GroupURI) q.executeWithArray("/com.obvavik.general/"+group.getId(), group.getId());
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) { q.closeAll(); } q=null;
      // This reuses the profiling label of getGroupURIBySchemeHostPortPath, so its timings are
      // logged under that name.
      profiling("getGroupURIBySchemeHostPortPath",before);
    }
  }

  public static @Nullable GroupURIForGroup getGroupURIForGroupByGroupURI(Database db, GroupURI guri, Group group) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query<GroupURIForGroup> q = null;
    try {
      q = db.getPersistenceManager().newQuery(GroupURIForGroup.class,"this.groupURI.id == guriid && this.group.id == groupid");
      q.declareParameters("Long guriid, Long groupid");
      q.setUnique(true);
      return (GroupURIForGroup) q.executeWithArray(guri.getId(), group.getId());
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) { q.closeAll(); } q=null;
      profiling("getGroupURIForGroupByGroupURI",before);
    }
  }

  /**
   * Log a database exception, including the message of its cause if any.
   */
  public static void logDatabaseException(Throwable ex) {
    // The cause's message is appended because JDO wrappers often carry the underlying database
    // error only in the cause.
    LOGGER.error(ex.getMessage()+(ex.getCause() != null ? ": "+ex.getCause().getMessage(): ""), ex);
  }

  public static Collection<GroupURI> getGroupURIsBySchemeHostPortSubpathCol(Database db, String scheme, String host, Integer port, String subpath) throws QueryFailedException {
    // Both boolean flags are passed as true.
    return getGroupURIsBySchemeHostPortSuperSubpathCol(db, scheme, host, port, subpath, true, true);
  }

}
