package com.obvavik.db.oauth;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.jdo.JDOException;
import javax.jdo.Query;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Static JDO lookups for OAuth clients and persistent tokens; each method closes its query in
 * finally and wraps JDO failures as QueryFailedException.
 */
public final class OAuthQuery {

  /**
   * Holds only static lookups and is never instantiated.
   */
  private OAuthQuery() {}


  /**
   * Returns the client for an ID, given as the database ID or as the client identifier.
   *
   * @param db The database.
   * @param clientId The database ID of the client or its identifier.
   * @return The client or <code>null</code> if there isn't one.
   * @throws QueryFailedException Thrown if the query failed for any reason.
   */
  public static @Nullable Client getClient(final Database db, final String clientId) throws QueryFailedException {
    Client client = null;
    try {
      // A numeric string is tried as the database ID first. Long.valueOf throws
      // NumberFormatException for null or non-numeric text, which falls through to the identifier
      // lookup.
      client = getUnique(db, Client.class, "this.id == theid", "Long theid", Long.valueOf(clientId));
    } catch (NumberFormatException ex) {
      // not a database ID
    }
    // A numeric identifier that matches no database ID is still found by identifier. A null ID
    // ends as null, since getClientByIdentifier returns null for it.
    return client != null ? client : getClientByIdentifier(db, clientId);
  }


  /**
   * Returns the client for a specific name.
   *
   * @param db The database.
   * @param name The name.
   * @return The client or <code>null</code> if there isn't one.
   * @throws QueryFailedException Thrown if the query failed for any reason.
   */
  public static @Nullable Client getClientByName(final Database db, final String name) throws QueryFailedException {
    return getUnique(db, Client.class, "this.name == thename", "String thename", name);
  }


  /**
   * Returns the client for a client identifier, ignoring case.
   *
   * @param db The database.
   * @param identifier The client identifier.
   * @return The client or <code>null</code> if there isn't one.
   * @throws QueryFailedException Thrown if the query failed for any reason.
   */
  public static @Nullable Client getClientByIdentifier(final Database db, final @Nullable String identifier) throws QueryFailedException {
    // A null identifier matches no client and skips the query.
    if (identifier == null) return null;
    // Both sides are lower-cased, the parameter with Locale.ROOT so the result does not depend on
    // the default locale: "MyApp" matches a stored "myapp" or "MYAPP".
    return getUnique(db, Client.class, "this.identifier.toLowerCase() == theidentifier", "String theidentifier",
        identifier.toLowerCase(Locale.ROOT));
  }


  /**
   * Returns the {@code list} of clients of a member.
   *
   * @param db The database.
   * @param memberid The member ID.
   * @return The list of clients.
   * @throws QueryFailedException Thrown if the query failed for any reason.
   */
  public static List<Client> listClientsByMemberID(final Database db, final Long memberid) throws QueryFailedException {
    // Page 0 means unpaged: every client of the member is returned, in ID order.
    return list(db, Client.class, "this.member.id == theid", memberid, 0, 0);
  }


  /**
   * Returns the number of clients.
   *
   * @param db The database.
   * @return The count of {@link Client}s.
   * @throws QueryFailedException Thrown if the query failed for any reason.
   */
  public static int getClientCount(final Database db) throws QueryFailedException {
    Query<Client> q = null;
    try {
      q = db.getPersistenceManager().newQuery(Client.class);
      // JDOQL count returns a Long. intValue keeps only the low 32 bits of counts above
      // Integer.MAX_VALUE.
      q.setResult("count(this)");
      return ((Long)q.execute()).intValue();
    } catch (JDOException ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    } finally {
      if (q != null) {
        // closeAll releases the query's results and resources, also when execute threw.
        q.closeAll(); q = null;
      }
    }
  }

  /**
   * Returns the persistent token for a token value.
   *
   * @param db The database.
   * @param token The token value.
   * @return The token or <code>null</code> if there isn't one.
   * @throws QueryFailedException Thrown if the query failed for any reason.
   */
  public static @Nullable PersistentToken getPersistentToken(final Database db, final String token) throws QueryFailedException {
    return getUnique(db, PersistentToken.class, "this.token == thetoken", "String thetoken", token);
  }


  /**
   * Returns the persistent token for a token value if it was issued to the specified client.
   *
   * @param db The database.
   * @param token The token value.
   * @param clientIdentifier The identifier of the client.
   * @return The token or <code>null</code> if there isn't one for that client.
   * @throws QueryFailedException Thrown if the query failed for any reason.
   */
  public static @Nullable PersistentToken getPersistentToken(final Database db, final @Nullable String token,
      final String clientIdentifier) throws QueryFailedException {
    // A null token returns null before any query is made.
    if (token == null) return null;
    // The client identifier is compared exactly here, whereas getClientByIdentifier ignores case.
    return getUnique(db, PersistentToken.class, "this.token == thetoken && this.client.identifier == theclient",
        "String thetoken, String theclient", token, clientIdentifier);
  }


  /**
   * Returns the {@code list} of persistent tokens of a member.
   *
   * @param db The database.
   * @param memberid The member ID.
   * @return The list of tokens.
   * @throws QueryFailedException Thrown if the query failed for any reason.
   */
  public static List<PersistentToken> listPersistentTokensByMemberID(final Database db, final Long memberid) throws QueryFailedException {
    return list(db, PersistentToken.class, "this.member.id == theid", memberid, 0, 0);
  }


  /**
   * Returns the {@code list} of persistent tokens of a client.
   *
   * @param db The database.
   * @param clientid The client ID.
   * @return The list of tokens.
   * @throws QueryFailedException Thrown if the query failed for any reason.
   */
  public static List<PersistentToken> listPersistentTokensByClientID(final Database db, final Long clientid) throws QueryFailedException {
    return list(db, PersistentToken.class, "this.client.id == theid", clientid, 0, 0);
  }


  /**
   * Returns a page of the refresh tokens (every persistent token is a refresh token).
   *
   * @param db The database.
   * @param page The page number, from 1.
   * @param pageSize The page size.
   * @return The tokens on that page.
   * @throws QueryFailedException Thrown if the query failed for any reason.
   */
  public static Collection<PersistentToken> listRefreshTokens(final Database db, final int page, final int pageSize) throws QueryFailedException {
    // Pages below 1 become 1, so refresh tokens are always paged, unlike the other lists of this
    // class.
    return list(db, PersistentToken.class, null, null, Math.max(page, 1), pageSize);
  }


  /**
   * Lists the objects matching the filter on the ID given (all of them if the filter is null), in
   * ID order; paged only if the page is 1 or more.
   */
  @SuppressWarnings("unchecked")
  private static <T> List<T> list(Database db, Class<T> type, @Nullable String filter, @Nullable Long id,
      int page, int pageSize) throws QueryFailedException {
    Query<T> q = null;
    try {
      q = db.getPersistenceManager().newQuery(type);
      if (filter != null) {
        q.setFilter(filter);
        // Every filter passed here must use a single Long parameter named theid.
        q.declareParameters("Long theid");
      }
      // A fixed ordering keeps pages stable from one call to the next.
      q.setOrdering("this.id ascending");
      if (page > 0) DatabaseQuery.setPaging(q, page, pageSize);
      // The results are copied before finally runs closeAll, which makes the query's own result
      // collection unusable.
      return new ArrayList<T>((Collection<T>) (filter != null ? q.execute(id) : q.execute()));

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
   * Returns the only object matching the filter on the values given, or <code>null</code>.
   */
  @SuppressWarnings("unchecked")
  private static <T> @Nullable T getUnique(Database db, Class<T> type, String filter, String declaration, Object... values)
      throws QueryFailedException {
    Query<T> q = null;
    try {
      q = db.getPersistenceManager().newQuery(type, filter);
      q.declareParameters(declaration);
      // With unique set, JDO returns the single object or null. It throws a JDOException if more
      // than one row matches, which becomes a QueryFailedException below.
      q.setUnique(true);
      // The values bind to the declared parameters in declaration order.
      return (T) q.executeWithArray(values);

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
