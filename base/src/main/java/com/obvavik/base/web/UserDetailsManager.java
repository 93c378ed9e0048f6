package com.obvavik.base.web;

import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberForGroupStatus;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.jdo.JDOException;
import javax.jdo.PersistenceManager;
import javax.jdo.Query;

import org.slf4j.LoggerFactory;

/**
 * Loads the account details of members from the database.
 */
public final class UserDetailsManager {

  public UserDetailsManager() {
  }

  /**
   * @param db       the database
   * @param memberId the ID of the member
   * @param all      whether to include every membership (invited, disabled...); otherwise only
   *                 the normal ones
   *
   * @return the details of the member (no flags for an unknown member)
   *
   * @throws DatabaseException if the memberships could not be loaded
   */
  public UserDetails get(Database db, Long memberId, boolean all) throws DatabaseException {
    return get(db.getPersistenceManager(), memberId, all);
  }

  /**
   * @param pm       the persistence manager to read with
   * @param memberId the ID of the member
   * @param all      whether to include every membership (invited, disabled...); otherwise only
   *                 the normal ones
   *
   * @return the details of the member (no flags for an unknown member)
   *
   * @throws QueryFailedException if the memberships could not be loaded
   */
  public UserDetails get(PersistenceManager pm, Long memberId, boolean all) throws QueryFailedException {
    Map<String, String> flags = new HashMap<>();
    // JDOQL filter on the member's ID; the parameter mid is declared as a Long to match the ID
    // passed to execute.
    Query<MemberForGroup> q = pm.newQuery(MemberForGroup.class, "this.member.id == mid");
    q.declareParameters("Long mid");
    try {
      // An unknown member gives no rows and therefore an empty map, not an error.
      for (MemberForGroup mfg : (Collection<MemberForGroup>) q.execute(memberId)) {
        // Without all, only memberships whose status is NORMAL are kept.
        if (all || MemberForGroupRule.getStatus(mfg) == MemberForGroupStatus.NORMAL) {
          String editorFlags = mfg.getEditorFlags();
          // Null flags become an empty string, so a membership without flags still appears as a
          // key. If two groups share a name, the last row read wins.
          flags.put(mfg.getGroup().getName(), editorFlags != null ? editorFlags : "");
        }
      }
    } catch (JDOException ex) {
      LoggerFactory.getLogger(UserDetailsManager.class).error("Unable to load the memberships of member {}", memberId, ex);
      // The failure is logged here with the member ID and then rethrown as a checked database
      // exception.
      throw new QueryFailedException(ex.getMessage(), ex);
    } finally {
      // Releases the query results whether the loop finished or failed.
      q.closeAll();
    }
    // The map is never modified after this, and callers get a read-only view.
    return new UserDetails(Collections.unmodifiableMap(flags));
  }

}
