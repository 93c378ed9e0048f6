package com.obvavik.db;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.model.DBObject;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.jdo.JDOException;
import javax.jdo.Query;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that run JDO queries against the database and log how long they take.
 */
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
      q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", "SELECT count(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = 'DATABASE_METADATA'");
      // The count is compared as the string "0". An empty result gives "unknown" instead of "pre
      // 4.04".
      List<String> nb = (List<String>) q.execute();
      if (nb.isEmpty()) {
        return "unknown";
      }
      if ("0".equals(nb.get(0))) {
        // no metadata table so the existing tables must be outdated
        return "pre 4.04";
      }

      // The query variable is reassigned here. Only this second query is closed in the finally
      // block.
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

}
