package com.obvavik.db.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.common.oauth.GrantType;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.WebhookQuery;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.db.oauth.PersistentToken;
import com.obvavik.db.oauth.Scope;
import com.obvavik.db.util.Labels;
import com.obvavik.db.util.XLinks;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Persists the main relations of the model in the real database (schema created by DataNucleus),
 * reads them back in a new transaction and finds them with the native SQL of DatabaseQuery (OAuth
 * clients, tokens and webhooks, which no SQL names, with the lookups of OAuthQuery and WebhookQuery).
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
      update(db, "UPDATE MEMBER_FOR_DGROUP SET EditorFlags = ?, Editor = ? WHERE MemberForGroupID = ?", "a", false, approverIn.getId());
      update(db, "UPDATE MEMBER_FOR_DGROUP SET EditorFlags = ?, Editor = ? WHERE MemberForGroupID = ?", "e", true, editorIn.getId());
      update(db, "UPDATE DGROUP_FOR_DGROUP SET RoleFlags = ? WHERE GroupForGroupID = ?", "a", link.getId());
      tr.commit();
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
      assertEquals(List.of(editorId), ids(editors));
      // Native SQL over the 'a' editor flag and the 'a' role flag of the subgroup
      Set<String> approvers = new TreeSet<>();
      for (Member m : DatabaseQuery.getMembersByGroupIdApprover(db, groupId)) approvers.add(m.getUsername());
      assertEquals(Set.of("approver-" + RUN, "reviewer-" + RUN), approvers);
    }
  }

  @Test
  void externalHostAliasAndGroupURIsOfHost() throws DatabaseException {
    String external = "ext-" + RUN + ".example.org";
    String local = "guri-" + RUN + ".localhost";
    Long guriId;
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      Host ext = new Host(external, true);
      ext.insert(db);
      new HostAlias("alias-" + external, ext).insert(db);
      new URI(ext, "https", 443, "/page/" + RUN).insert(db);
      Host h = new Host(local, false);
      h.insert(db);
      Group group = new Group("hosts-" + RUN);
      group.insert(db);
      GroupURI guri = new GroupURI(h, "http", 8080, "/ps/hosts/" + RUN + "/*");
      guri.insert(db);
      new GroupURIForGroup(guri, group).insert(db);
      guriId = guri.getId();
      tr.commit();
    }
    try (Database db = Database.open()) {
      Host ext = DatabaseQuery.getHostAliasByName(db, "alias-" + external).getHost();
      assertEquals(external, ext.getName());
      assertTrue(ext.isExternal());
      // Native SQL over URI and HOST, on the external flag
      List<URI> uris = DatabaseQuery.getExternalURIsByHost(db, external, false, 1, 10, false);
      assertEquals(1, uris.size());
      assertEquals("/page/" + RUN, uris.get(0).getPath());
      assertTrue(uris.get(0).isExternal());
      // Native SQL over DGROUPURI and HOST, for the group URIs above a document
      Collection<GroupURI> guris = DatabaseQuery.getGroupURIsBySchemeHostPortSuperSubpathCol(db, "http", local, 8080,
          "/ps/hosts/" + RUN + "/sub/doc.psml", false, false);
      assertEquals(List.of(guriId), ids(guris));
      GroupURI guri = guris.iterator().next();
      assertFalse(guri.getHost().isExternal());
      assertEquals(List.of("hosts-" + RUN), guri.getGroupsCol().stream().map(Group::getName).toList());
    }
  }

  @Test
  void commentWithLabelledReplyInGroup() throws DatabaseException {
    String groupName = "thread-" + RUN;
    Long commentId;
    Long replyId;
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      Group group = new Group(groupName);
      group.insert(db);
      Member author = new Member("author-" + RUN, "author-" + RUN + "@example.org");
      author.insert(db);
      XLink comment = new XLink(author, "Comment", "Question");
      comment.setAccepted(true);
      comment.insert(db);
      XLink reply = new XLink(author, "Comment", "Answer");
      reply.setAccepted(true);
      Labels.addLabels(reply, new String[] {"urgent", "todo", "urgent"});
      reply.insert(db);
      new GroupForXLink(group, comment).insert(db);
      new GroupForXLink(group, reply).insert(db);
      commentId = comment.getId();
      replyId = reply.getId();
      tr.commit();
      // The reply link is a join table the model reads only
      tr.begin();
      update(db, "INSERT INTO XLINK_FOR_XLINK (ReplyID, ReplyToID) VALUES (?, ?)", replyId, commentId);
      tr.commit();
      db.getPersistenceManager().getPersistenceManagerFactory().getDataStoreCache().evictAll();
    }
    try (Database db = Database.open()) {
      XLink comment = db.getPersistenceManager().getObjectById(XLink.class, commentId);
      // Native SQL over XLINK_FOR_XLINK, XLINK, DGROUP_FOR_XLINK and DGROUP
      List<XLink> replies = DatabaseQuery.getRepliesByGroups(db, comment, List.of(groupName));
      assertEquals(List.of(replyId), ids(replies));
      XLink reply = replies.get(0);
      assertEquals(commentId, XLinks.getThreadRoot(reply).getId());
      assertEquals("label=urgent|label=todo|", reply.getProperties());
      // Native SQL over the groups and the labels in the properties
      List<XLink> urgent = DatabaseQuery.getCommentsByFilterParams(db, 1, 10, List.of(groupName), null, null, null,
          null, null, null, null, false, false, "urgent", false, null, true);
      assertEquals(List.of(replyId), ids(urgent));
    }
  }

  @Test
  void clientWithSecretAndRefreshToken() throws DatabaseException {
    Long memberId;
    Long clientId;
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      Member member = new Member("owner-" + RUN, "owner-" + RUN + "@example.org");
      member.insert(db);
      Client client = Client.create(db);
      client.setName("model-" + RUN);
      client.setMember(member);
      client.setActualSecret("secret-" + RUN);
      client.setGrant(GrantType.password);
      client.setScope("openid email");
      client.setConfidential(true);
      client.setRefreshTokenMaxAge(2, TimeUnit.DAYS);
      client.insert(db);
      PersistentToken.issueRefreshToken(db, client, member, "openid");
      memberId = member.getId();
      clientId = client.getId();
      tr.commit();
    }
    try (Database db = Database.open()) {
      List<Client> clients = OAuthQuery.listClientsByMemberID(db, memberId);
      assertEquals(List.of(clientId), ids(clients));
      Client client = clients.get(0);
      assertTrue(client.isClientSecret("secret-" + RUN));
      assertFalse(client.isClientSecret("secret"));
      assertTrue(client.isConfidential());
      assertEquals(GrantType.password, client.getGrantType());
      assertEquals(Set.of(Scope.OPENID, Scope.EMAIL), client.getScopes());
      List<PersistentToken> tokens = OAuthQuery.listPersistentTokensByClientID(db, clientId);
      assertEquals(1, tokens.size());
      assertEquals(ids(tokens), ids(OAuthQuery.listPersistentTokensByMemberID(db, memberId)));
      PersistentToken token = tokens.get(0);
      assertEquals(TimeUnit.DAYS.toMillis(2), token.getExpires().getTime() - token.getCreated().getTime());
      assertFalse(token.hasExpiredAt(new Date()));
    }
  }

  @Test
  void webhookSettingsReadBack() throws DatabaseException {
    Long webhookId;
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      Client client = Client.create(db);
      client.setName("hooks-" + RUN);
      client.insert(db);
      Webhook webhook = Webhook.create(db, client, "http://localhost/hook/" + RUN);
      webhook.setName("model-" + RUN);
      webhook.setFormat(Webhook.Format.xml);
      webhook.setObject(Webhook.ObjectType.ids);
      webhook.setInsecureSSL(true);
      webhook.setEvents(List.of("uri.*", "comment.created"));
      webhook.setGroups(List.of("hooks-" + RUN));
      webhook.insert(db);
      webhookId = webhook.getId();
      tr.commit();
    }
    try (Database db = Database.open()) {
      Webhook webhook = WebhookQuery.getWebhook(db, webhookId);
      assertEquals("hooks-" + RUN, webhook.getClient().getName());
      assertEquals("http://localhost/hook/" + RUN, webhook.getURL());
      assertEquals(Webhook.Status.pending, webhook.getStatus());
      assertEquals(Webhook.Format.xml, webhook.getFormat());
      assertEquals(Webhook.ObjectType.ids, webhook.getObject());
      assertTrue(webhook.getInsecureSSL());
      assertEquals(List.of("uri.*", "comment.created"), webhook.getEventsCol());
      assertEquals(List.of("hooks-" + RUN), webhook.getGroupsCol());
      assertTrue(ids(WebhookQuery.listAllWebhooks(db)).contains(webhookId));
    }
  }

  private static void update(Database db, String sql, Object... values) {
    db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql).executeWithArray(values);
  }

  private static List<Long> ids(Collection<? extends DBObject> objects) {
    List<Long> ids = new ArrayList<>();
    for (DBObject o : objects) ids.add(o.getId());
    return ids;
  }

}
