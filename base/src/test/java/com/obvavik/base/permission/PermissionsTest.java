package com.obvavik.base.permission;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.web.FakeHttp;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForXLink;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.GroupURIForGroup;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Permissions loaded from the real database for the members of one group, through
 * PermissionManager.check.
 */
public class PermissionsTest {

  /** Names unique to this run: the database keeps the rows of earlier runs. */
  private static final String RUN = Long.toString(System.currentTimeMillis(), 36);

  private static final String[] ROLES = {"outsider", "reviewer", "contributor", "manager", "approver", "admin"};

  private static final Map<String, Long> MEMBERS = new LinkedHashMap<>();

  private static Long groupId;
  private static Long publicGroupId;
  private static Long uriId;
  private static Long commentId;
  private static Long privateId;

  @BeforeAll
  static void seed() throws DatabaseException {
    GlobalSettings.setConfigFolder(new File("../obvavik/src/main/webapp/WEB-INF/config"));
    Database.init();
    Map<String, MemberForGroup> memberships = new LinkedHashMap<>();
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      Group admin = DatabaseQuery.getGroupByName(db, "admin");
      if (admin == null) {
        admin = new Group("admin");
        admin.insert(db);
      }
      Group group = new Group("perm" + RUN + "-docs");
      group.insert(db);
      Group open = new Group("perm" + RUN + "-open");
      open.setFlags("p");
      open.insert(db);
      for (String role : ROLES) {
        Member m = new Member(role + "-" + RUN, role + "-" + RUN + "@example.org");
        m.insert(db);
        if (!role.equals("outsider")) {
          MemberForGroup mfg = new MemberForGroup(m, role.equals("admin") ? admin : group);
          mfg.insert(db);
          memberships.put(role, mfg);
        }
        MEMBERS.put(role, m.getId());
      }
      // A document in the group folder, and a comment on it by the contributor
      Host host = new Host("perm-" + RUN + ".localhost", false);
      host.insert(db);
      GroupURI folder = new GroupURI(host, "http", 8080, GlobalSettings.getSitePrefix() + "/perm" + RUN + "/docs/*");
      folder.insert(db);
      new GroupURIForGroup(folder, group).insert(db);
      URI uri = new URI(host, "http", 8080, GlobalSettings.getSitePrefix() + "/perm" + RUN + "/docs/a.psml");
      uri.insert(db);
      uri.getGroupURIsCol().add(folder);
      XLink comment = new XLink(DatabaseQuery.getMemberById(db, MEMBERS.get("contributor")), "Comment", "A comment");
      comment.setAccepted(true);
      comment.insert(db);
      new GroupForXLink(group, comment).insert(db);
      // An author-only comment by an external user: no member
      XLink secret = new XLink(null, "Comment", "A private comment");
      secret.insert(db);
      new GroupForXLink(group, secret).insert(db);
      groupId = group.getId();
      publicGroupId = open.getId();
      uriId = uri.getId();
      commentId = comment.getId();
      privateId = secret.getId();
      tr.commit();
      // The roles are in the editor flags and the editor bit, which the model sets no other way
      tr.begin();
      setRole(db, memberships.get("contributor"), null, true);
      setRole(db, memberships.get("manager"), "g", false);
      setRole(db, memberships.get("approver"), "a", false);
      db.getPersistenceManager().newQuery("javax.jdo.query.SQL", "UPDATE XLINK SET AuthorOnly = true WHERE XLinkID = ?").execute(privateId);
      tr.commit();
      // The update bypassed the level 2 cache
      db.getPersistenceManager().getPersistenceManagerFactory().getDataStoreCache().evictAll();
    }
  }

  private static void setRole(Database db, MemberForGroup mfg, String flags, boolean editor) {
    db.getPersistenceManager().newQuery("javax.jdo.query.SQL",
        "UPDATE MEMBER_FOR_DGROUP SET EditorFlags = ?, Editor = ? WHERE MemberForGroupID = ?")
      .execute(flags, editor, mfg.getId());
  }

  private static boolean check(Database db, String role, PermissionCheck check) throws DatabaseException {
    Long id = MEMBERS.get(role);
    return PermissionManager.check(id, new UserDetailsManager().get(db, id, false), db, new Permissions(), check);
  }

  /**
   * Asserts the answer of each role, in the order of ROLES, to a check made for each role.
   */
  private static void assertAnswers(Database db, String answers, Supplier<PermissionCheck> check) throws DatabaseException {
    StringBuilder actual = new StringBuilder();
    for (String role : ROLES) actual.append(check(db, role, check.get()) ? 'Y' : '-');
    assertEquals(answers, actual.toString());
  }

  @Test
  void answersByRole() throws DatabaseException {
    try (Database db = Database.open()) {
      Group group = DatabaseQuery.getGroupById(db, groupId);
      URI uri = DatabaseQuery.getURIById(db, uriId);
      XLink comment = DatabaseQuery.getXLinkById(db, commentId);
      //                               outsider, reviewer, contributor, manager, approver, admin
      assertAnswers(db, "-YYYYY", () -> new ViewGroupCheck(group));
      assertAnswers(db, "-YYYYY", () -> new ViewURICheck(group, uri));
      assertAnswers(db, "-YYYYY", () -> new AddXLinksCheck(group));
      assertAnswers(db, "--YYYY", () -> new EditURICheck(uri));
      assertAnswers(db, "--YYYY", () -> new AddVersionCheck(group, uri));
      assertAnswers(db, "---YYY", () -> new DeleteURICheck(uri));
      assertAnswers(db, "---YYY", () -> new EditGroupCheck(group));
      assertAnswers(db, "----YY", () -> new AddEditXLinksCheck(group, uri, true));
      assertAnswers(db, "-----Y", () -> new DeleteGroupCheck(group));
      assertAnswers(db, "-----Y", () -> new ManageAccountCheck());
      // The author edits their own comment, managers any comment
      assertAnswers(db, "--YYYY", () -> new EditXLinkCheck(uri, comment));
      // An author-only comment of an external user is seen only by the managers of its group
      XLink secret = DatabaseQuery.getXLinkById(db, privateId);
      assertAnswers(db, "---YY-", () -> new ViewXLinkCheck(uri, secret));
      // Registering with the details of another member
      RegisterForGroupCheck register = new RegisterForGroupCheck(group, DatabaseQuery.getMemberById(db, MEMBERS.get("contributor")));
      assertFalse(check(db, "reviewer", register));
      assertEquals("Your login does not match the registration details.", register.getMessage());
      // Project configuration needs a project: the group is none
      assertAnswers(db, "-----Y", () -> new ConfigureProjectCheck(group));
    }
  }

  @Test
  void anonymousSeesPublicGroupsOnly() throws DatabaseException, PermissionException {
    try (Database db = Database.open()) {
      Permissions perm = new Permissions();
      ViewGroupCheck open = new ViewGroupCheck(DatabaseQuery.getGroupById(db, publicGroupId));
      open.getPermissions(db, perm);
      assertEquals(Permissions.Status.SUCCESS, perm.getStatus());
      assertFalse(perm.isLoggedIn());
      assertTrue(open.hasAccess(db, perm));
      ViewGroupCheck closed = new ViewGroupCheck(DatabaseQuery.getGroupById(db, groupId));
      closed.getPermissions(db, perm);
      assertFalse(closed.hasAccess(db, perm));
      assertTrue(perm.getDisplayGroups().isEmpty());
    }
  }

  @Test
  void licenceRefusesAdministrator() throws DatabaseException {
    try (Database db = Database.open()) {
      // Signed in to the session as an administrator
      HttpSession session = FakeHttp.session("s1");
      session.setAttribute("ps-username", "admin-" + RUN);
      HttpServletRequest req = FakeHttp.request("GET", "/ps/service", session, Map.of(), Map.of());
      Permissions perm = new Permissions();
      assertFalse(PermissionManager.check(req, db, perm, new NoCheck()));
      assertEquals(MEMBERS.get("admin"), perm.getMemberId());
      assertTrue(perm.getAdminSystem());
      // The licence checks of AdminRule refuse whatever the flags
      assertFalse(check(db, "admin", new AdminSystemCheck()));
      assertFalse(check(db, "admin", new CreateProjectCheck()));
    }
  }

}
