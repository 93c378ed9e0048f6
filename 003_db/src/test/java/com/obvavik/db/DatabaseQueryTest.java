package com.obvavik.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.model.DBObject;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Group and membership queries of DatabaseQuery, and PSQuery with Predicates, on the real database.
 */
public class DatabaseQueryTest {

  /** Names unique to this run: the database keeps the rows of earlier runs. */
  private static final String RUN = Long.toString(System.nanoTime(), 36);

  private static Long groupId;

  @BeforeAll
  static void init() throws DatabaseException {
    GlobalSettings.setConfigFolder(new File("../001_obvavik/src/main/webapp/WEB-INF/config"));
    Database.init();
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      Group group = new Group("dbq-" + RUN);
      group.insert(db);
      Group other = new Group("dbq-" + RUN + "-other");
      other.insert(db);
      new Group("member-dbq-" + RUN).insert(db);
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
      tr.commit();
    }
  }

  @Test
  void membersOfGroupBySurnameAndPage() throws DatabaseException {
    try (Database db = Database.open()) {
      assertEquals(List.of("Adams", "Baker"), surnames(DatabaseQuery.getMembersForGroupByGroupIdAlphaCol(db, 1, 2, groupId)));
      assertEquals(List.of("Carter"), surnames(DatabaseQuery.getMembersForGroupByGroupIdAlphaCol(db, 2, 2, groupId)));
    }
  }

  @Test
  void collectionWithPredicates() throws DatabaseException {
    try (Database db = Database.open()) {
      // Memberships restricted to one group by name, ordered by a field of the member
      Predicate p = Predicates.predicateMemberForGroupByGroups(db, List.of("dbq-" + RUN));
      p.addPredicate(Predicates.predicateOrderBy(db, "member.username descending"));
      List<String> usernames = new ArrayList<>();
      for (DBObject o : DatabaseQuery.getCollection(db, MemberForGroup.class, p)) {
        usernames.add(((MemberForGroup) o).getMember().getUsername());
      }
      assertEquals(List.of("carter-" + RUN, "baker-" + RUN, "adams-" + RUN), usernames);
    }
  }

  @Test
  void collectionOfGroupsLeavesOutPersonalGroups() throws DatabaseException {
    try (Database db = Database.open()) {
      List<String> names = new ArrayList<>();
      for (DBObject o : DatabaseQuery.getCollection(db, Group.class, new Predicate(db))) {
        names.add(((Group) o).getName());
      }
      assertTrue(names.contains("dbq-" + RUN));
      assertFalse(names.contains("member-dbq-" + RUN));
    }
  }

  private static List<String> surnames(List<MemberForGroup> memberships) {
    List<String> surnames = new ArrayList<>();
    for (MemberForGroup mfg : memberships) surnames.add(mfg.getMember().getSurname());
    return surnames;
  }

}
