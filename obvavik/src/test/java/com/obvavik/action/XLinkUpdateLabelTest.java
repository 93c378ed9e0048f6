/*
 * Seeds a group, a managing member, an outside member and three comments, then runs the label
 * action through ActionProcessor on two of them and checks messages, stored properties and change
 * events. The shared COMMENTS list ties seeding to the run and properties helpers. The action runs
 * on its own thread, so each check first waits for that thread to end. One test goes through the
 * generator host call and polls the database, because that call returns before its thread has
 * written.
 */
package com.obvavik.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.changes.ChangesListener;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.HostCall;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.XLink;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Label actions on seeded comments in PostgreSQL, run by the ActionProcessor as the generator host
 * has it run after its permission (and licence) check.
 */
public class XLinkUpdateLabelTest {

  /** Names unique to this run: the database keeps the rows of earlier runs. */
  private static final String RUN = Long.toString(System.currentTimeMillis(), 36);

  /**
   * The group name, like the usernames below, carries the run id so each run seeds new rows.
   */
  private static final String GROUP = "act" + RUN + "-docs";

  private static final String MANAGER = "manager-" + RUN;

  /**
   * This member is never added to the group, so the action must leave every comment unchanged for
   * them.
   */
  private static final String OUTSIDER = "outsider-" + RUN;

  /**
   * Holds the ids of the two comments that run() loads and properties() reads, in insertion order.
   */
  private static final List<Long> COMMENTS = new ArrayList<>();

  /** A comment only the generator test changes. */
  private static Long generatorComment;

  @BeforeAll
  static void seed() throws DatabaseException {
    GlobalSettings.setConfigFolder(new File("src/main/webapp/WEB-INF/config"));
    Database.init();
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      Group group = new Group(GROUP);
      group.insert(db);
      Member manager = new Member(MANAGER, MANAGER + "@example.org");
      manager.insert(db);
      new Member(OUTSIDER, OUTSIDER + "@example.org").insert(db);
      MemberForGroup mfg = new MemberForGroup(manager, group);
      mfg.insert(db);
      for (int i = 0; i < 2; i++) {
        XLink comment = new XLink(null, "Comment", "Comment " + i);
        comment.insert(db);
        // Linking each comment to the group is what lets the action find it through the group.
        new GroupForXLink(group, comment).insert(db);
        COMMENTS.add(comment.getId());
      }
      // This third comment stays out of COMMENTS, so the add and remove runs never touch it.
      XLink comment = new XLink(null, "Comment", "Comment 2");
      comment.insert(db);
      new GroupForXLink(group, comment).insert(db);
      generatorComment = comment.getId();
      tr.commit();
      // The manager role is in the editor flags, which the model sets no other way
      tr.begin();
      // Sets the editor flags of the manager's membership row directly in SQL, as a separate
      // committed transaction.
      db.getPersistenceManager().newQuery("javax.jdo.query.SQL",
          "UPDATE MEMBER_FOR_DGROUP SET EditorFlags = ? WHERE MemberForGroupID = ?").execute("g", mfg.getId());
      tr.commit();
      // Evicts the datastore cache so that later reads see the flags written by SQL rather than a
      // cached copy of the membership.
      db.getPersistenceManager().getPersistenceManagerFactory().getDataStoreCache().evictAll();
    }
  }

  @Test
  void addThenRemoveLabels() throws Exception {
    Set<Long> modified = ConcurrentHashMap.newKeySet();
    // Registers a dynamic proxy as the changes listener and collects the ids passed to
    // modifyComment, whose third argument is the changed comment.
    ChangesManager.registerListener((ChangesListener) Proxy.newProxyInstance(ChangesListener.class.getClassLoader(),
        new Class<?>[] {ChangesListener.class}, (proxy, method, args) -> {
          if (method.getName().equals("modifyComment")) modified.add(((XLink) args[2]).getId());
          // Calls to Object methods such as hashCode or equals are answered by the test instance;
          // every other listener call returns null.
          return method.getDeclaringClass() == Object.class ? method.invoke(this, args) : null;
        }));

    // Adding "a,b" to both comments gives the message "2 labels to 2 comments/tasks" and stores
    // "label=a|label=b|" on each.
    ProcessThread added = run(true, GROUP, MANAGER, Map.of("labels", "a,b"));
    assertEquals("Successfully added 2 labels to 2 comments/tasks", added.getCurrentStage().getMessage());
    assertEquals(ProcessStage.Status.COMPLETED, added.getCurrentStage().getStatus());
    assertEquals(List.of("label=a|label=b|", "label=a|label=b|"), properties());
    assertEquals(Set.copyOf(COMMENTS), modified);

    // Removing "a" leaves only "label=b|", so the properties of each comment are rewritten entry
    // by entry.
    ProcessThread removed = run(false, GROUP, MANAGER, Map.of("labels", "a"));
    assertEquals("Successfully removed 1 label from 2 comments/tasks", removed.getCurrentStage().getMessage());
    assertEquals(List.of("label=b|", "label=b|"), properties());
  }

  @Test
  void leavesOutCommentsTheMemberMayNotEdit() throws Exception {
    // The properties are captured first because this test may run before or after the add and
    // remove test.
    List<String> before = properties();
    ProcessThread thread = run(true, GROUP, OUTSIDER, Map.of("labels", "x"));
    // The message still counts the one label requested, while the comment count is 0.
    assertEquals("Successfully added 1 label to 0 comments/tasks", thread.getCurrentStage().getMessage());
    assertEquals(before, properties());
  }

  @Test
  void refusesMissingOrInvalidLabelsAndUnknownGroup() {
    ActionException missing = assertThrows(ActionException.class, () -> run(true, GROUP, MANAGER, Collections.emptyMap()));
    assertEquals("labels parameter missing", missing.getMessage());
    assertTrue(missing.isBadRequest());

    // The empty entry between the two commas makes the whole list invalid, and nothing is changed.
    ActionException invalid = assertThrows(ActionException.class, () -> run(true, GROUP, MANAGER, Map.of("labels", "a,,b")));
    assertEquals("labels parameter invalid", invalid.getMessage());
    assertTrue(invalid.isBadRequest());

    ActionException group = assertThrows(ActionException.class, () -> run(true, "nogroup" + RUN, MANAGER, Map.of("labels", "a")));
    assertEquals("Invalid group nogroup" + RUN, group.getMessage());
    // An unknown group is reported as an ActionException that is not a bad request, unlike the two
    // parameter errors above.
    assertFalse(group.isBadRequest());
  }

  @Test
  void generatorRunsTheNamedAction() throws Exception {
    // The action, the comment ids and the labels all come as parameters here, as they do for the
    // generator.
    Map<String, String> parameters = Map.of("action", "add-labels", "xlinks", generatorComment.toString(), "labels", "g");
    GeneratorResponse res = HostCall.run(new ActionProcessor<XLink>(), OutputType.XML, parameters, db -> new HostCall.Path(
        null, DatabaseQuery.getGroupByName(db, GROUP), null, DatabaseQuery.getMemberByUsername(db, MANAGER)));
    assertEquals(GeneratorStatus.OK, res.getStatus());
    assertTrue(res.getContent().startsWith("<thread name=\"Adding labels to comments/tasks\""), res.getContent());
    String properties = null;
    // Polls for up to 100 × 100 ms, or 10 seconds, opening a new database each time so that each
    // read sees the action thread's committed change.
    for (int i = 0; i < 100 && !"label=g|".equals(properties); i++) {
      Thread.sleep(100);
      try (Database db = Database.open()) {
        properties = DatabaseQuery.getXLinkById(db, generatorComment).getProperties();
      }
    }
    assertEquals("label=g|", properties);
  }

  /**
   * Runs the label action on the seeded comments and waits (bounded) for its thread to end.
   */
  private static ProcessThread run(boolean add, String group, String username, Map<String, String> parameters)
      throws ActionException, DatabaseException, InterruptedException {
    ProcessThread thread;
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      List<XLink> comments = new ArrayList<>();
      // Loads the comments in the same database and transaction that the processor is given.
      for (Long id : COMMENTS) comments.add(DatabaseQuery.getXLinkById(db, id));
      try {
        thread = new ActionProcessor<XLink>(group, username, parameters).run(new XLinkUpdateLabel(add), comments, db, tr);
      } finally {
        // Commits in finally, so the transaction is closed even when the processor throws
        // ActionException.
        tr.commit();
      }
    }
    // Waits at most 10 seconds; the assertion after it fails the test if the thread is still
    // alive.
    thread.join(10_000);
    assertFalse(thread.isAlive(), "the action did not end in time");
    return thread;
  }

  private static List<String> properties() throws DatabaseException {
    List<String> properties = new ArrayList<>();
    try (Database db = Database.open()) {
      for (Long id : COMMENTS) {
        XLink xl = DatabaseQuery.getXLinkById(db, id);
        // A comment with no properties reads as "", so lists compare equal whether it has never
        // had labels.
        properties.add(xl.getProperties() != null ? xl.getProperties() : "");
      }
    }
    return properties;
  }

}
