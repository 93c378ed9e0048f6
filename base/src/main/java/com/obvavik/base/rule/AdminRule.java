package com.obvavik.base.rule;

import com.obvavik.base.permission.Permissions;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Rules for the administration of the server.
 */
public final class AdminRule {

  /**
   * Only available via static methods.
   */
  private AdminRule() {
  }

  /**
   * Checks the licence, the server name and the IP address for administration.
   *
   * <p>No licence is installed on this server, so the check always refuses.
   *
   * @param db   the database
   * @param perm the permissions
   * @param req  the HTTP request, if any
   *
   * @return false: there is no licence
   */
  public static boolean checkLicense(Database db, Permissions perm, @Nullable HttpServletRequest req) {
    // None of the parameters are read.
    return false;
  }

  /**
   * Checks that the licence allows access to the site.
   *
   * <p>No licence is installed on this server, so the check always refuses.
   *
   * @param webSiteAddress the address of the web site
   *
   * @return false: there is no licence
   */
  public static boolean checkAllowed(String webSiteAddress) {
    return false;
  }

  /**
   * Checks that the request was made to the main address of the web site, the only host where the
   * administration is enabled.
   *
   * @param req the HTTP request
   *
   * @return true if the server name is the web site address
   */
  public static boolean checkServerName(HttpServletRequest req) {
    // This is an exact, case-sensitive match on the raw server name. Aliases are not resolved here
    // (see HostRule.resolveAlias), so a request through an alias fails.
    return req.getServerName().equals(GlobalSettings.getString("webSiteAddress", ""));
  }

}
