package com.obvavik.base.permission;

import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberForGroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberForGroupStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The permissions of one member (or of an anonymous user) on one group, URI and XLink.
 *
 * <p>The identity (member ID, user details, request, response) is set by PermissionManager; the
 * keys (group name, URI, group URI, URI string, XLink) by PermissionCheck.getPermissions, which then
 * calls {@link #loadPermissions(Database)} to compute every flag at once.
 *
 * <p>Roles in a group rank reviewer &lt; contributor &lt; manager &lt; approver, each holding the
 * flags of the roles below it. Members of the "admin" group hold every flag.
 */
public final class Permissions {

  /**
   * The request attribute holding the subject (member ID) of a valid OAuth access token.
   */
  public static final String OAUTH_SUBJECT_ATTRIBUTE = "oauth2.username";

  /**
   * State of the permissions.
   */
  public enum Status {
    /** New or reset: nothing loaded. */
    NOT_LOADED,
    /** Every flag was loaded. */
    SUCCESS,
    /** The last load failed: no flag can be trusted. */
    FAILED
  }

  /**
   * Level of a member in a group.
   */
  private enum Level { NONE, REVIEWER, CONTRIBUTOR, MANAGER, APPROVER }

  /**
   * Splits "scheme://host:port/path".
   */
  private static final Pattern URI_STRING = Pattern.compile("^([a-zA-Z][a-zA-Z0-9+.-]*)://([^/:]+)(?::(\\d+))?(/.*)?$");

  // Identity (kept by reset) +
  private @Nullable Long memberId = null;
  private @Nullable UserDetails userDetails = null;
  private @Nullable HttpServletRequest request = null;
  private @Nullable HttpServletResponse response = null;
  private boolean authenticate = false;
  /**
   * Set only in resolveMember for token subjects; reset keeps it with the rest of the identity.
   */
  private boolean tokenAuthenticated = false;
  // Identity -

  // Keys +
  private @Nullable String groupName = null;
  private @Nullable Long uriId = null;
  private @Nullable Long groupUriId = null;
  private @Nullable String uriString = null;
  private @Nullable Boolean isFolder = null;
  private @Nullable Long xlinkId = null;
  private @Nullable Set<String> xlinkGroupNames = null;
  // Keys -

  // Flags +
  private boolean adminSystem;
  private boolean adminDatabase;
  private boolean createProject;
  private boolean manageAccount;
  private boolean manageOAuth;
  private boolean manageWebhook;
  private boolean configProject;
  private boolean editGroup;
  private boolean archiveGroup;
  private boolean viewGroup;
  private boolean viewMembers;
  private boolean viewURI;
  private boolean editURI;
  private boolean editAllURLs;
  private boolean addURLs;
  private boolean deleteURI;
  private boolean archiveURI;
  private boolean addXLinks;
  private boolean addEditXLinks;
  private boolean addWorkflowXLinks;
  private boolean approveAllXLinks;
  private boolean editXLinks;
  private boolean editAllXLinks;
  private boolean archiveXLinks;
  private boolean archiveAllXLinks;
  private boolean deleteXLinks;
  private boolean deleteAllXLinks;
  private boolean assignAllXLinks;
  private boolean setGroups;
  // Flags -

  private List<String> displayGroups = new ArrayList<>();

  /**
   * Starts NOT_LOADED; loadPermissions sets SUCCESS only after every flag is computed.
   */
  private Status status = Status.NOT_LOADED;

  /**
   * Clears the keys, flags, display groups and status; the identity is kept.
   */
  public void reset() {
    this.groupName = null;
    this.uriId = null;
    this.groupUriId = null;
    this.uriString = null;
    this.isFolder = null;
    this.xlinkId = null;
    this.xlinkGroupNames = null;
    setMemberFlags(false);
    setGroupFlags(Level.NONE, false, false);
    // Cleared apart because neither flag setter covers deleteAllXLinks.
    this.deleteAllXLinks = false;
    // A new list rather than clear(), since getDisplayGroups hands out the list itself.
    this.displayGroups = new ArrayList<>();
    this.status = Status.NOT_LOADED;
  }

  /**
   * Computes every flag from the member, their memberships and the keys.
   *
   * @param db the database
   *
   * @throws PermissionException if the member or their groups cannot be loaded
   */
  public void loadPermissions(Database db) throws PermissionException {
    // Set first so that a failure partway never leaves SUCCESS from an earlier load.
    this.status = Status.NOT_LOADED;
    try {
      // Who
      HttpServletRequest req = this.request;
      // The request is consulted only when PermissionManager set no member ID.
      if (this.memberId == null && req != null) {
        resolveMember(db, req);
      }
      Member member = null;
      Long mid = this.memberId;
      if (mid != null) {
        member = DatabaseQuery.getMemberById(db, mid);
        // A member ID with no member is a failure, not an anonymous user.
        if (member == null) throw new PermissionException("Member not found with ID: " + mid);
        UserDetails details = this.userDetails;
        // Details given by the caller are used as they are; otherwise they are loaded once and
        // kept for later loads.
        if (details == null) {
          details = new UserDetailsManager().get(db, mid, false);
          this.userDetails = details;
        }
        // TreeSet sorts the group names alphabetically.
        this.displayGroups = new ArrayList<>(new TreeSet<>(details.flags().keySet()));
      }

      // Where
      Collection<Group> targets = loadTargetGroups(db);
      Level level = Level.NONE;
      boolean visible = false;
      boolean projectManager = false;
      for (Group group : targets) {
        // Anonymous users get NONE but can still see a group through GroupRule.userHasAccess.
        Level l = mid == null ? Level.NONE : getLevel(db, group, mid);
        // Across several groups the highest level wins: reviewer in one and manager in another
        // gives manager.
        if (l.compareTo(level) > 0) level = l;
        if (l != Level.NONE || GroupRule.userHasAccess(group, this))
          visible = true;
        // configProject needs manager or approver in a group that is a project.
        if (l.compareTo(Level.MANAGER) >= 0 && GroupRule.isProject(group))
          projectManager = true;
      }
      setGroupFlags(level, visible, projectManager);

      // A URI seen through a group must belong to that group
      if (this.groupName != null && (this.uriId != null || this.uriString != null) && this.groupUriId == null) {
        boolean inGroup = false;
        for (Group group : loadURIGroups(db)) {
          // Group names compare exactly, case included.
          if (group.getName().equals(this.groupName)) inGroup = true;
        }
        // Only the URI flags go; group and XLink flags from the named group stay.
        if (!inGroup) clearURIFlags();
      }

      // Administrators hold every flag
      if (member != null && MemberRule.isAdministrator(db, member)) {
        setMemberFlags(true);
        setGroupFlags(Level.APPROVER, true, true);
        this.deleteAllXLinks = true;
      }
      this.status = Status.SUCCESS;
    } catch (DatabaseException ex) {
      this.status = Status.FAILED;
      throw new PermissionException("Unable to load permissions: " + ex.getMessage(), ex);
    } catch (PermissionException ex) {
      this.status = Status.FAILED;
      throw ex;
    }
  }

  /**
   * Finds the member signed in to the session, else the subject of the OAuth access token.
   */
  private void resolveMember(Database db, HttpServletRequest req) throws QueryFailedException {
    // A session username wins; if it names no member, the token subject is not tried.
    String username = SecurityUtils.getUsername(req);
    if (username != null) {
      Member m = DatabaseQuery.getMemberByUsername(db, username);
      if (m != null) this.memberId = m.getId();
      return;
    }
    Object subject = req.getAttribute(OAUTH_SUBJECT_ATTRIBUTE);
    if (subject != null) {
      // Only a subject that resolves to a member marks the request as token authenticated.
      Member m = MemberRule.getMember(db, subject.toString());
      if (m != null) {
        this.memberId = m.getId();
        this.tokenAuthenticated = true;
      }
    }
  }

  /**
   * The groups the keys point to: the group; else the XLink's groups; else the groups of the URI,
   * of the group folder or of the URI string.
   */
  private Collection<Group> loadTargetGroups(Database db) throws QueryFailedException {
    String name = this.groupName;
    // A group name comes before every other key; an unknown name gives no groups and so no access.
    if (name != null) {
      Group group = DatabaseQuery.getGroupByName(db, name);
      return group == null ? Collections.emptyList() : Collections.singletonList(group);
    }
    Set<String> names = this.xlinkGroupNames;
    // Unknown XLink group names are skipped rather than failing the load.
    if (names != null) {
      List<Group> groups = new ArrayList<>();
      for (String n : names) {
        Group group = DatabaseQuery.getGroupByName(db, n);
        if (group != null) groups.add(group);
      }
      return groups;
    }
    Long guriid = this.groupUriId;
    // A group URI ID counts only without a URI ID; with both, the groups of the URI are used.
    if (this.uriId == null && guriid != null) {
      GroupURI guri = DatabaseQuery.getGroupURIById(db, guriid);
      return guri == null ? Collections.emptyList() : new ArrayList<>(guri.getGroupsCol());
    }
    return loadURIGroups(db);
  }

  /**
   * The groups of the URI, or of the group folders holding the URI string.
   */
  private Collection<Group> loadURIGroups(Database db) throws QueryFailedException {
    Long uriid = this.uriId;
    // A URI ID comes before the URI string.
    if (uriid != null) return DatabaseQuery.getGroupsByURIIdCol(db, uriid);
    String s = this.uriString;
    if (s == null) return Collections.emptyList();
    Matcher m = URI_STRING.matcher(s);
    // A string the pattern rejects, such as a relative path, belongs to no group.
    if (!m.matches()) return Collections.emptyList();
    String scheme = m.group(1).toLowerCase();
    // Every scheme but https defaults to port 80, ftp included.
    Integer port = m.group(3) != null ? Integer.valueOf(m.group(3)) : Integer.valueOf("https".equals(scheme) ? 443 : 80);
    // No path means the root, "/".
    String path = m.group(4) != null ? m.group(4) : "/";
    // LinkedHashSet keeps a group reached through several group folders only once, in first-seen
    // order.
    Set<Group> groups = new LinkedHashSet<>();
    for (GroupURI guri : DatabaseQuery.getGroupURIsBySchemeHostPortSuperSubpathCol(db, scheme, m.group(2), port, path, false, true)) {
      groups.addAll(guri.getGroupsCol());
    }
    return groups;
  }

  /**
   * The highest level of the member in the group, through their normal memberships of the group
   * and of its subgroups. A subgroup linked with the role flag 'a' makes its members approvers.
   */
  private static Level getLevel(Database db, Group group, Long memberid) throws QueryFailedException {
    Level best = Level.NONE;
    for (MemberForGroup mfg : DatabaseQuery.getMemberForGroupsByGroupIdMemberId(db, group.getId(), memberid, true)) {
      // Memberships that are not NORMAL grant nothing.
      if (MemberForGroupRule.getStatus(mfg) != MemberForGroupStatus.NORMAL) continue;
      Level level = getLevel(mfg);
      // A membership through a subgroup keeps its own level unless the link's role flags contain
      // 'a'.
      if (!group.equals(mfg.getGroup())) {
        GroupForGroup gfg = DatabaseQuery.getGroupForGroupByMainGroupSubGroup(db, group.getId(), mfg.getGroup().getId());
        // A missing link or null role flags leave the membership's own level.
        String roleFlags = gfg == null ? null : gfg.getRoleFlags();
        if (roleFlags != null && roleFlags.indexOf('a') >= 0) level = Level.APPROVER;
      }
      // Example: a reviewer membership and an 'e' membership give CONTRIBUTOR.
      if (level.compareTo(best) > 0) best = level;
    }
    return best;
  }

  /**
   * The level of one membership: EditorFlags 'a' approver, 'g' manager, 'e' or the editor bit
   * contributor, otherwise reviewer.
   */
  private static Level getLevel(MemberForGroup mfg) {
    String flags = mfg.getEditorFlags();
    // Null flags count as none, so any membership gives at least REVIEWER.
    if (flags == null) flags = "";
    // Checked from the highest level down, so "ae" gives APPROVER.
    if (flags.indexOf('a') >= 0) return Level.APPROVER;
    if (flags.indexOf('g') >= 0) return Level.MANAGER;
    if (flags.indexOf('e') >= 0 || mfg.isEditor()) return Level.CONTRIBUTOR;
    return Level.REVIEWER;
  }

  /**
   * Server-wide flags, set true only for administrators.
   */
  private void setMemberFlags(boolean value) {
    this.adminSystem = value;
    this.adminDatabase = value;
    this.createProject = value;
    this.manageAccount = value;
    this.manageOAuth = value;
    this.manageWebhook = value;
  }

  /**
   * Each role holds the flags of the roles below it; viewGroup and viewURI follow visibility
   * instead, and configProject the project test.
   */
  private void setGroupFlags(Level level, boolean visible, boolean projectManager) {
    boolean reviewer = level.compareTo(Level.REVIEWER) >= 0;
    boolean contributor = level.compareTo(Level.CONTRIBUTOR) >= 0;
    boolean manager = level.compareTo(Level.MANAGER) >= 0;
    // APPROVER is the top level, so equality matches compareTo >= 0.
    boolean approver = level == Level.APPROVER;
    this.viewGroup = visible;
    this.viewURI = visible;
    this.viewMembers = reviewer;
    this.addXLinks = reviewer;
    this.addWorkflowXLinks = reviewer;
    this.setGroups = contributor;
    this.addEditXLinks = contributor;
    this.editURI = contributor;
    this.addURLs = contributor;
    this.editXLinks = contributor;
    this.archiveXLinks = contributor;
    this.deleteXLinks = contributor;
    this.editAllXLinks = manager;
    this.archiveAllXLinks = manager;
    this.assignAllXLinks = manager;
    this.editAllURLs = manager;
    this.deleteURI = manager;
    this.archiveURI = manager;
    this.editGroup = manager;
    this.archiveGroup = manager;
    this.approveAllXLinks = approver;
    this.configProject = projectManager;
  }

  /**
   * Group and XLink flags stay; only the flags acting on the URI are dropped.
   */
  private void clearURIFlags() {
    this.viewURI = false;
    this.editURI = false;
    this.editAllURLs = false;
    this.addURLs = false;
    this.deleteURI = false;
    this.archiveURI = false;
  }

  /**
   * @return true if a member was identified.
   */
  public boolean isLoggedIn() {
    // True for session and token members alike; isTokenAuthenticated tells them apart.
    return this.memberId != null;
  }

  /**
   * @return true if the member was identified only by an OAuth access token.
   */
  boolean isTokenAuthenticated() {
    // Package-private: read by AuthenticatedInternalCheck in this package.
    return this.tokenAuthenticated;
  }

  /**
   * External users (authors known only by an external ID) never sign in to this server, so a
   * request never acts as one.
   *
   * @param externalUserId the external user ID of an XLink
   *
   * @return false
   */
  public boolean matchExternalUserId(@Nullable String externalUserId) {
    return false;
  }

  /**
   * @return the names of the groups the member belongs to, in alphabetical order.
   */
  public Collection<String> getDisplayGroups() {
    // The list itself is returned; loadPermissions and reset replace it instead of changing it.
    return this.displayGroups;
  }

  public Status getStatus() {
    return this.status;
  }

  // Identity +
  public void setMemberId(@Nullable Long memberId) {
    // A member ID set here skips resolving the request in loadPermissions.
    this.memberId = memberId;
  }

  public @Nullable Long getMemberId() {
    return this.memberId;
  }

  public void setUserDetails(@Nullable UserDetails userDetails) {
    // Details set here are used instead of loading them in loadPermissions.
    this.userDetails = userDetails;
  }

  public @Nullable UserDetails getUserDetails() {
    return this.userDetails;
  }

  public void setRequest(@Nullable HttpServletRequest request) {
    this.request = request;
  }

  public void setResponse(HttpServletResponse response) {
    this.response = response;
  }

  public void setAuthenticate(boolean authenticate) {
    this.authenticate = authenticate;
  }

  public boolean getAuthenticate() {
    return this.authenticate;
  }
  // Identity -

  // Keys +
  public void setGroupName(@Nullable String groupName) {
    this.groupName = groupName;
  }

  public @Nullable String getGroupName() {
    return this.groupName;
  }

  public void setUriId(@Nullable Long uriId) {
    this.uriId = uriId;
  }

  public @Nullable Long getUriId() {
    return this.uriId;
  }

  public void setGroupUriId(@Nullable Long groupUriId) {
    this.groupUriId = groupUriId;
  }

  public @Nullable Long getGroupUriId() {
    return this.groupUriId;
  }

  public void setUriString(@Nullable String uriString) {
    this.uriString = uriString;
  }

  public @Nullable String getUriString() {
    return this.uriString;
  }

  public void setIsFolder(@Nullable Boolean isFolder) {
    this.isFolder = isFolder;
  }

  public @Nullable Boolean getIsFolder() {
    return this.isFolder;
  }

  public void setXLinkId(@Nullable Long xlinkId) {
    this.xlinkId = xlinkId;
  }

  public @Nullable Long getXLinkId() {
    return this.xlinkId;
  }

  public void setXLinkGroupNames(@Nullable Set<String> xlinkGroupNames) {
    this.xlinkGroupNames = xlinkGroupNames;
  }

  public @Nullable Set<String> getXLinkGroupNames() {
    return this.xlinkGroupNames;
  }
  // Keys -

  // Flags +
  public boolean getAdminSystem() {
    return this.adminSystem;
  }

  public boolean getAdminDatabase() {
    return this.adminDatabase;
  }

  public boolean getCreateProject() {
    return this.createProject;
  }

  public boolean getManageAccount() {
    return this.manageAccount;
  }

  public boolean getManageOAuth() {
    return this.manageOAuth;
  }

  public boolean getManageWebhook() {
    return this.manageWebhook;
  }

  public boolean getConfigProject() {
    return this.configProject;
  }

  public boolean getEditGroup() {
    return this.editGroup;
  }

  public boolean getArchiveGroup() {
    return this.archiveGroup;
  }

  /**
   * @return whether the group can be deleted: all its XLinks and URIs can (as DeleteGroupCheck).
   */
  public boolean getDeleteGroup() {
    // Only administrators get deleteAllXLinks, so even a manager with deleteURI gets false.
    return this.deleteAllXLinks && this.deleteURI;
  }

  public boolean getViewGroup() {
    return this.viewGroup;
  }

  public boolean getViewMembers() {
    return this.viewMembers;
  }

  public boolean getViewURI() {
    return this.viewURI;
  }

  public boolean getEditURI() {
    return this.editURI;
  }

  public boolean getEditAllURLs() {
    return this.editAllURLs;
  }

  public boolean getAddURLs() {
    return this.addURLs;
  }

  public boolean getDeleteURI() {
    return this.deleteURI;
  }

  public boolean getArchiveURI() {
    return this.archiveURI;
  }

  public boolean getAddXLinks() {
    return this.addXLinks;
  }

  public boolean getAddEditXLinks() {
    return this.addEditXLinks;
  }

  public boolean getAddWorkflowXLinks() {
    return this.addWorkflowXLinks;
  }

  public boolean getApproveAllXLinks() {
    return this.approveAllXLinks;
  }

  public boolean getEditXLinks() {
    return this.editXLinks;
  }

  public boolean getEditAllXLinks() {
    return this.editAllXLinks;
  }

  public boolean getArchiveXLinks() {
    return this.archiveXLinks;
  }

  public boolean getArchiveAllXLinks() {
    return this.archiveAllXLinks;
  }

  public boolean getDeleteXLinks() {
    return this.deleteXLinks;
  }

  public boolean getDeleteAllXLinks() {
    return this.deleteAllXLinks;
  }

  public boolean getAssignAllXLinks() {
    return this.assignAllXLinks;
  }

  public boolean getSetGroups() {
    return this.setGroups;
  }
  // Flags -

}
