package com.obvavik.webhook.job;

import com.obvavik.db.CommitTransactionException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.WebhookQuery;
import com.obvavik.db.model.Webhook;
import com.obvavik.db.model.Webhook.Status;
import com.obvavik.webhook.event.Event;
import com.obvavik.webhook.event.EventsCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every 10 seconds, posts again the failed jobs whose retry time has passed, and sets the webhook
 * status from the outcome.
 */
public class FailedJobsThread implements Runnable {

  private static final Logger LOGGER = LoggerFactory.getLogger(FailedJobsThread.class);

  /** Delay for 10s when thread still running */
  private static final int DELAY_MS = 10000;

  /**
   * Never reset; a thread started after stop() still runs one pass, as the loop is a do-while.
   */
  private static volatile boolean shouldStop = false;

  /**
   * Maximum number of retries.
   */
  public static int maxRetries = 12;

  private final JobsQueue queue;

  private final EventsCache eventsCache;

  private final JobPoster poster;

  public FailedJobsThread(JobsQueue q, EventsCache cache) {
    this.queue = q;
    this.eventsCache = cache;
    this.poster = new JobPoster();
  }

  @Override
  public void run() {
    do {
      try {

        List<Long> jobIDs = this.queue.getFailedJobIDs();
        for (Long id : jobIDs) {
          Job job = this.queue.getFailed(id);
          // A job never retried has retry time 0 and is posted at the first check.
          if (job.getRetryDateTime() < System.currentTimeMillis()) {
            // Each job opens its own database and transaction.
            processJob(job);
          }
        }

      } catch (Throwable ex) {
        LOGGER.error("Webhook failed job thread error", ex);
      }
      // Wait before checking the failed jobs again (don't put load on webhook requests)
      try {
        Thread.sleep(DELAY_MS);
      } catch (InterruptedException ex) {
        if (!shouldStop)
          LOGGER.warn("Failed jobs thread interrupted, closing!");
        return;
      }
    } while(!shouldStop);
  }

  public static void stop() {
    shouldStop = true;
  }

  /**
   * Try to post the job again.
   *
   * <p>If the job fails too many times, the webhook status is "unreachable".
   *
   * @param job The failed job to post again
   */
  private void processJob(Job job) {

    Database db = null;
    Transaction tr = null;
    try {
      db = Database.open();
      tr = new Transaction(db);
      tr.begin();
    } catch (DatabaseException ex) {
      LOGGER.error("Failed to open database", ex);
      // Closes the database when it opened but the transaction then failed to begin.
      if (db != null) db.close();
      return;
    }

    try {

      Webhook webhook = null;
      try {
        webhook = WebhookQuery.getWebhook(db, job.getWebhookID());
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load webhook with ID {}", job.getWebhookID(), ex);
        tr.abort();
        return;
      }

      if (webhook == null) {
        LOGGER.warn("Failed to load webhook with ID {}", job.getWebhookID());
        // A deleted webhook drops the job for good.
        this.queue.removeFailed(job.getID());
        tr.abort();
        return;
      }

      // Check what is the status of the webhook, maybe a ping for example
      Status status = webhook.getStatus();
      // Jobs for webhooks in these statuses are dropped rather than kept for later.
      if (status == Status.pending || status == Status.disabled || status == Status.unreachable) {
        LOGGER.info("Ignoring webhook with ID {} and status {}", job.getWebhookID(), webhook.getStatus());
        this.queue.removeFailed(job.getID());
        tr.abort();
        return;
      }

      // Post the events again
      Collection<Event> events = new ArrayList<>();
      for (String eventID : job.getEvents()) {
        Event event = this.eventsCache.get(eventID);
        if (event == null) {
          LOGGER.error("Failed to load event with ID {} from cache for webhook {} with URL {}",
              eventID, webhook.getId(), webhook.getURL());
          // We still post the request with the events that could be loaded
          webhook.setStatus(Status.error);
        } else {
          events.add(event);
        }
      }

      // Retry posting
      if (this.poster.post(webhook, events)) {
        // Remove from the list of failed jobs
        this.queue.removeFailed(job.getID());
      } else {
        // We have failed again, check retries is not too many times
        if (job.getRetryNumber() == maxRetries) {
          // Given up only when the count equals maxRetries exactly; a count already past it, as
          // after maxRetries was lowered, keeps retrying.
          webhook.setStatus(Status.unreachable);
          this.queue.removeFailed(job.getID());
        } else {
          webhook.setStatus(Status.warning);
          // Add again to failed queue
          this.queue.addFailed(job);
        }
      }

      try {
        // A failed commit is only logged; the queue changes above stay, whatever the database
        // keeps.
        tr.commit();
      } catch (CommitTransactionException ex) {
        LOGGER.error("Failed to commit transaction", ex);
      }
    } finally {
      if (db != null) db.close();
      db = null;
    }
  }

}
