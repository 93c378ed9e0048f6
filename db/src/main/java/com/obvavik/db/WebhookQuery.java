package com.obvavik.db;

import com.obvavik.db.model.Webhook;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.jdo.JDOException;
import javax.jdo.Query;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Static JDO lookups for webhooks; each method closes its query in finally and wraps JDO failures
 * as QueryFailedException.
 */
public final class WebhookQuery {

  private WebhookQuery() {}


  /**
   * Returns the webhook for a specific name.
   *
   * @param db The database.
   * @param name The name.
   * @return The webhook.
   * @throws QueryFailedException Thrown if the query failed for any reason.
   */
  public static @Nullable Webhook getWebhookByName(final Database db, final String name) throws QueryFailedException {
    Query<Webhook> q = null;
    try {
      q = db.getPersistenceManager().newQuery(Webhook.class, "this.name == thename");
      q.declareParameters("String thename");
      // Unique mode makes execute return a single object or null instead of a collection; it fails
      // if more than one row matches.
      q.setUnique(true);
      return (Webhook) q.execute(name);

    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        // Closing all results here is safe because results are returned as a single object or
        // copied into a new list first.
        q.closeAll(); q = null;
      }
    }
  }


  /**
   * Returns the webhook for an ID or <code>null</code> if there isn't one.
   *
   * @param db The database.
   * @param id The ID of the webhook.
   * @return The webhook.
   * @throws QueryFailedException Thrown if the query failed for any reason.
   */
  public static @Nullable Webhook getWebhook(final Database db, final Long id) throws QueryFailedException {
    Query<Webhook> q = null;
    try {
      q = db.getPersistenceManager().newQuery(Webhook.class, "this.id == theid");
      q.declareParameters("Long theid");
      q.setUnique(true);
      return (Webhook) q.execute(id);

    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll(); q = null;
      }
    }
  }


  /**
   * Returns the {@code list} of {@link Webhook}s for a specific client.
   *
   * @param db The database.
   * @param clientid The client / user ID.
   * @return The list of webhooks.
   *
   * @throws QueryFailedException Thrown if the query failed for any reason.
   */
  @SuppressWarnings("unchecked")
  public static List<Webhook> listWebhooksByClientID(final Database db, final Long clientid) throws QueryFailedException {
    Query<Webhook> q = null;
    try {
      q = db.getPersistenceManager().newQuery(Webhook.class, "this.client.id == clientid");
      q.declareParameters("Long clientid");
      // The result is copied into an ArrayList before the finally block closes the query, so the
      // list stays usable afterwards.
      return new ArrayList<Webhook>((Collection<Webhook>) q.execute(clientid));

    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll(); q = null;
      }
    }
  }


  /**
   * Returns the number of webhooks available.
   *
   * @param db The database.
   * @return The count of {@link Webhook}s.
   * @throws QueryFailedException Thrown if the query failed for any reason.
   */
  public static int countAllWebhooks(Database db) throws QueryFailedException {
    Query<Webhook> q = null;
    try {
      q = db.getPersistenceManager().newQuery(Webhook.class);
      q.setResult("count(this)");
      // count(this) comes back as a Long; intValue truncates counts above Integer.MAX_VALUE.
      return ((Long)q.execute()).intValue();
    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll(); q = null;
      }
    }
  }


  /**
   * Returns the {@code list} of all {@link Webhook}s.
   *
   * @param db The database.
   * @return The list of webhooks.
   *
   * @throws QueryFailedException Thrown if the query failed for any reason.
   */
  @SuppressWarnings("unchecked")
  public static List<Webhook> listAllWebhooks(Database db) throws QueryFailedException {
    Query<Webhook> q = null;
    try {
      q = db.getPersistenceManager().newQuery(Webhook.class);
      q.setOrdering("this.id ascending");
      return new ArrayList<Webhook>((Collection<Webhook>) q.execute());

    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll(); q = null;
      }
    }
  }


  /**
   * Returns the {@code list} of all {@link Webhook}s with specific statuses.
   *
   * @param db The database.
   * @param statuses The webhook statuses.
   * @return The list of webhooks.
   *
   * @throws QueryFailedException Thrown if the query failed for any reason.
   *
   * @see Webhook#getStatus()
   */
  @SuppressWarnings("unchecked")
  public static List<Webhook> listWebhooksByStatus(Database db, @Nullable Collection<String> statuses) throws QueryFailedException {
    // A null or empty status filter means no filtering, returning all webhooks in ID order.
    if (statuses == null || statuses.isEmpty()) {
      return listAllWebhooks(db);
    }
    Query<Webhook> q = null;
    try {
      // The collection is bound as a parameter, so any number of statuses uses the same query
      // text.
      q = db.getPersistenceManager().newQuery(Webhook.class, "statuses.contains(this.status)");
      q.declareParameters("java.util.Collection statuses");
      q.setOrdering("this.id ascending");
      return new ArrayList<Webhook>((Collection<Webhook>) q.execute(statuses));

    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        q.closeAll(); q = null;
      }
    }
  }

}
