package com.obvavik.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.obvavik.db.model.DBObject;

/**
 * What the query tests share: seeding with SQL and comparing the IDs found.
 */
final class QueryTests {

  private QueryTests() {
  }

  /**
   * Runs an SQL statement with its values as parameters.
   */
  static void sql(Database db, String sql, Object... values) {
    db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql).executeWithArray(values);
  }

  /**
   * @return the IDs in ascending order
   */
  static List<Long> ids(Collection<? extends DBObject> objects) {
    List<Long> ids = new ArrayList<>();
    for (DBObject o : objects) ids.add(o.getId());
    ids.sort(null);
    return ids;
  }

}
