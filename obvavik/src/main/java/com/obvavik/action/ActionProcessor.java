package com.obvavik.action;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.XLink;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Runs an action for a member on objects selected in a group.
 *
 * <p>As a generator of the service map, it runs an action on the comments or tasks selected in
 * the group of the path, for the signed-in member, and answers with the started process. The
 * parameter <code>action</code> names the action (<code>add-labels</code> or
 * <code>remove-labels</code>), <code>xlinks</code> gives the IDs of the comments or tasks,
 * separated by commas; the other parameters are the action's own (<code>labels</code>).
 *
 * @param <T> the type of the objects
 */
@Requires(group = true, parameters = {"action", "xlinks"})
public final class ActionProcessor<T> implements Generator, SingleCheck {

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
   * The generator, as the host creates it from the service map.
   */
  public ActionProcessor() {
    // The fields stay empty here; process builds a filled instance for each request and runs the
    // action on that.
    this("", "", Collections.emptyMap());
  }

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
    // An unknown username is not a request fault, so it answers as a server error.
    if (member == null) throw new ActionException("Invalid member " + this.memberUsername);
    UserDetails details = new UserDetailsManager().get(db, member.getId(), false);
    Permissions perm = new Permissions();
    List<T> allowed = new ArrayList<>();
    for (T object : objects) {
      // Objects that fail the check are dropped without an error. The process still starts on the
      // rest, even when none remain.
      if (PermissionManager.check(member.getId(), details, db, perm, action.permissionCheck(object)))
        allowed.add(object);
    }

    // Called only after every check and before any addObject, as the Action contract requires.
    ProcessThread thread = action.initThread(this, db, tr);
    // An action that is not a process is refused, and initPublisher is never called here.
    if (thread == null) throw new ActionException("The action does not run as a process");
    for (T object : allowed) {
      action.addObject(object, db);
    }
    // Started only after every allowed object is added, so the thread sees the full list.
    thread.start();
    return thread;
  }

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Each selected comment or task is checked again with the action's own check when it runs
    return new ViewGroupCheck(req.getGroup());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    Group group = req.getGroup();
    // Holds because the class requires a group.
    assert group != null;
    Member member = req.getAuthenticatedMember();
    if (member == null) {
      res.setError(GeneratorStatus.FORBIDDEN, "Actions run only for a signed-in member");
      return;
    }
    String name = req.getParameter("action", "");
    Action<XLink> action;
    if ("add-labels".equals(name)) action = new XLinkUpdateLabel(true);
    else if ("remove-labels".equals(name)) action = new XLinkUpdateLabel(false);
    else {
      res.setError(GeneratorStatus.BAD_REQUEST, "Unknown action " + name);
      return;
    }

    List<XLink> xlinks = new ArrayList<>();
    // Each ID is trimmed, so "12, 15" gives 12 and 15. A single unknown or malformed ID fails the
    // whole request before any action runs.
    for (String id : Strings.split(req.getParameter("xlinks", ""), ',')) {
      String xlid = id.trim();
      // At most 18 digits keeps the value within a long: 999,999,999,999,999,999 is below
      // 9,223,372,036,854,775,807. An empty ID, a sign or 19 digits answers NOT_FOUND without a
      // query.
      XLink xl = xlid.matches("[0-9]{1,18}") ? DatabaseQuery.getXLinkById(req.getDatabase(), Long.valueOf(xlid)) : null;
      if (xl == null) {
        res.setError(GeneratorStatus.NOT_FOUND, "Unknown comment/task " + xlid);
        return;
      }
      xlinks.add(xl);
    }
    Map<String, String> params = new HashMap<>();
    for (Map.Entry<String, String[]> p : req.getHttpServletRequest().getParameterMap().entrySet()) {
      // Only the first value of each parameter is kept, and one with no value is left out. The map
      // also carries "action" and "xlinks".
      if (p.getValue().length > 0) params.put(p.getKey(), p.getValue()[0]);
    }

    try {
      // The group is passed by name and the member by username; run looks the member up again in
      // this database.
      ProcessThread thread = new ActionProcessor<XLink>(group.getName(), member.getUsername(), params)
          .run(action, xlinks, req.getDatabase(), req.getTransaction());
      UniversalPrinter out = res.getUniversalWriter();
      out.write(thread);
      out.flush();
    } catch (ActionException ex) {
      res.setError(ex.isBadRequest() ? GeneratorStatus.BAD_REQUEST : GeneratorStatus.SERVER_ERROR, ex.getMessage());
    }
  }

}
