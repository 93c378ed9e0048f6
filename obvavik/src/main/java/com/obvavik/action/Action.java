package com.obvavik.action;

import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.db.Database;
import com.obvavik.db.Transaction;
import com.obvavik.publish.Publisher;

import org.eclipse.jdt.annotation.Nullable;

/**
 * An action run on a selection of objects by the {@link ActionProcessor}.
 *
 * <p>An action that is a process gets its thread from {@link #initThread}, then each selected
 * object that passes its {@link #permissionCheck} through {@link #addObject}; the processor then
 * starts the thread. Any other action gives its direct output through {@link #initPublisher}.
 *
 * @param <T> the type of the objects
 */
public interface Action<T> {

  /**
   * @param object a selected object
   *
   * @return the check the member must pass for the action to change the object
   */
  PermissionCheck permissionCheck(T object);

  /**
   * Prepares the process of the action, before any object is added.
   *
   * @param parent the processor running the action
   * @param db     the database of the request
   * @param tr     the transaction of the request
   *
   * @return the thread to start, <code>null</code> if the action is not a process
   *
   * @throws ActionException if the action cannot run
   */
  @Nullable ProcessThread initThread(ActionProcessor<T> parent, Database db, Transaction tr) throws ActionException;

  /**
   * Adds an object to the process; only called after {@link #initThread}.
   *
   * @param object an object the member may act on
   * @param db     the database of the request
   */
  void addObject(T object, Database db);

  /**
   * @param parent the processor running the action
   * @param db     the database of the request
   * @param tr     the transaction of the request
   *
   * @return the direct output of the action, <code>null</code> if there is none
   */
  @Nullable Publisher initPublisher(ActionProcessor<T> parent, Database db, Transaction tr);

  /**
   * @return whether the action runs as a process
   */
  boolean isProcess();

}
