package com.obvavik.layout.ui;

import com.obvavik.base.organization.OrganizationManager;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.permission.ViewOrEditGroupCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.HostRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.layout.ServerMessage;

import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.berlioz.BerliozException;
import org.obvavik.berlioz.content.MatchingService;
import org.obvavik.berlioz.content.ServiceLoader;
import org.obvavik.berlioz.furi.URIParameters;
import org.obvavik.berlioz.furi.URIResolveResult;
import org.slf4j.LoggerFactory;

/**
 * An object to hold contextual information and content that can be shared across content generators
 * for a single request.
 */
public final class SharedRequestContext {

  /**
   * The request attribute holding the path to redirect to.
   */
  static final String REDIRECT_PATH_ATTRIBUTE = "com.obvavik.layout.ui.REDIRECT_PATH";

  /**
   * Database to use for this request.
   */
  private final Database database;

  /**
   * Database transaction for this request.
   */
  private final Transaction transaction;

  /**
   * The group context for this request.
   */
  private @Nullable Group group = null;

  /**
   * The member relevant to this layout request (i.e. the 'member' path variable)
   */
  private @Nullable Member member = null;

  /**
   * The member for the user making this request.
   */
  private @Nullable Member self = null;

  /**
   * The URI requested (i.e. the 'uri' path variable)
   */
  private @Nullable URI uri = null;

  /**
   * The resolved host.
   */
  private @Nullable String resolvedHost = null;

  /**
   * The permissions for the current user (if logged in.)
   */
  private @Nullable Permissions permissions = null;

  /**
   * The permissions for the current project or group.
   */
  private @Nullable Permissions groupPermissions = null;

  /**
   * The permission check used
   */
  private PermissionCheck permissionCheck = new NoCheck();

  /**
   * The servlet context
   */
  private @Nullable ServletContext servletContext = null;

  /**
   * The service ID resolved for processing
   */
  private String serviceId = "unknown";

  /**
   * True if the user has admin privileges.
   */
  private boolean isAdministrator;

  /**
   * True if the administration section of the interface is active (on the main host only.)
   */
  private boolean isAdministrationEnabled;

  /**
   * True if AI features are enabled
   */
  private boolean isAIEnabled;

  SharedRequestContext(Database database, Transaction transaction) {
    this.database = database;
    this.transaction = transaction;
  }

  /**
   * Loads the context from the specified request.
   */
  LayoutContextStatus load(HttpServletRequest req, HttpServletResponse res) throws DatabaseException {
    // The host is resolved before any rule checks, so getResolvedHost is set whenever load has
    // been called.
    this.resolvedHost = HostRule.resolveAlias(this.database, req.getServerName());

    this.servletContext = req.getServletContext();

    // Administration is enabled only when the server name matches the configured web site address
    // exactly.
    this.isAdministrationEnabled = req.getServerName().equals(GlobalSettings.getString("webSiteAddress", ""));

    // AI Enabled?
    this.isAIEnabled = !GlobalSettings.getString("aiProvider", "").isEmpty();

    // Load rules if required
    try {
      ServiceLoader.getInstance().loadIfRequired();
    } catch (BerliozException ex) {
      return LayoutContextStatus.BERLIOZ_ERROR;
    }

    // Force reload?
    if ("true".equals(req.getParameter("berlioz-reload"))) {
      try {
        ServiceLoader loader = ServiceLoader.getInstance();
        loader.clear();
        loader.load();
      } catch (BerliozException ex) {
        return LayoutContextStatus.BERLIOZ_ERROR;
      }
    }

    // Try to resolve the endpoint here
    String path = req.getRequestURI().substring(req.getContextPath().length()).replaceAll("(\\.html|\\.xml|\\.json)$", "");
    MatchingService service = ServiceLoader.getInstance().getDefaultRegistry().get(path, req.getMethod());

    if (service == null) {
      return LayoutContextStatus.NOT_FOUND;
    }

    this.serviceId = service.service().id();
    URIResolveResult result = service.result();

    // Check the group
    String groupIdentifier = Objects.toString(result.get("group"), "");
    String projectIdentifier = Objects.toString(result.get("project"), "");
    String memberIdentifier = Objects.toString(result.get("member"), "");
    String uriIdentifier = Objects.toString(result.get("uri"), "");

    // Group or project?
    if (!groupIdentifier.isEmpty()) {
      Group g = GroupRule.getGroup(this.database, groupIdentifier);
      // Admin and public groups are never served through this layout, so they are reported as not
      // found rather than forbidden.
      if (g == null || GroupRule.isAdminGroup(g.getName()) || GroupRule.isPublicGroup(g.getName())) {
        return LayoutContextStatus.NOT_FOUND;
      } else if (GroupRule.isProject(g)) {
        // Redirect at a later stage
        redirectToPath(req, path.replaceFirst("/g/", "/p/"));
        return LayoutContextStatus.REDIRECT;
      }
      this.group = g;

    } else if (!projectIdentifier.isEmpty()) {
      Group p = GroupRule.getGroup(this.database, projectIdentifier);
      if (p == null || GroupRule.RESERVED_PROJECT_NAMES.contains(p.getName())) {
        return LayoutContextStatus.NOT_FOUND;
      } else if (!GroupRule.isProject(p)) {
        // Redirect at a later stage
        redirectToPath(req, path.replaceFirst("/p/", "/g/"));
        return LayoutContextStatus.REDIRECT;
      }
      this.group = p;
    }

    // Check member
    if (!memberIdentifier.isEmpty()) {
      Member m = MemberRule.getMember(this.database, memberIdentifier);
      if (m == null) {
        return LayoutContextStatus.NOT_FOUND;
      }
      this.member = m;
    }

    // Check URI
    if (!uriIdentifier.isEmpty()) {
      try {
        // A non-numeric identifier is treated the same as a missing URI: not found.
        URI u = DatabaseQuery.getURIById(this.database, Long.parseLong(uriIdentifier));
        if (u == null) {
          return LayoutContextStatus.NOT_FOUND;
        }
        this.uri = u;
      } catch (NumberFormatException ex) {
        return LayoutContextStatus.NOT_FOUND;
      }
    }

    // Check permissions (later)
    Permissions perm = new Permissions();
    this.permissionCheck = getPermissionsCheck(path, this.group, this.uri);
    // The status is computed first but later steps may replace it with a redirect, payment or
    // forbidden result.
    LayoutContextStatus status = checkPermissions(perm, this.permissionCheck, this.database, req, res);

    // Check if License expired and we deny access
    if (status == LayoutContextStatus.FORBIDDEN && perm.getMemberId() != null && !PermissionManager.checkAllowed()) {
      status = LayoutContextStatus.PAYMENT_REQUIRED;
    }

    if (this.uri != null) {
      // Account downloads are exempt from group-based redirects.
      if (!"account-download".equals(this.serviceId)) {
        if (this.group == null) {
          // Retrieve a group URI is part of (redirect if so)
          Group redirectGroup = findAccessibleGroupForURI(perm, this.database, this.uri, req);
          if (redirectGroup != null) {
            // External folders use the "f" segment and everything else uses "d"; the ".html" check
            // below may still correct a folder path.
            String d = this.uri.isFolder() && this.uri.isExternal() ? "f" : "d";
            redirectToPath(req, "/ui/g/" + redirectGroup.getName() + "/" + d + "/" + this.uri.getId());
            status = LayoutContextStatus.REDIRECT;

          } else {
            // Access denied
            status = LayoutContextStatus.FORBIDDEN;
          }

        } else if (status == LayoutContextStatus.FORBIDDEN) {
          // Check if URI is visible for user
          boolean hasAccess = PermissionManager.check(req, this.database, perm, new ViewURICheck(this.uri));
          if (hasAccess) {
            // Access is granted but this URI is only visible from another group
            Group allowedGroup = URIRule.getGroupForURI(this.database, this.uri.getId(), perm);
            // Redirects only when the URI belongs to a different group the user can see,
            // rebuilding the same service path with that group.
            if (allowedGroup != null && !allowedGroup.equals(this.group)) {
              // Redirect
              URIParameters parameters = new URIParameters();
              // Carry over parameters
              for (String name : result.names()) {
                if ("group".equals(name)) {
                  parameters.set("group", allowedGroup.getName());
                } else {
                  Object value = result.get(name);
                  assert value != null;
                  parameters.set(name, value.toString());
                }
              }
              redirectToPath(req, service.pattern().expand(parameters));
              status = LayoutContextStatus.REDIRECT;
            }
          }
        }
      }


      // Check if URI is a file (or folder) and in the right service (perhaps redirect later)
      if (req.getRequestURI().endsWith(".html")) {
        if (this.uri.isFolder() && path.contains("/d/")) {
          redirectToPath(req, path.replace("/d/", "/f/"));
          status = LayoutContextStatus.REDIRECT;
        } else if (!this.uri.isFolder() && path.contains("/f/")) {
          redirectToPath(req, path.replace("/f/", "/d/"));
          status = LayoutContextStatus.REDIRECT;
        }
      }

      // Project or group access (only if viewing URI otherwise use the context of the group)
      if (this.group != null && !URIRule.isDefaultGroup(this.uri, this.group)) {
        // Both the URI access and the group access are needed
        this.groupPermissions = new Permissions();
        checkPermissions(this.groupPermissions, new ViewGroupCheck(this.group), this.database, req, res);
      }
    }
    // Permissions are stored even when access was refused, so later generators can still inspect
    // them.
    this.permissions = perm;

    // Identity
    Long memberId = perm.getMemberId();
    if (memberId != null) {
      this.self = DatabaseQuery.getMemberById(this.database, memberId);
      assert this.self != null;

      UserDetails details = new UserDetailsManager().get(this.database, memberId, false);
      this.isAdministrator = MemberRule.isAdministrator(details.flags());

      // Users blocked by their organization are logged out at once and get a separate status that
      // takes precedence over the earlier result.
      if (!OrganizationManager.instance().canLogin(details)) {
        SecurityUtils.logout(this.database, req, res);
        LoggerFactory.getLogger(SharedRequestContext.class)
          .warn("User restricted by organization '{}' was automatically signed out while trying to access the user interface", this.self.getUsername());
        return LayoutContextStatus.FORBIDDEN_BY_ORGANIZATION;
      }
    }

    // Server Message
    String serverMessage = req.getParameter("ps-servermessage");
    // The server message is updated only for users who pass the system administrator check.
    if (serverMessage != null && PermissionManager.check(req, this.database, perm, new AdminSystemCheck())) {
      ServerMessage.update(serverMessage);
    }

    return status;
  }

  public Database getDatabase() {
    return this.database;
  }

  public Transaction getTransaction() {
    return this.transaction;
  }

  public @Nullable Permissions getPermissions() {
    return this.permissions;
  }

  public @Nullable Permissions getGroupPermissions() {
    return this.groupPermissions;
  }

  public PermissionCheck getPermissionCheck() {
    return this.permissionCheck;
  }

  public String getResolvedHost() {
    assert this.resolvedHost != null;
    return this.resolvedHost;
  }

  public @Nullable Group getGroup() {
    return this.group;
  }

  public @Nullable Member getMember() {
    return this.member;
  }

  public @Nullable URI getURI() {
    return this.uri;
  }

  public ServletContext getServletContext() {
    assert this.servletContext != null;
    return this.servletContext;
  }

  public @Nullable Member getSelfMember() {
    return this.self;
  }

  public boolean isSelfAdmin() {
    return this.isAdministrator;
  }

  public boolean isAdministrationEnabled() {
    return this.isAdministrationEnabled;
  }

  public boolean isAIEnabled() {
    return this.isAIEnabled;
  }

  public String getServiceId() {
    return this.serviceId;
  }

  private LayoutContextStatus checkPermissions(Permissions permissions, PermissionCheck check, Database db, HttpServletRequest req, HttpServletResponse res) {
    LayoutContextStatus status = LayoutContextStatus.OK;
    boolean expired = SecurityUtils.isLicenseExpired();
    // Without a member ID the user is not logged in, so the status is unauthorized rather than
    // forbidden.
    if (!PermissionManager.check(req, res, db, permissions, check, false)) {
      boolean isAuthenticated = permissions.getMemberId() != null;
      status = isAuthenticated? LayoutContextStatus.FORBIDDEN : LayoutContextStatus.UNAUTHORIZED;
    }
    // With an expired license, admin pages need payment and group editing is forbidden; other
    // checks that passed stay OK.
    if (status == LayoutContextStatus.OK && expired) {
      if (check instanceof AdminSystemCheck) {
        status = LayoutContextStatus.PAYMENT_REQUIRED;
      } else if (check instanceof EditGroupCheck) {
        status = LayoutContextStatus.FORBIDDEN;
      }
    }
    // A NoCheck result is always OK, whatever the check or license state above returned.
    if (check instanceof NoCheck) {
      status = LayoutContextStatus.OK;
    }
    return status;
  }

  private static final Pattern GROUP_MANAGER = Pattern.compile("^/[pg]/[^/]+/admin");

  private PermissionCheck getPermissionsCheck(String path, @Nullable Group group, @Nullable URI uri) {
    // A leading "/ui", "/ui/api" or "/ui/panel" is stripped, so "/ui/api/p/x/admin" becomes
    // "/p/x/admin".
    String localPath = path.replaceFirst("/ui(/api|/panel)?", "");
    if (localPath.startsWith("/account") || localPath.equals("/home")) {
      return new AuthenticatedInternalCheck();

    } else if (localPath.startsWith("/admin")) {
      return new AdminSystemCheck(true);

    } else if (GROUP_MANAGER.matcher(localPath).matches() && this.group != null){
      return new EditGroupCheck(group);

    } else if (uri != null) {
      return new ViewURICheck(group, uri);

    } else if (group != null){
      return new ViewOrEditGroupCheck(group);

    }
    return new NoCheck();
  }

  private void redirectToPath(HttpServletRequest req, String path) {
    // Try to carry over the extension if any
    String extension = getExtension(req.getRequestURI());
    // The redirect is stored as a request attribute, not sent; the request's extension and query
    // string are kept.
    String redirectPath = req.getContextPath() + path + extension;
    // Carry over query
    if (req.getQueryString() != null) {
      redirectPath =redirectPath + "?" + req.getQueryString();
    }
    req.setAttribute(REDIRECT_PATH_ATTRIBUTE, redirectPath);
  }

  private static @Nullable Group findAccessibleGroupForURI(Permissions permissions,
                                                           Database db,
                                                           URI uri,
                                                           HttpServletRequest req) throws DatabaseException {
    // External URIs are matched through the groups that reference them, not through the view
    // check.
    if (uri.isExternal()) {
      return findAccessibleGroupForExternalURI(permissions, db, uri);
    }
    boolean hasAccess = PermissionManager.check(req, db, permissions, new ViewURICheck(uri));
    if (hasAccess) {
      // Access is granted
      return URIRule.getGroupForURI(db, uri.getId(), permissions);
    }
    return null;
  }

  private static @Nullable Group findAccessibleGroupForExternalURI(Permissions permissions,
                                                                   Database db,
                                                                   URI uri) throws DatabaseException {
    // List of groups that explicitly import this external URI
    Set<Group> groups = DatabaseQuery.getGroupsByURIReverseXRefsComments(db, uri.getId());
    for (Group group : groups) {
      if (GroupRule.userHasAccess(group, permissions)) {
        return group;
      }
    }
    // Fall back on display groups with a '-' in their name that are not projects
    for (String groupName : permissions.getDisplayGroups()) {
      // Only display groups whose name contains '-' are tried, in the order the permissions return
      // them; the first non-project group wins.
      if (groupName.indexOf('-') >= 0) {
        Group group = DatabaseQuery.getGroupByName(db, groupName);
        if (group != null && !GroupRule.isProject(group)) return group;
      }
    }
    return null;
  }

  private static String getExtension(String uri) {
    // The last dot of the last path segment, if any
    int i = uri.lastIndexOf('.');
    return i > uri.lastIndexOf('/') ? uri.substring(i) : "";
  }

}
