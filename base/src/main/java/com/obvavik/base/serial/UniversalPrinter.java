package com.obvavik.base.serial;

import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.Membership;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Discussion;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;
import com.obvavik.db.model.GroupForXLink;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.Webhook;
import com.obvavik.db.model.XLink;
import com.obvavik.db.model.XLinkForAttachedXLink;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.PersistentToken;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The serializer of the domain objects (clients, tokens, webhooks, members, groups, group folders,
 * URIs, comments, workflows and discussions), writing through any output printer.
 *
 * <p>Every output printer call is passed on to the wrapped printer. Dates are written in ISO 8601
 * with the local offset.
 */
public final class UniversalPrinter implements OutputPrinter, AutoCloseable {

  /**
   * The printer all calls go to.
   */
  private final OutputPrinter out;

  /**
   * The writer under the printer, closed with this printer (only set by newWriter).
   */
  private final @Nullable Writer writer;

  /**
   * Wraps a printer; closing this printer only flushes it.
   *
   * @param out the printer all calls go to
   */
  public UniversalPrinter(OutputPrinter out) {
    // No writer is kept, so close() only flushes.
    this(out, null);
  }

  private UniversalPrinter(OutputPrinter out, @Nullable Writer writer) {
    this.out = out;
    this.writer = writer;
  }

  /**
   * Creates a printer of the given type writing to the writer; closing it closes the writer.
   *
   * @param writer where the output goes
   * @param type   XML or JSON
   *
   * @return a new printer
   */
  public static UniversalPrinter newWriter(Writer writer, OutputType type) {
    // Any type other than XML, null included, gives JSON.
    OutputPrinter out = type == OutputType.XML ? new XMLOutputPrinter(writer) : new JSONOutputPrinter(writer);
    // The writer is kept so that close() can close it.
    return new UniversalPrinter(out, writer);
  }

  /**
   * Prints the object.
   *
   * @param object the object to print
   */
  public void write(UniversallyPrintable object) {
    // The object gets this wrapper, so all its calls still reach the wrapped printer.
    object.print(this);
  }

  /**
   * Writes an OAuth client (never its secrets).
   */
  public void writeClient(Client client) {
    startObject("client");
    // The ID is unboxed, so a client without one throws NullPointerException.
    field("id", client.getId().longValue());
    field("name", client.getName());
    field("identifier", client.getIdentifier());
    field("client-uri", client.getClientURI());
    field("redirect-uri", client.getRedirectURI());
    field("grant-type", client.getGrantType().name());
    field("scope", client.getScope());
    // Both maximum ages are written in seconds.
    field("access-token-max-age", client.getAccessTokenMaxAge(TimeUnit.SECONDS));
    field("refresh-token-max-age", client.getRefreshTokenMaxAge(TimeUnit.SECONDS));
    field("requires-consent", client.getRequiresConsent());
    field("confidential", client.isConfidential());
    field("description", client.getDescription());
    field("app", client.getAppName());
    // A null date gives a null string, which the printers leave out.
    field("created", date(client.getDateCreated()));
    field("modified", date(client.getDateModified()));
    field("last-token", date(client.getLastToken()));
    Member member = client.getMember();
    // The owner is nested with the short member fields only.
    if (member != null) writeMember(member);
    endObject();
  }

  /**
   * Writes a refresh token with its value.
   */
  public void writePersistentToken(PersistentToken token) {
    // Includes the token value; use the form with false to leave it out.
    writePersistentToken(token, true);
  }

  /**
   * Writes a refresh token.
   *
   * @param token     the token
   * @param withToken whether to include the value of the token
   */
  public void writePersistentToken(PersistentToken token, boolean withToken) {
    startObject("refresh-token");
    field("id", token.getId().longValue());
    if (withToken) field("token", token.getActualToken());
    // The client must be set; its identifier is written, not its ID.
    field("client-id", token.getClient().getIdentifier());
    field("member-id", token.getMemberId());
    field("scope", token.getScope());
    field("created", date(token.getCreated()));
    field("expires", date(token.getExpires()));
    endObject();
  }

  /**
   * Writes a webhook with the identifier of its client, its events and its groups.
   */
  public void writeWebhook(Webhook webhook) {
    startObject("webhook");
    field("id", webhook.getId().longValue());
    field("name", webhook.getName());
    field("url", webhook.getURL());
    field("client-id", webhook.getClient().getIdentifier());
    field("status", webhook.getStatus().name());
    field("format", webhook.getFormat().name());
    field("object", webhook.getObject().name());
    field("server", webhook.getServer());
    // An unset insecure-SSL setting is written as false.
    field("insecure-ssl", Boolean.TRUE.equals(webhook.getInsecureSSL()));
    field("created", date(webhook.getDateCreated()));
    field("modified", date(webhook.getDateModified()));
    // Empty collections are still written, so the "events" and "groups" keys are always present.
    startCollection("events");
    for (String event : webhook.getEventsCol()) {
      startObject("event");
      field("type", event);
      endObject();
    }
    endCollection();
    startCollection("groups");
    for (String group : webhook.getGroupsCol()) {
      startObject("group");
      field("name", group);
      endObject();
    }
    endCollection();
    endObject();
  }

  /**
   * Writes a member: ID, username and names.
   */
  public void writeMember(Member member) {
    writeMember(member, false);
  }

  /**
   * Writes a member.
   *
   * @param member  the member
   * @param details whether to add the e-mail, the account state and the last sign-in
   */
  public void writeMember(Member member, boolean details) {
    startObject("member");
    memberFields(member, details);
    endObject();
  }

  /**
   * Writes a member with its details and groups.
   *
   * @param member          the member
   * @param withRootGroups  whether to list the member's top-level groups (with no parent project)
   * @param withOtherGroups whether to list the member's other groups
   * @param name            the name of the object
   * @param details         the member's details, giving the groups; without them, the groups
   *                        are read through the member's persistence manager
   * @param admin           whether the member is an administrator
   */
  public void writeMember(Member member, boolean withRootGroups, boolean withOtherGroups, String name,
      @Nullable UserDetails details, boolean admin) {
    startObject(name);
    memberFields(member, true);
    // Written only when true, so non-admins have no "admin" field rather than false.
    if (admin) field("admin", true);
    if (withRootGroups || withOtherGroups) {
      startCollection("groups");
      // With details, the groups are the keys of their flags map; without them, they are loaded on
      // each call through the member's persistence manager.
      for (String group : details != null ? details.flags().keySet() : groupNames(member)) {
        // A group without a parent project counts as a root group.
        boolean root = GroupRule.getParentProjectName(group) == null;
        if (root ? withRootGroups : withOtherGroups) {
          startObject("group");
          field("name", group);
          endObject();
        }
      }
      endCollection();
    }
    endObject();
  }

  /**
   * Writes a group: ID, name and title.
   */
  public void writeGroup(Group group) {
    startObject("group");
    groupFields(group, false, false);
    endObject();
  }

  /**
   * Writes a group.
   *
   * @param group       the group
   * @param details     whether to add the owner, control group, details form, index version and
   *                    flags
   * @param withProject whether to add the name of its parent project (none for a top-level group)
   * @param withParents whether to list the groups it belongs to (needs a database: see
   *                    {@link #writeGroup(Group, boolean, boolean, boolean, Database)})
   */
  public void writeGroup(Group group, boolean details, boolean withProject, boolean withParents) {
    // Thrown before anything is written, so the output stays balanced.
    if (withParents) throw new IllegalArgumentException("The groups of a group are read from a database");
    startObject("group");
    groupFields(group, details, withProject);
    endObject();
  }

  /**
   * Writes a group.
   *
   * @param group       the group
   * @param details     whether to add the owner, control group, details form, index version and
   *                    flags
   * @param withProject whether to add the name of its parent project (none for a top-level group)
   * @param withParents whether to list the groups it belongs to
   * @param db          the database
   *
   * @throws QueryFailedException if the groups it belongs to could not be loaded
   */
  public void writeGroup(Group group, boolean details, boolean withProject, boolean withParents, Database db)
      throws QueryFailedException {
    startObject("group");
    groupFields(group, details, withProject);
    if (withParents) {
      startCollection("parents");
      // Parents are written in the short form, so the nesting stops at one level.
      for (GroupForGroup gfg : DatabaseQuery.getGroupForGroupsBySubGroup(db, group.getId())) {
        writeGroup(gfg.getGroup());
      }
      endCollection();
    }
    endObject();
  }

  /**
   * Writes a group folder.
   *
   * @param folder     the group folder
   * @param withGroups whether to list its groups
   * @param db         the database (its groups are read through the folder)
   */
  public void writeGroupFolder(GroupURI folder, boolean withGroups, Database db) {
    startObject("groupfolder");
    field("id", folder.getId().longValue());
    Host host = folder.getHost();
    // A folder without a host writes no "host" and no "url" field.
    locationFields(folder.getScheme(), host != null ? host.getName() : null, folder.getPort(), folder.getPath());
    if (withGroups) {
      startCollection("groups");
      for (Group group : folder.getGroupsCol()) {
        writeGroup(group);
      }
      endCollection();
    }
    endObject();
  }

  /**
   * Writes a URI.
   */
  public void writeURI(URI uri) {
    startObject("uri");
    uriFields(uri);
    endObject();
  }

  /**
   * Writes a URI.
   *
   * @param uri        the URI
   * @param withGroups whether to list the groups it is in
   * @param db         the database
   *
   * @throws QueryFailedException if its groups could not be loaded
   */
  public void writeURI(URI uri, boolean withGroups, Database db) throws QueryFailedException {
    startObject("uri");
    uriFields(uri);
    if (withGroups) {
      startCollection("groups");
      // One query on each call.
      for (Group group : DatabaseQuery.getGroupsByURIIdCol(db, uri.getId())) {
        writeGroup(group);
      }
      endCollection();
    }
    endObject();
  }

  /**
   * Writes a membership of a member in a group.
   *
   * @param membership the membership
   * @param member     its member, when already loaded (else read from the membership)
   * @param group      its group, when already loaded (else read from the membership)
   * @param name       the name of the object ("membership" if none)
   */
  public void writeMembership(Membership membership, @Nullable Member member, @Nullable Group group, @Nullable String name) {
    MemberForGroup mfg = membership.getMemberForGroup();
    startObject(name != null ? name : "membership");
    // A membership without a stored MemberForGroup ID writes no "id" field.
    Long id = membership.getMemberForGroupID();
    if (id != null) field("id", id.longValue());
    // The status is written as the lower-case name of its enum constant.
    field("status", membership.getStatus().name().toLowerCase());
    field("editor", mfg.isEditor());
    field("flags", mfg.getEditorFlags());
    field("notification", mfg.getNotification());
    // Member and group are nested after the membership fields, in their short forms.
    writeMember(member != null ? member : membership.getMember());
    writeGroup(group != null ? group : membership.getGroup());
    endObject();
  }

  /**
   * Writes a comment.
   *
   * @param xlink           the comment
   * @param db              the database (all is read through the comment)
   * @param uri             the URI it is on, when already loaded (else read from the comment)
   * @param author          its author, when already loaded (else read from the comment)
   * @param withAuthor      whether to add its author
   * @param withGroups      whether to list its groups
   * @param withAttachments whether to list the IDs of the comments attached to it
   * @param withURI         whether to add the URI it is on
   * @param name            the name of the object ("comment" if none)
   */
  public void writeComment(XLink xlink, Database db, @Nullable URI uri, @Nullable Member author, boolean withAuthor,
      boolean withGroups, boolean withAttachments, boolean withURI, @Nullable String name) {
    comment(xlink, uri, author, withAuthor, withGroups, withAttachments, withURI, name);
  }

  private void comment(XLink xlink, @Nullable URI uri, @Nullable Member author, boolean withAuthor,
      boolean withGroups, boolean withAttachments, boolean withURI, @Nullable String name) {
    startObject(name != null ? name : "comment");
    field("id", xlink.getId().longValue());
    field("title", xlink.getContentTitle());
    field("content-role", xlink.getContentRole());
    field("type", xlink.getType());
    field("status", xlink.getStatus());
    field("date", date(xlink.getDate()));
    field("properties", xlink.getProperties());
    // A given author replaces the one on the comment; it is only written when withAuthor is set.
    Member member = author != null ? author : xlink.getMember();
    if (withAuthor && member != null) writeMember(member);
    if (withGroups) {
      startCollection("groups");
      for (GroupForXLink gfx : xlink.getGroupsForXLinkCol()) {
        writeGroup(gfx.getGroup());
      }
      endCollection();
    }
    if (withAttachments) {
      startCollection("attachments");
      // Attached comments are written as IDs only, so attachment chains do not recurse.
      for (XLinkForAttachedXLink attached : xlink.getAttached()) {
        startObject("comment");
        field("id", attached.getAttachedXLink().getId().longValue());
        endObject();
      }
      endCollection();
    }
    // A given URI replaces the one on the comment; it is only written when withURI is set.
    URI on = uri != null ? uri : xlink.getUri();
    if (withURI && on != null) writeURI(on);
    endObject();
  }

  /**
   * Writes the workflows of a URI.
   *
   * @param xlinks      the workflow comments
   * @param withAuthors whether to add the author of each comment
   * @param withGroups  whether to list the groups of each comment
   * @param uri         the URI they are on, if known
   * @param name        the name of the object ("workflow" if none)
   */
  public void writeWorkflow(List<XLink> xlinks, boolean withAuthors, boolean withGroups, @Nullable URI uri, @Nullable String name) {
    startObject(name != null ? name : "workflow");
    // The URI is written once for the whole workflow and is not repeated in each comment.
    if (uri != null) writeURI(uri);
    startCollection("comments");
    for (XLink xlink : xlinks) {
      // Workflow comments never carry attachments or their URI.
      comment(xlink, uri, null, withAuthors, withGroups, false, false, null);
    }
    endCollection();
    endObject();
  }

  /**
   * Writes a discussion (a thread of comments, such as a task).
   *
   * @param discussion      the discussion
   * @param name            the name of the object
   * @param db              the database
   * @param uri             the URI it is on, if known
   * @param withLastComment whether to add its last comment
   * @param withRoot        whether to add the comment starting it
   * @param withGroups      whether to list its groups
   * @param lastComment     its last comment, when already loaded (else the one the discussion
   *                        loaded)
   */
  public void writeDiscussion(Discussion discussion, String name, Database db, @Nullable URI uri, boolean withLastComment,
      boolean withRoot, boolean withGroups, @Nullable XLink lastComment) {
    startObject(name);
    field("id", discussion.getThreadId().longValue());
    Long endId = discussion.getThreadEndXLinkId();
    // "thread-end-id" is omitted when the discussion has no end comment.
    if (endId != null) field("thread-end-id", endId.longValue());
    field("thread-end-date", date(discussion.getThreadEndDate()));
    field("attached", discussion.isAttached());
    if (uri != null) writeURI(uri);
    if (withGroups) {
      startCollection("groups");
      for (String group : discussion.getGroupNames()) {
        startObject("group");
        field("name", group);
        endObject();
      }
      endCollection();
    }
    if (withRoot) {
      // The root is read through the database; a discussion without one writes no "root".
      XLink root = discussion.getRoot(db);
      // The root and the last comment always include their author, and never their groups,
      // attachments or URI.
      if (root != null) comment(root, uri, null, true, false, false, false, "root");
    }
    // A last comment given by the caller replaces the one the discussion loaded.
    XLink last = lastComment != null ? lastComment : discussion.getLastComment();
    if (withLastComment && last != null) comment(last, uri, null, true, false, false, false, "last-comment");
    endObject();
  }

  // OutputPrinter
  // ----------------------------------------------------------------------------------------------

  @Override
  public void startObject(String name) {
    this.out.startObject(name);
  }

  @Override
  public void endObject() {
    this.out.endObject();
  }

  @Override
  public void startCollection(String name) {
    this.out.startCollection(name);
  }

  @Override
  public void startCollection(String name, CollectionOption option) {
    this.out.startCollection(name, option);
  }

  @Override
  public void endCollection() {
    this.out.endCollection();
  }

  @Override
  public void field(String name, @Nullable String value) {
    this.out.field(name, value);
  }

  @Override
  public void field(String name, long value) {
    this.out.field(name, value);
  }

  @Override
  public void field(String name, boolean value) {
    this.out.field(name, value);
  }

  @Override
  public void field(String name, @Nullable String value, FieldOption option) {
    this.out.field(name, value, option);
  }

  @Override
  public void flush() {
    this.out.flush();
  }

  /**
   * Flushes the output, and closes the writer given to {@link #newWriter(Writer, OutputType)}.
   */
  @Override
  public void close() {
    // Flushed first, so buffered output reaches the writer before it is closed.
    this.out.flush();
    if (this.writer != null) {
      try {
        this.writer.close();
      } catch (IOException ex) {
        // Rethrown unchecked, so close() declares no checked exception.
        throw new UncheckedIOException(ex);
      }
    }
  }

  /**
   * @return what the wrapped printer returns (the output of an in-memory printer)
   */
  @Override
  public String toString() {
    // For an in-memory JSON printer this is the JSON printed so far.
    return this.out.toString();
  }

  // Private helpers
  // ----------------------------------------------------------------------------------------------

  private void memberFields(Member member, boolean details) {
    field("id", member.getId().longValue());
    field("username", member.getUsername());
    field("firstname", member.getFirstName());
    field("surname", member.getSurname());
    if (details) {
      field("email", member.getEmail());
      String pref = member.getSubmitPref();
      field("disabled", MemberRule.isMemberDisabled(member));
      // A member counts as activated unless its submit preference contains 'u'; no preference
      // means activated.
      field("activated", pref == null || pref.indexOf('u') < 0);
      field("last-login", date(member.getLastLogin()));
    }
  }

  private void groupFields(Group group, boolean details, boolean withProject) {
    field("id", group.getId().longValue());
    field("name", group.getName());
    field("title", group.getTitle());
    if (details) {
      field("owner", group.getOwner());
      field("owner-directory", group.getOwnerDirectory());
      field("control-group", group.getControlGroupName());
      field("details-form", group.getDetailsForm());
      Integer indexVersion = group.getIndexVersion();
      // "index-version" is omitted when the group has none.
      if (indexVersion != null) field("index-version", indexVersion.longValue());
      field("flags", group.getFlags());
    }
    // A top-level group has no parent project, so the null name leaves the field out.
    if (withProject) field("project", GroupRule.getParentProjectName(group.getName()));
  }

  private void uriFields(URI uri) {
    field("id", uri.getId().longValue());
    // Unlike a folder, a URI must have a host; a null one throws NullPointerException.
    locationFields(uri.getScheme(), uri.getHost().getName(), uri.getPort(), uri.getPath());
    field("docid", uri.getDocID());
    field("type", uri.getType());
    field("external", uri.isExternal());
    field("folder", uri.isFolder());
  }

  /**
   * Writes scheme, host, port, path and the URL they make.
   */
  private void locationFields(String scheme, @Nullable String host, Integer port, String path) {
    field("scheme", scheme);
    field("host", host);
    // The port is unboxed, so it must not be null.
    field("port", port.longValue());
    field("path", path);
    if (host != null) {
      boolean defaultPort = ("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443);
      field("url", scheme+"://"+host+(defaultPort ? "" : ":"+port)+path);
    }
  }

  /**
   * @return the names of the groups of the member's normal memberships, read through its
   *         persistence manager (none if it has none)
   */
  private static Collection<String> groupNames(Member member) {
    PersistenceManager pm = JDOHelper.getPersistenceManager(member);
    // A member with no persistence manager lists no groups.
    if (pm == null) return List.of();
    try {
      return new UserDetailsManager().get(pm, member.getId(), false).flags().keySet();
    } catch (QueryFailedException ex) {
      // Rethrown unchecked, because the writeMember methods declare no checked exception.
      throw new IllegalStateException("Unable to load the groups of member "+member.getUsername(), ex);
    }
  }

  private static @Nullable String date(@Nullable Date date) {
    // The date is formatted from its epoch milliseconds.
    return date != null ? ISO8601.DATETIME.format(date.getTime()) : null;
  }

}
