package com.obvavik.webhook.event;

import com.obvavik.db.Database;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.WebhookQuery;
import com.obvavik.db.model.Webhook;
import com.obvavik.webhook.job.JobsQueue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every requestIntervalSeconds, turns the events not yet queued into jobs for each active webhook,
 * batched by printed size, then marks those events queued.
 */
public class EventsThread implements Runnable {

  private static final Logger LOGGER = LoggerFactory.getLogger(EventsThread.class);

  /**
   * Never reset, so once stop() was called, a new EventsThread returns at once.
   */
  private static volatile boolean shouldStop = false;

  /**
   * How often we should send requests
   */
  public static int requestIntervalSeconds = 5;

/**
   * How large a request should be (max size)
   */
  public static long requestSizeBytes = 2800;

  /**
   * The cache of events we use to read the queued events
   */
  private final EventsCache cache;

  /**
   * The queue of jobs we add to
   */
  private final JobsQueue queue;

  public EventsThread(EventsCache cache, JobsQueue queue) {
    this.cache = cache;
    this.queue = queue;
  }

  @Override
  public void run() {
    while(!shouldStop) {
      // Events added from now on are fetched in the next round
      long fetched = System.currentTimeMillis();
      try {
        Collection<Event> events = this.cache.getNonQueuedEvents();
        if (!events.isEmpty()) {
          // Get list of active webhooks; null when they could not be loaded, so the events stay
          // non-queued for the next round
          Collection<Webhook> webhooks = listActiveWebhooks();
          // An empty list still marks every event queued below, so events arriving while no
          // webhook is active are never sent.
          if (webhooks != null) {
            for (Webhook webhook : webhooks) {
              processBatch(webhook, events);
            }
            // Skipped when processBatch throws; the events then come back next round, also for
            // webhooks already given jobs.
            for (Event event : events) {
              this.cache.setEventQueued(event.getID());
            }
          }
        }
      } catch (Throwable ex) {
        LOGGER.error("Webhook event thread error", ex);
      }
      // Wait for the request interval before checking again (don't put load on webhook requests)
      long before = System.currentTimeMillis();
      // Sleeps in 500 ms steps so stop() ends the wait within about half a second; the 1000L keeps
      // the multiplication in long.
      while(!shouldStop && System.currentTimeMillis()-before < (requestIntervalSeconds * 1000L)) {
        try {
          Thread.sleep(500);
        } catch (InterruptedException ex) {
          if (!shouldStop)
            LOGGER.warn("Events thread interrupted, closing!");
          // Returns even when stopping, so the last processed timestamp below is not updated.
          return;
        }
      }
      // Updated after every round, including one that threw or could not load webhooks.
      this.cache.setLastProcessedTimestamp(fetched);
    }
  }

  public static void stop() {
    shouldStop = true;
  }

  /**
   * @return list of webhooks with status "active", "error" or "warning", or null if they could not be loaded.
   */
  private @Nullable Collection<Webhook> listActiveWebhooks() {
    // Pending, disabled and unreachable webhooks are left out; FailedJobsThread also drops jobs
    // for these.
    Database db = null;
    try {
      db = Database.open();
    } catch (OpenDatabaseException ex) {
      LOGGER.error("Failed to open database", ex);
      return null;
    }
    try {
      Collection<String> statuses = new ArrayList<>();
      statuses.add(Webhook.Status.active.name());
      statuses.add(Webhook.Status.error.name());
      statuses.add(Webhook.Status.warning.name());
      return WebhookQuery.listWebhooksByStatus(db, statuses);
    } catch (QueryFailedException ex) {
      LOGGER.error("Failed to load webhooks", ex);
      return null;
    } finally {
      if (db != null) db.close();
      db = null;
    }
  }

  /**
   * Add the non-queued events to the jobs queue.
   *
   * @param webhook The webhook receiving the events
   * @param events  The events to queue
   */
  private void processBatch(Webhook webhook, Collection<Event> events) {
    // With the 2800-byte limit, events of 1000, 1500 and 900 bytes give two jobs: the first two
    // (2500 bytes) together, since adding 900 would make 3400; the third starts a new batch.
    long currentSize = 0;
    Collection<String> batch = new ArrayList<>();
    for (Event event : events) {
      if (!webhook.includeEvent(event.getEventType()))
        continue;
      Collection<Event.EventGroup> egroups = event.getEventGroups();
      if (egroups == null || egroups.isEmpty()) {
        // Only include server events if the webhook is configured for it
        if (!webhook.getServer())
          continue;
      } else {
        boolean include = false;
        // One included group is enough to send the event.
        for (Event.EventGroup egroup : egroups) {
          if (webhook.includeGroup(egroup.name())) {
            include = true;
          }
        }
        if (!include)
          continue;
      }
      int eventSize = event.getBytes(webhook);
      // Event too big to be batched with others, send it on its own
      if (eventSize > requestSizeBytes) {
        // An oversized event goes alone and leaves the current batch open, so jobs may not follow
        // event order.
        queue.add(webhook.getId(), Collections.singleton(event.getID()));
      } else {
        if (currentSize + eventSize > requestSizeBytes) {
          queue.add(webhook.getId(), batch);
          batch.clear();
          currentSize = 0;
        }
        currentSize += eventSize;
        batch.add(event.getID());
      }
    }
    if (!batch.isEmpty()) {
      queue.add(webhook.getId(), batch);
    }
  }

}
