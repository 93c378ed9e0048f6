package com.obvavik.webhook.web;

import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.WebhookQuery;
import com.obvavik.db.model.Webhook;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.webhook.event.Event;
import com.obvavik.webhook.event.EventAction;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The details of a webhook sent to the webhook services, read from the request parameters and
 * checked before they are copied into a webhook.
 *
 * <p>Parameters:
 * <ul>
 *   <li><code>newclient</code>: ID of the client owning a new webhook (required on creation)</li>
 *   <li><code>url</code>: the HTTP(S) URL the events are posted to (required on creation)</li>
 *   <li><code>name</code>: a unique name</li>
 *   <li><code>format</code>: <code>json</code> or <code>xml</code></li>
 *   <li><code>status</code>: a webhook status (e.g. <code>disabled</code>)</li>
 *   <li><code>events</code>: comma-separated event filters (<code>uri.created</code>, <code>uri.*</code>,
 *       <code>*.*</code>), empty for all events</li>
 *   <li><code>groups</code>: comma-separated group names, empty for all groups</li>
 *   <li><code>server</code>: whether to receive the server events</li>
 *   <li><code>object</code>: <code>basic</code> (its IDs only) or <code>full</code> (the whole object)</li>
 *   <li><code>insecure-ssl</code>: whether to accept any SSL certificate</li>
 * </ul>
 * A parameter left out keeps the current value (or the default on creation).
 */
public final class WebhookDetails {

  /** Maximum length of the URL (size of its column) */
  private static final int MAX_URL_LENGTH = 2000;

  private @Nullable Client client;

  private @Nullable String url;

  private @Nullable String name;

  private Webhook.@Nullable Format format;

  private Webhook.@Nullable Status status;

  private @Nullable List<String> events;

  private @Nullable List<String> groups;

  private @Nullable Boolean server;

  private Webhook.@Nullable ObjectType object;

  private @Nullable Boolean insecureSSL;

  private boolean eventsUpdated = false;

  private boolean statusUpdated = false;

  private WebhookDetails() {
  }

  /**
   * Check that the client given in the <code>client</code> parameter owns the webhook.
   *
   * @param req     The generator request
   * @param res     The response, where the error is set
   * @param webhook The webhook
   *
   * @return <code>true</code> if it does; otherwise the error is set on the response
   *
   * @throws DatabaseException If the client could not be loaded
   */
  public static boolean checkClient(GeneratorRequest req, GeneratorResponse res, Webhook webhook) throws DatabaseException {
    String clientId = req.getParameter(StandardParameters.client);
    // A missing parameter and an unknown ID both give NOT_FOUND.
    Client client = clientId == null ? null : OAuthQuery.getClient(req.getDatabase(), clientId);
    if (client == null) {
      res.setError(GeneratorStatus.NOT_FOUND, "Unable to find client");
      return false;
    }
    // Compares IDs, so two loaded copies of the same client match.
    if (!client.getId().equals(webhook.getClient().getId())) {
      res.setError(GeneratorStatus.FORBIDDEN, "The webhook does not belong to this client");
      return false;
    }
    return true;
  }

  /**
   * Load and check the details from the request.
   *
   * @param req     The generator request
   * @param res     The response, where the error is set
   * @param current The webhook being updated, <code>null</code> for a new webhook
   *
   * @return the details or <code>null</code> if they are invalid (the error is set on the response)
   *
   * @throws DatabaseException If the client, groups or names could not be checked
   */
  public static @Nullable WebhookDetails loadDetails(GeneratorRequest req, GeneratorResponse res, @Nullable Webhook current)
      throws DatabaseException {
    HttpServletRequest http = req.getHttpServletRequest();
    Database db = req.getDatabase();
    // Every field starts null, and populate treats null as keep the current value.
    WebhookDetails details = new WebhookDetails();

    // Client (only when creating)
    if (current == null) {
      // New webhooks take their owner from newclient, while checkClient reads the client parameter
      // for existing ones. A missing or unknown ID gives NOT_FOUND.
      String clientId = http.getParameter("newclient");
      details.client = clientId == null ? null : OAuthQuery.getClient(db, clientId);
      if (details.client == null) {
        res.setError(GeneratorStatus.NOT_FOUND, "Unable to find client");
        return null;
      }
    }

    // URL
    String url = http.getParameter("url");
    // On creation the URL is checked even when absent, so a missing url fails as invalid. On
    // update it is only checked and set when given.
    if (url != null || current == null) {
      if (!isValidURL(url)) {
        res.setError(GeneratorStatus.BAD_REQUEST, "Invalid URL: the webhook URL must be an absolute HTTP or HTTPS URL");
        return null;
      }
      details.url = url;
    }

    // Name (unique)
    String name = http.getParameter("name");
    if (name != null) {
      name = name.trim();
      if (!name.isEmpty()) {
        // The name is trimmed before the lookup, so " a " clashes with a stored "a". An empty name
        // skips the check because it is never stored: populate turns it into no name.
        Webhook other = WebhookQuery.getWebhookByName(db, name);
        // Finding the webhook being updated under its own name is no clash. On creation any match
        // is one.
        if (other != null && (current == null || !other.getId().equals(current.getId()))) {
          res.setError(GeneratorStatus.BAD_REQUEST, "A webhook with that name already exists");
          return null;
        }
      }
      // An empty name is kept rather than dropped because populate uses it to remove the name.
      details.name = name;
    }

    // Format, status and object type
    String format = http.getParameter("format");
    if (format != null) {
      details.format = valueOf(Webhook.Format.class, format);
      if (details.format == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, "Invalid format: " + format);
        return null;
      }
    }
    String status = http.getParameter("status");
    if (status != null) {
      details.status = valueOf(Webhook.Status.class, status);
      if (details.status == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, "Invalid status: " + status);
        return null;
      }
      // Only a real change counts: sending the current status again leaves statusUpdated false.
      // Any status given on creation counts.
      details.statusUpdated = current == null || details.status != current.getStatus();
    }
    String object = http.getParameter("object");
    if (object != null) {
      details.object = valueOf(Webhook.ObjectType.class, object);
      if (details.object == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, "Invalid object type: " + object);
        return null;
      }
    }

    // Event filters
    List<String> events = list(http.getParameterValues("events"));
    if (events != null) {
      for (String event : events) {
        if (!isValidEventFilter(event)) {
          res.setError(GeneratorStatus.BAD_REQUEST, "Invalid event: " + event);
          return null;
        }
      }
      details.events = events;
      // The comparison is order-sensitive and uses the trimmed, de-duplicated list, so "a,b"
      // against stored [b, a] counts as a change.
      details.eventsUpdated = current == null || !events.equals(new ArrayList<>(current.getEventsCol()));
    }

    // Group filters
    List<String> groups = list(http.getParameterValues("groups"));
    if (groups != null) {
      for (String group : groups) {
        // One lookup per group name, and the first unknown name ends the load.
        if (DatabaseQuery.getGroupByName(db, group) == null) {
          res.setError(GeneratorStatus.BAD_REQUEST, "Unknown group: " + group);
          return null;
        }
      }
      details.groups = groups;
    }

    // Flags
    if (http.getParameter("server") != null) {
      details.server = req.getParameter("server", false);
    }
    if (http.getParameter("insecure-ssl") != null) {
      details.insecureSSL = req.getParameter("insecure-ssl", false);
    }

    return details;
  }

  /**
   * @return The client owning a new webhook (<code>null</code> when updating)
   */
  public @Nullable Client getClient() {
    return this.client;
  }

  /**
   * @return The URL (<code>null</code> if unchanged)
   */
  public @Nullable String getURL() {
    return this.url;
  }

  /**
   * Copies the details given into the webhook.
   *
   * @param webhook The webhook to update
   */
  public void populate(Webhook webhook) {
    // Each field is read into a local so the null check covers the value passed on. A @Nullable
    // field is not narrowed by a check.
    String url = this.url;
    if (url != null) webhook.setURL(url);
    String name = this.name;
    if (name != null) webhook.setName(name.isEmpty() ? null : name);
    Webhook.Format format = this.format;
    if (format != null) webhook.setFormat(format);
    Webhook.Status status = this.status;
    if (status != null) webhook.setStatus(status);
    Webhook.ObjectType object = this.object;
    if (object != null) webhook.setObject(object);
    List<String> events = this.events;
    if (events != null) webhook.setEvents(events);
    List<String> groups = this.groups;
    if (groups != null) webhook.setGroups(groups);
    Boolean server = this.server;
    if (server != null) webhook.setServer(server.booleanValue());
    Boolean insecureSSL = this.insecureSSL;
    if (insecureSSL != null) webhook.setInsecureSSL(insecureSSL.booleanValue());
  }

  /**
   * @return Whether the event filters were changed
   */
  public boolean eventsUpdated() {
    return this.eventsUpdated;
  }

  /**
   * @return Whether the status was changed
   */
  public boolean statusUpdated() {
    return this.statusUpdated;
  }

  // Private helpers
  // ----------------------------------------------------------------------------------------------

  private static boolean isValidURL(@Nullable String url) {
    if (url == null || url.isEmpty() || url.length() > MAX_URL_LENGTH) return false;
    try {
      URI uri = new URI(url);
      String scheme = uri.getScheme();
      // An absolute URI can still lack a host, as in "http:/hook" or "mailto:x", and both are
      // refused. The scheme test ignores case, so "HTTPS" passes.
      return uri.isAbsolute() && uri.getHost() != null
          && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme));
    } catch (URISyntaxException ex) {
      return false;
    }
  }

  /**
   * A filter is "*.*", "[object].*" or "[object].[action]" for an action supported by the object.
   */
  private static boolean isValidEventFilter(String filter) {
    if ("*.*".equals(filter)) return true;
    // Splits on the first dot only, so the action keeps any later dots. "*" is no enum constant,
    // so "*.created" is rejected.
    int dot = filter.indexOf('.');
    if (dot < 0) return false;
    String object = filter.substring(0, dot);
    String action = filter.substring(dot + 1);
    if (valueOf(Event.Object.class, object) == null) return false;
    if ("*".equals(action)) return true;
    EventAction a = EventAction.fromString(action);
    return a != null && a.supportsObject(object);
  }

  /**
   * @return The values split on commas, trimmed and without empty ones, <code>null</code> if there are none
   */
  private static @Nullable List<String> list(String @Nullable[] values) {
    if (values == null) return null;
    List<String> list = new ArrayList<>();
    for (String value : values) {
      // Repeated parameters are merged: events=a and events=b,c give [a, b, c].
      for (String item : value.split(",")) {
        String trimmed = item.trim();
        // Duplicates are dropped and the first occurrence keeps its place, so "a,b,a" gives [a,
        // b].
        if (!trimmed.isEmpty() && !list.contains(trimmed)) list.add(trimmed);
      }
    }
    return list;
  }

  private static <E extends Enum<E>> @Nullable E valueOf(Class<E> type, String name) {
    try {
      // Trimmed, but the match stays case-sensitive: "xml" finds Format.xml, "XML" does not.
      // Callers pass only non-null names.
      return Enum.valueOf(type, name.trim());
    } catch (IllegalArgumentException ex) {
      return null;
    }
  }

}
