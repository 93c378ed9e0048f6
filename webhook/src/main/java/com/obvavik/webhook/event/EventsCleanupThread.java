package com.obvavik.webhook.event;

import com.obvavik.webhook.job.JobsQueue;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Periodically drops cached events that no queued job refers to and that are older than the last
 * processed time.
 */
public final class EventsCleanupThread implements Runnable {

  private static final Logger LOGGER = LoggerFactory.getLogger(EventsCleanupThread.class);

  /**
   * Static and shared by all instances; stop() affects every running cleanup thread.
   */
  private static volatile boolean shouldStop = false;

  /**
   * A copy of the events cache
   */
  private final EventsCache cache;

  /**
   * A copy of the webhook queue to check for jobs.
   */
  private final JobsQueue queue;

  /**
   * Check missing events every 30 minutes
   */
  private static final int DELAY_MS = 1800000;

  /**
   * Creates the task (should only be created once!).
   */
  public EventsCleanupThread(EventsCache cache, JobsQueue queue) {
    this.cache = cache;
    this.queue = queue;
  }

  @Override
  public void run() {
    do {
      try {
        // Remove events that may be stale now
        Long last = this.cache.getLastProcessedTimestamp();
        Collection<String> ids = this.queue.getAllEventIDs();
        this.cache.removeEventsWithoutID(ids, last);

      } catch (Throwable ex) {
        LOGGER.error("Webhook cleanup thread error", ex);
      }
      // even when we get errors, we still continue the loop after the delay
      try {
        Thread.sleep(DELAY_MS);
      } catch (InterruptedException e) {
        // An interrupt without stop() ends the thread; after stop(), the loop condition ends it
        // instead.
        if (!shouldStop) {
          LOGGER.warn("Events thread interrupted, closing!");
          return;
        }
      }
    } while (!shouldStop);
  }

  public static void stop() {
    shouldStop = true;
  }

}
