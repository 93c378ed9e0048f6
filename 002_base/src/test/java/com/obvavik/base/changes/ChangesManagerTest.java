package com.obvavik.base.changes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.XLink;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * ChangesManager hands each change to the registered listeners.
 */
public class ChangesManagerTest {

  @BeforeAll
  static void init() throws OpenDatabaseException {
    GlobalSettings.setConfigFolder(new File("../001_obvavik/src/main/webapp/WEB-INF/config"));
    Database.init();
  }

  @Test
  void modifiedCommentReachesListenersInBatch() throws OpenDatabaseException {
    List<Object[]> calls = new ArrayList<>();
    // A listener failing must not stop the next one
    ChangesManager.registerListener(listener((name, args) -> {
      throw new IllegalStateException("failing listener");
    }));
    ChangesManager.registerListener(listener((name, args) -> calls.add(new Object[] {name, args})));

    XLink comment = new XLink(null, "Comment", "A comment");
    Collection<Group> groups = List.of(new Group("acme-docs"));
    ChangesBatch batch = new ChangesBatch("Adding labels");
    try (Database db = Database.open()) {
      ChangesManager.getInstance().startBatch(db, batch);
      ChangesManager.getInstance().modifyComment(db, batch, comment, groups);
      ChangesManager.getInstance().completeBatch(db, batch);
    }

    assertEquals(1, calls.size());
    assertEquals("modifyComment", calls.get(0)[0]);
    Object[] args = (Object[]) calls.get(0)[1];
    assertSame(batch, args[1]);
    assertSame(comment, args[2]);
    assertSame(groups, args[3]);
    assertEquals(1, batch.getCount());
  }

  private interface Call {
    void call(String name, Object[] args);
  }

  private static ChangesListener listener(Call call) {
    return (ChangesListener) Proxy.newProxyInstance(ChangesListener.class.getClassLoader(),
        new Class<?>[] {ChangesListener.class}, (proxy, method, args) -> {
          if (method.getDeclaringClass() == Object.class) return method.invoke(call, args);
          call.call(method.getName(), args);
          return null;
        });
  }

}
