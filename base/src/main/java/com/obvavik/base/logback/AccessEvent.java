package com.obvavik.base.logback;

import com.obvavik.base.security.SecurityUtils;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.eclipse.jdt.annotation.Nullable;

/**
 * One record of the access log: the request, the user, the component that answered, the group
 * and document, the duration, the HTTP status and the permission level required.
 *
 * <p>The ticket of an access is the ID of the HTTP session it was made in, so that the accesses
 * of one sign-in can be found again (see {@link TicketLog}).
 */
public final class AccessEvent {

  /**
   * The permission level required by an access, from the most restrictive to the least.
   */
  public enum Permission {
    ADMINISTRATOR,
    PROJECT_MANAGER,
    GROUP_MANAGER,
    MEMBER,
    PUBLIC
  }

  /**
   * Written for a value that is not known.
   */
  static final String NONE = "-";

  private final String ticket;

  private final String method;

  private final String path;

  private final String ip;

  private final @Nullable String username;

  private @Nullable String componentType;

  private @Nullable String componentId;

  private @Nullable Long groupId;

  private @Nullable String groupName;

  private @Nullable Long uriId;

  private @Nullable String docId;

  /**
   * This stays -1 until setTime is called. It is logged as "-1", not as NONE.
   */
  private long time = -1;

  /**
   * This stays 0 until setStatus is called, and level() maps 0 to INFO.
   */
  private int status = 0;

  private Permission permission = Permission.PUBLIC;

  private AccessEvent(String ticket, String method, String path, String ip, @Nullable String username) {
    this.ticket = ticket;
    this.method = method;
    this.path = path;
    this.ip = ip;
    this.username = username;
  }

  /**
   * @param req      the request accessed
   * @param username the user who made it, if known
   *
   * @return a new access event for the request
   */
  public static AccessEvent newInstance(HttpServletRequest req, @Nullable String username) {
    // Passing false means logging never creates a session. Without one the ticket is NONE.
    HttpSession session = req.getSession(false);
    return new AccessEvent(session != null ? session.getId() : NONE,
        req.getMethod(), req.getRequestURI(), SecurityUtils.getRemoteIP(req), username);
  }

  /**
   * @param type the type of component (e.g. "ui")
   * @param id   the ID of the component (e.g. the service ID)
   */
  public void setComponent(String type, String id) {
    this.componentType = type;
    this.componentId = id;
  }

  public void setGroup(@Nullable Group group) {
    // A null group clears both the ID and the name.
    this.groupId = group != null ? group.getId() : null;
    this.groupName = group != null ? group.getName() : null;
  }

  public void setDocDetails(URI uri) {
    this.uriId = uri.getId();
    this.docId = uri.getDocID();
  }

  /**
   * @param time how long the access took in milliseconds
   */
  public void setTime(long time) {
    this.time = time;
  }

  /**
   * @param status the HTTP status code of the response
   */
  public void setStatus(int status) {
    this.status = status;
  }

  public void setPermission(Permission permission) {
    this.permission = permission;
  }

  /**
   * @return the log level of the access: ERROR for a server error, WARN for a client error, INFO
   *         otherwise
   */
  String level() {
    // 503 gives ERROR, 404 gives WARN, and 302 or an unset 0 gives INFO.
    return this.status >= 500 ? "ERROR" : this.status >= 400 ? "WARN" : "INFO";
  }

  /**
   * @return the fields written to the access log after the date and level, in the order read by
   *         {@link TicketLog}
   */
  String[] fields() {
    // The order must match TicketLog.ATTRIBUTES after datetime and level (14 here, 16 there).
    // Reordering misplaces every field read back.
    return new String[] {
        this.ticket, this.method, this.path, Integer.toString(this.status), Long.toString(this.time),
        this.permission.name().toLowerCase(), orNone(this.username), this.ip,
        orNone(this.componentType), orNone(this.componentId),
        this.groupId != null ? this.groupId.toString() : NONE, orNone(this.groupName),
        this.uriId != null ? this.uriId.toString() : NONE, orNone(this.docId)
    };
  }

  private static String orNone(@Nullable String value) {
    // An empty string also becomes NONE, so TicketLog leaves that attribute out.
    return value != null && !value.isEmpty() ? value : NONE;
  }

}
