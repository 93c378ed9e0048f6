package com.obvavik.db;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.common.util.ISO8601;
import com.obvavik.common.util.Rules;
import com.obvavik.common.util.Strings;
import com.obvavik.db.model.DBObject;
import com.obvavik.db.model.Discussion;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;
import com.obvavik.db.model.GroupForXLink;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.GroupURIForGroup;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.HostAlias;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberForGroupStatus;
import com.obvavik.db.model.MemberGroupDetails;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.ReverseXRefs;
import com.obvavik.db.model.Role;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.model.XLinkForAttachedXLink;
import com.obvavik.db.util.GroupURIs;
import com.obvavik.db.util.Groups;
import com.obvavik.db.util.XLinks;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.jdo.JDOException;
import javax.jdo.Query;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that run JDO queries against the database and log how long they take.
 *
 * Lookup query methods for the database.
 *
 * A class containing valuable queries for simple and complex data retrieval.
 *
 * Query methods for moderators, replies, locators and URIs, built on JDO and SQL.
 *
 * Database queries.
 *
 * <p>Care with using this class; no user input
 * must be added directly since it can be used
 * for SQL injection.
 *
 * Utility class for querying the database.
 *
 * A set of utility methods that help query the database.
 *
 * <p>Methods starting with <code>getXLink</code> will return a single <code>XLink</code> or <code>null</code> if no object
 * is found.
 *
 * <p>All other methods are treated on a case per case basis.
 */
@SuppressWarnings({ "unchecked", "serial" })
public final class DatabaseQuery {

  /**
   * Matches the three characters that have meaning in a SQL LIKE pattern: percent, underscore and
   * backslash.
   */
  private static final Pattern ESCAPE_LIKE_PATTERN = Pattern.compile("[%_\\\\]");

  /**
   * The default logger for this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseQuery.class);

  /**
   * Default delta to determine if the running time of a query will be logged.
   */
  public static final long DEFAULT_PROFILING_THRESHOLD = 5000L;

  /**
   * Default maximum page size.
   */
  public static final int DEFAULT_MAX_PAGE_SIZE = 10000;

  /**
   * General group uri.
   */
  public static final String GENERAL_URI_PATH = "/com.obvavik.general/";

  /**
   * Read once when the class loads. The field is public and not final, so other code can change
   * the threshold at runtime.
   */
  public static long profiling = GlobalSettings.getLong("profiling", DEFAULT_PROFILING_THRESHOLD);

  private static final String ORDER_BY_ID = "this.id ascending";

  /**
   * Returns BINARY if the database is MySQL
   * @return the binary keyword for mysql databases
   */
  private static String binarySQL() {
    // The leading space lets the keyword be concatenated directly after a preceding token. Any
    // other database type gets an empty string.
    return "mysql".equalsIgnoreCase(getDatabaseType()) ? " BINARY" : "";
  }

  //=========================================================================================

  private static void profiling(String method, long before) {
    profiling(method, null, before);
  }

  private static void profiling(String method, @Nullable String sql, long before) {
    long after = System.currentTimeMillis();
    long diff = after - before;
    // Only queries that take strictly longer than the threshold are logged, by default more than
    // 5000 ms. Setting "profiling" to a large value effectively disables the warnings.
    if (diff > profiling) {
      if (sql != null)
        LOGGER.warn("DB-JDO: {} ---> {}ms. \nSQL:{}", method, diff, sql);
      else
        LOGGER.warn("DB-JDO: {} ---> {}ms.", method, diff);
    }
  }

  /**
   * Private constructor; it cannot be instantiated.
   */
  private DatabaseQuery() {
  }

  protected static String escapeForLike(String value) {
    // Puts a backslash before each match, so "a_b%" becomes "a\_b\%" and a single backslash
    // becomes two. The result only works where the LIKE clause uses backslash as its escape
    // character.
    return ESCAPE_LIKE_PATTERN.matcher(value).replaceAll("\\\\$0");
  }

  /**
   * Returns .toLowerCase() if the type is postgresql.
   * @return the lower case for Postgresql
   */
  protected static String lowerCase() {
    String type = getDatabaseType();
    // The returned text is appended to a field path inside a JDOQL filter, for example
    // "this.title.toLowerCase()". Other databases get an empty string, so the comparison keeps
    // whatever case rules the database applies.
    return "postgresql".equalsIgnoreCase(type) ? ".toLowerCase()" : "";
  }

  /**
   * Transform the <code>fieldname</code> into the SQL code to perform a case insensitive comparison
   * for the database. Note that uses the standard SQL lower(value).
   * @param fieldname the field name
   * @return the field name wrapped into a lower case function for Postgresql
   */
  protected static String lowerCaseSQL(String fieldname) {
    String type = getDatabaseType();
    // Used inside SQL, unlike lowerCase(), which produces a JDOQL method call.
    return "postgresql".equalsIgnoreCase(type) ? "LOWER("+fieldname+")" : fieldname;
  }

  /**
   * Returns the number of personal groups with a specific index versions.
   * This method will only count non-obsolete groups
   * @param db
   * @return an array with three numbers:
   * the number of personal groups with index version equals to Settings.CURRENT_INDEX_VERSION
   * the number of personal groups with index version >= major version and < Settings.CURRENT_INDEX_VERSION
   * the number of personal groups with index version < major version or no index version
   * where the major version is Settings.CURRENT_INDEX_VERSION / 10000 * 1000
   * @throws QueryFailedException
   */
  public static Integer[] getPersonalGroupsIndexVersionNumbers(Database db) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      // Personal groups are those named with the 'member-' prefix.
      String filter = "this.name.startsWith('member-') && this.name.indexOf('-') > 0";
      // ignore folders and projects
      filter += " && (this.flags == null || (this.flags.indexOf('f') == -1 && this.flags.indexOf('d') == -1))";
      String declParams = "java.lang.Integer current,java.lang.Integer major";

      Map<String, Object> params = new HashMap<>();
      params.put("current", Settings.CURRENT_INDEX_VERSION);
      // Integer division drops the lower four digits before scaling, so a current version of 51234
      // gives 51234 / 10000 * 1000 = 5000 as the major bound.
      params.put("major", Settings.CURRENT_INDEX_VERSION / 10000 * 1000);

      // number of personal groups with the current version
      q = db.getPersistenceManager().newQuery(Group.class, filter+" && this.indexVersion == current");
      q.setResult("count(this.id)");
      q.declareParameters(declParams);
      // The same Query object is reused for all three counts. The parameter declaration and the
      // count(this.id) result set here carry over, so the later steps only swap the filter and
      // rerun with the same map.
      Long current = (Long) q.executeWithMap(params);

      // number of personal groups with an old version
      q.setFilter(filter + " && this.indexVersion < current && this.indexVersion >= major");
      // Together with the other two filters, this splits the matching groups with no overlap.
      // Equal to current, between major and current, and below major or missing cover every
      // version up to current. Versions above current fall into none of the three counts.
      Long old = (Long) q.executeWithMap(params);

      // number of personal groups with an obsolete version
      q.setFilter(filter+ " && (this.indexVersion == null || this.indexVersion < major)");
      // A group with a null index version is counted as obsolete, not skipped.
      Long obsolete = (Long) q.executeWithMap(params);

      // A count that comes back null is reported as 0. The order of the array is current, old,
      // obsolete, and callers index into it by position.
      return new Integer[] {current == null ? 0 : current.intValue(),
                            old == null ? 0 : old.intValue(),
                            obsolete == null ? 0 : obsolete.intValue()};

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());

    } finally {
      // closeAll releases the query's result sets. It runs on both the success path and the
      // failure path.
      if (q != null)
        q.closeAll();
      q = null;
      // Timing is logged on failure too, because profiling runs in the finally block.
      profiling("getPersonalGroupsIndexVersionNumbers", before);
    }
  }

  /**
   * Returns the number of groups with a certain index versions
   * @param db
   * @return an array with three numbers:
   * the number of groups with index version equals to Settings.CURRENT_INDEX_VERSION
   * the number of groups with index version >= major version and < Settings.CURRENT_INDEX_VERSION
   * the number of groups with index version < major version or no index version
   * where the major version is Settings.CURRENT_INDEX_VERSION / 10000 * 1000
   * @throws QueryFailedException
   */
  public static Integer[] getIndexVersionNumbers(Database db, @Nullable String groupPrefix) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      String filter = "this.name != 'public' && this.name != 'admin' && this.name != 'member' && this.name != 'archive' && !this.name.startsWith('member-') && !this.name.startsWith('archive-') && this.name.indexOf('-') > 0";
      // ignore folders and projects
      filter += " && (this.flags == null || (this.flags.indexOf('f') == -1 && this.flags.indexOf('d') == -1))";
      String declParams = "java.lang.Integer current,java.lang.Integer major";

      Map<String, Object> params = new HashMap<>();
      params.put("current", Settings.CURRENT_INDEX_VERSION);
      params.put("major", Settings.CURRENT_INDEX_VERSION / 10000 * 1000);
      // The prefix is added only when it is non-empty. Its declaration, filter term and map entry
      // must be added together, or the query fails on an undeclared or unbound parameter.
      if (!Strings.isEmpty(groupPrefix)) {
        declParams += ",java.lang.String prefix";
        filter += " && this.name.startsWith(prefix)";
        params.put("prefix", groupPrefix);
      }


      // number of groups with the current version
      q = db.getPersistenceManager().newQuery(Group.class, filter+" && this.indexVersion == current");
      q.setResult("count(this.id)");
      q.declareParameters(declParams);
      // The count runs over the prefix-filtered set, so with a prefix the three numbers cover only
      // that subtree.
      Long current = (Long) q.executeWithMap(params);

      // number of groups with an old version
      q.setFilter(filter + " && this.indexVersion < current && this.indexVersion >= major");
      Long old = (Long) q.executeWithMap(params);

      // number of groups with an obsolete version
      q.setFilter(filter + " && (this.indexVersion == null || this.indexVersion < major)");
      Long obsolete = (Long) q.executeWithMap(params);

      return new Integer[] {current == null ? 0 : current.intValue(),
                            old == null ? 0 : old.intValue(),
                            obsolete == null ? 0 : obsolete.intValue()};

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());

    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getIndexVersionNumbers", before);
    }
  }


  public static Collection<Group> getPersonalGroups(Database db) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query<Group> q = null;
    try {
      StringBuilder filter = new StringBuilder();
      filter.append("this.name.startsWith('member-') && this.name.indexOf('-') > 0");
      // ignore folders and projects
      filter.append(" && (this.flags == null || (this.flags.indexOf('f') == -1 && this.flags.indexOf('d') == -1))");
      q = db.getPersistenceManager().newQuery(Group.class, filter.toString());
      return new ArrayList<>((Collection<Group>) q.execute());

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());

    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getPersonalGroups", before);
    }
  }

  /**
   * Returns all the groups that are not the top level groups (public, member, admin, archive),
   * the personal groups and the archived members group (archive-member) or archived personal groups.
   * @param db
   * @return List of all the groups
   */
  public static Collection<Group> getGroupsByPrefix(Database db, @Nullable String groupPrefix) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query<Group> q = null;
    try {
      StringBuilder filter = new StringBuilder();
      filter.append("this.name != 'public' && this.name != 'admin' && this.name != 'member' && this.name != 'archive' && !this.name.startsWith('archive-') && !this.name.startsWith('member-') && this.name.indexOf('-') > 0")
        // ignore folders and projects
        .append(" && (this.flags == null || (this.flags.indexOf('f') == -1 && this.flags.indexOf('d') == -1))");

      // declParams stays null when there is no prefix. Then nothing is declared and executeWithMap
      // receives an empty map.
      String declParams = null;
      Map<String, Object> params = new HashMap<>();

      if (!Strings.isEmpty(groupPrefix)) {
        declParams = "java.lang.String prefix";
        filter.append(" && this.name.startsWith(prefix)");
        params.put("prefix", groupPrefix);
      }
      q = db.getPersistenceManager().newQuery(Group.class, filter.toString());
      if (declParams != null)
        q.declareParameters(declParams);
      // Results are copied into a new list before the finally block calls closeAll. Once the query
      // is closed, its result collection can no longer be read.
      return new ArrayList<>((Collection<Group>) q.executeWithMap(params));

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());

    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getGroupsByPrefix", before);
    }
  }

  //==========================================================================
  // METADATA MANAGEMENT

  /**
   * Returns the current version of the tables
   * If the table DATABASE_METADATA does not exist it must be pre-dating 4.04
   * @param db
   * @return the version, otherwise "unknown" if no record exists, or "pre 4.04" if the table does not exist
   * @throws QueryFailedException
   */
  public static String getTablesVersion(Database db) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      // check if the table exists
      // The name is compared in upper case, as databases that fold names store it in either case.
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", "SELECT count(*) FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME) = 'DATABASE_METADATA'");
      // An empty result gives "unknown" instead of "pre 4.04".
      List<Object> nb = (List<Object>) q.execute();
      if (nb.isEmpty()) {
        return "unknown";
      }
      if (getLong(nb.get(0)) == 0) {
        // no metadata table so the existing tables must be outdated
        return "pre 4.04";
      }

      // The first query is closed before the variable is reassigned; the finally block closes the
      // second.
      q.closeAll();
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", "SELECT Version FROM DATABASE_METADATA");
      List<String> v = (List<String>) q.execute();
      // only the first record is used
      return v.isEmpty()? "unknown" : v.get(0);

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());

    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getTablesVersion", before);
    }
  }

  /**
   * Update the MetaData Version in the database.
   * @param db        the database
   * @param version   the version to write
   * @return true if the value has been updated
   * @throws QueryFailedException
   */
  public static boolean updateTablesVersion(Database db, String version) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query<?> q = null;
    try {
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", "UPDATE DATABASE_METADATA SET VERSION=?");
      // The SQL update returns the number of rows changed. The method reports true only when
      // exactly one row was updated; zero rows or several rows give false.
      Long nb = (Long) q.execute(version);
      // should only be one record!
      if (nb == 1) {
        return true;
      }
      return false;

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());

    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("updateTablesVersion", before);
    }
  }

  // COLLECTIONS
  // ========================================================================================

  /**
   * Return the collection of all the objects of the given class matching the predicate.
   *
   * @param db    the current database.
   * @return      the matching objects
   */
  public static Collection<? extends DBObject> getCollection(Database db,
                                                                  Class<? extends DBObject> cl,
                                                                  Predicate p) throws QueryFailedException {
    long before = System.currentTimeMillis();
    PSQuery<? extends DBObject> pq = null;
    try {
      // For groups, the base filter leaves out the top-level groups and the personal and
      // archived-personal groups before the predicate is applied. Other classes match every row
      // that has an id.
      pq = new PSQuery<>(cl,
              cl.equals(Group.class) ?
              "this.name != 'admin' && this.name != 'public' && this.name != 'member' && !this.name.startsWith('member-') && !this.name.startsWith('archive-member-')" :
                "this.id != null",
      p);
      return pq.execute();

    } catch (QueryFailedException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      pq = null;
      // Both cl and p are turned into strings here, so neither can be null, even when the query
      // has failed.
      profiling("getCollection of "+cl.toString()+" with predicate "+p.toString(), before);
    }
  }

  /**
   * Return the list of all the non-archived groups.
   *
   * @param db    the current database.
   * @return      A list of all the groups
   */
  public static Collection<Group> getAllNonArchivedGroupsCol(Database db) throws QueryFailedException {
    return getAllNonArchivedGroupsCol(db, false);
  }

  /**
   * Return the list of all the non-archived groups, you can exclude
   * projects using excludeProjects.
   *
   * @param db    the current database.
   * @return      A list of all the groups
   */
  public static Collection<Group> getAllNonArchivedGroupsCol(Database db, boolean excludeProjects) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query<Group> q = null;
    try {
      // The 'd' flag marks archived groups. A group with null flags counts as not archived.
      String filter = "this.name != 'admin' && this.name != 'public' && this.name != 'member' && !this.name.startsWith('member-') && (flags == null || flags.indexOf('d') == -1)";
      if (excludeProjects)
        filter += " && (flags == null || flags.indexOf('f') == -1)";

      q = db.getPersistenceManager().newQuery(Group.class, filter);
      return new ArrayList<>((Collection<Group>) q.execute());

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());

    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getAllNonArchivedGroupsCol", before);
    }
  }

  /**
   * Return the list of all the groups ordered by their name and filtered by a prefix.
   *
   * @param db    the current database.
   * @return      A list of all the groups
   */
  public static List<Group> getGroupsByNameTitleprefix(Database db, int page, int pagesize, @Nullable String nameprefix, @Nullable String titleprefix, boolean archivedOnly, boolean oneMore) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query<Group> q = null;
    try {
      String clause = "this.name != 'admin' && this.name != 'public' && this.name != 'member' && !this.name.startsWith('member-') && this.name != 'archive-member' && !this.name.startsWith('archive-member-')";
      // The name and title conditions are joined with OR inside one set of parentheses, so either
      // prefix can match. The AND with the base clause is unaffected.
      if (nameprefix != null || titleprefix != null) {
        clause += " && (";
        if (nameprefix != null)
          clause += "this.name.startsWith(nameprefix)"+(titleprefix != null? " || " : "");
        if (titleprefix != null)
          clause += "this.title"+lowerCase()+".startsWith(titleprefix)";
        clause += ")";
      }
      if (archivedOnly)
        clause += " && flags.indexOf('d') != -1";
      else
        clause += " && (flags == null || flags.indexOf('d') == -1)";

      q = db.getPersistenceManager().newQuery(Group.class, clause);
      q.setOrdering("name ascending");
      setPaging(q, page, pagesize, oneMore);
      // Both parameters are always declared and passed, even when null and absent from the filter,
      // so the positional order in execute must stay nameprefix, then titleprefix.
      q.declareParameters("java.lang.String nameprefix, java.lang.String titleprefix");
      return new ArrayList<>((Collection<Group>) q.execute(nameprefix, titleprefix != null? titleprefix.toLowerCase() : titleprefix));

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());

    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getGroupsByNameTitleprefix", before);
    }
  }

  /**
   * Return the list of all the groups ordered by their name and filtered by a prefix.
   *
   * @param db    the current database
   * @return      A list of all the groups
   */
  public static List<Group> getGroupsByNameprefix(Database db, int page, int pagesize, @Nullable String nameprefix, boolean archivedOnly, boolean descendants, boolean groups, boolean oneMore) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query<Group> q = null;
    try {
      String clause = "this.name != 'admin' && this.name != 'public' && this.name != 'member' && !this.name.startsWith('member-') && this.name != 'archive-member' && !this.name.startsWith('archive-member-')";
      if (!descendants) {
        if (nameprefix != null) {
          // return only the next level
          clause += " && this.name.startsWith(nameprefix) && this.name.substring(nameprefix.length()).indexOf('-') == -1";
        } else {
          // return only the next level - starts with top-level groups
          clause += " && this.name.indexOf('-') == -1";
        }
      }
      else if (nameprefix != null) {
        clause += " && this.name.startsWith(nameprefix)";
      }
      if (archivedOnly)
        clause += " && flags.indexOf('d') != -1";
      else
        clause += " && (flags == null || flags.indexOf('d') == -1)";
      if (!groups)
        clause += " && flags.indexOf('f') != -1";

      q = db.getPersistenceManager().newQuery(Group.class, clause);
      q.setOrdering("name ascending");
      // Paging is applied after ordering by name, so pages stay consistent between calls. oneMore
      // asks for an extra row so the caller can tell whether another page follows.
      setPaging(q, page, pagesize, oneMore);
      if (nameprefix != null) {
        q.declareParameters("java.lang.String nameprefix");
        return new ArrayList<>((Collection<Group>) q.execute(nameprefix));
      } else
        return new ArrayList<>((Collection<Group>) q.execute());

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());

    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getGroupsByNameprefix", before);
    }
  }

  /**
   * Return the list of all the hosts, sorted alphabetically.
   *
   * @param db     the current database
   * @return       a list of all the hosts
   */
  public static List<Host> getAllHostsAlpha(Database db, boolean external, int page, int pagesize, boolean plusone) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query<Host> q = null;
    try {
      q = db.getPersistenceManager().newQuery(Host.class);
      if (external)
        q.setFilter("this.external");
      else
        q.setFilter("this.external == null || !this.external");
      q.setOrdering("name ascending");
      setPaging(q, page, pagesize, plusone);
      return new ArrayList<>((Collection<Host>) q.execute());

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());

    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getAllHostsAlpha", before);
    }
  }

  /**
   * Get all the group URIs that point to a scheme/port different to the scheme/port in the host itself.
   * @param db
   * @param host
   * @return the matching group URIs
   */
  public static Collection<GroupURI> getGroupURIsByHostNotSchemeOrNotPort(Database db, Host host, @Nullable String scheme, @Nullable Integer port) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query<GroupURI> q = null;
    try {
      String clause = "this.host.id == hid";
      String paramsDeclaration = "java.lang.Long hid";
      Map<String, Object> params = new HashMap<>();
      // Matches on the host id, so the host must already have an id.
      params.put("hid", host.getId());
      if (scheme != null) {
        if (port != null) {
          // With both scheme and port given, a URI matches if either one differs from the host's
          // values.
          clause += " && (this.scheme != thescheme || this.port != theport)";
          params.put("theport", port);
          paramsDeclaration += ", java.lang.Long theport";
        }
        else {
          clause += " && this.scheme != thescheme";
        }
        params.put("thescheme", scheme);
        // The declaration string and the map are built in step. Each parameter named in the clause
        // has exactly one declaration and one map entry.
        paramsDeclaration += ", java.lang.String thescheme";
      }
      else if (port != null) {
        clause += " && this.port != theport";
        params.put("theport", port);
        paramsDeclaration += ", java.lang.Long theport";
      }
      q = db.getPersistenceManager().newQuery(GroupURI.class, clause);
      q.declareParameters(paramsDeclaration);
      return new ArrayList<>((Collection<GroupURI>) q.executeWithMap(params));

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());

    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getGroupURIsByHostNotSchemeOrNotPort", before);
    }
  }

  /**
   * Return all the URIs for a specific host.
   *
   * @param db    the current database.
   * @param host  the host
   * @return      the uris
   */
  public static Collection<URI> getURIsByHost(Database db,  final Host host) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query<URI> q = null;
    try {
      q = db.getPersistenceManager().newQuery(URI.class, "this.host.id == hid");
      q.declareParameters("java.lang.Long hid");
      return new ArrayList<>((Collection<URI>) q.execute(host.getId()));

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());

    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getURIsByHost", before);
    }
  }

  public static Collection<URI> getURIsByHostNotSchemeOrNotPort(Database db,  final Host host, @Nullable String scheme, @Nullable Integer port) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query<URI> q = null;
    try {
      String clause = "this.host.id == hid";
      String paramsDeclaration = "java.lang.Long hid";
      Map<String, Object> params = new HashMap<>();
      params.put("hid", host.getId());
      if (scheme != null) {
        if (port != null) {
          clause += " && (this.scheme != thescheme || this.port != theport)";
          params.put("theport", port);
          paramsDeclaration += ", java.lang.Long theport";
        }
        else {
          clause += " && this.scheme != thescheme";
        }
        params.put("thescheme", scheme);
        paramsDeclaration += ", java.lang.String thescheme";
      }
      else if (port != null) {
        clause += " && this.port != theport";
        params.put("theport", port);
        paramsDeclaration += ", java.lang.Long theport";
      }
      q = db.getPersistenceManager().newQuery(URI.class, clause);
      q.declareParameters(paramsDeclaration);
      return new ArrayList<>((Collection<URI>) q.executeWithMap(params));

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());

    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getURIsByHostNotSchemeOrNotPort", before);
    }
  }

  /**
   * Return all the Locator for a specific service created by a specific publication.
   * This method uses SQL.
   *
   * @param db       the current database.
   * @param uriid    the uri id
   * @param pubXlink the publication
   * @return a collection of locators
   */
  public static Collection<Locator> getLocatorsForPublicationByURI(Database db, long uriid, XLink pubXlink) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query<Locator> q = null;
    try {
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT L.LocatorID as LocatorID, Fragment, Accepted, Behavior, URIID");
      sql.append(" FROM PUBLICATION_FOR_LOCATOR PFL, LOCATOR L");
      sql.append(" where L.LocatorID = PFL.LocatorID");
      // Both ids are numbers concatenated straight into the SQL text. The selected column aliases
      // must match the Locator fields for setClass to map each row.
      sql.append(" and PFL.XLinkID=").append(pubXlink.getId()).append(" and L.URIID=").append(uriid);
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      // Maps each result row onto a Locator through the column names listed in the SELECT.
      q.setClass(Locator.class);
      return new ArrayList<>((List<Locator>) q.execute());

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());

    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getLocatorsForPublicationByURI", before);
    }
  }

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
        else if (object == null || object instanceof String || object instanceof Long) {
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
      // DISTINCT collapses a group linked through several group URIs to a single entry; the
      // ordering is on the group, so that it adds no other column to the distinct rows.
      q1.setResult("DISTINCT this.group");
      q1.setOrdering("this.group.id ascending");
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
      return (GroupURI) q.executeWithArray(GENERAL_URI_PATH+group.getId(), group.getId());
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
      q = db.getPersistenceManager().newQuery(MemberForGroup.class, "(this.member.id == mid && this.group.id == gid)");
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
      // Counts the rows of the paged query: a member can appear both directly and through a
      // subgroup.
      sql.append("SELECT COUNT(*) FROM (");
      sqlMemberForGroupByGroupIDDetailsSubgroups(
          groupid, prefix, login, fname, sname, email, role, status, fields, subgroups, sql, params);
      sql.append(") x");

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      Collection results = (Collection)q.executeWithMap(params);
      // COUNT always returns exactly one row. The value arrives as a Long and is narrowed to int.
      return getLong(results.toArray()[0]).intValue();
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
      profiling("getGroupForGroupsBySubGroup", before);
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
        clause.append("(mfg.member.emailDomain" + lowerCase() + " == domain)");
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
      Map<String, Object> params = new HashMap<>();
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

  public static @Nullable URI getURIBySchemeHostPortPath(final Database db, final String scheme, final String host, final Integer port, final String path)
      throws QueryFailedException {
    // The start time is taken before the try block, so the finally block records the time even
    // when the query fails or returns early.
    final long before = System.currentTimeMillis();
    String tolowercase = lowerCase();
    Query<URI> q = null;
    try {
      // The lowerCase() fragment is appended to the path field so the stored path is compared in
      // lower case against the lower-cased parameter.
      q = db.getPersistenceManager().newQuery(URI.class,
          "scheme == thescheme && port == theport"
          +" && path"+tolowercase+" == thepath"
          +" && host.name == thehost"
          );
      q.declareParameters("java.lang.String thescheme, "
                      + "java.lang.Integer theport, "
                      + "java.lang.String thepath, "
                      + "java.lang.String thehost");
      q.declareImports("import java.lang.String; import java.lang.Integer");
      q.setUnique(true);
      // Lower-casing happens before the DB-path conversion, matching the lower-cased path column
      // built from lowerCase(). setUnique makes the query return a single URI or null, and it
      // fails if more than one row matches.
      return (URI) q.executeWithArray(scheme, port, Rules.uriEncodedPathToDBPath(path == null ? null : path.toLowerCase()), host);
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getURIBySchemeHostPortPath", before);
    }
  }

  /** Counts the URIs matching scheme, host and port whose lower-cased path matches the given LIKE pattern, optionally by behavior */
  public static int getURICountBySchemeHostPortPathLike(final Database db,
      final String scheme, final String host, final Integer port, final String path, final String behavior)
      throws QueryFailedException {
    final long before = System.currentTimeMillis();
    // The path is lower-cased after conversion and compared with the lower-cased column, so the
    // match ignores case. The path is not LIKE-escaped, so any % or _ it holds acts as a wildcard.
    String apath = Rules.uriEncodedPathToDBPath(path).toLowerCase();
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL",
          "SELECT COUNT(U.URIID) FROM URI U "
          +"WHERE U.Scheme = :ascheme AND U.Port = :aport "
          +"AND "+lowerCaseSQL("U.Path")+" LIKE :apath "
          +"AND U.HostID IN (SELECT H.HostID FROM HOST H WHERE H.Name = :ahost)"
          +(behavior == null ? "" : " AND U.Behavior = :abehavior")
          );
      Map<String, Object> params = new HashMap<String, Object>();
      params.put("ascheme", scheme);
      params.put("aport", port);
      params.put("apath", apath);
      params.put("ahost", host);
      if (behavior != null)
        params.put("abehavior", behavior);
      @SuppressWarnings("unchecked")
      Collection<Object[]> results = (Collection<Object[]>) q.executeWithMap(params);
      // A COUNT query always returns exactly one row, and its value comes back as a Long. An empty
      // result would throw here rather than return zero.
      return getLong(results.toArray()[0]).intValue();
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getURICountBySchemeHostPortPathLike", before);
    }
  }

  /**
   * Without host-filter; returns the first matching URI.
   */
  public static @Nullable URI getURIBySchemePortPath(final Database db, final String scheme, final Integer port, final String path)
      throws QueryFailedException {
    final long before = System.currentTimeMillis();
    String tolowercase = lowerCase();
    Query<URI> q = null;
    try {
      q = db.getPersistenceManager().newQuery(URI.class,
          "scheme == thescheme && port == theport"
          +" && path"+tolowercase+" == thepath"
          );
      q.declareParameters("java.lang.String thescheme, "
                      + "java.lang.Integer theport, "
                      + "java.lang.String thepath");
      q.declareImports("import java.lang.String; import java.lang.Integer");
      // There is no host filter and no ordering, so when several hosts hold the same path, which
      // URI is returned depends on the database.
      @SuppressWarnings("unchecked")
      Collection<URI> uris = (Collection<URI>) q.executeWithArray(scheme, port, Rules.uriEncodedPathToDBPath(path == null ? null : path.toLowerCase()));
      if (uris.isEmpty()) {
        return null;
      }
      return uris.iterator().next();
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getURIBySchemePortPath", before);
    }
  }

  /** URIs of the given GroupURI that are also shared with groups other than the given group */
  public static Collection<URI> getURIsByGroupURISharedPSML(final Database db, @Nullable final GroupURI default_guri, @Nullable final Group gr)
      throws QueryFailedException {
    final long before = System.currentTimeMillis();
    Query<URI> q = null;
    try {
      // A missing GroupURI, an unsaved one with no id, or a missing group gives an empty list
      // without querying. The ids are concatenated into the SQL, so they must be present.
      if (default_guri == null || default_guri.getId() == null || gr == null)
        return new ArrayList<URI>();
      StringBuilder clause = new StringBuilder();
      clause.append("SELECT DISTINCT U.URIID AS URIID FROM URI U");
      clause.append(" INNER JOIN URI_FOR_DGROUPURI UFG ON UFG.URIID = U.URIID");
      // The second join on URI_FOR_DGROUPURI finds the other GroupURIs that hold the same URI.
      // DISTINCT removes the duplicates produced when a URI is shared with several groups.
      clause.append(" INNER JOIN URI_FOR_DGROUPURI UFG2 ON UFG2.URIID = U.URIID");
      clause.append(" INNER JOIN DGROUPURI_FOR_DGROUP GURIFG ON GURIFG.GroupURIID = UFG2.GroupURIID");
      clause.append(" WHERE UFG.GroupURIID = "+default_guri.getId());
      clause.append(" AND GURIFG.GroupID != "+gr.getId());
      clause.append(" AND U.Behavior LIKE 'psml-%'");
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());
      q.setClass(URI.class);
      return new ArrayList<URI>((Collection<URI>) q.execute());
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getURIsByGroupURISharedPSML", before);
    }
  }

  public static Collection<URI> getURIsByGroupURI(final Database db, @Nullable final GroupURI guri)
      throws QueryFailedException {
    final long before = System.currentTimeMillis();
    Query<URI> q = null;
    try {
      // An unsaved GroupURI with no id cannot be in any relation, so an empty list is returned
      // without querying.
      if (guri == null || guri.getId() == null)
        return new ArrayList<URI>();
      q = db.getPersistenceManager().newQuery(URI.class, "this.groupURIs.contains(guri)");
      q.declareParameters("com.obvavik.db.model.GroupURI guri");
      return new ArrayList<URI>((Collection<URI>) q.execute(guri));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getURIsByGroupURI", before);
    }
  }

  /** Get all PSML URIs of a group */
  public static Collection<URI> getURIsByGroupURIPSML(final Database db, @Nullable final GroupURI guri)
      throws QueryFailedException {
    final long before = System.currentTimeMillis();
    Query<URI> q = null;
    try {
      if (guri == null || guri.getId() == null)
        return new ArrayList<URI>();
      q = db.getPersistenceManager().newQuery(URI.class,
              "this.groupURIs.contains(guri) && this.behavior.startsWith('psml-')");
      q.declareParameters("com.obvavik.db.model.GroupURI guri");
      return new ArrayList<URI>((Collection<URI>) q.execute(guri));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getURIsByGroupURIPSML", before);
    }
  }

  /**
   * Fetch all URIs directly within a folder of a GroupURI path
   * @param db The database
   * @param guri The guri containing the URI
   * @param folderpath The path of the current folder
   * @param onlyFolders Whether to return folders only
   * @param page The page number, starting at 1
   * @param pagesize Sets the maximum number of results per call (0: no limit)
   * @return The URIs in the folder, folders first
   * @throws QueryFailedException if the query to the database failed
   */
  @Deprecated
  public static List<URI> getURIsByGroupURIInFolder(final Database db, final GroupURI guri, final String folderpath, final boolean onlyFolders,
                                                    final int page, final int pagesize)
      throws QueryFailedException {
    final long before = System.currentTimeMillis();
    Query q = null;
    StringBuilder clause = new StringBuilder();
    try {
      clause.append("SELECT U.URIID AS URIID, U.Type, U.Path FROM URI U")
             .append(" INNER JOIN URI_FOR_DGROUPURI UFG ON UFG.URIID = U.URIID")
             .append(" WHERE UFG.GroupURIID = " + guri.getId())
             .append(" AND U.Path != :thepath0")
             .append(" AND U.Path LIKE :thepath1")
             .append(" AND U.Path NOT LIKE :thepath2");
      if (onlyFolders) {
        clause.append(" AND U.Type = 'folder'");
      }
      // Non-folder rows sort after folders because the boolean expression U.Type!='folder' is 0
      // for folders and 1 otherwise; within each group rows are ordered by Path.
      clause.append(" ORDER BY U.Type!='folder', U.Path"); // Folders first, then sort by Path
      Map<String, Object> params = new HashMap<String, Object>();
      String path = Rules.uriEncodedPathToDBPath(folderpath);
      // The folder's own entry, stored with a trailing slash, is excluded from its listing.
      params.put("thepath0", path+"/");
      // The folder path is escaped so that any % or _ inside it matches literally, and only the
      // appended "/%" acts as a wildcard.
      params.put("thepath1", escapeForLike(path)+"/%");
      // Excludes deeper descendants, so only direct children of the folder are kept. For folder
      // "/a", "/a/b" passes but "/a/b/c" is dropped.
      params.put("thepath2", escapeForLike(path)+"/%/%");
      // The requested page size goes through getMaxPageSize first, so it may be capped. Paging
      // only applies when both the page and the resulting size are positive; otherwise every row
      // is returned.
      int ps = getMaxPageSize(pagesize);
      if (page > 0 && ps > 0) {
        int start = (page-1) * ps;
        // Fetches ps+1 rows so the caller can tell another page exists when more than ps come
        // back. With page 3 and ps 20, this reads rows from offset 40, up to 21 of them.
        clause.append(" LIMIT "+start+","+(ps+1));
      }

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());
      q.setClass(URI.class);
      return new ArrayList<URI>((Collection<URI>) q.executeWithMap(params));
    } catch (JDOException ex) {
      System.out.println(q != null ? q.toString() : "null");
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getURIsByGroupURIInFolder", clause.toString(), before);
    }
  }

  /** Get URIs by scheme, host, port and case-insensitive path */
  public static Collection<URI> getURIsBySchemeHostPortPathCol(final Database db, final String scheme, final String host, final Integer port, final String path)
      throws QueryFailedException {
    final long before = System.currentTimeMillis();
    String tolowercase = lowerCase();
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery(URI.class,
          "scheme == thescheme && port == theport"
          +" && path"+tolowercase+" == thepath"
          +" && host.name == thehost"
          );
      q.declareParameters("java.lang.String thescheme, "
                      + "java.lang.Integer theport, "
                      + "java.lang.String thepath, "
                      + "java.lang.String thehost");
      q.declareImports("import java.lang.String; import java.lang.Integer");
      Collection<URI> uris = (Collection<URI>)q.executeWithArray(scheme, port, Rules.uriEncodedPathToDBPath(path == null ? null : path.toLowerCase()), host);
      return new ArrayList<URI>(uris);
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getURIsBySchemeHostPortPathCol", before);
    }
  }


  /** Folders too by default */
  public static Collection<URI> getURIsBySchemeHostPortSubpathCol(final Database db,
      final String scheme, final String host, final Integer port, final String subpath)
      throws QueryFailedException {
    return getURIsBySchemeHostPortSubpath(db, scheme, host, port, subpath, true);
  }

  public static Collection<URI> getURIsBySchemeHostPortSubpath(final Database db, final String scheme, final String host, final Integer port,
                                                               final String subpath, final boolean folders)
                                                               throws QueryFailedException {
    final long before = System.currentTimeMillis();
    Query q = null;
    try {
      StringBuilder sql = new StringBuilder("SELECT URIID FROM URI U");
      sql.append(" INNER JOIN HOST H ON U.HostID = H.HostID WHERE");
      sql.append(" U.Scheme = :thescheme AND ");
      sql.append(" U.Port = :theport AND ");
      sql.append(" H.Name = :thehost AND ");
      sql.append(lowerCaseSQL("U.Path")+" LIKE :thepath");
      Map<String, Object> params = new HashMap<String, Object>();
      params.put("thescheme", scheme);
      params.put("thehost", host);
      // The subpath is lower-cased, converted and LIKE-escaped before the trailing % is added, so
      // it acts as a literal prefix. A null subpath throws before the query runs.
      params.put("thepath", escapeForLike(Rules.uriEncodedPathToDBPath(subpath.toLowerCase())) + "%");
      params.put("theport", port);
      if (!folders)
        sql.append(" AND U.Type != 'folder'");
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(URI.class);
      Collection<URI> uris = (Collection<URI>)q.executeWithMap(params);
      return new ArrayList<URI>(uris);
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getURIsBySchemeHostPortSubpathCol", before);
    }
  }

  /** Get URIs under a subpath, optionally filtered by PSML document type (behavior) and media type */
  public static Collection<URI> getURIsBySchemeHostPortSubpathMediaDocumentType(
      final Database db, final String scheme, final String host, final Integer port,
      final String subpath, @Nullable String mediatype, @Nullable String documenttype)
      throws QueryFailedException {
    final long before = System.currentTimeMillis();
    Query q = null;
    try {
      StringBuilder sql = new StringBuilder("SELECT URIID FROM URI U");
      sql.append(" INNER JOIN HOST H ON U.HostID = H.HostID WHERE");
      sql.append(" U.Scheme = :thescheme AND ");
      sql.append(" U.Port = :theport AND ");
      sql.append(" H.Name = :thehost AND ");
      sql.append(lowerCaseSQL("U.Path")+" LIKE :thepath");
      Map<String, Object> params = new HashMap<String, Object>();
      params.put("thescheme", scheme);
      params.put("thehost", host);
      params.put("thepath", escapeForLike(Rules.uriEncodedPathToDBPath(subpath.toLowerCase())) + "%");
      params.put("theport", port);
      if (documenttype != null) {
        // The document type "default" in any case maps to the behavior "psml--", with an empty
        // type between the dashes. Behavior is matched exactly, not as a prefix.
        if ("default".equalsIgnoreCase(documenttype))
          documenttype = "";
        sql.append(" AND U.Behavior = :thebehavior");
        params.put("thebehavior", "psml-"+documenttype+"-");
      }
      if (mediatype != null) {
        sql.append(" AND U.Type = :thetype");
        params.put("thetype", mediatype);
      }
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(URI.class);
      Collection<URI> uris = (Collection<URI>)q.executeWithMap(params);
      return new ArrayList<URI>(uris);
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      // This reuses the profiling label of getURIsBySchemeHostPortSubpath, so timings for both
      // methods appear under the same name.
      profiling("getURIsBySchemeHostPortSubpathCol", before);
    }
  }

  /**
   * @param db The database
   * @param fromuri Get URIs linked to this source-URI
   * @param old If true, also include XRefs with status Documentation-Old
   * @throws QueryFailedException if the query to the database failed
   */
  public static Collection<URI> getURIsByURIXRefsAllGroups(final Database db, URI fromuri, boolean old)
      throws QueryFailedException {
    final long before = System.currentTimeMillis();
    Query q = null;
    try {
      StringBuilder qs = new StringBuilder();
      qs.append("SELECT DISTINCT(L2.URIID) AS URIID FROM LOCATOR L1 ");
      qs.append("  INNER JOIN LOCATOR_FOR_XLINK LFX1 ON LFX1.LocatorID = L1.LocatorID");
      qs.append("  INNER JOIN XLINK X                ON X.XLinkID = LFX1.XLinkID ");
      qs.append("  INNER JOIN LOCATOR_FOR_XLINK LFX2 ON X.XLinkID = LFX2.XLinkID");
      qs.append("  INNER JOIN LOCATOR L2             ON LFX2.LocatorID = L2.LocatorID ");
      qs.append("  INNER JOIN URI U2                 ON L2.URIID = U2.URIID");
      qs.append("  INNER JOIN HOST H2                ON U2.HostID = H2.HostID");
      qs.append(" WHERE X.ContentRole LIKE 'XRef%'");
      if (!old)
        qs.append("   AND (X.Status IS NULL OR X.Status != 'Documentation-Old')");
      // Each pair of locators on an XLink is linked from the xref-link side to any other role, or
      // from a manual source link back to an xref-link. This catches targets in either direction.
      qs.append("   AND ((LFX1.Role = 'xref-link' AND LFX2.Role != 'xref-link')");
      qs.append("     OR (LFX2.Role = 'xref-link' AND LFX1.Role = 'xref-source-manual-link'))");
      // fromuri must not be null; its id is concatenated into the SQL. The second condition leaves
      // out links that point back to the same URI.
      qs.append("   AND L1.URIID  = "+fromuri.getId());
      qs.append("   AND L2.URIID != "+fromuri.getId());
      // URIs under the site's archive path are dropped unless their host is flagged external.
      qs.append("   AND (U2.Path NOT LIKE '"+GlobalSettings.getSitePrefix()+"/archive/%'");
      qs.append("     OR H2.ExternalFlag = '1')");
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());
      q.setClass(URI.class);
      return new ArrayList<URI>((Collection<URI>) q.execute());
    } catch (JDOException ex) {
      System.out.println(q != null ? q.toString() : "null");
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getURIsByURIXRefsGroup", before);
    }
  }

  /**
   * Ids of external URIs targeted by xref-links from xref-source-manual-links
   * of content within the given group.
   * @param db The database
   * @param groupid The group id; an empty list is returned if null
   * @param urltype The URL type ("default" for no behavior), or null for any
   * @throws QueryFailedException if the query to the database failed
   */
  public static Collection<Long> getExternalURIsUsedInGroupByType(final Database db, final @Nullable Long groupid, final @Nullable String urltype)
    throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      // A null group gives an immutable empty list without querying.
      if (groupid == null)
        return Collections.emptyList();
      Map<String, Object> params = new HashMap<String, Object>();
      // This pattern matches paths under the site prefix. With ExternalFlag it keeps URIs on
      // external hosts, or those not under the site prefix.
      params.put("psprefix", GlobalSettings.getSitePrefix()+"/%");

      StringBuilder clause = new StringBuilder()
      .append("SELECT Distinct(U.URIID) FROM XLINK AS XL")
      .append("    INNER JOIN LOCATOR_FOR_XLINK LFX      ON LFX.XLinkID = XL.XLinkID")
      .append("    INNER JOIN LOCATOR L                  ON LFX.LocatorID = L.LocatorID")
      .append("    INNER JOIN URI U                      ON L.URIID = U.URIID")
      .append("    INNER JOIN HOST H                     ON U.HostID = H.HostID")
      .append("    INNER JOIN LOCATOR_FOR_XLINK LFX2     ON LFX2.XLinkID = XL.XLinkID")
      .append("    INNER JOIN LOCATOR L2                 ON LFX2.LocatorID = L2.LocatorID")
      .append("    INNER JOIN URI_FOR_DGROUPURI UFGU     ON L2.URIID = UFGU.URIID")
      .append("    INNER JOIN DGROUPURI_FOR_DGROUP GUFG  ON GUFG.GroupURIID = UFGU.GroupURIID")
      .append("  WHERE (XL.Status IS NULL OR XL.Status != 'Documentation-Old')")
      .append("    AND (U.Archived IS NULL OR U.Archived = '0')")
      .append("    AND (U.Folder IS NULL OR U.Folder = '0')")
      .append("    AND GUFG.GroupID = "+groupid)
      .append("    AND (H.ExternalFlag = '1' OR U.Path NOT LIKE :psprefix)")
      .append("    AND XL.ContentRole LIKE 'XRef%'")
      .append("    AND LFX.Role = 'xref-link'")
      .append("    AND LFX2.Role = 'xref-source-manual-link'");
      // "default" selects URIs with no behavior. Any other type t matches the exact behavior
      // "url-t-", and null applies no behavior filter.
      if ("default".equals(urltype)) {
        clause.append("    AND U.Behavior IS NULL");
      } else if (urltype != null) {
        params.put("behavior", "url-"+urltype+"-");
        clause.append("    AND U.Behavior = :behavior");
      }
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());
      @SuppressWarnings("unchecked")
      Collection<Object> results = (Collection<Object>)q.executeWithMap(params);
      ArrayList<Long> ids = new ArrayList<Long>();
      for (Object o : results) {
        // The driver may return the id as several numeric types, so getLong normalizes each one to
        // a Long.
        ids.add(getLong(o));
      }
      return ids;
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getExternalURIsUsedInGroupByType", before);
    }
  }

  /**
   * Ids of external URIs linked by accepted comments or file attachments of the given group.
   * @param db The database
   * @param groupid The group id; an empty list is returned if null
   * @param urltype The URL type ("default" for no behavior), or null for any
   * @return The URI ids
   * @throws QueryFailedException if the query to the database failed
   */
  public static Collection<Long> getExternalURIsCommentsInGroupByType(final Database db, final @Nullable Long groupid, final @Nullable String urltype)
    throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      if (groupid == null)
        return Collections.emptyList();
      Map<String, Object> params = new HashMap<String, Object>();
      params.put("psprefix", GlobalSettings.getSitePrefix()+"/%");
      StringBuilder clause = new StringBuilder()
      .append("SELECT Distinct(U.URIID) FROM XLINK AS XL")
      .append("    INNER JOIN LOCATOR_FOR_XLINK LFX      ON LFX.XLinkID = XL.XLinkID")
      .append("    INNER JOIN LOCATOR L                  ON LFX.LocatorID = L.LocatorID")
      .append("    INNER JOIN URI U                      ON L.URIID = U.URIID")
      .append("    INNER JOIN HOST H                     ON U.HostID = H.HostID")
      .append("    INNER JOIN DGROUP_FOR_XLINK GFX       ON GFX.XLinkID = XL.XLinkID")
      .append("  WHERE (XL.ContentRole = 'Comment' or XL.ContentRole = 'File Attachment')")
      .append("    AND XL.Accepted='1'")
      .append("    AND (U.Archived IS NULL OR U.Archived = '0')")
      .append("    AND (U.Folder IS NULL OR U.Folder = '0')")
      .append("    AND GFX.GroupID = "+groupid)
      .append("    AND (H.ExternalFlag = '1' OR U.Path NOT LIKE :psprefix)");
      if ("default".equals(urltype)) {
        clause.append("    AND U.Behavior IS NULL");
      } else if (urltype != null) {
        params.put("behavior", "url-"+urltype+"-");
        clause.append("    AND U.Behavior = :behavior");
      }
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());
      @SuppressWarnings("unchecked")
      Collection<Object> results = (Collection<Object>)q.executeWithMap(params);
      ArrayList<Long> ids = new ArrayList<Long>();
      for (Object o : results) {
        ids.add(getLong(o));
      }
      return ids;
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getExternalURIsCommentsInGroupByType", before);
    }
  }




  /**
   * Combine the URI ids from both the used-in-group and the comments-in-group method
   * @param db The database
   * @param groupid The group id
   * @param urltype The URL type ("default" for no behavior), or null for any
   * @return The distinct URI ids
   * @throws QueryFailedException if the query to the database failed
   */
  public static Collection<Long> getExternalURIsUsedOrCommentsInGroupByType(
      final Database db, final Long groupid, final @Nullable String urltype)
      throws QueryFailedException {
    // Using a set merges the ids returned by both queries, so an id found by both appears once.
    // The order of the result is not defined. A null groupid gives an empty result from both
    // queries.
    Set<Long> uriids = new HashSet<Long>();
    uriids.addAll(getExternalURIsUsedInGroupByType(db, groupid, urltype));
    uriids.addAll(getExternalURIsCommentsInGroupByType(db, groupid, urltype));
    return uriids;
  }

  // URI queries
  // ----------------------------------------------------------------------------------------------

  /**
   * Returns a collection of External URIs of a specific type.
   *
   * <p>This method can be very heavy if many type of external URIs exist. Use with caution.
   *
   * @param db  The relevant database handler.
   * @param type The type of the URI; may be <code>null</code>.
   *
   * @return list of those URIs of the given type
   *
   * @throws QueryFailedException     if there is a problem executing the query.
   */
  public static List<URI> getExternalURIsByType(Database db, @Nullable String type) throws QueryFailedException {

    // The start time is taken before the try so that the finally block can always report the
    // elapsed time.
    long before = System.currentTimeMillis();
    javax.jdo.Query q = null;

    try {

      Map<String, Object> params = new HashMap<String, Object>();

      // A URI counts as external when its host is flagged external or its path lies outside the
      // site prefix. The trailing "/%" makes the LIKE cover everything below that prefix.
      params.put("psprefix", GlobalSettings.getSitePrefix()+"/%");

      String query =
      "SELECT U.URIID FROM URI U INNER JOIN HOST H ON U.HostID = H.HostID "+
      "WHERE (U.Archived IS NULL OR U.Archived = '0') AND (U.Folder IS NULL OR U.Folder = '0') "+
      "AND ( H.ExternalFlag = '1' OR U.Path NOT LIKE :psprefix)";

      // The "default" type maps to URIs with no behavior at all. Other types must match
      // "url-<type>-" exactly, and a null type applies no behavior filter.
      if ("default".equals(type)) {
        query += " AND U.Behavior IS NULL";
      } else if (type != null) {
        params.put("behavior", "url-"+type+"-");
        query += " AND U.Behavior = :behavior";
      }

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", query);
      q.setClass(URI.class);

      return new ArrayList<URI>((Collection<URI>)q.executeWithMap(params));

    }

    catch (javax.jdo.JDOException ex) {
      // The database error is logged before being rethrown as the checked QueryFailedException,
      // which keeps only the message.
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    }

    finally {
      // Closing the query releases its result set. It has to happen after the copy into an
      // ArrayList, which is why every method copies the results before returning them.
      if (q != null) q.closeAll();
      q = null;
      // Profiling runs in finally, so it measures successful, failed and early-return calls alike
      // from the start time taken on entry.
      profiling("getExternalURIsByType", before);
    }

  }

  /**
   * Returns a collection of External URIs of a specific host; sorted by date
   *
   * @param db  The relevant database handler.
   * @param host The name of the host
   * @param archivedOnly Does not return current version; only archived ones
   * @param page         The page number.
   * @param pagesize     The size of a page.
   * @param plusone      If <code>true</code> one more could be added.
   *
   * @return list of those URIs from the given host
   *
   * @throws QueryFailedException     if there is a problem executing the query.
   */
  public static List<URI> getExternalURIsByHost(Database db, @Nullable String host, boolean archivedOnly,
                                                int page, int pagesize, boolean plusone)
      throws QueryFailedException {

    long before = System.currentTimeMillis();
    javax.jdo.Query q = null;

    try {

      // A null or empty host returns an immutable empty list without touching the database.
      if (host == null || host.isEmpty()) return Collections.emptyList();

      Map<String, Object> params = new HashMap<String, Object>();

      params.put("host", host);
      params.put("psprefix", GlobalSettings.getSitePrefix()+"/%");

      StringBuilder qs = new StringBuilder("SELECT U.URIID FROM URI U INNER JOIN HOST H ON U.HostID = H.HostID "+
          "WHERE H.Name = :host "+
          "AND ( H.ExternalFlag = '1' OR U.Path NOT LIKE :psprefix)");

      // Archived URIs are ordered by archive date and current ones by creation date, newest first
      // in both cases. The ORDER BY has to come before the paging clause is added.
      if (archivedOnly) qs.append(" AND U.Archived = '1' ORDER BY U.DATEARCHIVED DESC");
      else              qs.append(" AND (U.Archived IS NULL OR U.Archived = '0') ORDER BY U.DATECREATED DESC");

      setPaging(qs, page, pagesize, plusone);

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());
      q.setClass(URI.class);

      return new ArrayList<URI>((Collection<URI>)q.executeWithMap(params));

    }

    catch (javax.jdo.JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    }

    finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getExternalURIsByHost", before);
    }

  }

  /**
   * Returns a collection of external URIs mediamatching the given mediatypes.
   *
   * <p>To be used with care as this could be a pretty heavy query.
   *
   * @param db  The relevant database handler.
   * @param mediatypes   The collection of mediatypes.
   * @param hosts        The collection of hosts.
   *
   * @return list of URIs (of type URI).
   *
   * @throws QueryFailedException    If there is an issue associated with the query.
   */
  public static List<URI> getExternalURIsByHostsMediatypes(Database db, @Nullable Collection<String> hosts,
                                                                        @Nullable Collection<String> mediatypes)
      throws QueryFailedException {

    long before = System.currentTimeMillis();
    javax.jdo.Query q = null;

    try {

      Map<String, Object> params = new HashMap<String, Object>();

      params.put("psprefix", GlobalSettings.getSitePrefix()+"/%");

      String query =
          "SELECT U.URIID FROM URI U INNER JOIN HOST H ON U.HostID = H.HostID "+
          "WHERE ( H.ExternalFlag = '1' OR U.Path NOT LIKE :psprefix)";

      // hosts
      if (hosts != null && !hosts.isEmpty()) {
        query += " AND (";
        boolean first = true;
        for (String host : hosts) {
          // Each host gets its own named parameter, so values never enter the SQL text. Two
          // identical hosts would map to the same key; this only rebinds the same value and adds a
          // redundant OR.
          String unique = unique("host", host);
          params.put(unique , host);
          if (!first) query += " OR ";
          query += "H.name = :"+unique;
          first = false;
        }
        query += ")";
      }

      // Within each list the values are ORed, and the two lists are ANDed together. A null or
      // empty collection applies no filter of that kind.
      if (mediatypes != null && !mediatypes.isEmpty()) {
        query += " AND (";
        boolean first = true;
        for (String mediatype : mediatypes) {
          String unique = unique("mediatype", mediatype);
          params.put(unique, mediatype);
          if (!first) query += " OR ";
          query += "U.type = :"+unique;
          first = false;
        }
        query += ")";
      }

      // The archive condition and the ordering are added last, so that they follow whichever
      // optional groups came before.
      query += " AND (U.Archived IS NULL OR U.Archived = '0') ORDER BY U.DATECREATED DESC";

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", query);
      q.setClass(URI.class);

      return new ArrayList<URI>((Collection<URI>)q.executeWithMap(params));

    }

    catch (javax.jdo.JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    }

    finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getExternalURIsByHostsMediatypes", before);
    }

  }

  /**
   * Returns a collection of documents background on the parameters listed.
   *
   * <p>The path passed into the parameters is encoded.
   *
   * @param db  The relevant database handler.
   * @param groupid      The Id of the group (not name)
   * @param scheme       The scheme of the URIs (http, https), not null; uses 'this.scheme'
   * @param host         The host of the URIs, not null; uses 'this.host.name'
   * @param port         The port of the URIs, not null; uses 'this.port'
   * @param dir          The directory of the URIs, not null; uses 'this.parentPathxxx'
   * @param includeFiles <code>true</code> if files have to be included.
   * @param includeFolders <code>true</code> if folders have to be included.
   * @param relationship The relation to others - on 'this.path' - descendants, ancestors, ancestors-siblings or same parent otherwise.
   * @param exclude      The subdirectory to exclude - relative path - the complete dir is automatically excluded
   * @param page         The page number.
   * @param pagesize     The size of a page.
   * @param plusone      If <code>true</code> one more could be added.
   *
   * @return collection of URIs (of type URI).
   *
   * @throws QueryFailedException    If there is an issue associated with the query.
   */
  public static List<URI> getURIsBySchemeHostPortDirectoryType(Database db, Long groupid,
                                                                            String scheme, String host, Integer port,
                                                                            @Nullable String dir, boolean includeFiles, boolean includeFolders,
                                                                            String relationship, @Nullable String exclude, int page, int pagesize, boolean plusone)
      throws QueryFailedException {

    long before = System.currentTimeMillis();
    javax.jdo.Query q = null;

    try {

      // An empty or null directory short-circuits to an immutable empty list before any query is
      // built. The finally block still runs and records profiling.
      if (dir == null || dir.isEmpty()) return Collections.emptyList();

      // Forcing lower case
      String thepath = Rules.uriEncodedPathToDBPath((dir.endsWith("/")? dir.substring(0, dir.length()-1) : dir).toLowerCase());
      Map<String, Object> params = new HashMap<>();

      // DISTINCT is needed because a URI linked to the group through several GroupURIs would
      // otherwise appear once per join row. The columns are listed explicitly so the SQL result
      // maps onto URI.
      StringBuilder sql = new StringBuilder("SELECT DISTINCT ARCHIVED, BEHAVIOR, DATEARCHIVED, DATECREATED, DESCRIPTION, DOCID, FOLDER, U.URIID AS URIID, LABELS, LASTMODIFIED, PARENTPATH, PATH, PORT, SCHEME, SIZE, TYPE, USERTITLE, U.HOSTID AS HostID, XLINKID, DRAFTEDITXLINKID, PATHHASH FROM URI U");

      // add the host and the group
      sql.append(" INNER JOIN HOST H ON U.HostID = H.HostID");
      sql.append(" INNER JOIN URI_FOR_DGROUPURI UFGURI ON UFGURI.URIID = U.URIID");
      sql.append(" INNER JOIN DGROUPURI_FOR_DGROUP GURIFG ON GURIFG.GroupURIID = UFGURI.GroupURIID");

      // conditions
      sql.append(" WHERE U.Scheme = :thescheme");
      sql.append(" AND U.Port = :theport");
      sql.append(" AND H.Name = :thehost");
      sql.append(" AND GURIFG.GroupID = :thegroupid");

      boolean orderByPath = false;

      if ("ancestors-siblings".equalsIgnoreCase(relationship)) {

        // Each non-empty segment extends the running folder path, so "/a/b/c" produces ParentPath
        // matches for "/a", "/a/b" and "/a/b/c". The parameter suffix is the loop index, so
        // skipped empty segments leave gaps in the names but never duplicates.
        String[] folders = Strings.split(thepath, '/');
        String thefolder = "";
        sql.append(" AND (");

        for (int i = 0; i < folders.length; i++) {
          if (folders[i].isEmpty()) continue;
          if (thefolder.length() > 0) sql.append(" OR ");
          thefolder += "/"+folders[i];
          sql.append(lowerCaseSQL("U.ParentPath")+" = :thepath"+i);
          params.put("thepath"+i, thefolder);
        }
        // The root directory has no ancestor folders
        if (thefolder.isEmpty()) return Collections.emptyList();
        sql.append(")");

        orderByPath = true;

      } else if ("ancestors".equalsIgnoreCase(relationship)) {

        String[] folders = Strings.split(thepath, '/');
        String thefolder = "";

        for (int i = 0; i < folders.length; i++) {
          if (folders[i].isEmpty()) continue;
          // The opening parenthesis is written only before the first non-empty segment. Because of
          // this, the first match is placed after " AND (" and every later one after " OR ".
          if ("".equals(thefolder)) sql.append(" AND (");
          else sql.append(" OR ");
          thefolder += "/"+folders[i];
          sql.append(lowerCaseSQL("U.Path")+" = :thepath"+i);
          params.put("thepath"+i, thefolder);
        }
        // The root directory has no ancestors
        if (thefolder.isEmpty()) return Collections.emptyList();
        sql.append(")");

        orderByPath = true;

      } else if ("descendants".equalsIgnoreCase(relationship)) {

        // case insensitive
        sql.append(" AND "+lowerCaseSQL("U.Path")+" LIKE :thepath");
        // The path is lower cased to match lowerCaseSQL on the column, and "/%" restricts the
        // match to entries strictly below the directory. For example, "/docs" gives "/docs/%",
        // which matches "/docs/x" but neither "/docs" nor "/docsx".
        params.put("thepath", escapeForLike(Rules.uriEncodedPathToDBPath(thepath.toLowerCase()))+"/%");

        // case insensitive: the exclude is lower cased
        if (exclude != null) {
          sql.append(" AND "+lowerCaseSQL("U.Path")+" NOT LIKE :exclude");
          // The excluded subtree is built as directory plus "/" plus exclude, then gets the same
          // trailing "/%". For example, dir "/docs" with exclude "old" removes "/docs/old/..."
          // from the results but keeps "/docs/old" itself.
          params.put("exclude", escapeForLike(Rules.uriEncodedPathToDBPath(thepath.toLowerCase()+"/"+exclude.toLowerCase()))+"/%");
        }

        orderByPath = true;

      } else { // same parent

        sql.append(" AND "+lowerCaseSQL("U.ParentPath")+" = :theparentpath");
        params.put("theparentpath", thepath);

      }

      params.put("thescheme", scheme);
      params.put("thehost", host);
      params.put("theport", port);
      params.put("thegroupid", groupid);

      // add types
      if (!includeFolders) sql.append(" AND U.Type != 'folder'");
      if (!includeFiles)   sql.append(" AND U.Type = 'folder'");

      // The tree relationships are ordered by path only. The same-parent listing puts rows with
      // the higher FOLDER value first, then sorts by title, with path as the tie-breaker.
      if (orderByPath) sql.append(" ORDER BY PATH ASC");
      else             sql.append(" ORDER BY FOLDER DESC, USERTITLE ASC, PATH ASC");

      // Paging is appended after ORDER BY so that it applies to the final ordered result; with
      // plusone the caller may receive one extra row.
      setPaging(sql, page, pagesize, plusone);

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(URI.class);

      return new ArrayList<>((Collection<URI>)q.executeWithMap(params));

    }

    catch (javax.jdo.JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    }

    finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getURIsBySchemeHostPortDirectoryType", before);
    }

  }

  /**
   * Returns a collection of documents background on the parameters listed: for now, only the directory and its children, non-recursive.
   *
   * <p>The path passed into the parameters is encoded.
   *
   * @param db  the relevant database handler.
   * @param scheme    the scheme of the URIs (http, https), not null; uses 'this.scheme'.
   * @param host      the host of the URIs, not null; uses 'this.host.name'
   * @param port      the port of the URIs, not null; uses 'this.port'
   * @param dir       the directory of the URIs, not null; uses 'this.parentPathxxx'.
   * @param mediatype the mediatype of the files; can be <code>null</code>.
   * @param docType   the documentType of the files; can be <code>null</code>.
   * @param sort      whether the collection should be sorted; oredering is ascending.
   *
   * @return collection of URIs (of type URI).
   *
   * @throws QueryFailedException if there is an issue associated with the query.
   */
  public static Collection<URI> getURIsBySchemeHostPortDirectoryMediaDocumentType(Database db,
                                                                                           String scheme, String host, Integer port,
                                                                                           @Nullable String dir, @Nullable String mediatype,
                                                                                           @Nullable String docType, boolean sort)
      throws QueryFailedException {

    long before = System.currentTimeMillis();
    String tolowercase = lowerCase();
    Query q = null;

    try {

      if (dir == null || dir.isEmpty()) return Collections.emptyList();

      if (dir.endsWith("/")) dir = dir.substring(0, dir.length()-1);
      // Forcing lower case
      String thepath = Rules.uriEncodedPathToDBPath(dir.toLowerCase());
      StringBuilder pDec = new StringBuilder("java.lang.String thescheme, java.lang.Integer theport, java.lang.String thepath, java.lang.String thehost");
      Map<String, Object> parameters = new HashMap<>();
      parameters.put("thescheme", scheme);
      parameters.put("theport", port);
      parameters.put("thepath", thepath);
      parameters.put("thehost", host);
      StringBuilder clause = new StringBuilder("scheme == thescheme && port == theport");
      // Here the lowering suffix is applied to the field only, while thepath was already lowered
      // in Java. Both sides therefore compare in lower case.
      clause.append(" && parentPath"+tolowercase+".equals(thepath)");
      clause.append(" && host.name == thehost");

      if (mediatype != null) {
        clause.append(" && type == thetype");
        pDec.append(", java.lang.String thetype");
        parameters.put("thetype", mediatype);
      }

      if (docType != null) {
        // The "default" type turns into an empty name, giving the behavior "psml--"; any other
        // type gives "psml-<type>-".
        if ("default".equalsIgnoreCase(docType)) docType = "";
        clause.append(" && behavior == thebehavior");
        pDec.append(", java.lang.String thebehavior");
        parameters.put("thebehavior", "psml-"+docType+"-");
      }

      q = db.getPersistenceManager().newQuery(URI.class, clause.toString());
      q.declareParameters(pDec.toString());
      q.declareImports("import java.lang.String; import java.lang.Integer");
      if (sort) q.setOrdering("path ascending");

      return new ArrayList<>((Collection<URI>)q.executeWithMap(parameters));
    }

    catch (javax.jdo.JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    }

    finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getURIsBySchemeHostPortDirectoryCol", before);
    }

  }

  /**
   * Query for the getURIsByGroupURIIgnoreArchiveCol and getNumberURIsByGroupURIIgnoreArchiveCol functions.
   *
   * @param db        database manager where the query will be performed.
   * @param guri      the relevant GroupURI.
   * @param subpath   the additional path, may be <code>null</code> in which case nothing is used.
   * @param ignoreArchive whether the URIs under the archive folder are excluded.
   * @param parameters Map to be populated with the useful parameters
   *
   * @return the query
   */
  private static Query<URI> getQueryURIsByGroupURIIgnoreArchiveCol(Database db,
                                                                        GroupURI guri, String subpath,
                                                                        boolean ignoreArchive,
                                                                        Map<String, Object> parameters) {

    // The subpath is converted to its database form before use. A null subpath adds no path
    // restriction.
    subpath = Rules.uriEncodedPathToDBPath(subpath);

    StringBuilder clause = new StringBuilder();
    StringBuilder pDec = new StringBuilder();
    // the default parameter: the GroupURI
    clause.append("this.groupURIs.contains(guri) && this.type != 'folder'");
    pDec.append("com.obvavik.db.model.GroupURI guri");
    // The fixed parameters for the include and exclude subpaths
    if (ignoreArchive) {
      // When ignoreArchive is set, everything under "<group path>/archive/" is excluded. Folders
      // are always excluded, so callers only ever see or count files.
      clause.append(" && !this.path.startsWith(archivepath)");
      parameters.put("archivepath", GroupURIs.truncatePath(guri.getPath()) + "/archive/");
      pDec.append(", String archivepath");
    }
    // The parameter map is filled by this method and is the only way the caller can execute the
    // query; the declared parameters must match the keys put into it.
    parameters.put("guri", guri);
    // Append the variable parameter
    if (subpath != null) {
      clause.append(" && this.path.startsWith(subpath)");
      parameters.put("subpath", subpath);
      pDec.append(", String subpath");
    }

    Query<URI> query = db.getPersistenceManager().newQuery(URI.class, clause.toString());
    query.declareParameters(pDec.toString());

    return query;
  }

  /**
   * Query for the archived URIs of a group, optionally restricted to some formats.
   *
   * @param db         database manager where the query will be performed.
   * @param guri       the group for which we need access
   * @param formats    if not null only formats included in the list will be retrieved.
   * @param parameters Map to be populated with the useful parameters
   *
   * @return the query
   */
  private static Query<URI> getQueryURIsByGroupURIArchivedFormatsCol(Database db, GroupURI guri,
                                                                          String @Nullable [] formats,
                                                                          Map<String, Object> parameters) {

    StringBuilder pDec = new StringBuilder();
    StringBuilder clause = new StringBuilder();
    clause.append("this.groupURIs.contains(guri)");
    clause.append(" && this.path.startsWith(archivepath)");
    parameters.put("guri", guri);
    // The archive path is built the same way as in the ignore-archive query, so that the two
    // queries partition a group's files into archived and non-archived.
    parameters.put("archivepath", GroupURIs.truncatePath(guri.getPath()) + "/archive/");
    pDec.append("com.obvavik.db.model.GroupURI guri, String archivepath");

    if (formats != null && formats.length > 0) {
      clause.append(" && (");

      // Each format gets its own generated parameter name, declared as a String and added to the
      // map. A null or empty array applies no format restriction.
      for (int i = 0; i < formats.length; i++) {
        String unique = unique("format", formats[i]);
        if (i != 0) clause.append(" || ");
        clause.append("this.behavior.startsWith(").append(unique).append(')');
        // The trailing "-" makes each format a whole-word behavior prefix, so format "psml"
        // matches "psml-..." but not "psmlx-...".
        parameters.put(unique, formats[i] + "-");
        pDec.append(", String " + unique);
      }
      clause.append(')');
    }

    Query<URI> q = db.getPersistenceManager().newQuery(URI.class, clause.toString());
    q.declareParameters(pDec.toString());
    return q;
  }

  public static Collection<Long> getURIsByGroupURIIgnoreArchiveCol(Database db, GroupURI guri, String subpath, boolean ignoreArchive)
      throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query<URI> q = null;

    try {
      Map<String, Object> parameters = new HashMap<>();
      q = getQueryURIsByGroupURIIgnoreArchiveCol(db, guri, subpath, ignoreArchive, parameters);
      // Only the ids are projected, so the returned collection holds Long values and not URI
      // objects.
      q.setResult("this.id");
      return new ArrayList<>((Collection<Long>)q.executeWithMap(parameters));
    }

    catch (javax.jdo.JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    }

    finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getURIsByGroupURIIgnoreArchiveFormatsCol", before);
    }
  }

  public static Long getNumberURIsByGroupURIIgnoreArchiveCol(Database db, GroupURI guri, String subpath, boolean ignoreArchive)
      throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query<URI> q = null;

    try {
      Map<String, Object> parameters = new HashMap<>();
      q = getQueryURIsByGroupURIIgnoreArchiveCol(db, guri, subpath, ignoreArchive, parameters);
      // With a COUNT result the query returns a single Long instead of a collection.
      q.setResult("COUNT(this)");
      return (Long) q.executeWithMap(parameters);
    }

    catch (javax.jdo.JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    }

    finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getNumberURIsByGroupURIIgnoreArchiveCol", before);
    }
  }

  /**
   * Returns a count of all the files under a path.
   *
   * @param db  the relevant database handler.
   * @param path          the directory path.
   *
   * @return              the count.
   * @throws QueryFailedException if there is a problem executing the query.
   */
  public static int getNumberURIFilesByParentPath(Database db, String path)
      throws QueryFailedException {
    long before = System.currentTimeMillis();
    javax.jdo.Query q = null;

    try {

      Map<String, Object> params = new HashMap<String, Object>();

      StringBuilder qs = new StringBuilder();
      qs.append("SELECT COUNT(U.URIID) FROM URI U");

      // Both sides are lower cased so that the parent path match ignores case. Only files are
      // counted, not subfolders.
      qs.append("  WHERE "+lowerCaseSQL("U.ParentPath")+" = :theparentpath");
      params.put("theparentpath", Rules.uriEncodedPathToDBPath(path.toLowerCase()));

      qs.append("  AND U.Type != 'folder'");

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());

      // Get the only result
      Collection<Object[]> results = (Collection<Object[]>)q.executeWithMap(params);
      // The SQL count returns exactly one row, so the first element is taken directly; the driver
      // hands it back as a Long, and it is narrowed to an int for the caller.
      return getLong(results.toArray()[0]).intValue();

    }

    catch (javax.jdo.JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    }

    finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getNumberURIFilesByParentPath", before);
    }
  }

  // Group queries
  // ----------------------------------------------------------------------------------------------

  /**
   * Returns the number of groups which are not member groups and have no 'f' flag.
   *
   * @param db  The relevant database handler.
   *
   * @return the number of groups.
   *
   * @throws QueryFailedException    If there is an issue associated with the query.
   */
  public static Long getNumberNonMemberGroups(Database db) throws QueryFailedException {

    long before = System.currentTimeMillis();
    Query<Group> q = null;

    try {

      // Groups named "member" or starting with "member-" or "archive-member-" are excluded. The
      // flags column may be null, so it is checked before looking for the 'f' flag.
      q = db.getPersistenceManager().newQuery(Group.class,
          "this.name != 'member' && !this.name.startsWith(\"member-\") && !this.name.startsWith(\"archive-member-\") && (this.flags == null || this.flags.indexOf('f') == -1)");
      q.setResult("COUNT(this)");
      return (Long)q.execute();

    }

    catch (javax.jdo.JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    }

    finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getNumberNonMemberGroups", before);
    }

  }

  // Member queries
  // ----------------------------------------------------------------------------------------------

  /**
   * Returns the number of members.
   *
   * @param db  The relevant database handler.
   *
   * @return the number of members
   *
   * @throws QueryFailedException    If there is an issue associated with the query.
   */
  public static Long getNumberMembers(Database db) throws QueryFailedException {

    long before = System.currentTimeMillis();
    Query<Member> q = null;

    try {

      // With no filter, this counts every Member row; the COUNT projection makes execute return a
      // Long.
      q = db.getPersistenceManager().newQuery(Member.class);
      q.setResult("COUNT(this)");
      return (Long)q.execute();

    }

    catch (javax.jdo.JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    }

    finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getNumberOfMembers", before);
    }

  }

  // Site queries
  // ----------------------------------------------------------------------------------------------

  /**
   * Returns the number of groups the URI belongs to.
   *
   * @param db  The relevant database handler.
   * @param uriid The ID of the URI
   *
   * @return the number of groups
   *
   * @throws QueryFailedException if there is a problem executing the query.
   */
  public static int getNumberGroupsByURIId(Database db, Long uriid) throws QueryFailedException {

    long before = System.currentTimeMillis();
    javax.jdo.Query q = null;

    try {

      StringBuilder qs = new StringBuilder();
      qs.append("SELECT COUNT(DISTINCT GUFG.GroupID) FROM URI_FOR_DGROUPURI UFGU");
      qs.append("  INNER JOIN DGROUPURI_FOR_DGROUP GUFG ON GUFG.GroupURIID = UFGU.GroupURIID");
      qs.append("  WHERE UFGU.URIID = "+uriid);

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());

      // We can only return one result
      Collection<Object[]> results = (Collection<Object[]>)q.execute();
      // COUNT(DISTINCT ...) yields a single row even when the URI belongs to no group, so index
      // zero always exists and a zero count comes back as 0 rather than an empty collection.
      return getLong(results.toArray()[0]).intValue();

    }

    catch (javax.jdo.JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    }

    finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getNumberGroupsByURIId", before);
    }

  }

  /**
   * Returns the number of manual XRefs to the URI in the given groups.
   *
   * @param db  The relevant database handler.
   * @param uriid The ID of the URI
   * @param group  The group of the source documents
   * @param pgroup The group of the XLinks
   *
   * @return up the one result: the number
   *
   * @throws QueryFailedException if there is a problem executing the query.
   */
  public static int getNumberXRefsByURIGroup(Database db, Long uriid, Group group, Group pgroup)
      throws QueryFailedException {

    long before = System.currentTimeMillis();
    javax.jdo.Query q = null;

    try {

      StringBuilder qs = new StringBuilder();
      qs.append("SELECT COUNT(XL.XLinkID) FROM XLINK XL");
      qs.append("    INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XL.XLinkID");
      qs.append("    INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID");
      qs.append("    INNER JOIN LOCATOR L ON LFX.LocatorID = L.LocatorID");
      qs.append("    INNER JOIN LOCATOR_FOR_XLINK LFX2 ON LFX2.XLinkID = XL.XLinkID");
      qs.append("    INNER JOIN LOCATOR L2 ON LFX2.LocatorID = L2.LocatorID");
      // Outer joins, so that a source without group URI still reaches the public group test
      qs.append("    LEFT OUTER JOIN URI_FOR_DGROUPURI UFGU ON L2.URIID = UFGU.URIID");
      qs.append("    LEFT OUTER JOIN DGROUPURI_FOR_DGROUP GUFG ON GUFG.GroupURIID = UFGU.GroupURIID");
      qs.append("  WHERE L.URIID = "+uriid);
      // The parentheses opened here and closed on the next line keep the OR between the XLink
      // group and the source document group from escaping the AND conditions that follow.
      qs.append("  AND (GF.GroupID = "+pgroup.getId());
      qs.append("  OR GUFG.GroupID = "+group.getId()+")");
      qs.append("  AND XL.ContentRole LIKE 'XRef%'");
      qs.append("  AND LFX.Role = 'xref-link'");
      qs.append("  AND LFX2.Role = 'xref-source-manual-link'");

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());

      // We can only return one result
      Collection<Object[]> results = (Collection<Object[]>)q.execute();
      // The count always produces one row. Both Locator joins hang off the same XLink: L is the
      // target of the 'xref-link' role and L2 is the manual source, and a group match on either
      // side counts the link.
      return getLong(results.toArray()[0]).intValue();

    }

    catch (javax.jdo.JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    }

    finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getNumberXRefsByURIGroup", before);
    }

  }

//////////////////
// Query begins //
//////////////////

  public static Long getNumberNonArchivedProjects(Database db) throws QueryFailedException {
    // The local start time hides the static field of the same name inside this method; the same
    // pattern is used in every query method.
    long before = System.currentTimeMillis();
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
      profiling("getNumberNonArchivedProjects", before);
    }
  }

  public static Long getNumberURIsByGroupURIArchivedFormatsCol(Database db, GroupURI guri, String[] formats) throws QueryFailedException {
    long before = System.currentTimeMillis();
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
      profiling("getNumberURIsByGroupURIArchivedFormatsCol", before);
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
    long before = System.currentTimeMillis();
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
      profiling("getXLinkById", before);
    }
  }

  @SuppressWarnings("unchecked")
  public static List<XLink> getXLinkMemberDataByTypeList(Database db, Long memberid, String type) throws QueryFailedException {
    long before = System.currentTimeMillis();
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
      profiling("getXLinkMemberDataByTypeList", before);
    }
  }

  @SuppressWarnings("unchecked")
  public static List<XLink> getXLinkMemberDataList(Database db, Long memberid) throws QueryFailedException {
    long before = System.currentTimeMillis();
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
      profiling("getXLinkMemberDataList", before);
    }
  }

  public static Long getXLinkMemberDataCount(Database db, Long memberid) throws QueryFailedException {
    long before = System.currentTimeMillis();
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
      profiling("getXLinkMemberDataCount", before);
    }
  }
  @SuppressWarnings("unchecked")
  public static Collection<XLink> getXLinksByMember(Database db, Long memberid) throws QueryFailedException {
    long before = System.currentTimeMillis();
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
      profiling("getXLinksByMember", before);
    }
  }

  /**
   * Get the author-only Comment, File Attachment and Workflow XLinks of the member.
   *
   * @return the drafts, most recent first
   */

  @SuppressWarnings("unchecked")
  public static List<XLink> getCommentDraftsByMember(Database db, int page, int pagesize, Long memberid, boolean oneMore) throws QueryFailedException {
    long before = System.currentTimeMillis();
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
      profiling("getCommentDraftsByMember", before);
    }
  }

  @SuppressWarnings("unchecked")
  public static List<XLink> getCommentDraftsByMemberReplyTo(Database db, Long memberid, Long replytoid) throws QueryFailedException {
    long before = System.currentTimeMillis();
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
      profiling("getCommentDraftsByMemberReplyTo", before);
    }
  }

  /**
   * Get the XLinks by modifiedBy
   *
   * @return List of XLink
   */
  @SuppressWarnings("unchecked")
  public static Collection<XLink> getXLinksByModifiedBy(Database db, Long memberid) throws QueryFailedException {
    long before = System.currentTimeMillis();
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
      profiling("getXLinksByModifiedBy", before);
    }
  }

  /**
   * Get the XLinks by status changed by
   *
   * @return List of XLink
   */
  @SuppressWarnings("unchecked")
  public static Collection<XLink> getXLinksByStatusChangedBy(Database db, Long memberid) throws QueryFailedException {
    long before = System.currentTimeMillis();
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
      profiling("getXLinksByStatusChangedBy", before);
    }
  }

  /**
   * Get the XLinks by one XLink being attached to another
   *
   * @return List of XLink
   */
  @SuppressWarnings("unchecked")
  public static Collection<XLink> getXLinksByAttachedTo(Database db, Long xlinkid) throws QueryFailedException {
    long before = System.currentTimeMillis();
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
      profiling("getXLinksByAttachedTo", before);
    }
  }

  /**
   * Get the XLinks by one XLink being attached to another
   *
   * @return List of XLink
   */
  @SuppressWarnings("unchecked")
  public static Collection<XLinkForAttachedXLink> getXLinksForAttachedByAttachedTo(Database db, Long xlinkid) throws QueryFailedException {
    long before = System.currentTimeMillis();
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
      profiling("getXLinksForAttachedByAttachedTo", before);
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
    long before = System.currentTimeMillis();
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
      profiling("getXLinksForAttachedByAttachedToTitleCreated", before);
    }
  }

  /**
   * Get the XLinks by assignedTo
   *
   * @return List of XLink
   */
  @SuppressWarnings("unchecked")
  public static Collection<XLink> getXLinksByAssignedTo(Database db, Long memberid) throws QueryFailedException {
    long before = System.currentTimeMillis();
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
      profiling("getXLinksByAssignedTo", before);
    }
  }

  /**
   * Returns the distinct titles of the version and release XLinks in the group.
   */
  @SuppressWarnings("unchecked")
  public static Collection<String> getUniqueReleaseTitlesByGroup(Database db, Group group) throws QueryFailedException {
    long before = System.currentTimeMillis();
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
      profiling("getUniqueReleaseTitlesByGroup", before);
    }
  }

  /**
   * Returns the version XLinks with the given date on the default fragment locator of the URI.
   */
  @SuppressWarnings("unchecked")
  public static Collection<XLink> getReleaseXLinksByDateAllGroups(Database db, @Nullable URI uri, Date date) throws QueryFailedException {
    long before = System.currentTimeMillis();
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
      profiling("getReleaseXLinksByDateAllGroups", before);
    }
  }

  /**
   * Returns the draft XLinks on the locator in the group that were created after the latest
   * non-draft XLink, optionally restricted to (or excluding) the given member.
   */

  @SuppressWarnings("unchecked")
  public static Iterator<XLink> getXLinksByDraftGroupLocatorMember(Database db, Long groupid , Long locid, @Nullable Long memberid, boolean memberEquals) throws QueryFailedException {
    long before = System.currentTimeMillis();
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
      profiling("getXLinksByDraftGroupLocatorMember", before);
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
    long before = System.currentTimeMillis();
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
      profiling("getXLinksByDraftEditMember", before);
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
    long before = System.currentTimeMillis();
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
      profiling("getDiscussionsByGroup", before);
    }
  }

  // class selects -----------------------------------------------------------------------------------

  /**
   * Returns the number of groups linked to the given URI.
   *
   * @param db database connection
   * @param uriid the uri id
   * @return count
   * @throws QueryFailedException in case of error
   */
  public static long getGroupForURICount(Database db, Long uriid) throws QueryFailedException {
    // count(*) with no GROUP BY always returns exactly one row, even when no group is linked, so
    // next() below always has a row to read.
    String sql = "SELECT count(*) FROM DGROUP_FOR_URI WHERE URIID = "+uriid.toString();
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql);
      List<Object> results = (List<Object>)q.execute();

      Object result = results.iterator().next();
      // getLong converts whatever numeric type the driver returns for the count.
      return getLong(result);

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getGroupForURICount", before);
    }
  }

  /**
   * Returns the MAX of the CreationDate or ModifiedDate of a comment for the group.
   *
   * @param db   database connection
   * @param groupid the group id
   * @return the latest creation or modification date, or null
   * @throws QueryFailedException in case of error
   */
  public static Date getCommentLastmodifiedDate(Database db, Long groupid) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      getDatabaseType();

      // This shared tail is appended to two separate SELECTs, so both maxima are taken over the
      // same accepted Comment and File Attachment rows of the group.
      String sql = " FROM XLINK AS XL INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XL.XLinkID WHERE GF.GroupID = "+groupid.toString()+" AND (XL.ContentRole = 'Comment' or XL.ContentRole = 'File Attachment') AND XL.Accepted='1'";

      // find latest creation date, then latest modification date
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", "SELECT MAX(XL.CreationDate)"+sql);

      List<Object> results = (List<Object>)q.execute();

      // MAX over no matching rows still yields one row, holding a null value.
      Object result = results.iterator().next();
      Date created = getDate(result);
      q.closeAll();
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", "SELECT MAX(XL.ModifiedDate)"+sql);
      results = (List<Object>)q.execute();

      result = results.iterator().next();
      Date modified = getDate(result);
      // Returns the later of the two dates. If created is null, modified is returned even if it is
      // also null. On a tie, modified is returned, which holds the same instant.
      if (created != null && (modified == null || created.after(modified)))
        return created;
      return modified;

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getCommentLastmodifiedDate", before);
    }
  }

  /**
   * Returns the reply count for the group.
   *
   * @param db   database connection
   * @param discussionid the discussion id
   * @param groups the allowed groups
   * @return the reply count
   * @throws QueryFailedException if an error occurs
   */
  public static int getReplyCount(Database db, Long discussionid, Collection<String> groups) throws QueryFailedException {
    // An empty collection would leave "WHERE (  )" in the SQL, so it is rejected before any SQL is
    // built.
    if (groups == null || groups.isEmpty())
      throw new QueryFailedException("Groups must not be null or empty.");

    Map<String, Object> params = new HashMap<>();

    StringBuilder gs = new StringBuilder();
    // add the groups
    Iterator<String> gnames = groups.iterator();
    // Each group name is bound as its own named parameter instead of being placed in the SQL text.
    // unique() supplies the parameter name, so names of different groups do not collide in the
    // map.
    while (gnames.hasNext()) {
      String gname = gnames.next();
      String unique = unique("groupname", gname);
      params.put(unique, gname);
      gs.append("G.GROUPNAME = :").append(unique);
      // " OR " is only added between terms. For example, two groups give "G.GROUPNAME = :a OR
      // G.GROUPNAME = :b", where a and b stand for the generated names.
      if (gnames.hasNext()) gs.append(" OR ");
    }

    getDatabaseType();

    // Counts distinct replies that belong to one of the allowed groups. The discussion itself is
    // excluded by the ReplyID check, and only accepted replies with one of the four listed content
    // roles are counted.
    String sql =
        "SELECT count(DISTINCT Reply.XLinkID) FROM XLINK Reply "
      + " INNER JOIN XLINK_FOR_XLINK XFX ON XFX.ReplyID = Reply.XLinkID "
      + " INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XFX.ReplyID "
      + " INNER JOIN DGROUP G on G.GroupID = GF.GroupID "
      + " WHERE (" + gs.toString() + "  ) AND XFX.ReplyToID = "+discussionid.toString()+"   "
      + " AND XFX.ReplyID != "+discussionid.toString()+"   "
      + " AND (Reply.ContentRole = 'Comment' OR Reply.ContentRole = 'File Attachment' OR        "
      + " Reply.ContentRole = 'Documentation-Release' OR Reply.ContentRole = 'Workflow')   "
      + " AND Accepted='1'";

    long before = System.currentTimeMillis();
    Query q = null;
    try {
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql);

      List<Object> results = (List<Object>)q.executeWithMap(params);

      Object result = results.iterator().next();
      // The driver may return the count as Integer or Long. Any other type fails with a
      // ClassCastException.
      return result instanceof Integer ? ((Integer) result).intValue() : ((Long)result).intValue();

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getReplyCount", before);
    }
  }

  /**
   * Returns the discussion for the given id or null if not found or not a comment.
   *
   * @param db   database connection
   * @param discussionid the discussion id
   * @param groups the allowed groups
   * @return the discussion or null
   * @throws QueryFailedException if an error occurs
   */
  public static @Nullable Discussion getDiscussionByGroups(Database db, Long discussionid, Collection<Group> groups) throws QueryFailedException {
    XLink xl = getXLinkById(db, discussionid);
    // Returns null when the id is unknown or the xlink is not a comment. Otherwise the discussion
    // is built from the thread root, not from the xlink that was passed in.
    if (xl != null && (XLinks.isComment(xl))) {
      XLink root = XLinks.getThreadRoot(xl);
      if (root == null) return null;
      return new Discussion(root, Groups.getGroupNames(groups));
    }
    return null;
  }

  /**
   * Returns all the comments in a group.
   *
   * @param db      database connection
   * @param groupid the group id
   * @return all comments for the given group
   * @throws QueryFailedException in case of error
   */
  public static Collection<XLink> getCommentsByGroupId(Database db, Long groupid) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q     = null;
    try {
      String clause            = "this.group.id == gid "
                               + "&& this.xlink.accepted "
                               + "&& (this.xlink.contentRole == 'Comment' || this.xlink.contentRole == 'File Attachment')";
      String             paramsDeclaration  = "java.lang.Long gid";
      String             importDeclaration  = "import java.lang.Long";

      final Map<String, Object> params = new HashMap<>();
      params.put("gid", groupid);

      // The filter given here is set again on the next line. The import declaration lets the
      // filter resolve the java.lang.Long type of the gid parameter.
      q = db.getPersistenceManager().newQuery(GroupForXLink.class, clause);
      q.setFilter(clause);
      q.declareImports(importDeclaration);
      q.declareParameters(paramsDeclaration);
      // Selects the linked XLink of each GroupForXLink row, not the link row itself.
      q.setResult("this.xlink");
      // The result is copied into an ArrayList before closeAll() runs in the finally block, so
      // callers keep their results after the query is closed.
      return new ArrayList<>((Collection<XLink>)q.executeWithMap(params));
    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getCommentsByGroupId", before);
    }
  }

  /**
   * Returns all the comments in a group since the given date.
   *
   * @param db      database connection
   * @param groupid the group id
   * @param date    the date after which to search
   * @return all comments for the given group
   * @throws QueryFailedException in case of error
   */
  public static Collection<XLink> getCommentsByGroupIdDateAfter(Database db, Long groupid, Date date) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      String clause   = "this.group.id == gid && this.xlink.accepted && (this.xlink.contentRole == 'Comment' || this.xlink.contentRole == 'File Attachment')";
      String paramsDeclaration = "java.lang.Long gid";
      String imports  = "import java.lang.Long";

      final Map<String, Object> queryparams = new HashMap<>();
      queryparams.put("gid", groupid);

      // The query is created with the base filter. setFilter below replaces that filter, so the
      // date condition added in between takes effect.
      q = db.getPersistenceManager().newQuery(GroupForXLink.class, clause);
      // With a null date, every accepted comment and attachment of the group is returned.
      // Otherwise the filter becomes the base filter plus "&& this.xlink.date > thedate", with a
      // matching import and parameter declaration.
      if (date != null) {
        clause = clause + " && this.xlink.date > thedate";
        imports = imports + "; import java.util.Date";
        paramsDeclaration = paramsDeclaration + ", java.util.Date thedate";
        // The date is passed as a java.sql.Timestamp, which is a subclass of Date, so it matches
        // the declared java.util.Date parameter. The comparison is strict, so an xlink dated
        // exactly at the given time is excluded.
        queryparams.put("thedate", new Timestamp(date.getTime()));
      }
      q.setFilter(clause);
      q.declareImports(imports);
      q.declareParameters(paramsDeclaration);
      q.setResult("this.xlink");
      return new ArrayList<>((Collection<XLink>)q.executeWithMap(queryparams));

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getCommentsByGroupIdDateAfter", before);
    }
  }

  /**
   * Returns the xlinks for the uri and group and edits.xml fragment.
   * If ascending is false, will be sorted in descending order
   *
   * @param db the database connection
   * @param uri        the uri
   * @param group      the group
   * @param fragment the fragment
   * @param ascending  if true than the sort will be from low to high
   * @return the list of xlinks
   * @throws QueryFailedException in case of error
   */
  public static List<XLink> getXLinksByURIGroupEditsFragment(Database db, URI uri, Group group, String fragment, boolean ascending) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {

      // The selected column is aliased XLinkID so that setClass(XLink.class) can map each returned
      // id row to an XLink.
      StringBuilder qs = new StringBuilder("SELECT DISTINCT X.XLinkID AS XLinkID FROM XLINK X");
      qs.append(" LEFT OUTER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = X.XLinkID");
      qs.append("  INNER JOIN DGROUP G on G.GroupID = GF.GroupID");
      qs.append(" LEFT OUTER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = X.XLinkID");
      qs.append("  INNER JOIN LOCATOR LOC         ON LFX.LocatorID = LOC.LocatorID");
      qs.append("  INNER JOIN URI U               ON U.URIID = LOC.URIID");
      qs.append(" WHERE G.GROUPID = ").append(group.getId());
      qs.append("  AND U.URIID = ").append(uri.getId());
      qs.append("  AND (X.ContentRole = 'Documentation' OR X.ContentRole = 'Documentation-Hidden'");
      qs.append("    OR X.ContentRole = 'Documentation-Original')");
      // The fragment is bound as a named parameter. Group and URI ids are appended as numbers.
      qs.append("  AND LOC.Fragment = :thefragment");
      // Sorting is by id only. The ascending flag picks ASC or DESC.
      qs.append(" ORDER BY XLINKID " + (ascending ? "ASC" : "DESC"));

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());
      q.setClass(XLink.class);

      return new ArrayList<>((Collection<XLink>)q.executeWithMap(Collections.singletonMap("thefragment", fragment)));

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getXLinksByURIGroupEditsFragment", before);
    }
  }

  /**
   * Returns the ids of the xlinks for the uri and group and edits.xml fragment,
   * sorted in ascending order.
   *
   * @param db the database connection
   * @param uri        the uri
   * @param group      the group
   * @param fragment the fragment
   * @return the ordered list of xlink ids
   * @throws QueryFailedException in case of error
   */
  public static List<Long> getXLinkIDsByURIGroupEditsFragment(Database db, URI uri, Group group, String fragment) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      StringBuilder qs = new StringBuilder("SELECT DISTINCT X.XLinkID FROM XLINK X");
      qs.append(" LEFT OUTER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = X.XLinkID");
      qs.append("  INNER JOIN DGROUP G on G.GroupID = GF.GroupID");
      qs.append(" LEFT OUTER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = X.XLinkID");
      qs.append("  INNER JOIN LOCATOR LOC         ON LFX.LocatorID = LOC.LocatorID");
      qs.append("  INNER JOIN URI U               ON U.URIID = LOC.URIID");
      qs.append(" WHERE G.GROUPID = ").append(group.getId());
      qs.append("  AND U.URIID = ").append(uri.getId());
      qs.append("  AND (X.ContentRole = 'Documentation' OR X.ContentRole = 'Documentation-Hidden'");
      qs.append("    OR X.ContentRole = 'Documentation-Original')");
      qs.append("  AND LOC.Fragment = :thefragment");
      qs.append(" ORDER BY XLINKID ASC");

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());

      // Raw column values are converted through getLong, so the list holds Long values whatever
      // numeric type the driver returns.
      return ((Collection<Object>)q.executeWithMap(Collections.singletonMap("thefragment", fragment)))
          .stream()
          .map(DatabaseQuery::getLong)
          .collect(Collectors.toList());

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getXLinkIDsByURIGroupEditsFragment", before);
    }
  }


  /**
   * Return all the xlinks which describe the structure for the uri and the group.
   *
   * @param db the database connection
   * @param uri   the URI
   * @param group the viewing group
   * @return all the xlinks which describe the structure for the uri
   * @throws QueryFailedException in case of error
   */
  public static List<XLink> getXLinksURIStructure(Database db, URI uri, Group group) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      StringBuilder qs = new StringBuilder("SELECT DISTINCT X.XLinkID AS XLinkID FROM XLINK X");
      qs.append(" LEFT OUTER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = X.XLinkID");
      qs.append("  INNER JOIN DGROUP G on G.GroupID = GF.GroupID");
      qs.append(" LEFT OUTER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = X.XLinkID");
      qs.append("  INNER JOIN LOCATOR LOC         ON LFX.LocatorID = LOC.LocatorID");
      qs.append("  INNER JOIN URI U               ON U.URIID = LOC.URIID");
      qs.append(" WHERE G.GROUPID = ").append(group.getId());
      qs.append("  AND U.URIID = ").append(uri.getId());
      qs.append("  AND X.ContentRole = 'Documentation-Structure'");
      // Structure xlinks are only read from the 'default' fragment.
      qs.append("  AND LOC.Fragment = 'default'");
      qs.append(" ORDER BY XLinkID ASC");

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());
      q.setClass(XLink.class);

      return new ArrayList<>((Collection<XLink>)q.execute());

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getXLinksURIStructure", before);
    }
  }

  /**
   * Return the xlink of the highest id and thus last entered which describe the whole and final uri
   * for the uri
   * and the group and edits.xml fragment
   *
   * @param db the database connection
   * @param uri        the uri
   * @param group      the group
   * @param fragment the edits.xml fragment
   * @param includeOriginal true to get the last doc even if it has been replaced
   * @param includeAnyDraft false to exclude draft article
   * @param includeArchive false to exclude archived article
   * @param draftMemberId the member whose drafts are still included, or null
   * @param creationBefore the creation date before which to search, or current
   * @param statusChangedAfter the status changed date after which to search, or latest
   * @throws QueryFailedException in case of error
   *
   * @return xlink
   */
  public static @Nullable XLink getXLinkByURIGroupLastEditFragmentDraftCreationBeforeStatusChangedAfter(
      Database db, URI uri, Group group, String fragment, boolean includeOriginal,
      boolean includeAnyDraft, boolean includeArchive, @Nullable Long draftMemberId,
      @Nullable Date creationBefore, @Nullable Date statusChangedAfter) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query query = null;
    // Declared outside the try block so that the finally block can pass the final SQL text to
    // profiling().
    StringBuilder clause = new StringBuilder("SELECT MAX(XL.XLinkID) FROM XLINK AS XL");
    try {
      // create SQL query
      Map<String, Object> params = new HashMap<>();
      // MAX picks the highest, and therefore most recent, matching xlink id.
      clause.append(
            "    INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XL.XLinkID")
          .append(  "    INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID")
          .append(  "    INNER JOIN LOCATOR L ON L.LocatorID = LFX.LocatorID")
          .append("  WHERE L.URIID = " + uri.getId())
          .append("  AND GF.GroupID = " + group.getId())
          .append("  AND (XL.ContentRole = 'Documentation'");
      if (includeOriginal)
        clause.append("  OR XL.ContentRole = 'Documentation-Original'");
      if (includeArchive)
        clause.append("  OR XL.ContentRole = 'Documentation-Hidden'");
      clause.append(  "  OR XL.ContentRole = 'Documentation-Deleted')");
      if (!includeAnyDraft) {
        // Drafts are excluded unless they belong to draftMemberId. A NULL status must be allowed
        // explicitly, because "!=" against NULL is not true in SQL and would drop those rows.
        clause.append(" AND ((XL.Status IS NULL OR XL.Status != 'Documentation-Draft')");
        if (draftMemberId != null) {
          clause.append(" OR XL.MemberID = " + draftMemberId);
        }
        clause.append(')');
      }

      // With a null fragment, xlinks in every fragment are considered.
      if (fragment != null) {
        params.put("thefrag", fragment);
        clause.append(" AND L.Fragment = :thefrag");
      }

      if (creationBefore != null) {
        clause.append(" AND (XL.CreationDate <= :creationBeforeDate");
        // With includeOriginal, Documentation-Original rows pass whatever their creation date. The
        // parenthesis opened with the date test is closed on both branches.
        if (includeOriginal)
          clause.append(" OR XL.ContentRole = 'Documentation-Original')");
        else
          clause.append(")");
        params.put("creationBeforeDate", new Timestamp(creationBefore.getTime()));
      }
      if (statusChangedAfter != null) {
        // Rows that have never had a status change (NULL date) always pass this test.
        clause.append(" AND (XL.StatusChangedDate IS NULL OR XL.StatusChangedDate >= :statusChangedAfterDate)");
        params.put("statusChangedAfterDate", new Timestamp(statusChangedAfter.getTime()));
      }

      // call query with logging
      query = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", clause.toString());

      Collection<Object> results = (Collection<Object>)query.executeWithMap(params);

      // MAX with no matching rows returns one null value, not an empty result, so both cases lead
      // to null.
      Object id = results.isEmpty() ? null : results.iterator().next();
      // The id is looked up again to load the full XLink.
      return id == null ? null : getXLinkById(db, getLong(id));

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (query != null)
        query.closeAll();
      query = null;
      profiling("getXLinksByURIGroupLastEditFragmentDraftCreationBeforeStatusChangedAfter", clause.toString(), before);
    }
  }

  /**
   * Returns the last xlink in the database with type content role
   * Documentation-Structure from the
   * given date.
   *
   * @param db the database connection
   * @param uri     The uri
   * @param group      The group
   * @param creationBefore the creationDate before the search, inclusive
   * @return the the corresponding xlink
   * @throws QueryFailedException if an error occurs
   */
  public static @Nullable XLink getXLinkURIStructure(Database db, URI uri, Group group, @Nullable Date creationBefore) throws QueryFailedException {
    // false excludes structures with status Documentation-New.
    return getXLinkURIStructure(db, uri, group, creationBefore, false);
  }

  /**
   * Returns the last xlink in the database with type content role
   * Documentation-Structure from the
   * given date.
   *
   * @param db the database connection
   * @param uri     The uri
   * @param group   The group
   * @param creationBefore the creationDate before the search, inclusive
   * @param includeNew true for the new structure
   * @return the the corresponding xlink
   * @throws QueryFailedException if an error occurs
   */
  public static @Nullable XLink getXLinkURIStructure(Database db, URI uri, Group group, @Nullable Date creationBefore, boolean includeNew) throws QueryFailedException {
    // An idBefore of -1 means no id limit.
    return getXLinkURIStructure(db, uri, group, creationBefore, -1, includeNew);
  }

  /**
   * Returns the last xlink in the database with type content role
   * Documentation-Structure from the
   * given date.
   *
   * @param db the database connection
   * @param uri     The uri
   * @param group   The group
   * @param creationBefore the creationDate before the search, inclusive, or null
   * @param idBefore the highest xlink id to consider, used only when creationBefore is null and it is positive
   * @param includeNew true for the new structure
   * @return the the corresponding xlink
   * @throws QueryFailedException if an error occurs
   */
  public static @Nullable XLink getXLinkURIStructure(Database db, URI uri, Group group, @Nullable Date creationBefore, long idBefore, boolean includeNew) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      StringBuilder sql = new StringBuilder("SELECT MAX(XL.XLINKID) from XLINK XL");
      sql.append("  INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XL.XLinkID");
      sql.append("  INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID");
      sql.append("  INNER JOIN LOCATOR L ON L.LocatorID = LFX.LocatorID");
      sql.append("  INNER JOIN URI U ON U.URIID = L.URIID");
      sql.append("  WHERE XL.ContentRole = 'Documentation-Structure'");
      sql.append("  AND L.Fragment = 'default'");
      sql.append("  AND U.URIID = ").append(uri.getId());
      sql.append("  AND GF.GroupID = ").append(group.getId());

      // Without includeNew, Documentation-New structures are skipped. NULL status is kept
      // explicitly for the same reason as above.
      if (!includeNew)
        sql.append("  AND (XL.Status IS NULL OR XL.Status != 'Documentation-New')");

      Map<String, Object> params = new HashMap<>();
      // Only one limit is applied, in this order: the creation date first, then a positive
      // idBefore. When neither is given, Documentation-Old structures are also excluded, so only
      // the current structure is found.
      if (creationBefore != null) {
        sql.append(" AND XL.CreationDate <= :before");
        params.put("before", new Timestamp(creationBefore.getTime()));
      } else if (idBefore > 0) {
        sql.append(" AND XL.XLINKID <= :beforeid");
        params.put("beforeid", idBefore);
      } else {
        sql.append(" AND (XL.Status IS NULL OR XL.Status != 'Documentation-Old')");
      }

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());

      Collection<Object> results = (Collection<Object>)q.executeWithMap(params);

      // MAX yields a single row whose value is null when no row matches. Both that case and an
      // empty result return null.
      if (results == null || results.isEmpty()) return null;

      Object id = results.iterator().next();
      if (id  == null) return null;

      return getXLinkById(db, getLong(id));

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getXLinkURIStructure", before);
    }
  }

  /**
   * Returns the last xlink in the database with type content role
   * Documentation-Structure and status Documentation-New.
   *
   * @param db the database connection
   * @param uri     the uri
   * @param group   the group
   * @return the corresponding xlink or null
   * @throws QueryFailedException in case of error
   */
  public static @Nullable XLink getXLinkURIStructureNew(Database db, URI uri, Group group) throws QueryFailedException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {

      // Unlike getXLinkURIStructure, this method requires the Documentation-New status and has no
      // date or id limit.
      String sql = "SELECT MAX(XL.XLINKID) from XLINK XL"
                 + "  INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = XL.XLinkID"
                 + "  INNER JOIN LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XL.XLinkID"
                 + "  INNER JOIN LOCATOR L ON L.LocatorID = LFX.LocatorID"
                 + "  INNER JOIN URI U ON U.URIID = L.URIID"
                 + "  WHERE XL.ContentRole = 'Documentation-Structure'"
                 + "  AND XL.Status = 'Documentation-New'"
                 + "  AND L.Fragment = 'default'"
                 + "  AND U.URIID = " + uri.getId()
                 + "  AND GF.GroupID = " + group.getId();

      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql);

      Collection<Object> results = (Collection<Object>)q.execute();

      if (results == null || results.isEmpty()) return null;

      Object id = results.iterator().next();
      if (id  == null) return null;

      return getXLinkById(db, getLong(id));

    } catch (JDOException ex) {
      logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null)
        q.closeAll();
      q = null;
      profiling("getXLinkURIStructure", before);
    }
  }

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
      return getLong(results.toArray()[0]).intValue();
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
      return getLong(results.toArray()[0]).intValue();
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
        List<Discussion> fragmentDiscussions = discussions.get(frag);
        if (fragmentDiscussions == null) {
          fragmentDiscussions = new ArrayList<>();
          discussions.put(frag, fragmentDiscussions);
        }
        Discussion d = new Discussion(getLong(result[0]), groups);
        // A non-null locator role marks content attached to another URI or fragment; with
        // attachedto false the query only returns null roles, so every entry is unattached.
        d.setAttached(result[2] != null);
        fragmentDiscussions.add(d);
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
        // Outer joins, so that a source without group URI still reaches the public group test
        clause.append("    LEFT OUTER JOIN URI_FOR_DGROUPURI UFGU ON L2.URIID = UFGU.URIID");
        clause.append("    LEFT OUTER JOIN DGROUPURI_FOR_DGROUP GUFG ON GUFG.GroupURIID = UFGU.GroupURIID");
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
        // Outer joins, so that a source without group URI still reaches the public group test
        clause.append("    LEFT OUTER JOIN URI_FOR_DGROUPURI UFGU ON L2.URIID = UFGU.URIID");
        clause.append("    LEFT OUTER JOIN DGROUPURI_FOR_DGROUP GUFG ON GUFG.GroupURIID = UFGU.GroupURIID");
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

	public static List<Discussion> getDiscussionsByFilterParams(Database db, int page, int pagesize,
			@Nullable Collection<Group> groups, @Nullable Collection<String> paths, @Nullable String contenttitle,
			@Nullable String type, @Nullable Collection<String> types, @Nullable Member author,
			@Nullable Member assignedto, @Nullable Date createdafter, @Nullable Date createdbefore,
			@Nullable Collection<String> labels, boolean general) throws QueryFailedException {

		// With no groups the query is never built or run, and the caller gets an empty list, so a
		// missing group filter can never widen the search to every group.
		if (groups == null || groups.isEmpty()) {
			// User should be member of at least one group
			return new ArrayList<>();
		}

		long before = System.currentTimeMillis();
		Query q = null;
		try {
			Map<String, Object> params = new HashMap<>();
			String dbtype = getDatabaseType();
			// On MySQL the Comment join carries a hint to skip Accepted_idx. Other database types
			// get no hint because the syntax is MySQL-only.
			String commentHint = "mysql".equalsIgnoreCase(dbtype) ? " IGNORE INDEX (Accepted_idx)" : "";

			String join = " INNER JOIN";
			String includeURITable = "";
			// This condition must stay identical to the one at line 156. The WHERE clauses added
			// there refer to the LFX and U aliases, which exist only when this join is added.
			if ((paths != null && !paths.isEmpty()) || !general) {
				// Join with URI table because we filter on path/service
				includeURITable = join + " LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XFX.ReplyToID" + join
						+ " LOCATOR L ON L.LocatorID = LFX.LocatorID" + join + " URI U ON U.URIID = L.URIID";
			}

			StringBuilder qs = new StringBuilder();
			// One row per thread root. Root is the replied-to XLINK and Comment is any reply in
			// it, so DISTINCT collapses threads that have several matching replies.
			qs.append("SELECT DISTINCT Root.XLinkID AS ThreadID, Root.ThreadEndXLinkID  ");
			qs.append("FROM XLINK Root   ");
			qs.append(" INNER JOIN XLINK_FOR_XLINK XFX ON XFX.ReplyToID = Root.XLinkID   ");
			qs.append(" INNER JOIN XLINK Comment" + commentHint + " ON Comment.XLinkID = XFX.ReplyID   ");
			qs.append(" INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = Comment.XLinkID");
			qs.append(includeURITable);

			qs.append(" WHERE Root.ThreadEndXLinkID IS NOT NULL AND (");

			StringBuilder gs = new StringBuilder();
			Iterator<Group> grps = groups.iterator();
			while (grps.hasNext()) {
				Group group = grps.next();
				// Group IDs are appended as literals rather than bound. The clauses are joined
				// with OR, so a comment in any one of the groups qualifies.
				gs.append("GF.GroupID = ").append(group.getId());
				if (grps.hasNext())
					gs.append(" OR ");
			}
			qs.append(gs.toString());
			qs.append(")");

			// Only comments and file attachments
			qs.append("  AND (Comment.ContentRole = 'Comment' OR Comment.ContentRole = 'File Attachment')");
			qs.append("  AND Comment.Accepted='1'"); // never return moderated discussions
			if (types != null && !types.isEmpty()) {
				Iterator<String> typesIt = types.iterator();
				qs.append(" AND (");
				while (typesIt.hasNext()) {
					String t = typesIt.next();

					// An empty string in types selects comments with no type. It is matched with
					// IS NULL and adds no parameter.
					if (t.isEmpty())
						qs.append("Comment.Type IS NULL");
					else {
						String unique = unique("type", t);
						qs.append("Comment.Type = :").append(unique);
						params.put(unique, t);
					}

					if (typesIt.hasNext())
						qs.append(" OR ");
				}
				qs.append(")");
			}

			if (contenttitle != null) {
				// A doubled star stands for a literal star. "ab**" becomes "ab*\n", which does not
				// end with "*", so it matches exactly "ab*" once the newline is removed. "ab*"
				// ends with "*" and becomes a prefix match on "ab". The prefix is placed in CONCAT
				// without LIKE escaping.
				String ctitle = contenttitle.replace("**", "*\n"); // Handle wildcards
				// The parameter key is taken from the value before the trailing star and newline
				// are removed.
				String unique = unique("title", ctitle);
				if (ctitle.endsWith("*")) {
					ctitle = ctitle.substring(0, ctitle.length() - 1);
					qs.append(" AND Comment.ContentTitle LIKE CONCAT(:").append(unique).append(",'%')");
				} else {
					qs.append(" AND Comment.ContentTitle = :").append(unique);
				}
				ctitle = ctitle.replace("\n", ""); // Reset wildcards
				params.put(unique, ctitle);
			}

			if (type != null) {
				// Same star rules as the title filter, applied to the single type.
				String thetype = type.replace("**", "*\n"); // Handle wildcards
				String unique = unique("type", thetype);
				if (thetype.endsWith("*")) {
					thetype = thetype.substring(0, thetype.length() - 1);
					qs.append(" AND Comment.Type LIKE CONCAT(:").append(unique).append(",'%')");
				} else {
					qs.append(" AND Comment.Type = :").append(unique);
				}
				thetype = thetype.replace("\n", ""); // Reset wildcards
				params.put(unique, thetype);

			}
			if (author != null) {
				// Member IDs are numeric, so they are appended directly.
				qs.append(" AND Comment.MemberID = ").append(author.getId()); // No injection possible
			}
			if (assignedto != null) {
				qs.append(" AND Comment.AssignedToID = ").append(assignedto.getId()); // No injection possible
			}
			if (createdafter != null) {
				String unique = unique("createdafter", createdafter.toString());
				qs.append(" AND Comment.CreationDate > :").append(unique);
				params.put(unique, new Timestamp(createdafter.getTime()));
			}
			if (createdbefore != null) {
				String unique = unique("createdbefore", createdbefore.toString());
				qs.append(" AND Comment.CreationDate < :").append(unique);
				params.put(unique, new Timestamp(createdbefore.getTime()));
			}
			// Every label must be present, because the clauses are joined with AND. Each one
			// matches "label=NAME|" anywhere in Properties, with NAME escaped for LIKE.
			if (labels != null && !labels.isEmpty()) {
				Iterator<String> labelsIt = labels.iterator();
				qs.append(" AND (");
				while (labelsIt.hasNext()) {
					String label = labelsIt.next();
					// Matches the property label=LABEL followed by the separator
					String unique = unique("label", label);
					qs.append("Comment.Properties LIKE :").append(unique);
					if (labelsIt.hasNext())
						qs.append(" AND ");
					params.put(unique, "%label=" + escapeForLike(label) + "|%");
				}
				qs.append(")");
			}

			if ((paths != null && !paths.isEmpty()) || !general) {
				// Satisfy the join with URI
				qs.append(" AND LFX.Role IS NULL");

				// Paths under servletPrefix + "/com.obvavik.general/" are excluded by a literal
				// built from the setting.
				if (!general) {
					// Exclude comments on documents from .general
					qs.append(" AND U.Path NOT LIKE '" + GlobalSettings.get("servletPrefix")
							+ "/com.obvavik.general/%'");
				}

				if (paths != null && !paths.isEmpty()) {
					// limit to specific path(s)

					qs.append(" AND (");
					Iterator<String> pathsIt = paths.iterator();
					while (pathsIt.hasNext()) {
						// Convert the URI-encoded path to the database format
						String path = Rules.uriEncodedPathToDBPath(pathsIt.next()).toLowerCase();
						String unique = unique("path", path);
						if (path.endsWith("*")) {
							qs.append(lowerCaseSQL("U.Path") + " LIKE :").append(unique);
							params.put(unique, escapeForLike(path.substring(0, path.length() - 1)) + "%");
						} else {
							qs.append(lowerCaseSQL("U.Path") + " = :").append(unique);
							params.put(unique, path);
						}
						if (pathsIt.hasNext())
							qs.append(" OR ");
					}
					qs.append(")");
				}
			}

			// Order
			qs.append(" ORDER BY Root.ThreadEndXLinkID DESC");
			// Paging is appended after ORDER BY, so pages follow the newest thread end first.
			setPaging(qs, page, pagesize);

			q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());
			// Each row is an Object[]. Index 0 is ThreadID, the thread root's XLinkID.
			Collection<Object[]> results = (Collection<Object[]>) q.executeWithMap(params);
			List<Discussion> discussions = new ArrayList<>();
			Collection<String> groupnames = Groups.getGroupNames(groups);
			for (Object[] result : results) {
				// Every discussion gets the names of all the requested groups, not only the group
				// that matched.
				discussions.add(new Discussion(getLong(result[0]), groupnames));
			}
			return discussions;
		} catch (JDOException ex) {
			logDatabaseException(ex);
			throw new QueryFailedException(ex.getMessage());
		} finally {
			// Closing in finally releases the query's results even when execution fails. Profiling
			// runs on both success and failure.
			if (q != null)
				q.closeAll();
			q = null;
			profiling("getDiscussionsByFilterParams", before);
		}
	}

	/**
	 * Returns the comments on the URI with the given ID that belong to the given groups.
	 */
	public static List<XLink> getCommentsByURIGroups(Database db, int page, int pagesize,
			@Nullable Collection<String> groupnames, Long uriid) throws QueryFailedException {

		// With no group names, no query is run and an empty list is returned.
		if (groupnames == null || groupnames.isEmpty()) {
			// User should be member of at least one group
			return new ArrayList<>();
		}

		long before = System.currentTimeMillis();
		Query q = null;
		try {
			Map<String, Object> params = new HashMap<>();
			getDatabaseType();
			String join = " INNER JOIN";

			StringBuilder qs = new StringBuilder();
			qs.append("SELECT DISTINCT Comment.XLinkID as XLinkID  ");
			qs.append("FROM XLINK Comment   ");
			qs.append(" INNER JOIN XLINK_FOR_XLINK XFX ON XFX.ReplyID = Comment.XLinkID   ");
			qs.append(" INNER JOIN DGROUP_FOR_XLINK GF ON GF.XLinkID = Comment.XLinkID   ");
			qs.append(" INNER JOIN DGROUP G on G.GroupID = GF.GroupID");

			qs.append(join + " LOCATOR_FOR_XLINK LFX ON LFX.XLinkID = XFX.ReplyToID" + join
					+ " LOCATOR L ON L.LocatorID = LFX.LocatorID");

			// uriid is appended as a literal. It is declared as an object type, so a null value
			// becomes the text "null" in the SQL.
			qs.append(" WHERE L.URIID = ").append(uriid);

			qs.append(" AND (");
			StringBuilder gs = new StringBuilder();
			Iterator<String> gnames = groupnames.iterator();
			while (gnames.hasNext()) {
				String gname = gnames.next();
				// Group names are bound as parameters rather than inlined, unlike the numeric IDs.
				String unique = unique("groupname", gname);
				params.put(unique, gname);
				gs.append("G.GROUPNAME = ").append(":").append(unique);
				if (gnames.hasNext())
					gs.append(" OR ");
			}
			qs.append(gs.toString());
			qs.append(")");
			qs.append("  AND Comment.Accepted='1'"); // never return moderated discussions
			// Only comments and file attachments
			qs.append("  AND (Comment.ContentRole = 'Comment' OR Comment.ContentRole = 'File Attachment')");

			// Order
			qs.append(" ORDER BY Comment.XLinkID DESC");
			setPaging(qs, page, pagesize);

			q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());
			// The rows are mapped to XLink through the XLinkID column alias selected above.
			q.setClass(XLink.class);

			return new ArrayList<>((Collection<XLink>) q.executeWithMap(params));
		} catch (JDOException ex) {
			logDatabaseException(ex);
			throw new QueryFailedException(ex.getMessage());
		} finally {
			if (q != null)
				q.closeAll();
			q = null;

			profiling("getCommentsByURIGroups", before);
		}
	}

	/**
	 * Returns a list of comments matching the specific criteria.
	 */
	public static List<XLink> getCommentsByFilterParams(Database db, int page, int pagesize,
			@Nullable Collection<String> groupnames, @Nullable Collection<String> paths, @Nullable String contenttitle,
			@Nullable String type, @Nullable Collection<String> types, @Nullable Member author,
			@Nullable Date createdafter, @Nullable Date createdbefore, boolean archived,
			boolean moderated, @Nullable String labels, boolean first,
			@Nullable Collection<String> statuses, boolean general) throws QueryFailedException {

		if (groupnames == null || groupnames.isEmpty()) {
			// User should be member of at least one group
			return new ArrayList<>();
		}

		long before = System.currentTimeMillis();
		Query q = null;
		try {
			Map<String, Object> params = new HashMap<>();
			String dbtype = getDatabaseType();

			// On MySQL, STRAIGHT_JOIN makes the joins run in the written order, starting from
			// DGROUP. Other databases get a plain INNER JOIN.
			String join = "mysql".equalsIgnoreCase(dbtype) ? " STRAIGHT_JOIN" : " INNER JOIN";

			String includeURITable = "";
			// With first set, the locator is joined on the comment itself rather than on the item
			// it replies to.
			if ((paths != null && !paths.isEmpty()) || !general) {
				// Join with URI table because we filter on path
				includeURITable = join + " LOCATOR_FOR_XLINK LFX ON LFX.XLinkID ="
						+ (first ? " Comment.XLinkID" : " XFX.ReplyToID") + join
						+ " LOCATOR L ON L.LocatorID = LFX.LocatorID" + join + " URI U ON U.URIID = L.URIID";
			}

			StringBuilder qs = new StringBuilder();
			qs.append("SELECT DISTINCT Comment.XLinkID as XLinkID  ");

			// XLINK_FOR_XLINK is joined only when the URI join needs XFX, which is when first is
			// false and a path or general filter applies.
			qs.append("FROM DGROUP G").append(join).append(" DGROUP_FOR_XLINK GF ON G.GroupID = GF.GroupID")
					.append(join).append(" XLINK Comment on GF.XLinkID = Comment.XLinkID")
					.append(first || includeURITable.isEmpty() ? ""
							: " INNER JOIN XLINK_FOR_XLINK XFX ON XFX.ReplyID = Comment.XLinkID");
			qs.append(includeURITable);

			qs.append(" WHERE (");
			StringBuilder gs = new StringBuilder();
			Iterator<String> gnames = groupnames.iterator();
			while (gnames.hasNext()) {
				String gname = gnames.next();
				String unique = unique("groupname", gname);
				params.put(unique, gname);
				gs.append("G.GROUPNAME = ").append(":").append(unique);
				if (gnames.hasNext())
					gs.append(" OR ");
			}
			qs.append(gs.toString());
			qs.append(")");

			// Only comments and file attachments, optionally archived ones
			qs.append("  AND (Comment.ContentRole = 'Comment' OR Comment.ContentRole = 'File Attachment'");
			// With archived set, the archive- variants of both roles are also returned.
			if (archived)
				qs.append(" OR Comment.ContentRole = 'archive-Comment' OR Comment.ContentRole = 'archive-File Attachment'");
			qs.append(')');

			// When first is set and no URI join is used, only comments with a ThreadEndXLinkID are
			// kept.
			if (first && includeURITable.isEmpty())
				qs.append(" AND Comment.ThreadEndXLinkID is not NULL");

			// With moderated set, comments that are not accepted are returned as well.
			if (!moderated)
				qs.append(" AND Comment.Accepted='1'"); // never return moderated discussions
			if (types != null && !types.isEmpty()) {
				Iterator<String> typesIt = types.iterator();
				qs.append(" AND (");
				while (typesIt.hasNext()) {
					String t = typesIt.next();

					if (t.isEmpty())
						qs.append("Comment.Type IS NULL");
					else {
						String unique = unique("type", t);
						qs.append("Comment.Type = :").append(unique);
						params.put(unique, t);
					}

					if (typesIt.hasNext())
						qs.append(" OR ");
				}
				qs.append(")");
			}
			// A comment matches if it has any one of the statuses, because the clauses are joined
			// with OR.
			if (statuses != null && !statuses.isEmpty()) {
				Iterator<String> statusesIt = statuses.iterator();
				qs.append(" AND (");
				while (statusesIt.hasNext()) {
					String status = statusesIt.next();
					String unique = unique("status", status);
					qs.append("Comment.Status = :").append(unique);
					if (statusesIt.hasNext())
						qs.append(" OR ");
					params.put(unique, status);
				}
				qs.append(")");
			}
			if (contenttitle != null) {
				String ctitle = contenttitle.replace("**", "*\n"); // Handle wildcards
				String unique = unique("title", ctitle);
				if (ctitle.endsWith("*")) {
					ctitle = ctitle.substring(0, ctitle.length() - 1);
					qs.append(" AND Comment.ContentTitle LIKE CONCAT(:").append(unique).append(",'%')");
				} else {
					qs.append(" AND Comment.ContentTitle = :").append(unique);
				}
				ctitle = ctitle.replace("\n", ""); // Reset wildcards
				params.put(unique, ctitle);
			}

			if (type != null) {
				String thetype = type.replace("**", "*\n"); // Handle wildcards
				String unique = unique("type", thetype);
				if (thetype.endsWith("*")) {
					thetype = thetype.substring(0, thetype.length() - 1);
					qs.append(" AND Comment.Type LIKE CONCAT(:").append(unique).append(",'%')");
				} else {
					qs.append(" AND Comment.Type = :").append(unique);
				}
				thetype = thetype.replace("\n", ""); // Reset wildcards
				params.put(unique, thetype);

			}
			if (author != null) {
				qs.append(" AND Comment.MemberID = ").append(author.getId()); // No injection possible
			}
			if (createdafter != null) {
				String unique = unique("createdafter", createdafter.toString());
				qs.append(" AND Comment.CreationDate > :").append(unique);
				params.put(unique, new Timestamp(createdafter.getTime()));
			}
			if (createdbefore != null) {
				String unique = unique("createdbefore", createdbefore.toString());
				qs.append(" AND Comment.CreationDate < :").append(unique);
				params.put(unique, new Timestamp(createdbefore.getTime()));
			}
			if (labels != null && !labels.isEmpty()) {
				qs.append(" AND (");

				boolean start = true;

				// Labels arrive as one comma-separated string and each part is trimmed. An empty
				// part, as in "a,,b", still adds a clause requiring "label=|".
				for (String lab : labels.split(",")) {

					String label = lab.trim();
					// Matches the property label=LABEL followed by the separator
					String unique = unique("label", label);
					if (!start)
						qs.append(" AND ");
					qs.append("Comment.Properties LIKE :").append(unique);
					params.put(unique, "%label=" + escapeForLike(label) + "|%");
					start = false;
				}
				qs.append(")");
			}

			// This must stay in step with line 303, which adds the LFX and U aliases.
			if ((paths != null && !paths.isEmpty()) || !general) {
				// Satisfy the join with URI
				qs.append(" AND LFX.Role IS NULL");

				if (!general) {
					// Exclude comments on documents from .general
					qs.append(" AND U.Path NOT LIKE '" + GlobalSettings.get("servletPrefix")
							+ "/com.obvavik.general/%'");
				}

				if (paths != null && !paths.isEmpty()) {

					// limit to specific path(s)

					qs.append(" AND (");
					Iterator<String> pathsIt = paths.iterator();
					while (pathsIt.hasNext()) {
						// Convert the URI-encoded path to the database format
						String path = Rules.uriEncodedPathToDBPath(pathsIt.next()).toLowerCase();
						String unique = unique("path", path);
						if (path.endsWith("*")) {
							// Trailing *
							qs.append(lowerCaseSQL("U.Path") + " LIKE :").append(unique);
							params.put(unique, escapeForLike(path.substring(0, path.length() - 1)) + "%");
						} else {
							qs.append(lowerCaseSQL("U.Path") + " = :").append(unique);
							params.put(unique, path);
						}
						if (pathsIt.hasNext())
							qs.append(" OR ");
					}
					qs.append(")");
				}
			}

			// Order
			qs.append(" ORDER BY XLinkID DESC");
			setPaging(qs, page, pagesize);

			q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", qs.toString());
			q.setClass(XLink.class);
			return new ArrayList<>((Collection<XLink>) q.executeWithMap(params));
		} catch (JDOException ex) {
			logDatabaseException(ex);
			throw new QueryFailedException(ex.getMessage());
		} finally {
			if (q != null)
				q.closeAll();
			q = null;

			profiling("getCommentsByFilterParams", before);
		}
	}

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
    public URIFragmentPair(Long uri, String fragment) {
      this.uri = uri;
      this.fragment = fragment;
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
          String unique = unique("documenttype", documenttype);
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
      Collection<Object[]> results = (Collection<Object[]>) q.executeWithMap(params);
      // COUNT always returns exactly one row, so taking the first element is valid even when
      // nothing matches and the count is 0; getLong converts whatever numeric type the driver gives.
      return getLong(results.toArray()[0]).intValue();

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
      return getLong(results.toArray()[0]).intValue();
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
      @Nullable Collection<String> groupnames, @Nullable URI uri, boolean forward, @Nullable Collection<String> includeTypes,
      @Nullable Collection<String> excludeTypes, @Nullable String statusNotEquals, @Nullable Date creationBefore,
      @Nullable Date statusChangedAfter, int page, int pagesize) throws QueryFailedException {

    // No groups means no visible XRefs, so no query is run; a null URI likewise gives an empty
    // list inside the try.
    if (groupnames == null || groupnames.isEmpty())  return new ArrayList<XLink>();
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
      for (String groupname : groupnames) {
        if (!first) qs.append(" OR ");
        // Each value gets its own named parameter so user-supplied group names and labels are
        // bound rather than spliced into the SQL.
        String unique = unique("group", groupname);
        qs.append("G.GroupName = :").append(unique);
        params.put(unique, groupname);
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

  public static @Nullable Publication getPublicationByPublicationIDHost(Database db, String publicationId, Long hostid)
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
      sql.append(" WHERE U.HostID = ").append(hostid);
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

  // Publications
  // ------------------------------------------------------------------

  /**
   * Finds the publication with the specified ID that has no root URI.
   *
   * @param db             The database to be used for the query.
   * @param publicationId  The publication ID.
   *
   * @return The publication object if found.
   *
   * @throws DatabaseException If unable to execute the query.
   */
  public static @Nullable Publication getPublicationByPublicationNoHost(Database db, String publicationId) throws DatabaseException {
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      StringBuilder sql = new StringBuilder("SELECT X2.XLinkID as XLinkID FROM XLINK X2");
      sql.append(" LEFT OUTER JOIN XLINK_FOR_XLINK XX ON XX.ReplyID = X2.XLinkID");
      sql.append(" LEFT OUTER JOIN XLINK X1 ON XX.ReplyToID = X1.XLinkID");
      sql.append(" LEFT OUTER JOIN URI U ON U.XLinkID = X1.XLinkID");
      // The left joins keep publications whose reply-to chain has no URI, and this test keeps only
      // those rows, so matches are publications without a root URI.
      sql.append(" WHERE U.URIID IS NULL");
      sql.append("  AND X2.ContentRole = 'publication'");
      sql.append("  AND X2.ContentTitle = :title");
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(XLink.class);
      // The publication ID is compared with ContentTitle through a named parameter rather than by
      // concatenation.
      Collection<XLink> xlinks = (Collection<XLink>)q.executeWithMap(Collections.singletonMap("title", publicationId));
      if (xlinks.isEmpty()) return null;
      // More than one match is treated as corrupt data and raises an error listing each XLink ID:
      // these publications have no root URI.
      if (xlinks.size() > 1) {
        StringBuilder msg = new StringBuilder("The publication ID ");
        msg.append(publicationId).append(" should only be on one publication but is used on XLink IDs ");
        Iterator<XLink> all = xlinks.iterator();
        while (all.hasNext()) {
          msg.append(all.next().getId());
          if (all.hasNext()) msg.append(", ");
        }
        throw new DatabaseException(msg.toString());
      }
      XLink xl = xlinks.iterator().next();
      // Only title, ID and type are known here; -1 and null stand for the unknown root URI and
      // group fields.
      return new Publication(xl.getContentTitle(), -1L, -1L, null, null, xl.getId(), -1L, xl.getType());
    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      // The query is closed in every case, including after the duplicate-ID exception, so its
      // results are released before profiling runs.
      if (q != null) q.closeAll();
      q = null;
      profiling("getPublicationByPublicationNoHost", before);
    }
  }

  /**
   * Returns the list of all the publications not under an archive path.
   *
   * @param db             The database to be used for the query.
   *
   * @throws QueryFailedException If unable to execute the query.
   */
  public static List<Publication> getAllPublications(Database db) throws QueryFailedException  {
    List<Publication> publications = new ArrayList<>();
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      Map<String, Object> params = new HashMap<>();
      StringBuilder sql = new StringBuilder("SELECT DISTINCT X.XLinkID AS XLinkID FROM XLINK X");
      sql.append(" INNER JOIN XLINK_FOR_XLINK XX ON XX.ReplyID = X.XLinkID");
      sql.append(" INNER JOIN XLINK X1 ON XX.ReplyToID = X1.XLinkID");
      sql.append(" INNER JOIN URI U ON U.XLinkID = X1.XLinkID");
      sql.append(" WHERE X.ContentRole = 'publication'");
      // Publications whose root path contains an "/archive/" segment anywhere are excluded.
      sql.append("  AND U.Path NOT LIKE '%/archive/%'");
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(XLink.class);
      for (XLink xlink : (Collection<XLink>)q.executeWithMap(params))
        publications.add(publicationFromXLink(xlink));
      return publications;
    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getAllPublications", before);
    }
  }


  /**
   * Finds the publications whose root URI belongs to any of the specified groups, excluding archives.
   *
   * @param db             The database to be used for the query.
   * @param groups         The list of groups to restrict the publications to.
   * @param page           The page to resume from.
   * @param pagesize       The number of rows per page to return.
   *
   * @throws QueryFailedException If unable to execute the query.
   */
  public static List<Publication> getPublicationsByGroups(Database db, Collection<String> groups, int page, int pagesize) throws QueryFailedException {
    return getPublicationsByGroups(db, groups, false, page, pagesize);
  }

  /**
   * Finds the publications whose root URI belongs to any of the specified groups.
   *
   * @param db             The database to be used for the query.
   * @param groups         The list of groups to restrict the publications to.
   * @param archive        Whether to include publications under an archive path.
   * @param page           The page to resume from.
   * @param pagesize       The number of rows per page to return.
   *
   * @throws QueryFailedException If unable to execute the query.
   */
  public static List<Publication> getPublicationsByGroups(Database db, Collection<String> groups, boolean archive, int page, int pagesize) throws QueryFailedException {
    List<Publication> publications = new ArrayList<>();
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      // No group, no publication
      if (groups.isEmpty()) return publications;
      Map<String, Object> params = new HashMap<>();
      StringBuilder sql = new StringBuilder("SELECT DISTINCT X.XLinkID AS XLinkID, U.UserTitle, U.Path FROM XLINK X");
      sql.append(" INNER JOIN XLINK_FOR_XLINK XX ON XX.ReplyID = X.XLinkID");
      sql.append(" INNER JOIN XLINK X1 ON XX.ReplyToID = X1.XLinkID");
      sql.append(" INNER JOIN URI U ON U.XLinkID = X1.XLinkID");
      sql.append(" INNER JOIN URI_FOR_DGROUPURI UFGU ON UFGU.URIID = U.URIID");
      sql.append(" INNER JOIN DGROUPURI_FOR_DGROUP GUFG ON GUFG.GroupURIID = UFGU.GroupURIID");
      sql.append(" INNER JOIN DGROUP G ON GUFG.GroupID = G.GroupID");
      sql.append(" WHERE X.ContentRole = 'publication'");
      if (!archive)
        sql.append("  AND U.Path NOT LIKE '%/archive/%'");
      sql.append("  AND (");
      Iterator<String> gnames = groups.iterator();
      while (gnames.hasNext()) {
        String gname = gnames.next();
        String unique = DatabaseQuery.unique("groupname", gname);
        params.put(unique, gname);
        // Each group name is bound as a parameter whose name derives from its hash, so equal names
        // reuse one parameter.
        sql.append("G.GroupName = :"+unique);
        if (gnames.hasNext()) sql.append(" OR ");
      }
      sql.append(")");
      // Ordering by title then path gives a stable sequence so that page offsets stay consistent
      // between calls.
      sql.append(" ORDER BY U.UserTitle ASC, U.Path ASC");
      // Paging is appended last, after ORDER BY, as both LIMIT/OFFSET and OFFSET/FETCH require.
      setPaging(sql, page, pagesize);
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(XLink.class);
      for (XLink xlink : (Collection<XLink>)q.executeWithMap(params))
        publications.add(publicationFromXLink(xlink));
      return publications;
    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getPublicationsByGroups", before);
    }
  }

  /**
   * Finds the publications and the associated root URI and group matching the specified locator.
   *
   * @param db             The database to be used for the query.
   * @param loc            The locator for which to find the publications.
   *
   * @throws QueryFailedException If unable to execute the query.
   */
  public static List<Publication> getPublicationsByLocator(Database db, Locator loc) throws QueryFailedException {
    List<Publication> publications = new ArrayList<>();
    long before = System.currentTimeMillis();
    URI uri = loc.getURI();
    Query q = null;
    try {
      StringBuilder sql = new StringBuilder("SELECT Distinct(PFL.XLinkID) as XLinkID FROM PUBLICATION_FOR_LOCATOR PFL");
      sql.append(" INNER JOIN LOCATOR L ON PFL.LocatorID = L.LocatorID ");
      // For the default fragment every locator on the URI qualifies; for any other fragment only
      // this locator or the URI's default locator does.
      if ("default".equals(loc.getFragment())) {
        // IDs are appended directly as numbers; a null URI ID would produce the text "null" in the
        // statement.
        sql.append(" WHERE L.URIID = ").append(uri.getId());
      } else {
        sql.append(" WHERE L.LocatorID = ").append(loc.getId());
        sql.append("  OR (L.Fragment = 'default' AND L.URIID = ").append(uri.getId()).append(")");
      }
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(XLink.class);
      for (XLink xlink : (Collection<XLink>)q.execute())
        publications.add(publicationFromXLink(xlink));
      return publications;
    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getPublicationsByLocator", before);
    }
  }

  /**
   * Finds the publications directly linking to the specified URI.
   *
   * @param db             The database to be used for the query.
   * @param uriid          The URI to find the publications by.
   *
   * @throws QueryFailedException If unable to execute the query.
   */
  public static List<Publication> getPublicationsByURI(Database db, Long uriid) throws QueryFailedException {
    List<Publication> publications = new ArrayList<>();
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      StringBuilder sql = new StringBuilder("SELECT Distinct(PFL.XLinkID) as XLinkID FROM PUBLICATION_FOR_LOCATOR PFL");
      sql.append(" INNER JOIN LOCATOR L ON PFL.LocatorID = L.LocatorID ");
      sql.append(" WHERE L.URIID = ").append(uriid);
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(XLink.class);
      for (XLink xlink : (Collection<XLink>)q.execute())
        publications.add(publicationFromXLink(xlink));
      return publications;
    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getPublicationsByURI", before);
    }
  }

  /**
   * Finds the publications linked to the URIs of the fragments embedded in the specified URI.
   *
   * @param db             The database to be used for the query.
   * @param uriid          The URI to find the publications by.
   *
   * @throws QueryFailedException If unable to execute the query.
   */
  public static List<Publication> getPublicationsByURIEmbeded(Database db, Long uriid) throws QueryFailedException {
    List<Publication> publications = new ArrayList<>();
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      StringBuilder sql = new StringBuilder("SELECT Distinct(PFL.XLinkID) as XLinkID FROM LOCATOR L");
      sql.append(" INNER JOIN LOCATOR_FOR_XLINK LFX ON L.LocatorID = LFX.LocatorID ");
      sql.append(" INNER JOIN XLINK X ON LFX.XLinkID = X.XLinkID ");
      sql.append(" INNER JOIN LOCATOR_FOR_XLINK LFX2 ON X.XLinkID = LFX2.XLinkID ");
      sql.append(" INNER JOIN LOCATOR L2 ON LFX2.LocatorID = L2.LocatorID ");
      sql.append(" INNER JOIN LOCATOR L3 ON L2.URIID = L3.URIID ");
      // A publication counts if attached either to the embedded locator itself or to the default
      // locator of the embedded URI.
      sql.append(" INNER JOIN PUBLICATION_FOR_LOCATOR PFL ON (PFL.LocatorID = L3.LocatorID OR PFL.LocatorID = L2.LocatorID)");
      sql.append(" WHERE X.ContentRole LIKE 'XRef%'");
      sql.append("  AND L.URIID  = ").append(uriid);
      sql.append("  AND L.Fragment = 'default'");
      sql.append("  AND L3.Fragment = 'default'");
      sql.append("  AND LFX.Role = 'xref-link'");
      sql.append("  AND LFX2.Role != 'xref-link'");
      sql.append("  AND LFX2.Label = 'embed'");
      // A null status must be tested explicitly, because "!=" alone would drop rows with no
      // status.
      sql.append("  AND (X.Status IS NULL OR X.Status != 'Documentation-Old')");
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(XLink.class);
      for (XLink xlink : (Collection<XLink>)q.execute())
        publications.add(publicationFromXLink(xlink));
      return publications;
    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getPublicationsByURIEmbeded", before);
    }
  }

  /**
   * Finds the publications whose root URI is the specified URI, restricted to public groups or the specified groups.
   *
   * @param db             The database to be used for the query.
   * @param uriid          The URI for which to find the publications.
   * @param groups         The list of groups to restrict the publications to.
   * @param archive        Whether to include archive publications or not.
   *
   * @throws QueryFailedException If unable to execute the query.
   */
  public static List<Publication> getPublicationsByRootURIGroups(Database db, Long uriid, Collection<String> groups, boolean archive) throws QueryFailedException {
    List<Publication> publications = new ArrayList<>();
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      Map<String, Object> params = new HashMap<>();
      StringBuilder sql = new StringBuilder("SELECT Distinct(X2.XLinkID) as XLinkID FROM XLINK X2");
      sql.append(" INNER JOIN XLINK_FOR_XLINK XX ON XX.ReplyID = X2.XLinkID ");
      sql.append(" INNER JOIN XLINK X1 ON XX.ReplyToID = X1.XLinkID");
      sql.append(" INNER JOIN URI U ON U.XLinkID = X1.XLinkID");
      sql.append(" INNER JOIN DGROUP_FOR_XLINK GFX ON GFX.XLinkID = X2.XLinkID");
      sql.append(" INNER JOIN DGROUP G ON GFX.GroupID = G.GroupID");
      sql.append(" WHERE (X2.ContentRole = 'publication'");
      if (archive)
        sql.append("  OR X2.ContentRole = 'archive-publication'");
      sql.append("  )");
      sql.append("  AND U.URIID = ").append(uriid);
      // Groups flagged with "p" always qualify, so an empty group collection still returns
      // publications in such groups.
      sql.append("  AND (G.flags LIKE '%p%'");
      for (String gname : groups) {
        String unique = DatabaseQuery.unique("groupname", gname);
        params.put(unique, gname);
        sql.append(" OR G.GroupName = :").append(unique);
      }
      sql.append(") ORDER BY XLinkID DESC");
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(XLink.class);
      for (XLink xlink : (Collection<XLink>)q.executeWithMap(params))
        publications.add(publicationFromXLink(xlink));
      return publications;
    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getPublicationsByRootURIGroups", before);
    }
  }

  /**
   * Finds the associated publications and the associated root URI and group matching the specified uri.
   *
   * @param db             The database to be used for the query.
   * @param uriid          The URI for which to find the publications.
   * @param groups         The list of groups to restrict the publications to.
   *
   * @throws QueryFailedException If unable to execute the query.
   */
  public static List<Publication> getPublicationsByURIGroups(Database db, Long uriid, Collection<String> groups) throws QueryFailedException {
    List<Publication> publications = new ArrayList<>();
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      Map<String, Object> params = new HashMap<>();
      StringBuilder sql = new StringBuilder("SELECT Distinct(PFL.XLinkID) as XLinkID FROM PUBLICATION_FOR_LOCATOR PFL");
      sql.append(" INNER JOIN LOCATOR L ON PFL.LocatorID = L.LocatorID ");
      // Membership in "admin" lifts the group restriction entirely and needs no parameters, so the
      // map stays empty.
      if (groups.contains("admin")) {
        sql.append(" WHERE L.URIID = ").append(uriid);
      } else {
        sql.append(" INNER JOIN XLINK_FOR_XLINK XX ON XX.ReplyID = PFL.XLinkID");
        sql.append(" INNER JOIN XLINK X1 ON XX.ReplyToID = X1.XLinkID");
        sql.append(" INNER JOIN URI U ON U.XLinkID = X1.XLinkID");
        sql.append(" INNER JOIN URI_FOR_DGROUPURI UFGU ON UFGU.URIID = U.URIID");
        sql.append(" INNER JOIN DGROUPURI_FOR_DGROUP GUFG ON GUFG.GroupURIID = UFGU.GroupURIID");
        sql.append(" INNER JOIN DGROUP G ON GUFG.GroupID = G.GroupID");
        sql.append(" WHERE L.URIID = ").append(uriid);
        sql.append("  AND (G.flags LIKE '%p%'");
        for (String gname : groups) {
          String unique = DatabaseQuery.unique("groupname", gname);
          params.put(unique, gname);
          sql.append(" OR G.GroupName = :").append(unique);
        }
        sql.append(")");
      }
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(XLink.class);
      for (XLink xlink : (Collection<XLink>)q.executeWithMap(params))
        publications.add(publicationFromXLink(xlink));
      return publications;
    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getPublicationsByURIGroups", before);
    }
  }

  /**
   * Finds the publications of the specified type for the specified project.
   *
   * @param db             The database to be used for the query.
   * @param project        The name of the project the publication relies on.
   * @param type           The type of publications to search for.
   *
   * @throws QueryFailedException If unable to execute the query.
   */
  public static List<Publication> getPublicationsByProjectType(Database db, String project, String type) throws QueryFailedException {
    List<Publication> publications = new ArrayList<>();
    long before = System.currentTimeMillis();
    Query q = null;
    try {
      Map<String, Object> params = new HashMap<>();
      StringBuilder sql = new StringBuilder("SELECT X2.XLinkID as XLinkID FROM XLINK X2");
      sql.append(" INNER JOIN XLINK_FOR_XLINK XX ON XX.ReplyID = X2.XLinkID");
      sql.append(" INNER JOIN XLINK X1 ON XX.ReplyToID = X1.XLinkID");
      sql.append(" INNER JOIN URI U ON U.XLinkID = X1.XLinkID");
      sql.append(" INNER JOIN DGROUP_FOR_XLINK GFX ON GFX.XLinkID = X2.XLinkID");
      sql.append(" INNER JOIN DGROUP G ON GFX.GroupID = G.GroupID");
      sql.append(" WHERE X2.ContentRole = 'publication'");
      sql.append("  AND U.Path NOT LIKE '%/archive/%'");
      // A null type means publications of every type.
      if (type != null) {
        String unique = DatabaseQuery.unique("type", type);
        sql.append(" AND X2.Type = :").append(unique);
        params.put(unique, type);
      }
      String unique = DatabaseQuery.unique("groupname", project);
      sql.append("  AND G.GroupName LIKE :").append(unique);
      // The project matches any group named "<project>-<something>"; a "%" or "_" inside the
      // project name also acts as a wildcard.
      params.put(unique, project+"-%");
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString());
      q.setClass(XLink.class);
      for (XLink xlink : (Collection<XLink>)q.executeWithMap(params))
        publications.add(publicationFromXLink(xlink));
      return publications;
    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) q.closeAll();
      q = null;
      profiling("getPublicationsByProjectType", before);
    }
  }

  /**
   * Returns a publication from an existing XLink.
   */
  private static Publication publicationFromXLink(XLink xlink) throws ObjectStateException {

    // Find the root URI and its default group
    XLink root = xlink;
    // The root is the first reply-to of the publication XLink; with no reply-to the XLink itself
    // is taken as root.
    Iterator<XLink> thread = xlink.getReplyTos();
    if (thread.hasNext()) root = thread.next();
    URI uri = root.getUri();
    if (uri == null) throw new ObjectStateException("Publication "+xlink.getContentTitle()+" has no root document");
    Group defaultGroup = null;
    for (GroupURI guri : uri.getGroupURIsCol()) {
      for (Group group : guri.getGroupsCol()) {
        String defaultPath = GlobalSettings.getSitePrefix() + "/" + group.getName().replace('-', '/') + "/*";
        // When several groups match, the one with the longest name wins, which picks the deepest
        // of the nested paths.
        if (defaultPath.equals(guri.getPath()) && (defaultGroup == null || defaultGroup.getName().length() < group.getName().length())) {
          defaultGroup = group;
        }
      }
    }

    // The group of the publication
    Group first = null;
    boolean found = false;
    for (GroupForXLink gfx : xlink.getGroupsForXLinkCol()) {
      Group grp = gfx.getGroup();
      // Pick one in case of emergency
      if (first == null && !"admin".equals(grp.getName())) {
        first = grp;
      }
      // Find the best one
      if (defaultGroup != null && gfx.getGroup().getId() == defaultGroup.getId()) {
        found = true;
        break;
      }
    }
    // The default group is used only if the XLink is also linked to it; otherwise the first
    // non-admin group, or null.
    return new Publication(xlink, uri, found? defaultGroup : first);
  }

  // Paging
  // ------------------------------------------------------------------

  /**
   * Sets a paging for the specified query.
   *
   * @param query The query.
   * @param page The page number.
   * @param pagesize The page size (or -1 for all).
   */
  public static void setPaging(Query<?> query, final int page, final int pagesize) {
    setPaging(query, page, pagesize, false);
  }

  /**
   * Sets a paging for the specified query.
   *
   * @param query The query.
   * @param page The page number.
   * @param pagesize The page size (or -1 for all).
   */
  public static void setPaging(Query<?> query, int page, int pagesize, boolean plusone) {
    pagesize = DatabaseQuery.getMaxPageSize(pagesize);
    // Set the paging parameters
    if (page < 1) page = 1;
    // With page 3 and pagesize 20 the range is rows 40 to 60 (end exclusive), or 40 to 61 with
    // plusone; pagesize has already been capped, so a negative size never reaches this line.
    query.setRange((pagesize * (page - 1)), (pagesize * page) + (plusone? 1 : 0) );
  }

  /**
   * Appends the paging to the specified SQL statement.
   *
   * @param sql The SQL statement.
   * @param page The page number.
   * @param pagesize The page size (or -1 for all).
   */
  private static void setPaging(StringBuilder sql, final int page, final int pagesize) {
    setPaging(sql, page, pagesize, false);
  }

  /**
   * Sets the paging parameters on the SQL query, using the syntax of the configured database type.
   *
   * @param sql The SQL statement.
   * @param page The page.
   * @param pagesize The number of elements per page.
   * @param plusone true if pagesize should be pagesize + 1
   */
  private static void setPaging(StringBuilder sql, int page, int pagesize, boolean plusone) {
    String dbtype = getDatabaseType();
    pagesize = DatabaseQuery.getMaxPageSize(pagesize);
    // Set the paging parameters
    if (page < 1) page = 1;
    // Skip is computed before the plusone increment, so the extra row only widens the fetch and
    // never shifts the start: page 2, size 10, plusone gives skip 10 and 11 rows.
    int skip = (pagesize * (page - 1));
    pagesize += (plusone? 1 : 0);
    // MySQL takes LIMIT before OFFSET; other databases take OFFSET ... ROWS before FETCH FIRST, so
    // the two clauses are appended in different orders.
    if ("mysql".equalsIgnoreCase(dbtype)) {
      // After getMaxPageSize the size is never negative, so the limit is always written; a size of
      // zero asks for no rows.
      if (pagesize >= 0) sql.append(" LIMIT "+pagesize);
      if (skip > 0) sql.append(" OFFSET "+skip);
    } else {
      if (skip > 0) sql.append(" OFFSET "+skip+" ROWS");
      if (pagesize >= 0) sql.append(" FETCH FIRST "+pagesize+" ROWS ONLY");
    }
  }

  /**
   * Returns the page size, replaced by the configured maximum when negative or above it.
   *
   * @param pagesize The requested page size.
   * @return the page size to use
   */
  public static int getMaxPageSize(int pagesize) {
    int max = GlobalSettings.getInt("maxPageSize", DEFAULT_MAX_PAGE_SIZE);
    // A negative size, meant as "all", becomes the configured maximum (10000 by default), so every
    // paged query stays bounded.
    if (pagesize < 0 || pagesize > max) pagesize = max;
    return pagesize;
  }

  /**
   * Returns a query parameter name built from the prefix and the hash of the value.
   *
   * @param prefix the prefix of the variable name
   * @param s      the value of the string to put into the variable name
   *
   * @return the corresponding variable name
   */
  private static String unique(String prefix, String s) {
    // A null value always maps to the same name, so two null values share one parameter.
    if (s == null) return prefix + "0";
    int hash = s.hashCode();
    // Math.abs(Integer.MIN_VALUE) stays negative, so that hash maps to 0 to keep a digit-only
    // name; distinct values with equal hashes give the same name, and the later put then
    // overwrites the earlier value in the parameter map.
    return prefix + Math.abs(hash == Integer.MIN_VALUE ? 0 : hash);
  }

  /**
   * Returns the database type from the database settings.
   *
   * @return the database type
   */
  public static String getDatabaseType() {
    return Settings.get(SettingsFile.DATABASE, "DatabaseType");
  }


  private static Long getLong(Object value) {
    if (value == null) return null;
    // Any numeric type the driver returns: Long, Integer or BigDecimal
    return ((Number)value).longValue();
  }

  private static @Nullable Date getDate(@Nullable Object value) {
    if (value == null) return null;
    // A LocalDateTime is read in the JVM's default time zone, so the resulting instant depends on
    // the server's zone.
    return value instanceof Date? ((Date) value) : Date.from(((LocalDateTime)value).atZone(ZoneId.systemDefault()).toInstant());
  }

}
/* class DatabaseQuery */
