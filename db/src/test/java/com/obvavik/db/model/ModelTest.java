package com.obvavik.db.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryTests;
import com.obvavik.db.Transaction;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Persists groups, members and their roles in the real database (schema created by DataNucleus),
 * reads them back in a new transaction and finds them with the native SQL of DatabaseQuery.
 */
public class ModelTest {

  /** Names unique to this run: the database keeps the rows of earlier runs. */
  private static final String RUN = Long.toString(System.currentTimeMillis(), 36);

  @BeforeAll
  static void init() throws DatabaseException {
    QueryTests.start();
  }

  @Test
  void groupWithMembersAndSubgroup() throws DatabaseException {
    Long groupId;
    Long membershipId;
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      Group group = new Group("model-" + RUN);
      group.insert(db);
      Group sub = new Group("model-" + RUN + "-sub");
      sub.insert(db);
      Member direct = new Member("direct-" + RUN, "direct-" + RUN + "@example.org");
      direct.insert(db);
      Member viaSub = new Member("viasub-" + RUN, "viasub-" + RUN + "@example.org");
      viaSub.insert(db);
      MemberForGroup membership = new MemberForGroup(direct, group);
      membership.insert(db);
      new MemberForGroup(viaSub, sub).insert(db);
      // group contains sub, so viaSub is expected among group's members through the subgroup.
      new GroupForGroup(group, sub).insert(db);
      groupId = group.getId();
      membershipId = membership.getId();
      tr.commit();
    }
    // The read-back uses a second Database.open(), not the objects created above.
    try (Database db = Database.open()) {
      MemberForGroup membership = db.getPersistenceManager().getObjectById(MemberForGroup.class, membershipId);
      assertEquals("direct-" + RUN, membership.getMember().getUsername());
      assertEquals("model-" + RUN, membership.getGroup().getName());
      // Native SQL over MEMBER_FOR_DGROUP, MEMBER and DGROUP_FOR_DGROUP
      Set<String> usernames = new TreeSet<>();
      for (Member m : DatabaseQuery.getMembersByGroupId(db, groupId)) usernames.add(m.getUsername());
      assertEquals(Set.of("direct-" + RUN, "viasub-" + RUN), usernames);
    }
  }

  @Test
  void membershipRolesAndApproverSubgroup() throws DatabaseException {
    Long groupId;
    Long editorId;
    Long linkId;
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      Group group = new Group("roles-" + RUN);
      group.insert(db);
      Group reviewers = new Group("roles-" + RUN + "-reviewers");
      reviewers.insert(db);
      Member approver = new Member("approver-" + RUN, "approver-" + RUN + "@example.org");
      approver.insert(db);
      Member editor = new Member("editor-" + RUN, "editor-" + RUN + "@example.org");
      editor.insert(db);
      Member reviewer = new Member("reviewer-" + RUN, "reviewer-" + RUN + "@example.org");
      reviewer.insert(db);
      MemberForGroup approverIn = new MemberForGroup(approver, group);
      approverIn.insert(db);
      MemberForGroup editorIn = new MemberForGroup(editor, group);
      editorIn.insert(db);
      new MemberForGroup(reviewer, reviewers).insert(db);
      GroupForGroup link = new GroupForGroup(group, reviewers);
      link.insert(db);
      tr.commit();
      // The roles are in the editor flags, the editor bit and the role flags, which the model sets no other way
      tr.begin();
      // The approver gets flag "a" without the editor bit and the editor gets flag "e" with it;
      // the link to reviewers gets role flag "a".
      QueryTests.sql(db, "UPDATE MEMBER_FOR_DGROUP SET EditorFlags = ?, Editor = ? WHERE MemberForGroupID = ?", "a", false, approverIn.getId());
      QueryTests.sql(db, "UPDATE MEMBER_FOR_DGROUP SET EditorFlags = ?, Editor = ? WHERE MemberForGroupID = ?", "e", true, editorIn.getId());
      QueryTests.sql(db, "UPDATE DGROUP_FOR_DGROUP SET RoleFlags = ? WHERE GroupForGroupID = ?", "a", link.getId());
      tr.commit();
      // Without eviction, cached objects would keep the values from before the SQL updates.
      db.getPersistenceManager().getPersistenceManagerFactory().getDataStoreCache().evictAll();
      groupId = group.getId();
      editorId = editorIn.getId();
      linkId = link.getId();
    }
    try (Database db = Database.open()) {
      MemberForGroup editorIn = db.getPersistenceManager().getObjectById(MemberForGroup.class, editorId);
      assertTrue(editorIn.isEditor());
      assertEquals("e", editorIn.getEditorFlags());
      assertEquals("a", db.getPersistenceManager().getObjectById(GroupForGroup.class, linkId).getRoleFlags());
      // Native SQL matching the role exactly on Editor, ModeratorID and EditorFlags
      List<MemberForGroup> editors = DatabaseQuery.getMemberForGroupByGroupIDDetailsSubgroups(db, groupId,
          null, null, null, null, null, new Role(true, false, "e"), List.of(), Map.of(), false, 1, 10);
      // Only editorIn has Editor true and flag "e", so the approver, with "a" and no editor bit,
      // is not expected.
      assertEquals(List.of(editorId), QueryTests.ids(editors));
      // Native SQL over the 'a' editor flag and the 'a' role flag of the subgroup
      Set<String> approvers = new TreeSet<>();
      for (Member m : DatabaseQuery.getMembersByGroupIdApprover(db, groupId)) approvers.add(m.getUsername());
      // reviewer is not in group directly; it is counted through the subgroup whose link has role
      // flag "a".
      assertEquals(Set.of("approver-" + RUN, "reviewer-" + RUN), approvers);
    }
  }

}
