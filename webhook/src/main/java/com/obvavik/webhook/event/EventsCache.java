/*
 * Keeps events in the "webhook-events" SafeCacheWrapper keyed by event ID, along with the
 * event-type filters and a last-processed timestamp. Events are added, then marked queued by
 * swapping in a queued copy; getNonQueuedEvents lists those not yet marked. removeEventsWithoutID
 * prunes events older than a cutoff that are absent from a keep list.
 */
package com.obvavik.webhook.event;

import com.obvavik.base.cache.SafeCacheWrapper;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.ehcache.Element;

import org.eclipse.jdt.annotation.Nullable;

public class EventsCache implements UniversallyPrintable {

  /**
   * The local cache of events.
   */
  private final SafeCacheWrapper<String, Event> cache;

  /**
   * The event type filters used to decide which events are included.
   */
  private Set<String> eventFilters = ConcurrentHashMap.newKeySet();

  private @Nullable Long lastProcessedTimestamp = null;

  public EventsCache() {
    this.cache = SafeCacheWrapper.getInstance("webhook-events");
  }

  /**
   * "*.*" admits every type; otherwise a filter matches exactly or as a prefix. For example,
   * "uri.*" loses its trailing "*" and matches "uri.modified". A bare "*" matches nothing.
   */
  public boolean includeEvent(@Nullable String type) {
    if (type == null) return false;
    if (this.eventFilters.contains("*.*")) return true;
    for (String supported : this.eventFilters) {
      if (supported.equals(type)) return true;
      if (supported.endsWith(".*") && type.startsWith(supported.replaceFirst("\\*$", ""))) return true;
    }
    return false;
  }

  /**
   * Filters accumulate. An empty collection adds "*.*", meaning every event.
   */
  public void addFilters(Collection<String> filters) {
    if (filters.isEmpty()) {
      this.eventFilters.add("*.*");
    } else {
      this.eventFilters.addAll(filters);
    }
  }

  public void setLastProcessedTimestamp(long datetime) {
    this.lastProcessedTimestamp = datetime;
  }

  public @Nullable Long getLastProcessedTimestamp() {
    return this.lastProcessedTimestamp;
  }

  /**
   * Replaces the whole set. Unlike addFilters, an empty collection leaves no filters, so
   * includeEvent then returns false for every type.
   */
  public void setFilters(Collection<String> filters) {
    Set<String> newfilters = ConcurrentHashMap.newKeySet();
    newfilters.addAll(filters);
    this.eventFilters = newfilters;
  }

  public void add(Event event) {
    this.cache.put(event.getID(), event);
  }

  public @Nullable Event get(String id) {
    return this.cache.get(id);
  }

  /**
   * Walks the raw key list and skips elements that are missing or expired.
   */
  public Collection<Event> getNonQueuedEvents() {
    Collection<Event> events = new ArrayList<>();
    for (Object key : this.cache.getCache().getKeys()) {
      Element cached = this.cache.getElement((String)key);
      if (cached != null && !cached.isExpired()) {
        Event event = (Event)cached.getObjectValue();
        if(!event.isQueued())
          events.add(event);
      }
    }
    return events;
  }

  /**
   * Event.queued is changed only through cloneQueued, so the cached entry is replaced under the
   * same ID. An unknown ID is ignored.
   */
  public void setEventQueued(String id) {
    Event event = this.cache.get(id);
    if (event != null) {
      this.cache.put(event.getID(), event.cloneQueued());
    }
  }

  /**
   * An entry is removed only when all three tests hold: its ID is not in idsToKeep, createdBefore
   * is non-null, and it was created earlier. A null createdBefore removes nothing.
   */
  public void removeEventsWithoutID(Collection<String> idsToKeep, @Nullable Long createdBefore) {
    for (Object key : this.cache.getCache().getKeys()) {
      Element cached = this.cache.getElement((String)key);
      if (cached != null && !idsToKeep.contains(((Event)cached.getObjectValue()).getID())
          && createdBefore != null && cached.getCreationTime() < createdBefore) {
        this.cache.remove((String)key);
      }
    }
  }

  public void close() {
    this.cache.getCache().dispose();
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("events");
    // The count skips expired keys, but the loop walks all keys, so get may return null for
    // expired ones; those are skipped.
    out.field("count", this.cache.getCache().getKeysWithExpiryCheck().size());
    out.startCollection("events", OutputPrinter.CollectionOption.JSON_ONLY);
    for (Object id : this.cache.getCache().getKeys()) {
      Event event = this.cache.get((String)id);
      if (event != null) {
        event.print(out);
      }
    }
    out.endCollection();
    out.endObject();
  }

}
