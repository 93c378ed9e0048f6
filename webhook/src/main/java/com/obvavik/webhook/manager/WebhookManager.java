/*
 * Turns change notifications into webhook events and runs the background workers that deliver
 * them. One lazily created manager owns a jobs queue and an events cache, and shares both with
 * four worker tasks submitted to a fixed pool of six threads. Each listener callback builds an
 * event for an object and an action. It drops the event at once if the cache's filters exclude
 * that event type, and otherwise adds it to the cache for the workers. start reads settings, can
 * load filters from the database, registers the manager as a listener and launches the workers;
 * stop logs the backlog, signals the workers, shuts down the pool and closes the cache and queue.
 * Pings skip the cache and filters: each posts one event straight to a webhook inside its own
 * transaction.
 */
package com.obvavik.webhook.manager;

import com.obvavik.base.changes.ChangesBatch;
import com.obvavik.base.changes.ChangesListener;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.CommitTransactionException;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.WebhookQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.Publication;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.Webhook;
import com.obvavik.db.model.XLink;
import com.obvavik.webhook.event.Event;
import com.obvavik.webhook.event.EventAction;
import com.obvavik.webhook.event.EventBuilder;
import com.obvavik.webhook.event.EventsCache;
import com.obvavik.webhook.event.EventsCleanupThread;
import com.obvavik.webhook.event.EventsThread;
import com.obvavik.webhook.job.FailedJobsThread;
import com.obvavik.webhook.job.Job;
import com.obvavik.webhook.job.JobPoster;
import com.obvavik.webhook.job.JobsQueue;
import com.obvavik.webhook.job.JobsThread;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The webhook manager that represents the state of the webhook system.
 *
 * <p>
 * It hosts the webhook thread executor:
 * <ul>
 * <li> Listens to ObvaVik update changes
 * <li> Sends individual calls (ping)
 * <li> Aggregates the events into batches
 * <li> Sends/resends failed requests
 * </ul>
 *
 */
public class WebhookManager implements UniversallyPrintable, ChangesListener {

  /**
   * The logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(WebhookManager.class);

  /**
   * The singleton instance of the manager
   */
  private static @Nullable WebhookManager instance = null;

  /**
   * Six threads serve both the four long-lived workers started in startThreads and any ping tasks
   * from startSendPing. Each thread is named with the prefix ps-webhook- and the lowercased simple
   * class name of the runnable given to the factory. When that runnable is an EventsCleanupThread,
   * the thread gets priority 2, which is below the default of 5.
   */
  private final ExecutorService threads = Executors.newFixedThreadPool(6, r -> {
    Thread t = new Thread(r, "ps-webhook-"+r.getClass().getSimpleName().toLowerCase());
    if (r instanceof EventsCleanupThread) {
      t.setPriority(2);
    }
    return t;
  });

  /**
   * The jobs queue
   */
  private final JobsQueue jobs;

  /**
   * Holds the active event filters and the pending events. The same instance is passed to all four
   * workers and is checked by every listener callback, so filters changed here take effect for
   * both producers and consumers.
   */
  private final EventsCache eventsCache;

  /**
   * Creates only the queue and the cache; no work is submitted until startThreads or
   * startSendPing. The pool itself creates its threads as tasks are submitted.
   */
  private WebhookManager() {
    this.jobs = new JobsQueue();
    this.eventsCache = new EventsCache();
  }

  /**
   * Returns the singleton instance of the webhook manager.
   */
  public static WebhookManager getInstance() {
    // The static field is read once into a local. It is created on the first call, and later calls
    // return that same manager.
    WebhookManager manager = instance;
    if (manager == null) {
      manager = instance = new WebhookManager();
    }
    return manager;
  }

  /**
   * Update the different settings
   */
  public static void updateSettings() {
    // Reads the settings with defaults of 12 retries, a 5-second request interval and a 1400-byte
    // request size. These are written into static fields of the worker classes, so they apply to
    // every worker of that class. The method can be called again after start to push new values.
    FailedJobsThread.maxRetries = GlobalSettings.getInt("webhookRetries", 12);
    EventsThread.requestIntervalSeconds = GlobalSettings.getInt("webhookRequestInterval", 5);
    EventsThread.requestSizeBytes = GlobalSettings.getInt("webhookRequestSize", 1400);
  }


  /**
   * Add all events from a webhook to the event filter list. This method should be called
   * when a webhook is created or modified.
   *
   * This method ensures that added webhooks are included in the filter list immediately.
   * When the webhook is saved in the DB but not added to the filters it could lead to missed events.
   *
   * @param webhook The webhook to add
   */
  public void addEventFilters(Webhook webhook) {
    // Only adds filters and never removes any. A webhook whose event list was narrowed keeps its
    // old filters in the cache until reloadEventFilters replaces the whole set.
    this.eventsCache.addFilters(webhook.getEventsCol());
  }

  /**
   * Creates a unique list of event filters from all active, error or warning webhooks.
   *
   * @param db The database to query
   * @return The list of event filter
   *
   * @throws QueryFailedException If the query fails
   */
  private Set<String> getEventFilters(Database db) throws QueryFailedException {
    // A set, so an event type listed by several webhooks is kept once.
    Set<String> filters = new HashSet<>();
    // Only webhooks in the active, error or warning status contribute filters; webhooks in any
    // other status are ignored.
    Collection<String> statuses = new ArrayList<>();
    statuses.add(Webhook.Status.active.name());
    statuses.add(Webhook.Status.error.name());
    statuses.add(Webhook.Status.warning.name());
    List<Webhook> webhooks = WebhookQuery.listWebhooksByStatus(db, statuses);
    for (Webhook webhook : webhooks) {
      Collection<String> events = webhook.getEventsCol();
      // Example: webhook A with no events and webhook B with the single event "uri.created" give
      // the set {"*.*", "uri.created"}. The wildcard stands for every event.
      if (events.isEmpty()) {
        // this webhook does not have a filter => it gets everything
        filters.add("*.*");
        // Skips addAll, since an empty collection would add nothing anyway.
        continue;
      }
      filters.addAll(events);
    }
    return filters;
  }

  /**
   * Obtains and set all valid event filters from the webhooks in the db.
   *
   * @param db The database to query
   *
   * @throws QueryFailedException If the query fails
   */
  public void reloadEventFilters(Database db) throws QueryFailedException {
    // Replaces the whole filter set rather than adding to it. If the query throws, setFilters is
    // never reached and the previous filters stay in place.
    this.eventsCache.setFilters(getEventFilters(db));
  }

  /**
   * Starts the manager
   */
  public void start() {
    // Loads no filters from the database, so the cache keeps whatever filters it already holds,
    // such as those from addEventFilters.
    updateSettings();
    startThreads();
  }

  /**
   * Starts the manager
   *
   * @param db The database to query
   *
   * @throws QueryFailedException If the query fails
   */
  public void start(Database db) throws QueryFailedException {
    updateSettings();
    // Filters are set before the listener is registered and the workers start, so no change is
    // checked against an empty filter set. If the query throws, no threads are started.
    this.eventsCache.setFilters(getEventFilters(db));
    startThreads();
  }

  private void startThreads() {
    // The listener is registered before the workers are submitted, so events raised meanwhile wait
    // in the cache until the events worker runs.
    ChangesManager.registerListener(this);
    this.threads.execute(new EventsThread(this.eventsCache, this.jobs));
    this.threads.execute(new EventsCleanupThread(this.eventsCache, this.jobs));
    this.threads.execute(new JobsThread(this.jobs, this.eventsCache));
    this.threads.execute(new FailedJobsThread(this.jobs, this.eventsCache));
  }

  /**
   * Stops the manager
   */
  public void stop() {
    // stats
    LOGGER.info("There was {} unprocessed webhook events at shutdown.", eventsCache.getNonQueuedEvents().size());
    // These counts are taken before the workers are stopped, so they reflect the backlog left at
    // the moment of shutdown.
    LOGGER.info("There was {} unprocessed webhook jobs at shutdown.", jobs.getJobsCount());
    LOGGER.info("There was {} unprocessed failed webhook jobs at shutdown.", jobs.getFailJobsCount());

    // stop threads
    EventsThread.stop();
    // The stop methods are static, so each one signals every running instance of that worker
    // class, not only the ones this manager started.
    EventsCleanupThread.stop();
    JobsThread.stop();
    FailedJobsThread.stop();

    // shutdownNow interrupts running tasks and drops queued pings. After this the pool rejects new
    // tasks, so calling start or startSendPing again on this singleton would throw
    // RejectedExecutionException.
    this.threads.shutdownNow();
    try {
      // The boolean result is not checked: closing goes ahead after at most five seconds, whether
      // or not every thread has ended.
      this.threads.awaitTermination(5, TimeUnit.SECONDS);
    } catch (InterruptedException ex) {
      LOGGER.warn("Webhook manager interrupted when waiting for threads to terminate");
    }

    // The cache and queue are closed last, after the workers have been told to stop and given time
    // to end.
    this.eventsCache.close();
    this.jobs.close();
  }

  @Override
  public void print(OutputPrinter out) {
    // Writes one "current-state" object holding the cache's output followed by the queue's output.
    out.startObject("current-state");
    this.eventsCache.print(out);
    this.jobs.print(out);
    out.endObject();
  }

  /**
   * Looks the event up in the cache; returns null when the cache has no event with that id.
   */
  public @Nullable Event getEvent(String id) {
    return this.eventsCache.get(id);
  }

  /**
   * Looks up a pending job; failed jobs are kept apart, so use getFailedJob for those.
   */
  public @Nullable Job getJob(Long id) {
    return this.jobs.get(id);
  }

  public @Nullable Job getFailedJob(Long id) {
    return this.jobs.getFailed(id);
  }

  @Override
  public void createMembership(Database db, @Nullable ChangesBatch batch, MemberForGroup membership) {
    // Every callback follows this pattern. The builder is created first only to compute the event
    // type, and includeEvent is checked before any data is attached. An event type no webhook
    // wants therefore costs no building and no database lookups. The membership's own group
    // becomes the context group.
    EventBuilder builder = new EventBuilder(Event.Object.membership, EventAction.created);
    if (!this.eventsCache.includeEvent(builder.getEventType())) return;
    this.eventsCache.add(builder.membership(membership).contextGroup(membership.getGroup()).build());
  }

  @Override
  public void modifyMembership(Database db, @Nullable ChangesBatch batch, MemberForGroup membership) {
    EventBuilder builder = new EventBuilder(Event.Object.membership, EventAction.modified);
    if (!this.eventsCache.includeEvent(builder.getEventType())) return;
    this.eventsCache.add(builder.membership(membership).contextGroup(membership.getGroup()).build());
  }

  @Override
  public void deleteMembership(Database db, @Nullable ChangesBatch batch, Long membershipid, Group group) {
    // The membership no longer exists, so only its id is attached, with the group passed in as
    // context.
    EventBuilder builder = new EventBuilder(Event.Object.membership, EventAction.deleted);
    if (!this.eventsCache.includeEvent(builder.getEventType())) return;
    this.eventsCache.add(builder.membership(membershipid).contextGroup(group).build());
  }

  @Override
  public void createMember(Database db, @Nullable ChangesBatch batch, Member member) {
    EventBuilder builder = new EventBuilder(Event.Object.member, EventAction.created);
    if (!this.eventsCache.includeEvent(builder.getEventType())) return;
    this.eventsCache.add(builder.member(member).build());
  }

  @Override
  public void modifyMember(Database db, @Nullable ChangesBatch batch, Member member) {
    EventBuilder builder = new EventBuilder(Event.Object.member, EventAction.modified);
    if (!this.eventsCache.includeEvent(builder.getEventType())) return;
    this.eventsCache.add(builder.member(member).build());
  }

  @Override
  public void deleteMember(Database db, @Nullable ChangesBatch batch, Long memberid, String username, String email) {
    // Only the id, username and email are attached, because the member record is gone.
    EventBuilder builder = new EventBuilder(Event.Object.member, EventAction.deleted);
    if (!this.eventsCache.includeEvent(builder.getEventType())) return;
    this.eventsCache.add(builder.member(memberid, username, email).build());
  }

  @Override
  public void deleteGroup(Database db, @Nullable ChangesBatch batch, Long groupid, String name) {
    // A deleted group is described only by its id and name, and no context group is attached.
    EventBuilder builder = new EventBuilder(Event.Object.group, EventAction.deleted);
    if (!this.eventsCache.includeEvent(builder.getEventType())) return;
    this.eventsCache.add(builder.group(groupid, name).build());
  }

  @Override
  public void createGroup(Database db, @Nullable ChangesBatch batch, Group group) {
    EventBuilder builder = new EventBuilder(Event.Object.group, EventAction.created);
    if (!this.eventsCache.includeEvent(builder.getEventType())) return;
    builder.group(group);
    // The parent project name is derived from the group's name. If the lookup fails, the error is
    // logged and the event is still added, just without a context group.
    String parentProject = GroupRule.getParentProjectName(group.getName());
    try {
      builder.contextGroup(DatabaseQuery.getGroupByName(db, parentProject));
    } catch (QueryFailedException ex) {
      LOGGER.error("Failed to load context project {}", parentProject, ex);
    }
    this.eventsCache.add(builder.build());
  }

  @Override
  public void renameGroup(Database db, @Nullable ChangesBatch batch, Group group, String name) {
    EventBuilder builder = new EventBuilder(Event.Object.group, EventAction.modified);
    if (!this.eventsCache.includeEvent(builder.getEventType())) return;
    // The context is built from the group id and the name argument rather than from the Group
    // object itself.
    this.eventsCache.add(builder.group(group).contextGroup(group.getId(), name).build());
  }

  @Override
  public void modifyGroup(Database db, @Nullable ChangesBatch batch, Group group) {
    EventBuilder builder = new EventBuilder(Event.Object.group, EventAction.modified);
    if (!this.eventsCache.includeEvent(builder.getEventType())) return;
    this.eventsCache.add(builder.group(group).contextGroup(group).build());
  }

  @Override
  public void modifyGroupProperties(Database db, @Nullable ChangesBatch batch, Group group) {
    // Group properties are a separate event object from the group. The builder is given the
    // database so it can read the properties.
    EventBuilder builder = new EventBuilder(Event.Object.groupproperties, EventAction.modified);
    if (!this.eventsCache.includeEvent(builder.getEventType())) return;
    this.eventsCache.add(builder.groupProperties(group, db).contextGroup(group).build());
  }

  @Override
  public void archiveGroup(Database db, @Nullable ChangesBatch batch, Group group, String name) {
    // Archiving reuses the group object with the archived action; as in renameGroup, the context
    // comes from the id and the name argument.
    EventBuilder builder = new EventBuilder(Event.Object.group, EventAction.archived);
    if (!this.eventsCache.includeEvent(builder.getEventType())) return;
    this.eventsCache.add(builder.group(group).contextGroup(group.getId(), name).build());
  }

  @Override
  public void createProject(Database db, @Nullable ChangesBatch batch, Group project) {
    EventBuilder builder = new EventBuilder(Event.Object.project, EventAction.created);
    if (!this.eventsCache.includeEvent(builder.getEventType())) return;
    builder.project(project);
    String parentProject = GroupRule.getParentProjectName(project.getName());
    // A project with no parent name gets no lookup, so its event has no context group. A lookup
    // failure is logged and the event is still added.
    if (parentProject != null) {
      try {
        builder.contextGroup(DatabaseQuery.getGroupByName(db, parentProject));
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load context project {}", parentProject, ex);
      }
    }
    this.eventsCache.add(builder.build());
  }

  @Override
  public void modifyProject(Database db, @Nullable ChangesBatch batch, Group project) {
    EventBuilder builder = new EventBuilder(Event.Object.project, EventAction.modified);
    if (!this.eventsCache.includeEvent(builder.getEventType())) return;
    // A modified project is its own context group.
    this.eventsCache.add(builder.project(project).contextGroup(project).build());
  }

  @Override
  public void renameProject(Database db, @Nullable ChangesBatch batch, Group project, String name) {
    EventBuilder builder = new EventBuilder(Event.Object.project, EventAction.modified);
    if (!this.eventsCache.includeEvent(builder.getEventType())) return;
    this.eventsCache.add(builder.project(project).contextGroup(project.getId(), name).build());
  }

  @Override
  public void archiveProject(Database db, @Nullable ChangesBatch batch, Group project, String name) {
    EventBuilder builder = new EventBuilder(Event.Object.project, EventAction.archived);
    if (!this.eventsCache.includeEvent(builder.getEventType())) return;
    this.eventsCache.add(builder.project(project).contextGroup(project.getId(), name).build());
  }

  @Override
  public void deleteProject(Database db, @Nullable ChangesBatch batch, Long projectid, String name) {
    EventBuilder builder = new EventBuilder(Event.Object.project, EventAction.deleted);
    if (!this.eventsCache.includeEvent(builder.getEventType())) return;
    // A deleted project is described only by its id and name, with no context group.
    this.eventsCache.add(builder.project(projectid, name).build());
  }

  @Override
  public void createVersion(Database db, @Nullable ChangesBatch batch, URI uri, XLink version, Collection<Group> groups) {
    // A new version is reported as a modification of its URI, with no context groups attached; the
    // version and groups arguments are not used.
    EventBuilder builder = new EventBuilder(Event.Object.uri, EventAction.modified);
    if (!this.eventsCache.includeEvent(builder.getEventType())) return;
    this.eventsCache.add(builder.uri(uri).build());
  }

  @Override
  public void archiveVersion(Database db, @Nullable ChangesBatch batch, URI uri, XLink version, Collection<Group> groups) {
    // Archiving a version is also reported as a URI modification, exactly like createVersion.
    EventBuilder builder = new EventBuilder(Event.Object.uri, EventAction.modified);
    if (!this.eventsCache.includeEvent(builder.getEventType())) return;
    this.eventsCache.add(builder.uri(uri).build());
  }

  @Override
  public void createWorkflow(Database db, @Nullable ChangesBatch batch, XLink workflow, Collection<Group> groups) {
    // Workflow creation is reported with the updated action; the builder gets the database to load
    // the workflow's details.
    EventBuilder builder = new EventBuilder(Event.Object.workflow, EventAction.updated);
    if (!this.eventsCache.includeEvent(builder.getEventType())) return;
    this.eventsCache.add(builder.workflow(workflow, db).contextGroups(groups).build());
  }

  @Override
  public void deleteWorkflow(Database db, @Nullable ChangesBatch batch, Long rootxlinkid, Collection<Group> groups) {
    // A deleted workflow is also reported as updated, but only its root xlink id is attached.
    EventBuilder builder = new EventBuilder(Event.Object.workflow, EventAction.updated);
    if (!this.eventsCache.includeEvent(builder.getEventType())) return;
    this.eventsCache.add(builder.workflow(rootxlinkid).contextGroups(groups).build());
  }

  /**
   * Not a listener override: the comment callbacks call it for comments that carry a status. The
   * database lets the builder load the task's details.
   */
  public void taskUpdated(Database db, @Nullable ChangesBatch batch, XLink task, Collection<Group> groups) {
    EventBuilder builder = new EventBuilder(Event.Object.task, EventAction.updated);
    if (!this.eventsCache.includeEvent(builder.getEventType())) return;
    this.eventsCache.add(builder.task(task, groups, db).contextGroups(groups).build());
  }

  /**
   * This overload is used when only the root xlink id is known, so no task details are loaded.
   */
  public void taskUpdated(Database db, @Nullable ChangesBatch batch, Long rootxlinkid, Collection<Group> groups) {
    EventBuilder builder = new EventBuilder(Event.Object.task, EventAction.updated);
    if (!this.eventsCache.includeEvent(builder.getEventType())) return;
    this.eventsCache.add(builder.task(rootxlinkid).contextGroups(groups).build());
  }

  @Override
  public void createComment(Database db, @Nullable ChangesBatch batch, XLink comment, Collection<Group> groups) {
    // A comment with a status is also treated as a task. The task event is built and filtered
    // separately and before the comment check. For example, if only task updates pass the filter,
    // the task event is added and the comment event is then dropped.
    if (comment.getStatus() != null) {
      taskUpdated(db, batch, comment, groups);
    }
    EventBuilder builder = new EventBuilder(Event.Object.comment, EventAction.created);
    if (!this.eventsCache.includeEvent(builder.getEventType())) return;
    this.eventsCache.add(builder.comment(comment, db).contextGroups(groups).build());
  }

  @Override
  public void modifyComment(Database db, @Nullable ChangesBatch batch, XLink comment, Collection<Group> groups) {
    if (comment.getStatus() != null) {
      taskUpdated(db, batch, comment, groups);
    }
    EventBuilder builder = new EventBuilder(Event.Object.comment, EventAction.modified);
    if (!this.eventsCache.includeEvent(builder.getEventType())) return;
    this.eventsCache.add(builder.comment(comment, db).contextGroups(groups).build());
  }

  @Override
  public void archiveComment(Database db, @Nullable ChangesBatch batch, XLink comment, Collection<Group> groups) {
    if (comment.getStatus() != null) {
      taskUpdated(db, batch, comment, groups);
    }
    EventBuilder builder = new EventBuilder(Event.Object.comment, EventAction.archived);
    if (!this.eventsCache.includeEvent(builder.getEventType())) return;
    this.eventsCache.add(builder.comment(comment, db).contextGroups(groups).build());
  }

  @Override
  public void unarchiveComment(Database db, @Nullable ChangesBatch batch, XLink comment, Collection<Group> groups) {
    if (comment.getStatus() != null) {
      taskUpdated(db, batch, comment, groups);
    }
    EventBuilder builder = new EventBuilder(Event.Object.comment, EventAction.unarchived);
    if (!this.eventsCache.includeEvent(builder.getEventType())) return;
    this.eventsCache.add(builder.comment(comment, db).contextGroups(groups).build());
  }

  @Override
  public void deleteComment(Database db, @Nullable ChangesBatch batch, Long commentid, Collection<Group> groups) {
    // Unlike the other comment callbacks, no task event is raised, because only the comment id is
    // known.
    EventBuilder builder = new EventBuilder(Event.Object.comment, EventAction.deleted);
    if (!this.eventsCache.includeEvent(builder.getEventType())) return;
    this.eventsCache.add(builder.comment(commentid).contextGroups(groups).build());
  }

  @Override
  public void createURI(Database db, @Nullable ChangesBatch batch, URI uri, Collection<Group> groups) {
    EventBuilder builder = new EventBuilder(Event.Object.uri, EventAction.created);
    // Example of the skip below: with a site prefix of "/ps" and a single group "acme-docs", a new
    // URI at "/ps/acme/docs" is the group's own folder and produces no event. Any other path, or
    // more than one group, is reported.
    if (!this.eventsCache.includeEvent(builder.getEventType())) return;

    // Skip the folder matching the single context group itself
    if (groups != null && groups.size() == 1 &&
        uri.getPath().equals(GlobalSettings.getSitePrefix() + "/" +
        groups.iterator().next().getName().replace('-', '/'))) return;

    this.eventsCache.add(builder.uri(uri).contextGroups(groups).build());
  }

  @Override
  public void modifyURI(Database db, @Nullable ChangesBatch batch, URI uri, Collection<Group> groups) {
    EventBuilder builder = new EventBuilder(Event.Object.uri, EventAction.modified);
    if (!this.eventsCache.includeEvent(builder.getEventType())) return;
    // Modified and archived URIs are always reported with their context groups; the folder skip
    // applies only to creation.
    this.eventsCache.add(builder.uri(uri).contextGroups(groups).build());
  }

  @Override
  public void archiveURI(Database db, @Nullable ChangesBatch batch, URI uri, Collection<Group> groups) {
    EventBuilder builder = new EventBuilder(Event.Object.uri, EventAction.archived);
    if (!this.eventsCache.includeEvent(builder.getEventType())) return;
    this.eventsCache.add(builder.uri(uri).contextGroups(groups).build());
  }

  @Override
  public void deleteDocument(Database db, @Nullable ChangesBatch batch, Long uriid, @Nullable String docid, String path, Collection<Group> groups) {
    // Documents, URLs and folders all produce the same URI deleted event. The db and batch
    // arguments are not used.
    deleteURI(uriid, docid, path, groups);
  }

  @Override
  public void deleteURL(Database db, @Nullable ChangesBatch batch, Long uriid, @Nullable String docid, String path, Collection<Group> groups) {
    deleteURI(uriid, docid, path, groups);
  }

  @Override
  public void deleteFolder(Database db, @Nullable ChangesBatch batch, Long uriid, @Nullable String docid, String path, Collection<Group> groups) {
    deleteURI(uriid, docid, path, groups);
  }

  private void deleteURI(Long uriid, @Nullable String docid, String path, Collection<Group> groups) {
    EventBuilder builder = new EventBuilder(Event.Object.uri, EventAction.deleted);
    if (!this.eventsCache.includeEvent(builder.getEventType())) return;
    // Only the id, the optional docid and the path are attached, since the URI is gone.
    this.eventsCache.add(builder.uri(uriid, docid, path).contextGroups(groups).build());
  }

  @Override
  public void createPublication(Database db, @Nullable ChangesBatch batch, Publication pub, Collection<URI> added) {
    EventBuilder builder = new EventBuilder(Event.Object.publication, EventAction.created);
    if (!this.eventsCache.includeEvent(builder.getEventType())) return;
    try {
      // The publication's default group becomes the context. If that group is not found, no event
      // is added.
      Group group = DatabaseQuery.getGroupById(db, pub.getDefaultGroupId());
      if (group != null) {

        // If no added URI then set the root from publication
        builder.publication(pub, added, null, null, null);
        if (added.isEmpty()) {
          // When nothing was added, a fresh builder is made with the publication's root URI as the
          // single added URI, replacing the empty collection. If the root URI is not found, the
          // event keeps the empty list.
          URI uri = DatabaseQuery.getURIById(db, pub.getRootURIId());
          if (uri != null) {
            builder = new EventBuilder(Event.Object.publication, EventAction.created)
              .publication(pub, Collections.singleton(uri), null, null, null);
          }
        }

        this.eventsCache.add(builder.contextGroup(group).build());
      }
    } catch (QueryFailedException ex) {
      // A failed group or root URI lookup drops the whole event, unlike createGroup, which still
      // adds the event without a context.
      LOGGER.error("Failed to load default group or root URI for publication {}", pub.getId(), ex);
    }
  }

  @Override
  public void modifyPublication(Database db, @Nullable ChangesBatch batch, Publication pub, Collection<URI> added, Collection<URI> modified, Collection<URI> removed, Collection<Long> deletedUriids) {
    EventBuilder builder = new EventBuilder(Event.Object.publication, EventAction.modified);
    if (!this.eventsCache.includeEvent(builder.getEventType())) return;
    try {
      Group group = DatabaseQuery.getGroupById(db, pub.getDefaultGroupId());
      if (group != null) {
        // All four change collections are passed through unchanged; as in createPublication, a
        // missing default group or a failed query means no event.
        this.eventsCache.add(builder.publication(pub, added, modified, removed, deletedUriids).contextGroup(group).build());
      }
    } catch (QueryFailedException ex) {
      LOGGER.error("Failed to load default group for publication {}", pub.getId(), ex);
    }
  }

  @Override
  public void deletePublication(Database db, @Nullable ChangesBatch batch, Publication pub, Collection<URI> removed) {
    EventBuilder builder = new EventBuilder(Event.Object.publication, EventAction.deleted);
    if (!this.eventsCache.includeEvent(builder.getEventType())) return;
    try {
      Group group = DatabaseQuery.getGroupById(db, pub.getDefaultGroupId());
      if (group != null) {
        // Only the removed URIs are attached, and the added, modified and deleted-id slots are
        // left null.
        this.eventsCache.add(builder.publication(pub, null, null, removed, null).contextGroup(group).build());
      }
    } catch (QueryFailedException ex) {
      LOGGER.error("Failed to load default group for publication {}", pub.getId(), ex);
    }
  }

  @Override
  public void createGroupfolder(Database db, @Nullable ChangesBatch batch, GroupURI groupfolder, Collection<Group> groups) {
    EventBuilder builder = new EventBuilder(Event.Object.groupfolder, EventAction.created);
    if (!this.eventsCache.includeEvent(builder.getEventType())) return;
    // The builder gets the database to load the group folder's details.
    this.eventsCache.add(builder.groupfolder(groupfolder, db).contextGroups(groups).build());
  }

  @Override
  public void modifyGroupfolder(Database db, @Nullable ChangesBatch batch, GroupURI groupfolder, Collection<Group> groups) {
    EventBuilder builder = new EventBuilder(Event.Object.groupfolder, EventAction.modified);
    if (!this.eventsCache.includeEvent(builder.getEventType())) return;
    this.eventsCache.add(builder.groupfolder(groupfolder, db).contextGroups(groups).build());
  }

  @Override
  public void deleteGroupfolder(Database db, @Nullable ChangesBatch batch, Long guriid, String path, Collection<Group> groups) {
    EventBuilder builder = new EventBuilder(Event.Object.groupfolder, EventAction.deleted);
    if (!this.eventsCache.includeEvent(builder.getEventType())) return;
    // A deleted group folder is described only by its id and path.
    this.eventsCache.add(builder.groupfolder(guriid, path).contextGroups(groups).build());
  }

  @Override
  public void serverStart() {
    EventBuilder builder = new EventBuilder(Event.Object.server, EventAction.started);
    if (!this.eventsCache.includeEvent(builder.getEventType())) return;
    // A server start carries no object data and no context groups.
    this.eventsCache.add(builder.server().build());
  }

  /**
   * Sends a ping to a webhook through a new {@link JobPoster}
   *
   * @param webhookid The webhook identifier
   */
  public void startSendPing(long webhookid) {
    // Runs the ping on the shared pool so the caller does not wait. The returned poster is
    // discarded, so outcomes are only visible through logs. If the pool has been shut down by
    // stop, execute throws.
    threads.execute(() -> {
      sendPing(webhookid);
    });
  }

  /**
   * Sends a ping to a webhook through a new {@link JobPoster}
   */
  public @Nullable JobPoster sendPing(long webhookid) {
    // Runs on the caller's thread and returns the poster so the outcome can be inspected. It
    // returns null if the database cannot be opened, the transaction cannot begin, the query fails
    // or no webhook has that id.
    Database db = null;
    Transaction tr;
    try {
      db = Database.open();
      tr = new Transaction(db);
      tr.begin();
    } catch (DatabaseException ex) {
      LOGGER.error("Failed to open database", ex);
      // If Database.open succeeded but beginning the transaction failed, the connection is closed
      // here, because the finally block below has not been entered yet.
      if (db != null) db.close();
      return null;
    }

    try {
      Webhook webhook;
      try {
        // A query failure and a missing webhook both abort the transaction and return null. The
        // finally block still closes the database.
        webhook = WebhookQuery.getWebhook(db, webhookid);
      } catch (QueryFailedException ex) {
        LOGGER.error("Failed to load webhook with ID {}", webhookid, ex);
        tr.abort();
        return null;
      }

      if (webhook == null) {
        LOGGER.error("Failed to load webhook with ID {}", webhookid);
        tr.abort();
        return null;
      }

      JobPoster poster = new JobPoster();
      // The ping event is posted directly and never enters the cache, so it reaches the webhook
      // regardless of any event filters.
      poster.post(webhook, Collections.singleton(new EventBuilder(Event.Object.webhook, EventAction.ping).webhook(webhook).build()));
      try {
        // The commit comes after posting. A commit failure is only logged, and the poster is still
        // returned because the request has already been sent.
        tr.commit();
      } catch (CommitTransactionException ex) {
        LOGGER.error("Failed to commit transaction", ex);
      }
      return poster;
    } finally {
      // Runs on every path after the database was opened successfully, including early returns.
      if (db != null) db.close();
    }
  }

}
