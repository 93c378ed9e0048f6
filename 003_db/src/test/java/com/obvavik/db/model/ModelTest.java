package com.obvavik.db.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Persists the main relations of the model in the real database (schema created by DataNucleus),
 * reads them back in a new transaction and finds them with the native SQL of DatabaseQuery.
 */
public class ModelTest {

  /** Names unique to this run: the database keeps the rows of earlier runs. */
  private static final String RUN = Long.toString(System.currentTimeMillis(), 36);

  @BeforeAll
  static void init() throws DatabaseException {
    GlobalSettings.setConfigFolder(new File("../001_obvavik/src/main/webapp/WEB-INF/config"));
    Database.init();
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
      new GroupForGroup(group, sub).insert(db);
      groupId = group.getId();
      membershipId = membership.getId();
      tr.commit();
    }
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
  void uriInGroupFolderWithComment() throws DatabaseException {
    Long groupId;
    String host = "model-" + RUN + ".localhost";
    String folder = "/ps/model/" + RUN;
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      Group group = new Group("model-" + RUN + "-docs");
      group.insert(db);
      Host h = new Host(host, false);
      h.insert(db);
      GroupURI guri = new GroupURI(h, "http", 8080, folder + "/*");
      guri.insert(db);
      new GroupURIForGroup(guri, group).insert(db);
      URI uri = new URI(h, "http", 8080, folder + "/doc.psml");
      uri.insert(db);
      uri.getGroupURIsCol().add(guri);
      Locator locator = new Locator(uri, "default");
      locator.insert(db);
      XLink comment = new XLink(null, "Comment", "A comment");
      comment.setAccepted(true);
      comment.insert(db);
      new LocatorForXLink(locator, comment, null).insert(db);
      new GroupForXLink(group, comment).insert(db);
      groupId = group.getId();
      tr.commit();
    }
    try (Database db = Database.open()) {
      // Native SQL selecting the URI columns over HOST, URI_FOR_DGROUPURI and DGROUPURI_FOR_DGROUP
      List<URI> uris = DatabaseQuery.getURIsBySchemeHostPortDirectoryType(db, groupId, "http", host, 8080,
          folder, true, true, "children", null, 1, 10, false);
      assertEquals(1, uris.size());
      URI uri = uris.get(0);
      assertEquals(folder + "/doc.psml", uri.getPath());
      assertEquals(folder + "/*", uri.getGroupURIsCol().iterator().next().getPath());
      Collection<XLink> comments = DatabaseQuery.getCommentsByGroupId(db, groupId);
      assertEquals(1, comments.size());
      XLink comment = comments.iterator().next();
      assertEquals("A comment", comment.getContentTitle());
      assertTrue(comment.getGroupsForXLink().hasNext());
      assertEquals("model-" + RUN + "-docs", comment.getGroupsForXLinkCol().iterator().next().getGroup().getName());
    }
  }

}
