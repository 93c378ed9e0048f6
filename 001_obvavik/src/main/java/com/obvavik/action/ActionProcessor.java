package com.obvavik.action;

import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Member;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Runs an action for a member on objects selected in a group.
 *
 * @param <T> the type of the objects
 */
public final class ActionProcessor<T> {

  /**
   * The group (name or ID) the action runs in.
   */
  private final String groupName;

  /**
   * The member running the action.
   */
  private final String memberUsername;

  /**
   * The parameters of the action.
   */
  private final Map<String, String> parameters;

  /**
   * @param groupName      the group (name or ID) the action runs in
   * @param memberUsername the member running the action
   * @param parameters     the parameters of the action
   */
  ActionProcessor(String groupName, String memberUsername, Map<String, String> parameters) {
    this.groupName = groupName;
    this.memberUsername = memberUsername;
    this.parameters = parameters;
  }

  /**
   * @return the group (name or ID) the action runs in
   */
  public String getGroupName() {
    return this.groupName;
  }

  /**
   * @param name the name of a parameter
   *
   * @return its value, or <code>null</code> if it is absent
   */
  public @Nullable String getParameter(String name) {
    return this.parameters.get(name);
  }

  /**
   * @return the username of the member running the action
   */
  public String getMemberUsername() {
    return this.memberUsername;
  }

  /**
   * Runs a process action: the objects the member passes the action's permission check for are
   * handed to the action, then its thread is started.
   *
   * @param action  the action
   * @param objects the selected objects
   * @param db      the database of the request
   * @param tr      the transaction of the request
   *
   * @return the started thread
   *
   * @throws ActionException   if the member is unknown or the action cannot run
   * @throws DatabaseException if the member's details cannot be loaded
   */
  ProcessThread run(Action<T> action, Collection<T> objects, Database db, Transaction tr) throws ActionException, DatabaseException {
    Member member = DatabaseQuery.getMemberByUsername(db, this.memberUsername);
    if (member == null) throw new ActionException("Invalid member " + this.memberUsername);
    UserDetails details = new UserDetailsManager().get(db, member.getId(), false);
    Permissions perm = new Permissions();
    List<T> allowed = new ArrayList<>();
    for (T object : objects) {
      if (PermissionManager.check(member.getId(), details, db, perm, action.permissionCheck(object)))
        allowed.add(object);
    }

    ProcessThread thread = action.initThread(this, db, tr);
    if (thread == null) throw new ActionException("The action does not run as a process");
    for (T object : allowed) {
      action.addObject(object, db);
    }
    thread.start();
    return thread;
  }

}
