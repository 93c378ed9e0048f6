package com.obvavik.webhook.job;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputPrinter.CollectionOption;
import com.obvavik.base.serial.UniversallyPrintable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.eclipse.jdt.annotation.Nullable;

public class JobsQueue implements UniversallyPrintable {

  private final Cache jobsCache;

  private final Cache failedJobsCache;

  private final AtomicLong currentID;

  private final AtomicLong retrieveID;

  public JobsQueue() {
    this.jobsCache = CacheManager.getInstance().getCache("webhook-jobs");
    this.failedJobsCache = CacheManager.getInstance().getCache("webhook-failed-jobs");

    // Find the highest and lowest IDs of the queued jobs
    long start = -1;
    long retrieve = -1;
    // The highest queued ID sets the next ID to hand out. The lowest sets where next() starts
    // reading.
    for (Object key : this.jobsCache.getKeys()) {
      long id = (Long)key;
      if (id > start)
        start = id;
      if (retrieve == -1 || retrieve > id)
        retrieve = id;
    }

    // Check failed jobs to make sure the numbers don't overlap
    if (start == -1) {
      // With an empty queue, failed jobs still hold IDs, so new IDs start past the highest of
      // them. Failed {3,7} gives 8 for both new IDs and retrieval. Nothing stored at all gives 0
      // for both.
      for (Object key : this.failedJobsCache.getKeys()) {
        long id = (Long)key;
        if (id > start)
          start = id;
      }
      // Start retrieving from the next one
      retrieve = start+1;
    }

    this.currentID = new AtomicLong(start+1);
    this.retrieveID = new AtomicLong(retrieve);
  }

  /**
   * Add a job to the queue.
   *
   * @param webhookId The webhook
   * @param events    The events
   *
   * @return the job created.
   */
  public Job add(Long webhookId, Collection<String> events) {
    // The events are copied, so later changes to the caller's collection don't reach the job.
    Job created = new Job(this.currentID.getAndIncrement(), webhookId, new ArrayList<>(events));
    this.jobsCache.put(new Element(created.getID(), created));
    return created;
  }

  public @Nullable Job get(Long id) {
    Element cached = this.jobsCache.get(id);
    return cached == null ? null : (Job) cached.getObjectValue();
  }

  public @Nullable Job getFailed(Long id) {
    Element cached = this.failedJobsCache.get(id);
    return cached == null ? null : (Job) cached.getObjectValue();
  }

  public @Nullable Job next() {
    // Only the job at the current retrieve ID is taken. The pointer moves on only when a job was
    // there, so jobs leave in ID order.
    Element cached = this.jobsCache.removeAndReturnElement(this.retrieveID.get());
    if (cached != null) {
      this.retrieveID.incrementAndGet();
      return (Job) cached.getObjectValue();
    }
    return null;
  }

  /**
   * @return the list of all events that are part of jobs in the queue.
   */
  @SuppressWarnings("unlikely-arg-type") // Key is a Long
  public Collection<String> getAllEventIDs() {
    // Events from queued and failed jobs are combined without removing duplicates.
    Collection<String> ids = new ArrayList<>();
    for (Object id : this.jobsCache.getKeys()) {
      // The entry can expire or be removed after getKeys(), hence the null check.
      Element cached = this.jobsCache.get(id);
      if (cached != null) {
        Job job = (Job) cached.getObjectValue();
        ids.addAll(job.getEvents());
      }
    }
    for (Object id : this.failedJobsCache.getKeys()) {
      Element cached = this.failedJobsCache.get(id);
      if (cached != null) {
        Job job = (Job) cached.getObjectValue();
        ids.addAll(job.getEvents());
      }
    }
    return ids;
  }

  /**
   * Post the job to the failed queue (with 1 retry incremented)
   *
   * @param job The job that failed
   */
  public void addFailed(Job job) {
    Job created = job.increaseRetries();
    // It keeps the original ID, so a later failure of the same job replaces this entry.
    this.failedJobsCache.put(new Element(created.getID(), created));
  }

  /**
   * @return The sorted list of failed jobs IDs to process
   */
  public List<Long> getFailedJobIDs() {
    // This is a new list sorted in ascending order, with the lowest ID first.
    ArrayList<Long> keys = new ArrayList<>(this.failedJobsCache.getKeys());
    Collections.sort(keys);
    return keys;
  }

  /**
   * Remove a failed job from the list.
   *
   * @param id The ID of the failed job
   */
  public void removeFailed(Long id) {
    this.failedJobsCache.remove(id);
  }

  public int getJobsCount() {
    return this.jobsCache.getSize();
  }

  public int getFailJobsCount() {
    return this.failedJobsCache.getSize();
  }

  public void close() {
    this.jobsCache.dispose();
    this.failedJobsCache.dispose();
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("jobs");
    out.startObject("queued");
    // The count skips expired keys, so it can differ from the number of objects printed below.
    out.field("count", this.jobsCache.getKeysWithExpiryCheck().size());
    out.startCollection("objects", CollectionOption.JSON_ONLY);
    for (Object id : this.jobsCache.getKeys()) {
      Element cached = this.jobsCache.get(id);
      if (cached != null) {
        Job job = (Job) cached.getObjectValue();
        job.print(out);
      }
    }
    out.endCollection();
    out.endObject();
    out.startObject("queued-failed");
    out.field("count", this.failedJobsCache.getKeysWithExpiryCheck().size());
    out.startCollection("objects", CollectionOption.JSON_ONLY);
    for (Object id : this.failedJobsCache.getKeys()) {
      Element cached = this.failedJobsCache.get(id);
      if (cached != null) {
        Job job = (Job) cached.getObjectValue();
        job.print(out);
      }
    }
    out.endCollection();
    out.endObject();
    out.endObject();
  }
}
