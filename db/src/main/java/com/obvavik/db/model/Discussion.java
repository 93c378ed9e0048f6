package com.obvavik.db.model;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A discussion thread as seen from some groups: the ID of its root XLink, its last reply and the
 * names of the groups it is viewed in.
 */
public final class Discussion {

  private static final Logger LOGGER = LoggerFactory.getLogger(Discussion.class);

  private final Long threadId;

  /**
   * Loaded lazily by getRoot when not passed in; stays null if that load fails or finds nothing.
   */
  private @Nullable XLink root;

  private @Nullable Long threadEndXLinkId;

  private @Nullable Date threadEndDate;

  private final Collection<String> groupNames;

  /**
   * False by default, so a discussion counts as a comment until setAttached marks it as attached
   * content.
   */
  private boolean attached = false;

  private @Nullable XLink lastComment;

  /**
   * @param threadId   the ID of the root XLink
   * @param groupNames the names of the groups
   */
  public Discussion(Long threadId, @Nullable Collection<String> groupNames) {
    this(threadId, null, null, null, groupNames);
  }

  /**
   * @param root       the root XLink
   * @param groupNames the names of the groups
   */
  public Discussion(XLink root, @Nullable Collection<String> groupNames) {
    // The root's ID becomes the thread ID, so the root must already have been persisted and given
    // an ID.
    this(root.getId(), root, null, null, groupNames);
  }

  /**
   * @param threadId         the ID of the root XLink
   * @param root             the root XLink, if loaded
   * @param threadEndXLinkId the ID of the last reply
   * @param threadEndDate    the date of the last reply
   * @param groupNames       the names of the groups
   */
  public Discussion(Long threadId, @Nullable XLink root, @Nullable Long threadEndXLinkId,
      @Nullable Date threadEndDate, @Nullable Collection<String> groupNames) {
    this.threadId = threadId;
    this.root = root;
    this.threadEndXLinkId = threadEndXLinkId;
    this.threadEndDate = threadEndDate;
    // A null collection becomes an empty one, so getGroupNames never returns null and
    // loadLastComment then skips the query.
    this.groupNames = groupNames != null ? groupNames : Collections.emptyList();
  }

  public Long getThreadId() {
    return this.threadId;
  }

  /**
   * @param db the database
   * @return the root XLink, loaded if needed
   */
  public @Nullable XLink getRoot(Database db) {
    // Only tried while root is null, so after a failed or empty load every later call queries
    // again.
    if (this.root == null) {
      try {
        this.root = DatabaseQuery.getXLinkById(db, this.threadId);
      } catch (QueryFailedException ex) {
        // The error is logged, not thrown; the caller gets null, the same as for a missing XLink.
        LOGGER.error("Unable to load discussion {}", this.threadId, ex);
      }
    }
    return this.root;
  }

  public @Nullable Long getThreadEndXLinkId() {
    return this.threadEndXLinkId;
  }

  public @Nullable Date getThreadEndDate() {
    return this.threadEndDate;
  }

  public Collection<String> getGroupNames() {
    return this.groupNames;
  }

  /**
   * @return whether the discussion is content attached to the URI, not a comment
   */
  public boolean isAttached() {
    return this.attached;
  }

  public void setAttached(boolean attached) {
    this.attached = attached;
  }

  /**
   * @return the last reply, once loaded
   */
  public @Nullable XLink getLastComment() {
    return this.lastComment;
  }

  /**
   * Loads the last reply visible in the groups of this discussion.
   *
   * @param db       the database
   * @param archived whether archived replies count
   */
  public void loadLastComment(Database db, boolean archived) {
    // With no groups no reply can be visible, so no query runs and any earlier last comment is
    // kept.
    if (this.groupNames.isEmpty()) return;
    try {
      this.lastComment = DatabaseQuery.getLastReplyByGroupsArchivedAccepted(db, this.threadId, this.groupNames, archived, false);
    } catch (QueryFailedException ex) {
      // A failed load leaves the previous last comment in place.
      LOGGER.error("Unable to load last comment of discussion {}", this.threadId, ex);
    }
  }

}
