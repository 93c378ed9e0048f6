/*
 * Checks the comment, discussion, task and publication queries of DatabaseQuery against one seed
 * built in init. The seed is inserted through the model classes and committed; a second
 * transaction then sets, with native SQL, the columns those classes cannot set: creation date,
 * thread end, task status, assignee and due date, type, and the reply and publication-locator
 * links. The data-store cache is cleared afterwards, so the fresh connection each test opens reads
 * the SQL values. IDs kept in static fields link the tests to the seed; only the reverse-xref test
 * writes, in a transaction that is never committed.
 */
package com.obvavik.db;

import static com.obvavik.db.QueryTests.ids;
import static com.obvavik.db.QueryTests.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.model.Discussion;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForXLink;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.GroupURIForGroup;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.model.XLinkForAttachedXLink;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Comment (XLink), discussion, task and publication queries of DatabaseQuery on the real database.
 *
 * <p>The seed: a document in the folder of the group <code>xq-RUN-docs</code>, with a question
 * (labelled, ten days old) answered in that group and turned into a task in the group
 * <code>xq-RUN-team</code>; a publication of the document, attached to a release.
 */
public class XLinkQueryTest {

  /** Names unique to this run: the database keeps the rows of earlier runs. */
  private static final String RUN = Long.toString(System.nanoTime(), 36);

  private static final String DOCS = "xq-" + RUN + "-docs";

  private static final String TEAM = "xq-" + RUN + "-team";

  /**
   * One day in milliseconds, 86,400,000; as a long, 400 * DAY (34,560,000,000) does not overflow
   * int arithmetic.
   */
  private static final long DAY = 24 * 3600 * 1000L;

  /** A due date no other task has. */
  private static final Date DUE = new Date(System.currentTimeMillis() + 400 * DAY);

  /**
   * Filled by init after the first commit and read by all tests.
   */
  private static Long docsId, teamId, assigneeId, docId, locatorId;

  private static Long questionId, answerId, taskId, publicationId, releaseId;

  @BeforeAll
  static void init() throws DatabaseException {
    QueryTests.start();
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      Group docs = new Group(DOCS);
      docs.insert(db);
      Group team = new Group(TEAM);
      team.insert(db);
      Member author = new Member("xq-author-" + RUN, "xq-author-" + RUN + "@example.org");
      author.insert(db);
      Member assignee = new Member("xq-assignee-" + RUN, "xq-assignee-" + RUN + "@example.org");
      assignee.insert(db);
      Host host = new Host("xq-" + RUN + ".localhost", false);
      host.insert(db);
      // The default folder of the group docs: /xq/RUN/docs/*
      GroupURI guri = new GroupURI(host, "http", 8080, GlobalSettings.getSitePrefix() + "/xq/" + RUN + "/docs/*");
      guri.insert(db);
      new GroupURIForGroup(guri, docs).insert(db);
      URI doc = new URI(host, "http", 8080, GlobalSettings.getSitePrefix() + "/xq/" + RUN + "/docs/doc.psml");
      doc.insert(db);
      // Puts the document in the docs folder, which the group queries go through.
      doc.getGroupURIsCol().add(guri);
      Locator locator = new Locator(doc, "default");
      locator.insert(db);
      // An XLink with no author; SQL later makes it the XLink of the document's URI and the one
      // the publication replies to, which is how getPublicationByRootURIID finds the publication
      // from docId.
      XLink docRoot = new XLink(null, "Documentation", "doc.psml");
      docRoot.insert(db);

      XLink question = comment(db, author, "Question", docs);
      // The label is stored in the properties as a label=NAME| entry, so the filter on urgent
      // finds the question.
      question.setProperties("label=urgent|");
      // Ties the question to the document's locator; only the answer, a reply in docs, comes back
      // from getCommentsByURIGroups.
      new LocatorForXLink(locator, question, null).insert(db);
      XLink answer = comment(db, assignee, "Answer", docs);
      // Only the task is in the team group, which is what links the question's thread to TEAM.
      XLink task = comment(db, author, "Task", team);
      XLink publication = new XLink(author, "publication", "pub-" + RUN);
      publication.insert(db);
      new GroupForXLink(docs, publication).insert(db);
      XLink release = new XLink(author, "Documentation-Release", "1.0");
      release.insert(db);
      // Attaches the release to the publication, so each can be found from the other.
      new XLinkForAttachedXLink(release, publication).insert(db);
      tr.commit();

      docsId = docs.getId();
      teamId = team.getId();
      assigneeId = assignee.getId();
      docId = doc.getId();
      locatorId = locator.getId();
      questionId = question.getId();
      answerId = answer.getId();
      taskId = task.getId();
      publicationId = publication.getId();
      releaseId = release.getId();

      // What the model classes have no setter for
      tr.begin();
      sql(db, "UPDATE URI SET XLinkID = ? WHERE URIID = ?", docRoot.getId(), docId);
      // Ten days old, so a cutoff of one day ago keeps the answer and leaves out the question.
      sql(db, "UPDATE XLINK SET CreationDate = ? WHERE XLinkID = ?", new Timestamp(System.currentTimeMillis() - 10 * DAY), questionId);
      // Makes the task the end of the question's thread, as the discussion reports.
      sql(db, "UPDATE XLINK SET ThreadEndXLinkID = ? WHERE XLinkID = ?", taskId, questionId);
      // DUE is 400 days ahead, so the window from DUE to DUE plus one millisecond matches only
      // this task.
      sql(db, "UPDATE XLINK SET Status = 'open', AssignedToID = ?, DueDate = ? WHERE XLinkID = ?", assigneeId, new Timestamp(DUE.getTime()), taskId);
      sql(db, "UPDATE XLINK SET Type = 'book' WHERE XLinkID = ?", publicationId);
      // The answer and the task both reply to the question, which makes it the root of their
      // thread.
      for (Long reply : new Long[] {answerId, taskId})
        sql(db, "INSERT INTO XLINK_FOR_XLINK (ReplyID, ReplyToID) VALUES (?, ?)", reply, questionId);
      sql(db, "INSERT INTO XLINK_FOR_XLINK (ReplyID, ReplyToID) VALUES (?, ?)", publicationId, docRoot.getId());
      // Links the publication to the document's locator, which getLocatorsForPublication returns.
      sql(db, "INSERT INTO PUBLICATION_FOR_LOCATOR (XLinkID, LocatorID) VALUES (?, ?)", publicationId, locatorId);
      tr.commit();
      // Objects cached at the first commit do not know the values set with SQL
      db.getPersistenceManager().getPersistenceManagerFactory().getDataStoreCache().evictAll();
    }
  }

  @Test
  void commentsByIdURIGroupDatesLabelsRepliesAndAttached() throws DatabaseException {
    try (Database db = Database.open()) {
      XLink question = DatabaseQuery.getXLinkById(db, questionId);
      assertEquals("Question", question.getContentTitle());
      // The replies in the groups to the comments on the URI
      assertEquals(List.of(answerId), ids(DatabaseQuery.getCommentsByURIGroups(db, 1, 10, List.of(DOCS), docId)));
      assertEquals(List.of(questionId, answerId), ids(DatabaseQuery.getCommentsByGroupId(db, docsId)));
      // The cutoff is one day ago: the question, created ten days ago, falls before it, the answer
      // after.
      assertEquals(List.of(answerId), ids(DatabaseQuery.getCommentsByGroupIdDateAfter(db, docsId, new Date(System.currentTimeMillis() - DAY))));
      assertEquals(List.of(questionId), ids(DatabaseQuery.getCommentsByFilterParams(db, 1, 10, List.of(DOCS), null, null, null, null,
          null, null, null, false, false, "urgent", false, null, true)));
      // Limited to docs, the task, which is in the team group, is left out.
      assertEquals(List.of(answerId), ids(DatabaseQuery.getRepliesByGroups(db, question, List.of(DOCS))));
      assertEquals(List.of(answerId, taskId), ids(DatabaseQuery.getRepliesByArchivedAcceptedAllGroups(db, question, false, true)));
      // Across both groups, the last reply is the task, inserted after the answer.
      assertEquals(taskId, DatabaseQuery.getLastReplyByGroupsArchivedAccepted(db, questionId, List.of(DOCS, TEAM), false, false).getId());
      assertEquals(List.of(releaseId), ids(DatabaseQuery.getXLinksByAttachedTo(db, publicationId)));
    }
  }

  @Test
  void reverseXRefToExternalPageInPublicGroup() throws DatabaseException {
    try (Database db = Database.open()) {
      // One transaction, rolled back when the connection closes
      Transaction tr = new Transaction(db);
      tr.begin();
      Group open = DatabaseQuery.getGroupByName(db, "public");
      // The public group may be left by an earlier run; it is created here only when missing.
      if (open == null) {
        open = new Group("public");
        open.insert(db);
      }
      // Created with true where the seed hosts use false, making this page on another site the
      // target of the cross reference.
      Host site = new Host("xq-" + RUN + ".example.org", true);
      site.insert(db);
      URI page = new URI(site, "https", 443, "/page.html");
      page.insert(db);
      Locator target = new Locator(page, "default");
      target.insert(db);
      // The linking document is in no group folder
      URI notes = new URI(DatabaseQuery.getURIById(db, docId).getHost(), "http", 8080, GlobalSettings.getSitePrefix() + "/xq/" + RUN + "/notes.psml");
      notes.insert(db);
      Locator source = new Locator(notes, "default");
      source.insert(db);
      XLink xref = new XLink(null, "XRef", "page.html");
      xref.insert(db);
      // The role strings mark which locator is the target of the xref and which is its source.
      new LocatorForXLink(target, xref, "xref-link").insert(db);
      new LocatorForXLink(source, xref, "xref-source-manual-link").insert(db);
      new GroupForXLink(open, xref).insert(db);
      // The xref is in the public group, not in docs, yet the lookup with docs still returns it.
      assertEquals(List.of(xref.getId()), ids(DatabaseQuery.getReverseXRefsByURIFragmentGroup(db, page, "default", DatabaseQuery.getGroupById(db, docsId))));
    }
  }

  @Test
  void discussionsAndTasks() throws DatabaseException {
    try (Database db = Database.open()) {
      // The thread reaches TEAM only through the task, so exactly one discussion is found.
      Collection<Discussion> discussions = DatabaseQuery.getDiscussionsByGroups(db, List.of(TEAM), null, 1, 10, null, false);
      assertEquals(1, discussions.size());
      Discussion discussion = discussions.iterator().next();
      assertEquals(questionId, discussion.getThreadId());
      assertEquals(taskId, discussion.getThreadEndXLinkId());
      // Looked up from the answer, the discussion still has the question as its thread root.
      assertEquals(questionId, DatabaseQuery.getDiscussionByGroups(db, answerId, List.of(DatabaseQuery.getGroupById(db, docsId))).getThreadId());
      List<Group> both = List.of(DatabaseQuery.getGroupById(db, docsId), DatabaseQuery.getGroupById(db, teamId));
      assertEquals(List.of(questionId), threads(DatabaseQuery.getDiscussionsByFilterParams(db, 1, 10, both,
          List.of(GlobalSettings.getSitePrefix() + "/xq/" + RUN + "/docs/doc.psml"), null, null, null, null, null, null, null, null, true)));

      List<Discussion> tasks = DatabaseQuery.getTasksByFilterParams(db, 1, 10, both, null, null, null, null, null, assigneeId,
          null, null, null, null, null, null, null, null, List.of("open"), null, true, "comment", null);
      // The assignee and the open status both match the task, which belongs to the question's
      // thread.
      assertEquals(List.of(questionId), threads(tasks));
      assertEquals(List.of(taskId), ids(DatabaseQuery.getTasksByDuedateStatus(db, 1, 10, DUE, new Date(DUE.getTime() + 1), List.of("open"), false)));
    }
  }

  @Test
  void publications() throws DatabaseException {
    try (Database db = Database.open()) {
      Publication publication = DatabaseQuery.getPublicationByRootURIID(db, docId);
      // The publication ID is the title given to the XLink in init, while the XLink ID is its
      // database key.
      assertEquals("pub-" + RUN, publication.getId());
      assertEquals(publicationId, publication.getXLinkId());
      // The default group comes from the GroupForXLink link to docs made in init.
      assertEquals(docsId, publication.getDefaultGroupId());
      assertEquals("book", publication.getType());
      Host host = DatabaseQuery.getURIById(db, docId).getHost();
      assertEquals(publicationId, DatabaseQuery.getPublicationByPublicationIDHost(db, "pub-" + RUN, host).getXLinkId());
      assertEquals(publicationId, DatabaseQuery.getPublicationByVersion(db, releaseId).getXLinkId());
      assertEquals(List.of("pub-" + RUN), publicationIds(DatabaseQuery.getPublicationsByGroups(db, List.of(DOCS), 1, 10)));
      assertEquals(List.of("pub-" + RUN), publicationIds(DatabaseQuery.getPublicationsByURI(db, docId)));
      assertEquals(List.of("pub-" + RUN), publicationIds(DatabaseQuery.getPublicationsByProjectType(db, "xq-" + RUN, "book")));
      assertEquals(List.of(locatorId), ids(DatabaseQuery.getLocatorsForPublication(db, DatabaseQuery.getXLinkById(db, publicationId))));
    }
  }

  /**
   * Gives the XLink the content role Comment, which XLinks.isComment tests, marks it accepted and
   * places it in a single group.
   */
  private static XLink comment(Database db, Member author, String title, Group group) {
    XLink comment = new XLink(author, "Comment", title);
    comment.setAccepted(true);
    comment.insert(db);
    new GroupForXLink(group, comment).insert(db);
    return comment;
  }

  private static List<Long> threads(Collection<Discussion> discussions) {
    // Keeps the order the query returned, since the lists are compared as they are.
    List<Long> ids = new ArrayList<>();
    for (Discussion d : discussions) ids.add(d.getThreadId());
    return ids;
  }

  private static List<String> publicationIds(Collection<Publication> publications) {
    List<String> ids = new ArrayList<>();
    for (Publication p : publications) ids.add(p.getId());
    return ids;
  }

}
