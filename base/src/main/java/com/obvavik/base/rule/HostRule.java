package com.obvavik.base.rule;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.HostAlias;

/**
 * Rules for hosts.
 */
public final class HostRule {

  /**
   * Only available via static methods.
   */
  private HostRule() {
  }

  /**
   * @param db         the database
   * @param serverName the server name of a request
   *
   * @return the name of the host the server name is an alias of, or the server name itself
   *
   * @throws QueryFailedException if the query failed
   */
  public static String resolveAlias(Database db, String serverName) throws QueryFailedException {
    HostAlias alias = DatabaseQuery.getHostAliasByName(db, serverName);
    // Only one alias step is followed. An unknown name comes back unchanged, so the result is
    // never null.
    return alias != null ? alias.getHost().getName() : serverName;
  }

}
