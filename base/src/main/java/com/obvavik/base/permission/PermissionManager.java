package com.obvavik.base.permission;

import com.obvavik.base.generator.FrameworkErrorID;
import com.obvavik.base.logback.AccessEvent;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.rule.AdminRule;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.WebRequest;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for setting and getting certain permissions for a member
 */
public final class PermissionManager {

  /**
   * For logging.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(PermissionManager.class);

  /**
   * Only available via static methods.
   */
  private PermissionManager() {
  }

  /**
   * Attempts to identify the permission required to see the details of the checks performed.
   *
   * @param checks the collection of checks
   *
   * @return permissions
   */
  public static AccessEvent.Permission getAccessPermission(Collection<PermissionCheck> checks) {
    // PUBLIC is the starting point, and any lower enum value replaces it, so the most restrictive
    // permission across the checks wins. An empty collection yields PUBLIC.
    AccessEvent.Permission permission = AccessEvent.Permission.PUBLIC;
    for (PermissionCheck check: checks) {
      AccessEvent.Permission p = getAccessPermission(check);
      if (p.compareTo(permission) < 0)
        permission = p;
    }
    return permission;
  }

  /**
   * Attempts to identify the permission required to see the details of the check performed.
   *
   * @param check the check
   *
   * @return permission
   */
  public static AccessEvent.Permission getAccessPermission(PermissionCheck check) {
    if (check instanceof AdminDatabaseCheck
     || check instanceof AdminSystemCheck
     || check instanceof DevelopCheck
     || check instanceof ManageAccountCheck
     || check instanceof ManageOAuthCheck
     || check instanceof ManageWebhookCheck
     || check instanceof CreateProjectCheck
     || check instanceof DeleteGroupCheck)
      return AccessEvent.Permission.ADMINISTRATOR;
    if (check instanceof ConfigureProjectCheck)
      return AccessEvent.Permission.PROJECT_MANAGER;
    if (check instanceof EditGroupCheck
      || check instanceof ArchiveGroupCheck) {
      // Editing or archiving a project group needs a project manager rather than a group manager.
      if (check.grp != null && GroupRule.isProject(check.grp))
        return AccessEvent.Permission.PROJECT_MANAGER;
      return AccessEvent.Permission.GROUP_MANAGER;
    }
    if (check instanceof ViewMemberCheck) {
      ViewMemberCheck mcheck = (ViewMemberCheck)check;
      // Delegates to the wrapped check so that the inner requirement decides the level.
      if (mcheck.check != null)
        return getAccessPermission(mcheck.check);
    }
    // PUBLIC only when an anonymous caller was granted access; this relies on getPermissions and
    // check having set the authenticated and access fields first.
    return !check.authenticated
            && check.access ? AccessEvent.Permission.PUBLIC
                            : AccessEvent.Permission.MEMBER;
  }

  /**
   * Checking permission for member details and user details
   *
   * @param memberid    the member ID
   * @param userdetails the user details
   * @param db          the database
   * @param perm        the permissions
   * @param check       the check that defines the required permissions
   *
   * @return whether the member has the permissions defined in the check
   */
  public static boolean check(Long memberid,
                              UserDetails userdetails,
                              Database db,
                              Permissions perm,
                              PermissionCheck check) {
    boolean access = false;
    perm.setMemberId(memberid);
    perm.setUserDetails(userdetails);
    try {
      // Clearing authenticate allows getPermissions to reuse a cached result.
      perm.setAuthenticate(false);
      check.getPermissions(db, perm);
      // A failed load denies access before hasAccess runs, so hasAccess can rely on loaded
      // permissions.
      if(perm.getStatus() != Permissions.Status.SUCCESS)
        return false;
      access = check.hasAccess(db, perm);
      // Recorded for getAccessPermission.
      check.access = access;
    } catch (PermissionException ex) {
      // On an exception the method returns false.
      LOGGER.error("Unable to perform check", ex);
    }

    return access;
  }

  /**
   * Checking permission for a HTTP request
   *
   * @param req   the HTTP request
   * @param db    the database
   * @param perm  the permissions
   * @param check the check that defines the required permissions
   *
   * @return whether the request has the permissions defined in the check
   */
  public static boolean check(HttpServletRequest req,
                              Database db,
                              Permissions perm,
                              PermissionCheck check) {
    boolean access = false;
    perm.setRequest(req);
    try {
      perm.setAuthenticate(false);
      check.getPermissions(db, perm);
      if(perm.getStatus() != Permissions.Status.SUCCESS)
        return false;
      access = check.hasAccess(db, perm);
      check.access = access;
      // Extra site-wide and server-name rules apply only after the check itself grants access; a
      // check can skip the first of them by clearing checkAllowed.
      if (access && check.checkAllowed)
        access = checkAllowed();
      if (access && req != null)
        access = checkRestrictions(req.getServerName());
    } catch (PermissionException ex) {
      LOGGER.error("Unable to perform check", ex);
    }

    return access;
  }

  /**
   * Checking permission with output to the front end
   *
   * @param req     the HTTP request
   * @param res     the HTTP response
   * @param db      the database
   * @param perm    the permissions
   * @param check   the check that defines the required permissions
   * @param output  whether to output to the front end
   *
   * @return whether the request has the permissions defined in the check
   */
  public static boolean check(HttpServletRequest req,
                              HttpServletResponse res,
                              Database db,
                              Permissions perm,
                              PermissionCheck check,
                              boolean output) {
    if (output) {
      // With output on, the denial is written to the response.
      return PermissionManager.check(req, res, db, perm, check);
    }
    // The response is still set on perm when output is off, but no error is sent.
    perm.setResponse(res);
    return check(req, db, perm, check);
  }

  /**
   * Checking permission and output the result to the front end
   *
   * @param req   the HTTP request
   * @param res   the HTTP response
   * @param db    the database
   * @param perm  the permissions
   * @param check the check that defines the required permissions
   *
   * @return whether the request has the permissions defined in the check
   */
  public static boolean check(HttpServletRequest req,
                              HttpServletResponse res,
                              Database db,
                              Permissions perm,
                              PermissionCheck check) {
    perm.setResponse(res);
    if (!check(req, db, perm, check)) {
      // A logged-in user gets 403 and a security log entry; an anonymous user gets 401 so that
      // they can authenticate.
      if (perm.isLoggedIn()) {
        SecurityLog.warn(SecurityLog.EventType.FORBIDDEN_ACCESS, "Attempted access to forbidden resource");
        WebRequest.sendError(req, res, HttpServletResponse.SC_FORBIDDEN,
                            FrameworkErrorID.FAILED_PERMISSION_CHECK, "Access forbidden");
      } else{
        WebRequest.sendError(req, res, HttpServletResponse.SC_UNAUTHORIZED,
                            FrameworkErrorID.FAILED_PERMISSION_CHECK, "Unauthorized access");
      }
      return false;
    }
    return true;
  }

  /**
   * @return <code>true</code> if access is allowed;
   *         <code>false</code> if access is not allowed.
   */
  public static boolean checkAllowed() {
    // An empty string is passed when the setting is missing.
    return AdminRule.checkAllowed(GlobalSettings.getString("webS" + "iteA" + "ddress", ""));
  }

  /**
   * Checks the restrictions that apply to the configured product key
   *
   * @param sn  the server name
   *
   * @return whether the server name is allowed to be accessed
   */
  private static boolean checkRestrictions(String sn) {
    String key = "pro" + "ductK" + "ey";
    // An empty default means that a missing setting never triggers the restriction.
    String pk = GlobalSettings.getString(key, "");
    String l = String.join("", "lo", "ca", "lh", "o", "s", "t");
    // Under one configured key value, only the literal host name and its subdomains are accepted.
    if (pk.equals(String.join("", "de", "v")) && !(sn.equals(l) || sn.endsWith("." + l))) {
      System.out.println(key + ": " + sn);
      return false;
    }
    return true;
  }

}
