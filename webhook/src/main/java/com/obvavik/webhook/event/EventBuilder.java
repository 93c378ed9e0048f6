/*
 * Gathers the fields of an Event step by step. The constructor fixes the timestamp, action and
 * object name. One object method then sets the object ID and public IDs, and the full variants
 * also render the object into a UniversalHolder.Builder through a UniversalPrinter. contextGroup
 * or contextGroups attach groups, and build checks the result and passes the builder to Event's
 * constructor, which reads it back through the getters. The "minimal" variants set IDs without
 * output, so Event.print later falls back to printing just the ID fields.
 */
package com.obvavik.webhook.event;

import com.obvavik.base.GroupProperties;
import com.obvavik.base.publication.Publications;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.Membership;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.serial.UniversalHolder;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Discussion;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.Webhook;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.XLinks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A builder for the Event object for better structure.
 */
public class EventBuilder {

  /**
   * Utility DOT for strings.
   */
  private static final String DOT = ".";

  private static final Logger LOGGER = LoggerFactory.getLogger(EventBuilder.class);

  /**
   * The core object timestamp, that is, the datetime when the object
   * was created/deleted.
   *
   * <p>For objects that support modified date, then it is used instead.
   */
  private final long timestamp;

  /**
   * The action performed on the object (e.g. created, updated)
   */
  private final EventAction action;

  /**
   * The core object name (e.g. uri, member)
   */
  private String objectName;

  /**
   * The core object ID (e.g. 42)
   */
  private @Nullable Long objectID = null;

  /**
   * A public object, uri docid, username for the member...
   */
  private @Nullable String publicObjectID = null;

  /**
   * A second public object, uri path, email for the member...
   */
  private @Nullable String publicObjectID2 = null;

  /**
   * A class with objects for the type of output file to include when printing
   * the event.
   */
  private UniversalHolder.@Nullable Builder output = null;

  /**
   * The groups this event "belongs" to.
   */
  private @Nullable Collection<Event.EventGroup> groups = null;

  /**
   * The timestamp defaults to the current time in milliseconds.
   */
  public EventBuilder(Event.Object object, EventAction action) {
    this(System.currentTimeMillis(), object, action);
  }

  public EventBuilder(long ts, Event.Object object, EventAction action) {
    this.timestamp = ts;
    // The enum name is the same string EventAction lists and Event.print switches on.
    this.objectName = object.name();
    this.action = Objects.requireNonNull(action);
  }

  public String getEventType() {
    return this.objectName + DOT + this.action.name();
  }

  public EventAction getAction() {
    return this.action;
  }

  public long getTimestamp() {
    return this.timestamp;
  }

  /**
   * A new holder is built on each call; the Event constructor calls this once.
   */
  public @Nullable UniversalHolder getOutput() {
    return this.output == null ? null : this.output.build();
  }

  public @Nullable Long getObjectID() {
    return this.objectID;
  }

  public String getObjectName() {
    return this.objectName;
  }

  public @Nullable String getPublicObjectID() {
    return this.publicObjectID;
  }

  public @Nullable String getPublicObjectID2() {
    return this.publicObjectID2;
  }

  public @Nullable Collection<Event.EventGroup> getGroups() {
    return this.groups;
  }

  /**
   * The object name is checked against the constructor's choice. On a mismatch only an error is
   * logged and the call still goes ahead.
   */
  public EventBuilder uri(URI uri) {
    if (!Event.Object.uri.name().equals(this.objectName)) {
      LOGGER.error("Main object set incorrectly to {} ({})", this.objectName, this.objectID);
    }
    // Only this full variant overwrites the object name. The other variants keep the constructor's
    // name, which build then checks against the action.
    this.objectName = "uri";
    this.objectID = uri.getId();
    this.publicObjectID = uri.getDocID();
    this.publicObjectID2 = uri.getPath();
    // A fresh output builder replaces any earlier output. The try-with-resources block closes the
    // printer once the URI is written.
    this.output = new UniversalHolder.Builder();
    try (UniversalPrinter printer = new UniversalPrinter(this.output)) {
      printer.writeURI(uri);
    }
    return this;
  }

  /**
   * minimal does not reset output, so output left by an earlier full call is kept.
   */
  public EventBuilder uri(Long id, @Nullable String docid, String path) {
    return minimal("uri", id, docid, path);
  }

  public EventBuilder member(Member member) {
    if (!Event.Object.member.name().equals(this.objectName)) {
      LOGGER.error("Main object set incorrectly to {} ({})", this.objectName, this.objectID);
    }
    this.objectID = member.getId();
    this.publicObjectID = member.getUsername();
    // When MemberRule.hasEmail is false the second public ID is null, and Event.print then omits
    // the email field.
    this.publicObjectID2 = MemberRule.hasEmail(member) ? member.getEmail() : null;
    this.output = new UniversalHolder.Builder();
    try (UniversalPrinter printer = new UniversalPrinter(this.output)) {
      printer.writeMember(member, true);
    }
    return this;
  }

  public EventBuilder member(Long id, String username, String email) {
    return minimal("member", id, username, email);
  }

  public EventBuilder group(Group group) {
    if (!Event.Object.group.name().equals(this.objectName)) {
      LOGGER.error("Main object set incorrectly to {} ({})", this.objectName, this.objectID);
    }
    this.objectID = group.getId();
    this.publicObjectID = group.getName();
    this.output = new UniversalHolder.Builder();
    try (UniversalPrinter printer = new UniversalPrinter(this.output)) {
      printer.writeGroup(group);
    }
    return this;
  }

  public EventBuilder group(Long id, String name) {
    return minimal("group", id, name, null);
  }

  public EventBuilder groupProperties(Group group, Database db) {
    if (!Event.Object.groupproperties.name().equals(this.objectName)) {
      LOGGER.error("Main object set incorrectly to {} ({})", this.objectName, this.objectID);
    }
    // No public ID is set. In basic printing, Event.print writes an empty properties object for
    // this object name anyway.
    this.objectID = group.getId();
    this.output = new UniversalHolder.Builder();
    try (UniversalPrinter printer = new UniversalPrinter(this.output)) {
      try {
        // The properties are written straight into the holder builder. A load or query failure is
        // only logged, so the event is still built with whatever output was written.
        GroupProperties.print(group, db, this.output);
      } catch (IOException | QueryFailedException ex) {
        LOGGER.error("Failed to load properties for group {}", group.getName(), ex);
      }
    }
    return this;
  }

  public EventBuilder project(Group project) {
    if (!Event.Object.project.name().equals(this.objectName)) {
      LOGGER.error("Main object set incorrectly to {} ({})", this.objectName, this.objectID);
    }
    this.objectID = project.getId();
    this.publicObjectID = project.getName();
    this.output = new UniversalHolder.Builder();
    try (UniversalPrinter printer = new UniversalPrinter(this.output)) {
      printer.writeGroup(project, true, false, false);
    }
    return this;
  }

  public EventBuilder project(Long id, String name) {
    return minimal("project", id, name, null);
  }

  public EventBuilder groupfolder(GroupURI groupuri, Database db) {
    if (!Event.Object.groupfolder.name().equals(this.objectName)) {
      LOGGER.error("Main object set incorrectly to {} ({})", this.objectName, this.objectID);
    }
    this.objectID = groupuri.getId();
    this.output = new UniversalHolder.Builder();
    try (UniversalPrinter printer = new UniversalPrinter(this.output)) {
      printer.writeGroupFolder(groupuri, true, db);
    }
    return this;
  }

  public EventBuilder groupfolder(Long id, String path) {
    return minimal("groupfolder", id, path, null);
  }

  /**
   * Wraps the database row in a Membership and reuses the overload below.
   */
  public EventBuilder membership(MemberForGroup membership) {
    return membership(new Membership(membership));
  }

  public EventBuilder membership(Membership membership) {
    if (!Event.Object.membership.name().equals(this.objectName)) {
      LOGGER.error("Main object set incorrectly to {} ({})", this.objectName, this.objectID);
    }
    // The object ID is the member-for-group ID, and no public IDs are set.
    this.objectID = membership.getMemberForGroupID();
    this.output = new UniversalHolder.Builder();
    try (UniversalPrinter printer = new UniversalPrinter(this.output)) {
      printer.writeMembership(membership, null, null, null);
    }
    return this;
  }

  public EventBuilder membership(Long id) {
    return minimal("membership", id);
  }

  public EventBuilder publication(Publication pub, @Nullable Collection<URI> added, @Nullable Collection<URI> modified,
      @Nullable Collection<URI> removed, @Nullable Collection<Long> deletedUriids) {
    if (!Event.Object.publication.name().equals(this.objectName)) {
      LOGGER.error("Main object set incorrectly to {} ({})", this.objectName, this.objectID);
    }
    // The object ID is the XLink ID, while the publication's own ID goes into the first public ID.
    // Event.print omits the numeric id for publications and prints this public ID under "id"
    // instead.
    this.objectID = pub.getXLinkId();
    this.publicObjectID = pub.getId();
    this.output = new UniversalHolder.Builder();
    try (UniversalPrinter printer = new UniversalPrinter(this.output)) {
      // The publication object stays open so the change collections below land inside it; the
      // endObject at the end closes it.
      Publications.print(pub, printer, false);
      // add changes
      if (added != null && !added.isEmpty()) {
        printer.startCollection("added");
        for (URI uri : added) {
          printer.writeURI(uri);
        }
        printer.endCollection();
      }
      if (modified != null && !modified.isEmpty()) {
        printer.startCollection("modified");
        for (URI uri : modified) {
          printer.writeURI(uri);
        }
        printer.endCollection();
      }
      if (removed != null && !removed.isEmpty()) {
        printer.startCollection("removed");
        for (URI uri : removed) {
          printer.writeURI(uri);
        }
        printer.endCollection();
      }
      // Deleted URIs are known only by ID, so each becomes an id-only uri object.
      if (deletedUriids != null && !deletedUriids.isEmpty()) {
        printer.startCollection("deleted");
        for (Long uriid : deletedUriids) {
          printer.startObject("uri");
          printer.field("id", uriid.longValue());
          printer.endObject();
        }
        printer.endCollection();
      }
      printer.endObject(); // publication
    }
    return this;
  }

  public EventBuilder comment(XLink xl, Database db) {
    if (!Event.Object.comment.name().equals(this.objectName)) {
      LOGGER.error("Main object set incorrectly to {} ({})", this.objectName, this.objectID);
    }
    this.objectID = xl.getId();
    this.output = new UniversalHolder.Builder();
    try (UniversalPrinter printer = new UniversalPrinter(this.output)) {
      printer.writeComment(xl, db, null, null, true, true, false, true, null);
    }
    return this;
  }

  public EventBuilder comment(Long id) {
    return minimal("comment", id);
  }

  public EventBuilder workflow(XLink xl, Database db) {
    if (!Event.Object.workflow.name().equals(this.objectName)) {
      LOGGER.error("Main object set incorrectly to {} ({})", this.objectName, this.objectID);
    }
    // The event refers to the root of the thread, not the XLink passed in; objectID is set from
    // root further down.
    XLink root = XLinks.getThreadRoot(xl);
    URI uri = URIRule.getURIByXLink(root);
    List<XLink> xlinks = new ArrayList<>();
    // If the URI is missing or the query fails, the error is logged and an empty workflow list is
    // printed with a possibly null URI.
    if (uri == null) {
      LOGGER.error("Unable to load URI for {} ({})", this.objectName, this.objectID);
    } else {
      try {
        xlinks = URIRule.getWorkflowsForURI(db, uri, null);
      } catch (QueryFailedException ex) {
        LOGGER.error("Unable to load {} ({}): {}", this.objectName, this.objectID, ex.getMessage());
      }
    }

    // init export
    this.objectID = root.getId();
    this.output = new UniversalHolder.Builder();
    try (UniversalPrinter printer = new UniversalPrinter(this.output)) {
      printer.writeWorkflow(xlinks, true, false, uri, null);
    }
    return this;
  }

  public EventBuilder workflow(Long id) {
    return minimal("workflow", id);
  }

  public EventBuilder task(XLink xl, Collection<Group> groups, Database db) {
    if (!Event.Object.task.name().equals(this.objectName)) {
      LOGGER.error("Main object set incorrectly to {} ({})", this.objectName, this.objectID);
    }
    XLink root = XLinks.getThreadRoot(xl);
    // The task is a Discussion on the thread root, labelled with the group names. Its last comment
    // is loaded before printing.
    Discussion task = new Discussion(root, GroupRule.getGroupNames(groups));
    task.loadLastComment(db, false);
    this.objectID = root.getId();
    this.output = new UniversalHolder.Builder();
    try (UniversalPrinter printer = new UniversalPrinter(this.output)) {
      printer.writeDiscussion(task, "task", db, null, true, false, false, null);
    }
    return this;
  }

  public EventBuilder task(Long id) {
    return minimal("task", id);
  }

  public EventBuilder server() {
    // A server event has no object of its own, so it uses ID 0. Event.print writes no content for
    // "server".
    return minimal("server", 0L);
  }

  public EventBuilder webhook(Webhook webhook) {
    if (!Event.Object.webhook.name().equals(this.objectName)) {
      LOGGER.error("Main object set incorrectly to {} ({})", this.objectName, this.objectID);
    }
    this.objectID = webhook.getId();
    this.publicObjectID = webhook.getName();
    this.output = new UniversalHolder.Builder();
    try (UniversalPrinter printer = new UniversalPrinter(this.output)) {
      printer.writeWebhook(webhook);
    }
    return this;
  }

  public EventBuilder webhook(Long id, String name) {
    return minimal("webhook", id, name, null);
  }

  private EventBuilder minimal(String name, Long id) {
    return minimal(name, id, null, null);
  }

  /**
   * Like the full variants, a name mismatch only logs. The stored object name is not changed here,
   * and the public IDs are overwritten, including with null.
   */
  private EventBuilder minimal(String name, Long id, @Nullable String publicID, @Nullable String publicID2) {
    if (!name.equals(this.objectName)) {
      LOGGER.error("Main object set incorrectly to {} ({})", this.objectName, this.objectID);
    }
    this.objectID = id;
    this.publicObjectID = publicID;
    this.publicObjectID2 = publicID2;
    return this;
  }

  public EventBuilder contextGroup(Long id, String name) {
    // Admin groups are never attached. The list is created on first use and duplicates are not
    // filtered.
    if (GroupRule.isAdminGroup(name)) return this;
    if (this.groups == null)
      this.groups = new ArrayList<>();
    this.groups.add(new Event.EventGroup(id, name));
    return this;
  }

  /**
   * Same rule as above, but takes the ID and name from the Group.
   */
  public EventBuilder contextGroup(Group grp) {
    if (GroupRule.isAdminGroup(grp.getName())) return this;
    if (this.groups == null)
      this.groups = new ArrayList<>();
    this.groups.add(new Event.EventGroup(grp.getId(), grp.getName()));
    return this;
  }

  public EventBuilder contextGroups(Collection<Group> grps) {
    // Replaces any groups added earlier. An empty input leaves an empty list, not null, and
    // Event.print then writes no group collection.
    this.groups = new ArrayList<>();
    for (Group grp : grps) {
      contextGroup(grp);
    }
    return this;
  }

  public Event build() {
    // objectID stays null until an object method runs. For example, new
    // EventBuilder(Event.Object.task, EventAction.created).task(5L).build() passes this test, then
    // fails the next one because created does not list "task".
    if (this.objectID == null || this.objectName == null)
      throw new IllegalStateException("Cannot build an event without a main object");
    if (!this.action.supportsObject(this.objectName))
      throw new IllegalStateException("Invalid action "+this.action.name()+" for object "+this.objectName);
    return new Event(this);
  }

}
