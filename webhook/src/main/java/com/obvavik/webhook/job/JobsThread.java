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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processing thread for webhook jobs.
 *
 * <p>The job thread is responsible for polling the queue for new jobs and delivering them.
 *
 */
public class JobsThread implements Runnable {

  /**
   * Logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(JobsThread.class);

  /**
   * Singleton shutdown flag; once <code>true</code>, always <code>true</code>.
   */
  private static volatile boolean shouldStop = false;

  /**
   * Delay between polling the queue for new jobs.
   */
  private static final int DELAY_MS = 500;

  /**
   * The queue to poll for new jobs.
   */
  private final JobsQueue queue;

  /**
   * The cache to retrieve event objects from.
   */
  private final EventsCache eventsCache;

  /**
   * The job poster.
   */
  private final JobPoster poster;

  /**
   * Creates a new Jobs Thread.
   *
   * @param q     The jobs queue to poll.
   * @param evts  The events cache to load events from.
   */
  public JobsThread(JobsQueue q, EventsCache evts) {
    this.queue = q;
    this.eventsCache = evts;
    this.poster = new JobPoster();
  }

  @Override
  public void run() {
    do {
      try {
        Job job = this.queue.next();
        // Drains the queue until it returns null, then sleeps before polling again.
        while (job != null) {
          processJob(job);
          job = this.queue.next();
        }
      } catch (Throwable ex) {
        // Note: we catch throwable to ensure the thread remains alive,
        //        so we really do need to catch Throwable rather than Exception here.
        LOGGER.error("Webhook job thread error", ex);
      }
      try {
        Thread.sleep(DELAY_MS);
      } catch (InterruptedException ex) {
        // An interrupt after stop() falls through to the loop test and ends there; any other
        // interrupt ends the thread at once.
        if (!shouldStop) {
          LOGGER.warn("Jobs thread interrupted, closing!");
          return;
        }
      }

    } while (!shouldStop);
  }

  /**
   * Stops the thread; call this when the process exits.
   */
  public static void stop() {
    // The flag is checked only after each sleep, so the thread may finish one more drain and up to
    // DELAY_MS of sleep before it exits.
    shouldStop = true;
  }

  private void processJob(Job job) {

    // Get the webhook so that we can determine whether to post or not
    Database db = null;
    Transaction tr = null;
    try {
      // If open() succeeds but the Transaction fails, db is closed here; if open() itself throws,
      // db stays null.
      db = Database.open();
      tr = new Transaction(db);
      tr.begin();
    } catch (DatabaseException ex) {
      LOGGER.error("Failed to open database", ex);
      if (db != null) {
        db.close();
      }
      return; // no db? gotta bail.
    }
    // From here on the finally block always closes the database, including on early returns after
    // abort().
    try {

      Webhook wh;
      try {
        wh = WebhookQuery.getWebhook(db, job.getWebhookID());
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load webhook with ID {}", job.getWebhookID(), ex);
        tr.abort();
        return;
      }

      // Did we fail? If so, bail
      if (wh == null) {
        LOGGER.warn("Failed to load webhook with ID {}", job.getWebhookID());
        tr.abort();
        return;
      }

      // Get status
      Status status = wh.getStatus();
      // Only active states are posted; a pending, disabled or unreachable webhook drops the job
      // without requeueing it.
      if (status == Status.pending || status == Status.disabled || status == Status.unreachable) {
        LOGGER.info("Ignoring webhook with ID {} and status {}",
            job.getWebhookID(), wh.getStatus().name());
        tr.abort();
        return;
      }

      // Get the events for the job
      Collection<Event> events = new ArrayList<>();
      for (String eid : job.getEvents()) {
        Event e = this.eventsCache.get(eid);
        if (e == null) {
          LOGGER.error("Failed to load event with ID {} from cache for webhook {} with URL {}",
              eid, wh.getId(), wh.getURL());
          // A missing event marks the webhook as error but the remaining events are still posted.
          wh.setStatus(Status.error);
        } else {
          events.add(e);
        }
      }

      // Shouldn't get a job without events
      if (events.isEmpty()) {
        LOGGER.error("Ignoring job {} without events for webhook {}", job.getID(), wh.getId());
        tr.abort();
        return;
      }

      // Post job
      LOGGER.debug("Found new job for webhook {} with {} events", wh.getId(), events.size());
      // A failed post keeps the job by handing it back to the queue's failed list, and the warning
      // status is saved by the commit below.
      if (!this.poster.post(wh, events)) {
        wh.setStatus(Status.warning);
        this.queue.addFailed(job);
      }

      // commit changes
      try {
        tr.commit();
      } catch (CommitTransactionException ex) {
        // The job is not requeued on commit failure, so a status change can be lost while the post
        // has already happened.
        LOGGER.error("Failed to commit transaction", ex);
      }
    } finally {
      if (db != null) {
        db.close();
      }
      db = null;
    }
  }

}
