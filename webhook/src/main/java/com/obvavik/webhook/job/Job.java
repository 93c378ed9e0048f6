package com.obvavik.webhook.job;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;
import com.obvavik.common.util.ISO8601;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A batch of events (by ID) to post to one webhook.
 *
 * <p>A job is immutable: a failed job is queued again as the copy returned by
 * {@link #increaseRetries()}, with the same ID.
 */
public final class Job implements Serializable, UniversallyPrintable {

  /**
   * 1.0 Default version.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Delay before the first retry; it doubles with each retry (10s, 20s, 40s...).
   */
  private static final long FIRST_RETRY_DELAY_MS = 10000L;

  private final long id;

  private final Long webhookId;

  private final List<String> events;

  private final int retries;

  private final long retryDateTime;

  /**
   * A new job, not yet retried.
   *
   * @param id        The job ID
   * @param webhookId The ID of the webhook to post to
   * @param events    The IDs of the events to post
   */
  public Job(long id, Long webhookId, List<String> events) {
    this(id, webhookId, events, 0, 0L);
  }

  private Job(long id, Long webhookId, List<String> events, int retries, long retryDateTime) {
    this.id = id;
    this.webhookId = webhookId;
    // Stored as passed, not copied; getEvents only wraps it read-only, and retried copies share
    // it.
    this.events = events;
    this.retries = retries;
    this.retryDateTime = retryDateTime;
  }

  public Long getID() {
    return Long.valueOf(this.id);
  }

  public Long getWebhookID() {
    return this.webhookId;
  }

  public Collection<String> getEvents() {
    return Collections.unmodifiableList(this.events);
  }

  /**
   * @return The number of times the job has failed so far
   */
  public int getRetryNumber() {
    return this.retries;
  }

  /**
   * @return When the job may be posted again (epoch ms), 0 if it was never retried
   */
  public long getRetryDateTime() {
    return this.retryDateTime;
  }

  /**
   * @return A copy of this job with one more retry, to be retried after a delay that doubles each time.
   */
  public Job increaseRetries() {
    int next = this.retries + 1;
    // The first retry waits 10 s, the 12th 10 s × 2^11, about 5.7 hours. Capping the shift at 20
    // (about 121 days) keeps the delay well inside a long.
    long delay = FIRST_RETRY_DELAY_MS << Math.min(next - 1, 20);
    return new Job(this.id, this.webhookId, this.events, next, System.currentTimeMillis() + delay);
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("job");
    out.field("id", this.id);
    out.field("webhookid", this.webhookId.longValue());
    out.field("retries", this.retries);
    // Written only once the job was retried, since a new job has 0.
    if (this.retryDateTime > 0) {
      out.field("retry", ISO8601.DATETIME.format(this.retryDateTime));
    }
    out.startCollection("events");
    for (String event : this.events) {
      out.startObject("event");
      out.field("id", event);
      out.endObject();
    }
    out.endCollection();
    out.endObject();
  }

}
