package com.obvavik.webhook.event;

import com.obvavik.base.serial.JSONOutputPrinter;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversalHolder;
import com.obvavik.base.serial.UniversallyPrintable;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.model.Webhook;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.LoggerFactory;

/**
 * An event about one core object and an action on it, printable to JSON or XML for webhooks and
 * kept in the events cache.
 */
public class Event implements Serializable, UniversallyPrintable {

  public enum Object {
    uri,
    comment,
    task,
    workflow,
    group,
    groupfolder,
    groupproperties,
    membership,
    member,
    project,
    publication,
    webhook,
    server
  }

  /**
   * 1.0 Default version.
   */
  private static final long serialVersionUID = 1L;

  private static final String DOT = ".";

  /**
   * The ID of this event...
   */
  private final String id;

  /**
   * The core object timestamp, that is, the datetime when the object
   * was created/deleted.
   *
   * <p>For objects that support modified date, then it is used instead.
   */
  private final long timestamp;

  /**
   * The core object name (e.g. uri, member)
   */
  private final String objectName;

  /**
   * The core object ID (e.g. 42)
   */
  private final Long objectID;

  /**
   * A public object, uri docid, username for the member...
   */
  private final @Nullable String publicObjectID;

  /**
   * A second public object, uri path, email for the member...
   */
  private final @Nullable String publicObjectID2;

  /**
   * The action performed on the object (e.g. created, updated)
   */
  private final EventAction action;

  /**
   * A class with objects for the type of output file to include when printing
   * the event.
   */
  private final @Nullable UniversalHolder output;

  /**
   * The groups this event "belongs" to.
   */
  private final @Nullable Collection<EventGroup> groups;

  /**
   * Whether this event has been queued already.
   */
  private boolean queued;

  /**
   * Create a new event.
   *
   * @param builder Builder for the event.
   */
  protected Event(EventBuilder builder) {
    assert builder.getObjectID() != null;
    this.timestamp = builder.getTimestamp();
    this.objectID = builder.getObjectID();
    // The ID is the object ID joined by a dot to the nanosecond clock, e.g. object 42 gives
    // "42.123456789"; two events on one object only differ by the clock value.
    this.id = this.objectID + DOT + System.nanoTime();
    this.publicObjectID  = builder.getPublicObjectID();
    this.publicObjectID2 = builder.getPublicObjectID2();
    this.objectName = builder.getObjectName();
    this.action = builder.getAction();
    this.output = builder.getOutput();
    // The builder's group list is copied so later contextGroup calls on the builder do not change
    // this event.
    this.groups = builder.getGroups() == null ? null : new ArrayList<>(builder.getGroups());
  }

  /**
   * Copy constructor used only by cloneQueued; all fields are shared and the queued flag starts
   * false.
   */
  private Event(Event e) {
    this.action = e.action;
    this.output = e.output;
    this.groups = e.groups;
    this.id = e.id;
    this.objectID = e.objectID;
    this.objectName = e.objectName;
    this.publicObjectID = e.publicObjectID;
    this.publicObjectID2 = e.publicObjectID2;
    this.timestamp = e.timestamp;
    this.queued = false;
  }

  /**
   * Returns a copy marked as queued instead of setting the flag here; the cache replaces the
   * stored event with this copy.
   */
  protected Event cloneQueued() {
    Event cloned = new Event(this);
    cloned.queued = true;
    return cloned;
  }

  public boolean isQueued() {
    return this.queued;
  }

  public String getID() {
    return this.id;
  }

  public Long getObjectID() {
    return this.objectID;
  }

  public @Nullable String getPublicObjectID() {
    return this.publicObjectID;
  }

  public boolean isPing() {
    return this.action == EventAction.ping;
  }

  /**
   * @return The type of even represented by this object (eg. uri.updated)
   */
  public String getEventType() {
    // Same format as EventBuilder.getEventType, e.g. "uri.created"; webhook filters match against
    // this string.
    return this.objectName + DOT + this.action.name();
  }

  public @Nullable Collection<EventGroup> getEventGroups() {
    return this.groups;
  }

  /**
   * Prints the event to JSON/XML.
   *
   * @param out     The output printer.
   * @param webhook The webhook instance requesting this event (allows to filter groups).
   */
  public void print(OutputPrinter out, @Nullable Webhook webhook) {
    out.startObject("webevent");
    out.field("id", this.id);
    out.field("datetime", ISO8601.DATETIME.format(this.timestamp));
    out.field("type", getEventType());
    if (webhook == null) {
      out.field("queued", this.queued);
    }
    Collection<EventGroup> myGroups = new ArrayList<>();
    if (this.groups != null) {
      for (EventGroup group : this.groups) {
        if (webhook == null || webhook.includeGroup(group.name)) {
          myGroups.add(group);
        }
      }
    }
    // The "event" collection is written only when at least one group passes the filter, so an
    // event with no groups prints no empty collection.
    if (!myGroups.isEmpty()) {
      out.startCollection("event");
      for (EventGroup group : myGroups) {
        group.print(out);
      }
      out.endCollection();
    }
    // write content of event
    if (webhook != null && webhook.getObject() == Webhook.ObjectType.basic || this.output == null) {
      if ("groupproperties".equals(this.objectName)) {
        out.startObject("properties");
        out.endObject();
      } else if ("server".equals(this.objectName)) {
        // nothing to output
      } else {
        // basic core object with ID only
        out.startObject(this.objectName);
        // don't add id for publications as it is derived from the id
        if (!"publication".equals(this.objectName)) out.field("id", this.objectID.longValue());
        // An object with a public ID but no known field name for it is logged and that field is
        // skipped, so printing still finishes.
        if (this.publicObjectID != null) {
          String name = toPublicIDName();
          if (name == null) {
            LoggerFactory.getLogger(Event.class).error("No public ID name for object {}", this.objectName);
          } else {
            out.field(name, this.publicObjectID);
          }
        }
        if (this.publicObjectID2 != null) {
          String name = toPublicID2Name();
          if (name == null) {
            LoggerFactory.getLogger(Event.class).error("No public ID 2 name for object {}", this.objectName);
          } else {
            out.field(name, this.publicObjectID2);
          }
        }
        out.endObject();
      }
    } else {
      // print out the core object
      this.output.print(out);
    }
    out.endObject();
  }

  /**
   * @param webhook The webhook
   *
   * @return The number of bytes of the output export for the specified webhook.
   */
  public int getBytes(Webhook webhook) {
    OutputPrinter op = (webhook.getFormat() == Webhook.Format.xml) ? new XMLOutputPrinter() : new JSONOutputPrinter();
    // Printed with no webhook, so all groups and the queued flag are counted.
    print(op);
    return op.toString().getBytes(StandardCharsets.UTF_8).length;
  }

  @Override
  public void print(OutputPrinter out) {
    print(out, null);
  }

  // Private helpers
  // ----------------------------------------------------------------------------------------------

  private @Nullable String toPublicIDName() {
    switch (this.objectName) {
      case "uri":
        return "docid";
      case "publication":
        return "id";
      case "member":
        return "username";
      case "groupfolder":
        return "path";
      case "group":
      case "project":
      case "webhook":
        return "name";
      default:
        return null;
    }
  }

  /**
   * Field name for the second public ID, defined only for uri and member.
   */
  private @Nullable String toPublicID2Name() {
    if ("uri".equals(this.objectName))
      return "path";
    if ("member".equals(this.objectName))
      return "email";
    return null;
  }

  // Inner class
  // ----------------------------------------------------------------------------------------------

  /**
   * A group in context for this event.
   */
  public static final class EventGroup implements Serializable, UniversallyPrintable {

    /**
     * 1.0 Default version.
     */
    private static final long serialVersionUID = 1L;

    private final String name;
    private final Long id;

    /**
     * Both values are required; a null fails here rather than later when printed.
     */
    public EventGroup(Long id, String name) {
      this.id = Objects.requireNonNull(id);
      this.name = Objects.requireNonNull(name);
    }

    public String name() {
      return this.name;
    }

    public void print(OutputPrinter out) {
      out.startObject("group");
      out.field("id", this.id.longValue());
      out.field("name", this.name);
      out.endObject();
    }

  }

}
