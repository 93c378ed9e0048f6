package com.obvavik.db.model;

import com.obvavik.db.Database;
import com.obvavik.db.oauth.Client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.jdo.annotations.Column;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;
import javax.jdo.annotations.Unique;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A webhook of an OAuth client (table WEBHOOK): the events it receives are posted to its URL.
 *
 * <p>The status is stored as the name of the {@link Status} (the queries compare names); the event
 * and group filters are stored comma-separated, no filter meaning all.
 */
@PersistenceCapable(table = "WEBHOOK", identityType = IdentityType.APPLICATION)
public class Webhook extends DBObject {

  /**
   * The status of a webhook.
   */
  public enum Status { pending, active, error, warning, disabled, unreachable }

  /**
   * The format of the payload.
   */
  public enum Format { xml, json }

  /**
   * How much of the event objects is sent: the basic core object (its IDs only) or the full object.
   */
  public enum ObjectType { basic, full }

  @PrimaryKey
  @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
  @Column(name = "WebhookID")
  private Long id;

  /**
   * The name is optional, but a webhook that has one must use a name no other webhook uses.
   */
  @Unique(name = "WEBHOOK_NAME_UNIQUE")
  @Column(name = "Name")
  private @Nullable String name;

  @Column(name = "ClientID", allowsNull = "false")
  private Client client;

  @Column(name = "URL", allowsNull = "false", length = 2000)
  private String url;

  /**
   * Stored as the enum name; getStatus parses it back, so the column must hold an exact,
   * case-sensitive constant name.
   */
  @Column(name = "Status", allowsNull = "false")
  private String status = Status.pending.name();

  @Column(name = "Format", allowsNull = "false")
  private String format = Format.json.name();

  @Column(name = "ObjectType", allowsNull = "false")
  private String object = ObjectType.basic.name();

  @Column(name = "Server", jdbcType = "BOOLEAN")
  private boolean server;

  @Column(name = "InsecureSSL", jdbcType = "BOOLEAN")
  private @Nullable Boolean insecureSSL;

  @Column(name = "Events", jdbcType = "LONGVARCHAR")
  private @Nullable String events;

  @Column(name = "Groups", jdbcType = "LONGVARCHAR")
  private @Nullable String groups;

  @Column(name = "DateCreated")
  private @Nullable Date dateCreated;

  @Column(name = "DateModified")
  private @Nullable Date dateModified;

  /**
   * The fields left unset keep their defaults: pending, json, basic and no filters.
   */
  private Webhook(Client client, String url) {
    this.client = client;
    this.url = url;
  }

  /**
   * Creates a new webhook; it is not stored until {@link #insert(Database)} is called.
   *
   * @param db     the database
   * @param client the client it belongs to
   * @param url    the URL events are posted to
   * @return the new webhook
   */
  public static Webhook create(Database db, Client client, String url) {
    // The database is not used; nothing is stored until insert.
    return new Webhook(client, url);
  }

  @Override
  public Long getId() {
    return this.id;
  }

  public @Nullable String getName() {
    return this.name;
  }

  public void setName(@Nullable String name) {
    this.name = name;
  }

  public Client getClient() {
    return this.client;
  }

  public String getURL() {
    return this.url;
  }

  public void setURL(String url) {
    this.url = url;
  }

  public Status getStatus() {
    // valueOf throws IllegalArgumentException if the column holds text that is not a Status name.
    return Status.valueOf(this.status);
  }

  public void setStatus(Status status) {
    this.status = status.name();
  }

  public Format getFormat() {
    return Format.valueOf(this.format);
  }

  public void setFormat(Format format) {
    this.format = format.name();
  }

  public ObjectType getObject() {
    return ObjectType.valueOf(this.object);
  }

  public void setObject(ObjectType object) {
    this.object = object.name();
  }

  /**
   * @return whether the webhook receives the server events (events without groups)
   */
  public boolean getServer() {
    return this.server;
  }

  public void setServer(boolean server) {
    this.server = server;
  }

  public Boolean getInsecureSSL() {
    // A null column counts as false.
    return Boolean.valueOf(Boolean.TRUE.equals(this.insecureSSL));
  }

  public void setInsecureSSL(boolean insecureSSL) {
    this.insecureSSL = insecureSSL;
  }

  /**
   * @return the event type filters (e.g. <code>uri.*</code>), empty for all events
   */
  public Collection<String> getEventsCol() {
    // Filters are trimmed and blank entries dropped: " uri.*, ,task.*" gives [uri.*, task.*].
    return split(this.events);
  }

  public void setEvents(Collection<String> events) {
    // An empty collection is stored as null, which means all events. A filter containing a comma
    // would come back as two filters.
    this.events = join(events);
  }

  /**
   * @return the names of the groups whose events are sent, empty for all groups
   */
  public Collection<String> getGroupsCol() {
    return split(this.groups);
  }

  public void setGroups(Collection<String> groups) {
    this.groups = join(groups);
  }

  /**
   * An event type is included when there is no filter, or a filter is <code>*.*</code>, the type
   * itself or a prefix of it ending with <code>.*</code> (e.g. <code>uri.*</code>).
   *
   * @param eventType the type of the event
   * @return whether this webhook receives that type of event
   */
  public boolean includeEvent(String eventType) {
    Collection<String> filters = getEventsCol();
    // "*.*" matches every type without looking at the other filters.
    if (filters.isEmpty() || filters.contains("*.*")) return true;
    for (String filter : filters) {
      if (filter.equals(eventType)) return true;
      // The filter is cut to just before the star, keeping the dot: "uri.*" becomes "uri.", so
      // "uri.created" matches but "uri" and "uris.created" do not.
      if (filter.endsWith(".*") && eventType.startsWith(filter.substring(0, filter.length() - 1))) return true;
    }
    return false;
  }

  /**
   * @param groupName the name of a group
   * @return whether this webhook receives the events of that group
   */
  public boolean includeGroup(String groupName) {
    Collection<String> filters = getGroupsCol();
    // Names must match exactly; there are no wildcards for groups.
    return filters.isEmpty() || filters.contains(groupName);
  }

  public @Nullable Date getDateCreated() {
    return this.dateCreated;
  }

  public void setDateCreated(Date dateCreated) {
    this.dateCreated = dateCreated;
  }

  public @Nullable Date getDateModified() {
    return this.dateModified;
  }

  public void setDateModified(Date dateModified) {
    this.dateModified = dateModified;
  }

  private static List<String> split(@Nullable String values) {
    List<String> list = new ArrayList<>();
    if (values != null) {
      for (String value : values.split(",")) {
        // Entries are trimmed when read but not when written, so "a " is stored as is and read
        // back as "a".
        if (!value.isBlank()) list.add(value.trim());
      }
    }
    return list;
  }

  private static @Nullable String join(Collection<String> values) {
    // Null, not an empty string, so that no filter reads back as an empty list.
    return values.isEmpty() ? null : String.join(",", values);
  }

}
