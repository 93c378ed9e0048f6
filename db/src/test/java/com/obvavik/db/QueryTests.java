package com.obvavik.db;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.model.DBObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * What the database tests share: the start, seeding with SQL and comparing the IDs found.
 */
public final class QueryTests {

  private QueryTests() {
  }

  /**
   * Reads the settings of the program's config folder and opens the database.
   */
  public static void start() throws OpenDatabaseException {
    // The path is relative to the working directory, so it resolves only when the tests run from a
    // module folder next to the obvavik module.
    GlobalSettings.setConfigFolder(new File("../obvavik/src/main/webapp/WEB-INF/config"));
    Database.init();
  }

  /**
   * Runs an SQL statement with its values as parameters.
   */
  public static void sql(Database db, String sql, Object... values) {
    // Values bind to the ? markers in order and the result is ignored, so this serves UPDATE and
    // INSERT statements.
    db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql).executeWithArray(values);
  }

  /**
   * @return the IDs in ascending order
   */
  public static List<Long> ids(Collection<? extends DBObject> objects) {
    List<Long> ids = new ArrayList<>();
    for (DBObject o : objects) ids.add(o.getId());
    // A null comparator sorts by natural order, so callers compare against ascending lists
    // whatever order the query returns.
    ids.sort(null);
    return ids;
  }

}
