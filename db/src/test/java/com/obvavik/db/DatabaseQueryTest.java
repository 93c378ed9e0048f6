/*
 * Checks the group, member and membership lookups of DatabaseQuery, and Predicate building,
 * against the live database. init commits one shared seed: Adams, Baker and Carter in dbq-RUN, an
 * outsider in dbq-RUN-other, and the group member-dbq-RUN, with dbq-RUN's ID kept in groupId.
 * Tests that write open a Transaction, begin it and never commit it, so their rows are dropped
 * when the connection closes and other tests still see only the seed. Columns the model classes
 * cannot set are written with native SQL through sql.
 */
package com.obvavik.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.common.properties.Settings;
import com.obvavik.db.model.DBObject;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberForGroupStatus;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Group, member and membership queries of DatabaseQuery, the tables version, and PSQuery with
 * Predicates, on the real database.
 */
public class DatabaseQueryTest {

  /** Names unique to this run: the database keeps the rows of earlier runs. */
  private static final String RUN = Long.toString(System.nanoTime(), 36);

  /**
   * Set by init and read by every test that needs the main group, because the generated ID cannot
   * be known in advance.
   */
  private static Long groupId;

  @BeforeAll
  static void init() throws DatabaseException {
    // Sets the config folder and runs Database.init; before that, Database.open throws, as
    // DatabaseStartTest shows.
    QueryTests.start();
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      Group group = new Group("dbq-" + RUN);
      group.insert(db);
      Group other = new Group("dbq-" + RUN + "-other");
      other.insert(db);
      // Only this name starts with member-, and the assertions below expect it among the personal
      // groups while dbq-RUN is not.
      new Group("member-dbq-" + RUN).insert(db);
      // The surnames are inserted out of alphabetical order, so the paging test can only pass if
      // results are sorted by surname rather than by insertion.
      for (String surname : new String[] {"Carter", "Adams", "Baker"}) {
        Member m = new Member(surname.toLowerCase() + "-" + RUN, surname.toLowerCase() + "-" + RUN + "@example.org");
        m.setSurname(surname);
        m.insert(db);
        new MemberForGroup(m, group).insert(db);
      }
      Member outsider = new Member("outsider-" + RUN, "outsider-" + RUN + "@example.org");
      outsider.insert(db);
      new MemberForGroup(outsider, other).insert(db);
      groupId = group.getId();
      // Committing makes the seed visible to the separate connection each test opens.
      tr.commit();
    }
  }

  @Test
  void groupsByNameIdPrefixAndIndexVersion() throws DatabaseException {
    try (Database db = Database.open()) {
      assertEquals(groupId, DatabaseQuery.getGroupByName(db, "dbq-" + RUN).getId());
      assertEquals("dbq-" + RUN, DatabaseQuery.getGroupById(db, groupId).getName());
      // The prefix dbq-RUN matches dbq-RUN and dbq-RUN-other but not member-dbq-RUN, which does
      // not start with it; names() drops the rows of other runs.
      assertEquals(Set.of("dbq-" + RUN, "dbq-" + RUN + "-other"), names(DatabaseQuery.getGroupsByPrefix(db, "dbq-" + RUN)));
      Set<String> personal = names(DatabaseQuery.getPersonalGroups(db));
      assertTrue(personal.contains("member-dbq-" + RUN));
      assertFalse(personal.contains("dbq-" + RUN));

      // The personal groups are counted over the whole database: before and after adding some, in
      // one transaction that is rolled back when the connection closes.
      Transaction tr = new Transaction(db);
      tr.begin();
      // Counted over the whole database, which keeps rows from earlier runs, so only the change is
      // asserted, not the totals.
      Integer[] personalBefore = DatabaseQuery.getPersonalGroupsIndexVersionNumbers(db);
      int current = Settings.CURRENT_INDEX_VERSION;
      // current, old (same major version), obsolete (older major version, or none)
      Integer[] versions = {current, current - 1, 1, null};
      for (int i = 0; i < versions.length; i++) {
        // Each version gets one ordinary group and one personal group, eight groups in all.
        for (String name : new String[] {"idx-" + RUN + "-" + i, "member-idx-" + RUN + "-" + i}) {
          Group group = new Group(name);
          group.insert(db);
          // A null in versions binds SQL NULL, leaving that group with no index version.
          sql(db, "UPDATE DGROUP SET IndexVersion = ? WHERE GroupID = ?", versions[i], group.getId());
        }
      }
      // The prefix idx-RUN- matches only the four ordinary groups: index 0 counts one current,
      // index 1 one old, and index 2 counts version 1 and the null one, giving 2.
      assertArrayEquals(new Integer[] {1, 1, 2}, DatabaseQuery.getIndexVersionNumbers(db, "idx-" + RUN + "-"));
      Integer[] personalAfter = DatabaseQuery.getPersonalGroupsIndexVersionNumbers(db);
      // The personal groups member-idx-RUN-0 and member-idx-RUN-1 add one current and one old; the
      // obsolete count is left unchecked.
      assertEquals(personalBefore[0] + 1, personalAfter[0]);
      assertEquals(personalBefore[1] + 1, personalAfter[1]);
    }
  }

  @Test
  void membersByUsernameEmailAndId() throws DatabaseException {
    try (Database db = Database.open()) {
      // Username and email are found regardless of case
      Member adams = DatabaseQuery.getMemberByUsername(db, ("adams-" + RUN).toUpperCase(Locale.ROOT));
      assertEquals("adams-" + RUN + "@example.org", adams.getEmail());
      assertEquals(adams.getId(), DatabaseQuery.getMemberByEmail(db, "Adams-" + RUN + "@Example.ORG").getId());
      assertEquals("Adams", DatabaseQuery.getMemberById(db, adams.getId()).getSurname());
      assertEquals(groupId, DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, groupId, adams.getId()).getGroup().getId());
      Member outsider = DatabaseQuery.getMemberByUsername(db, "outsider-" + RUN);
      // The outsider is only in dbq-RUN-other, so there is no membership in the main group.
      assertNull(DatabaseQuery.getMemberForGroupByGroupIdMemberId(db, groupId, outsider.getId()));
      Set<String> usernames = new TreeSet<>();
      // Collected in a TreeSet because the order of getMembersByGroupId is not asserted.
      for (Member m : DatabaseQuery.getMembersByGroupId(db, groupId)) usernames.add(m.getUsername());
      assertEquals(Set.of("adams-" + RUN, "baker-" + RUN, "carter-" + RUN), usernames);
    }
  }

  @Test
  void membersThroughSubgroupsAndByDomain() throws DatabaseException {
    try (Database db = Database.open()) {
      // One transaction, rolled back when the connection closes
      Transaction tr = new Transaction(db);
      tr.begin();
      Group other = DatabaseQuery.getGroupByName(db, "dbq-" + RUN + "-other");
      new MemberForGroup(DatabaseQuery.getMemberByUsername(db, "adams-" + RUN), other).insert(db);
      new GroupForGroup(DatabaseQuery.getGroupById(db, groupId), other).insert(db);
      // Adams directly and through the subgroup, and the outsider through it: a row each
      List<MemberForGroupStatus> any = List.of();
      // Three direct members (Adams, Baker, Carter) plus two through the subgroup (Adams again and
      // the outsider) give 5; the page of size 10 holds them all.
      assertEquals(5, DatabaseQuery.getMemberForGroupByGroupIDDetailsSubgroupsCount(db, groupId, null, null, null, null, null, null, any, null, true));
      assertEquals(5, DatabaseQuery.getMemberForGroupByGroupIDDetailsSubgroups(db, groupId, null, null, null, null, null, null, any, null, true, 1, 10).size());

      // The domain matches whatever the case of the one stored
      sql(db, "UPDATE MEMBER SET EmailDomain = 'Example.ORG' WHERE Username = ?", "outsider-" + RUN);
      List<String> found = new ArrayList<>();
      // The list of usernames found is the failure message, so a miss shows what was returned.
      for (Member m : DatabaseQuery.getMembersByPrefixDomainProject(db, 1, 10, null, "example.org", "dbq-" + RUN, false)) found.add(m.getUsername());
      assertTrue(found.contains("outsider-" + RUN), found.toString());
    }
  }

  @Test
  void tablesVersion() throws DatabaseException {
    try (Database db = Database.open()) {
      // One transaction, rolled back when the connection closes: the table keeps its rows.
      Transaction tr = new Transaction(db);
      tr.begin();
      // With no row, the version reads unknown and updateTablesVersion returns false.
      sql(db, "DELETE FROM DATABASE_METADATA");
      assertEquals("unknown", DatabaseQuery.getTablesVersion(db));
      assertFalse(DatabaseQuery.updateTablesVersion(db, "5.0-" + RUN));
      sql(db, "INSERT INTO DATABASE_METADATA (Version) VALUES (?)", "4.04");
      assertEquals("4.04", DatabaseQuery.getTablesVersion(db));
      // Once a row exists, updateTablesVersion returns true and the next read returns the new
      // value.
      assertTrue(DatabaseQuery.updateTablesVersion(db, "5.0-" + RUN));
      assertEquals("5.0-" + RUN, DatabaseQuery.getTablesVersion(db));
      // Without the table, the tables predate it
      sql(db, "ALTER TABLE DATABASE_METADATA RENAME TO DATABASE_METADATA_AWAY");
      assertEquals("pre 4.04", DatabaseQuery.getTablesVersion(db));
    }
  }

  @Test
  void membersOfGroupBySurnameAndPage() throws DatabaseException {
    try (Database db = Database.open()) {
      // Pages count from 1: page 1 of size 2 is Adams and Baker, page 2 holds only Carter.
      assertEquals(List.of("Adams", "Baker"), surnames(DatabaseQuery.getMembersForGroupByGroupIdAlphaCol(db, 1, 2, groupId)));
      assertEquals(List.of("Carter"), surnames(DatabaseQuery.getMembersForGroupByGroupIdAlphaCol(db, 2, 2, groupId)));
    }
  }

  @Test
  void collectionWithPredicates() throws DatabaseException {
    try (Database db = Database.open()) {
      // Memberships restricted to one group by name, ordered by a field of the member
      Predicate p = Predicates.predicateMemberForGroupByGroups(db, List.of("dbq-" + RUN));
      // The order clause names a field of the member, so the three memberships come back carter,
      // baker, adams.
      p.addPredicate(Predicates.predicateOrderBy(db, "member.username descending"));
      List<String> usernames = new ArrayList<>();
      for (DBObject o : DatabaseQuery.getCollection(db, MemberForGroup.class, p)) {
        usernames.add(((MemberForGroup) o).getMember().getUsername());
      }
      assertEquals(List.of("carter-" + RUN, "baker-" + RUN, "adams-" + RUN), usernames);

      // Predicates added to another keep their own parameters and variables
      Predicate byGroup = Predicates.predicateMemberForGroupByGroups(db, List.of("dbq-" + RUN));
      Predicate byLocator = Predicates.predicateLocatorForXLinkByGroupContentrolesAndNotStatuses(db, groupId, null, null);
      Predicate both = new Predicate(db);
      both.addPredicate(byGroup);
      both.addPredicate(byLocator);
      both.addVariable("com.obvavik.db.model.Group g");
      // Both counts are checked after the predicates were added to both, which must leave their
      // own parameters and variables in place.
      assertEquals(1, byGroup.getParameters().size());
      assertEquals(1, byLocator.getVariables().size());
    }
  }

  @Test
  void sqlQueryPrintsNullValues() throws DatabaseException {
    try (Database db = Database.open()) {
      StringWriter out = new StringWriter();
      DatabaseQuery.executeSQLQuery(db, "SELECT CAST(NULL AS VARCHAR)", new PrintWriter(out, true));
      // A SQL NULL is written as the text null after the count line.
      assertEquals("Found 1 result:\nnull\n", out.toString());
    }
  }

  @Test
  void collectionOfGroupsLeavesOutPersonalGroups() throws DatabaseException {
    try (Database db = Database.open()) {
      List<String> names = new ArrayList<>();
      // An empty Predicate places no condition of its own, so leaving out member-dbq-RUN comes
      // from getCollection for groups.
      for (DBObject o : DatabaseQuery.getCollection(db, Group.class, new Predicate(db))) {
        names.add(((Group) o).getName());
      }
      assertTrue(names.contains("dbq-" + RUN));
      assertFalse(names.contains("member-dbq-" + RUN));
    }
  }

  /**
   * Filters on RUN so that groups left by earlier runs or other tests do not change the sets
   * compared.
   */
  private static Set<String> names(Collection<Group> groups) {
    Set<String> names = new TreeSet<>();
    for (Group g : groups) {
      if (g.getName().contains(RUN)) names.add(g.getName());
    }
    return names;
  }

  /** Sets with native SQL what the model classes have no setter for. */
  private static void sql(Database db, String sql, Object... values) {
    // The JDO SQL query language binds each value to the ? markers in order; it runs in whatever
    // transaction is open on db.
    db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql).executeWithArray(values);
  }

  private static List<String> surnames(List<MemberForGroup> memberships) {
    List<String> surnames = new ArrayList<>();
    // Keeps the order the query returned, which the paging asserts depend on.
    for (MemberForGroup mfg : memberships) surnames.add(mfg.getMember().getSurname());
    return surnames;
  }

}
