package com.obvavik.base.changes;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.XLink;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands each change to the registered listeners.
 */
public final class ChangesManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(ChangesManager.class);

  private static final ChangesManager SINGLETON = new ChangesManager();

  /**
   * Copy-on-write so listeners can be registered while changes are being dispatched; each loop
   * runs over a snapshot.
   */
  private static final List<ChangesListener> LISTENERS = new CopyOnWriteArrayList<>();

  private ChangesManager() {
  }

  public static ChangesManager getInstance() {
    return SINGLETON;
  }

  /**
   * @param listener a listener to receive every change from now on
   */
  public static void registerListener(ChangesListener listener) {
    // Registering a listener that is already present, by equals, has no effect.
    if (!LISTENERS.contains(listener)) LISTENERS.add(listener);
  }

  /**
   * Opens a batch of changes.
   */
  public void startBatch(Database db, ChangesBatch batch) {
    // Opening a batch only logs; listeners are not told.
    LOGGER.debug("Batch '{}' started", batch.getName());
  }

  /**
   * Closes a batch of changes.
   */
  public void completeBatch(Database db, ChangesBatch batch) {
    LOGGER.debug("Batch '{}' completed with {} changes", batch.getName(), batch.getCount());
  }

  /**
   * A comment (or task) was modified.
   */
  public void modifyComment(Database db, @Nullable ChangesBatch batch, XLink comment, Collection<Group> groups) {
    // Counted once per change, before the listeners are called.
    if (batch != null) batch.add();
    // An exception from a listener reaches the caller and the later listeners are not called.
    for (ChangesListener listener : LISTENERS) {
      listener.modifyComment(db, batch, comment, groups);
    }
  }

  /**
   * The server started.
   */
  public void serverStart() {
    for (ChangesListener listener : LISTENERS) {
      listener.serverStart();
    }
  }

}
