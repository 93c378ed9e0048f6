/*
 * Runs as a background process that adds or removes one fixed set of labels on a chosen set of
 * XLinks. initThread resolves the group, validates the "labels" parameter, splits it on commas,
 * creates the LabelUpdater thread and starts its changes batch. addObject then queues each XLink
 * id on that updater, so initThread must run first. The thread opens its own database connection
 * and reloads each XLink by id. It changes the labels, stamps the modified date and author, and
 * marks comments as modified in every group the XLink belongs to. It then commits and records the
 * change in the batch, while writeThreadElements reports how far it has got.
 */
package com.obvavik.action;

import com.obvavik.base.changes.ChangesBatch;
import com.obvavik.base.changes.ChangesManager;
import com.obvavik.base.permission.EditXLinkCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.rule.XLinkRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.state.GroupStateManager;
import com.obvavik.base.thread.ProcessStage;
import com.obvavik.base.thread.ProcessThread;
import com.obvavik.comment.Comments;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Labels;
import com.obvavik.publish.Publisher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Update labels on comments
 *
 */
public final class XLinkUpdateLabel implements Action<XLink> {

  /**
   * Set by initThread and null until then.
   */
  private @Nullable Group group = null;

  /**
   * Created in initThread; addObject dereferences it without a check, so calling addObject before
   * initThread throws a NullPointerException.
   */
  private @Nullable LabelUpdater updater = null;

  /**
   * True to add labels and false to remove them; it is handed unchanged to the updater.
   */
  private final boolean addLabels;

  XLinkUpdateLabel(boolean add) {
    this.addLabels = add;
  }

  @Override
  public PermissionCheck permissionCheck(XLink xl) {
    // Edit permission is judged against the URI the XLink belongs to, as found by URIRule.
    return new EditXLinkCheck(URIRule.getURIByXLink(xl), xl);
  }

  @Override
  public ProcessThread initThread(ActionProcessor<XLink> parent, Database db, Transaction tr) throws ActionException {
    // The raw group value goes to GroupRule.getGroup. A failed query and an unknown group both end
    // in an ActionException, so no updater or batch is created.
    String groupNameOrID = parent.getGroupName();
    try {
      this.group = GroupRule.getGroup(db, groupNameOrID);
    } catch (QueryFailedException e) {
      throw new ActionException("Failed to load group " + groupNameOrID + ": " + e.getMessage());
    }
    if (this.group == null) throw new ActionException("Invalid group " + groupNameOrID);

    String labelsList = parent.getParameter("labels");
    // Comments.checkLabels validates the whole comma-separated string before it is split, with
    // null as its first argument.
    if (labelsList == null) {
      throw new ActionException("labels parameter missing", true);
    } else if (!Comments.checkLabels(null, labelsList)) {
      throw new ActionException("labels parameter invalid", true);
    }

    // For example "urgent,review" becomes two labels, and the count later picks between "1 label"
    // and "2 labels" in status messages.
    String[] labels = Strings.split(labelsList, ',');

    this.updater = new LabelUpdater(parent.getMemberUsername(), group, labels, this.addLabels);
    // The batch opens here and is closed only by the updater thread, when it finishes, fails or is
    // cancelled.
    ChangesManager.getInstance().startBatch(db, this.updater.batch);
    return this.updater;
  }

  @Override
  public void addObject(XLink xlink, Database db) {
    // Only the id is kept; the updater reloads the XLink through its own connection when it runs.
    this.updater.addXLink(xlink);
  }

  @Override
  public @Nullable Publisher initPublisher(ActionProcessor<XLink> parent, Database db, Transaction tr) {
    // there's no direct output from this action
    return null;
  }

  @Override
  public boolean isProcess() {
    // True because the work runs as the ProcessThread returned by initThread rather than inline.
    return true;
  }

  /**
   * Thread to update XLink labels.
   */
  /*package*/
  static class LabelUpdater extends ProcessThread {

    private final boolean add;

    private final String[] labels;

    private final ChangesBatch batch;

    private final String username;

    /**
     * Filled by addXLink before the thread runs; its size is the total shown in progress output
     * and in every status message.
     */
    private final List<Long> xlinkids = new ArrayList<>();

    /**
     * Counts XLinks loaded so far and is read by writeThreadElements while the loop runs.
     */
    private int currentProgress = 0;

    /*package*/
    LabelUpdater(String username, Group group, String[] labels, boolean add) {
      // The add flag picks the thread description, and the batch below is named after the
      // resulting thread name.
      super(username, add ? "Adding labels to comments/tasks" :
              "Removing labels from comments/tasks", group);
      this.add = add;
      this.labels = labels;
      this.username = username;
      this.batch = new ChangesBatch(getName());
    }

    private void addXLink(XLink xl) {
      this.xlinkids.add(xl.getId());
    }

    @Override
    public void process() {
      // For example one label gives "1 label" and three give "3 labels".
      String labelsString = labels.length == 1 ? "1 label" : labels.length + " labels";

      Database db;
      Transaction tr;

      try {
        // The thread uses its own connection because it runs after the request that queued the
        // ids.
        db = Database.open();
        // begin the transaction. we will commit after each xlink
        tr = new Transaction(db);
      } catch (OpenDatabaseException ex) {
        updateStatus(ProcessStage.Status.FAILED, "Failed to open database");
        return;
      }

      Member author;
      try {
        // The loaded member is recorded as modifiedBy on every XLink updated.
        author = DatabaseQuery.getMemberByUsername(db, this.username);
      } catch (QueryFailedException ex) {
        updateStatus(ProcessStage.Status.FAILED, "Failed to load author");
        // This early exit still closes the batch and the connection before returning.
        ChangesManager.getInstance().completeBatch(db, this.batch);
        db.close();
        return;
      }

      updateStatus(ProcessStage.Status.INPROGRESS, (this.add ? "Adding " + labelsString + " to " : "Removing " + labelsString + " from ")
              + this.xlinkids.size() + " comments/tasks");

      for (Long xlid : this.xlinkids) {
        try {
          XLink xl = DatabaseQuery.getXLinkById(db, xlid);

          // Incremented only after the XLink loads, so a failed lookup does not advance progress.
          this.currentProgress++;

          if (add) {
            Labels.addLabels(xl, labels);
          } else {
            Labels.removeLabels(xl, labels);
          }

          // update date and by
          Date modified = new Date();
          // The same timestamp is used for the XLink and for each group's comment state, so both
          // report one modification time.
          xl.setModifiedDate(modified);
          xl.setModifiedBy(author);

          // must do this after changing the xlink
          Collection<Group> groups = XLinkRule.getGroups(xl);
          for (Group grp : groups) {
            GroupStateManager.singleton().setCommentsModified(grp, modified);
          }

          // we will flush and start a new transaction immediately afterwards
          updateStatus(ProcessStage.Status.INPROGRESS, (this.add ? "Added " + labelsString + " to " : "Removed " + labelsString + " from ")
                  + " comment/task " + xlid);

          // Cancellation is checked after each XLink's changes are made. A cancel aborts only the
          // current, uncommitted XLink; earlier XLinks stay committed and already recorded in the
          // batch.
          if (!wasCancelled()) {
            tr.commitAndStart();
            // commit the transaction; start a new one. the xlinks have been updated,
            // so we can send out the changes here
            ChangesManager.getInstance().modifyComment(db, this.batch, xl, groups);
          } else {
            // cancelled - abort the transaction
            ChangesManager.getInstance().completeBatch(db, this.batch);
            tr.abort();
            db.close();
            return;
          }

        } catch (DatabaseException ex) {
          // A failure on one XLink is reported, its changes are rolled back and the loop goes on;
          // the final message still says all succeeded.
          tr.abort();
          updateStatus(ProcessStage.Status.ERROR, "Failed to update XLink " + xlid + ": "
                  + ex.getMessage());
        }
      }

      // Forces progress to the full total. For example, with 5 ids queued and one failed load the
      // count stops at 4 and is then set to 5.
      this.currentProgress = this.xlinkids.size();
      ChangesManager.getInstance().completeBatch(db, this.batch);
      db.close();

      complete("Successfully " + (this.add ? "added " + labelsString + " to " : "removed " + labelsString + " from ")
              + this.xlinkids.size() + " comments/tasks");
    }

    @Override
    public void writeThreadElements(OutputPrinter out) {
      // For example, with 10 ids queued and 4 processed, this writes a "progress" object with
      // total 10 and current 4.
      out.startObject("progress");
      out.field("total", xlinkids.size());
      out.field("current", this.currentProgress);
      out.endObject();
    }

  }

}
