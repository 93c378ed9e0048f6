package com.obvavik.db;

import com.obvavik.common.properties.DatabaseSettings;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.DatabaseMetadata;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupForGroup;
import com.obvavik.db.model.GroupForXLink;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.GroupURIForGroup;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.HostAlias;
import com.obvavik.db.model.Locator;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.MemberForGroup;
import com.obvavik.db.model.MemberGroupDetails;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.Webhook;
import com.obvavik.db.model.XLink;
import com.obvavik.db.model.XLinkForAttachedXLink;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.PersistentToken;

import java.util.Properties;

import javax.jdo.JDOException;
import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.datastore.JDOConnection;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A connection to the database: one JDO persistence manager, for one request or thread.
 *
 * <p>The persistence manager factory is created by {@link #init()} when ObvaVik starts; until then
 * {@link #open()} refuses with "Initializing ObvaVik".
 */
public final class Database implements AutoCloseable {

  private static final Logger LOGGER = LoggerFactory.getLogger(Database.class);

  /** The message of the exception thrown by {@link #open()} before {@link #init()} has succeeded. */
  public static final String INITIALIZING = "Initializing ObvaVik";

  /** The persistent classes: their tables are created by {@link #init()}. */
  private static final Class<?>[] PERSISTENT_CLASSES = {
      Authenticator.class, Client.class, DatabaseMetadata.class, Group.class, GroupForGroup.class, GroupForXLink.class,
      GroupURI.class, GroupURIForGroup.class, Host.class, HostAlias.class, Locator.class,
      LocatorForXLink.class, Member.class, MemberForGroup.class, MemberGroupDetails.class,
      PersistentToken.class, URI.class, Webhook.class, XLink.class, XLinkForAttachedXLink.class
  };

  private static volatile @Nullable PersistenceManagerFactory factory = null;

  private final PersistenceManager pm;

  private Database(PersistenceManager pm) {
    this.pm = pm;
  }

  /**
   * The properties of the persistence manager factory: the connection from the database settings
   * and the mapping options. All JDO / DataNucleus options belong here.
   *
   * @param url The JDBC URL.
   * @return the properties
   */
  private static Properties factoryProperties(String url) {
    Properties p = new Properties();
    p.setProperty("javax.jdo.PersistenceManagerFactoryClass", "org.datanucleus.api.jdo.JDOPersistenceManagerFactory");
    p.setProperty("javax.jdo.option.ConnectionDriverName", "org.postgresql.Driver");
    p.setProperty("javax.jdo.option.ConnectionURL", url);
    String user = DatabaseSettings.get("DBUser");
    if (user != null) p.setProperty("javax.jdo.option.ConnectionUserName", user);
    String password = DatabaseSettings.get("DBPassword");
    if (password != null) p.setProperty("javax.jdo.option.ConnectionPassword", password);
    // The schema is created from the mapping of the model classes on first use.
    p.setProperty("datanucleus.schema.autoCreateAll", "true");
    // Table and column names are unquoted and folded to lower case, as the native SQL expects.
    p.setProperty("datanucleus.identifier.case", "LowerCase");
    // The native SQL includes updates, not only selects.
    p.setProperty("datanucleus.query.sql.allowAll", "true");
    return p;
  }

  /**
   * Creates the persistence manager factory from the database settings and checks that the
   * database can be reached. Called once when ObvaVik starts.
   *
   * @throws OpenDatabaseException If the settings are missing or the database cannot be reached.
   */
  public static synchronized void init() throws OpenDatabaseException {
    if (factory != null) return;
    String url = DatabaseSettings.get("DBURL");
    if (url == null || url.isBlank())
      throw new OpenDatabaseException("The database URL (DBURL) is not set");
    PersistenceManagerFactory pmf = null;
    try {
      pmf = JDOHelper.getPersistenceManagerFactory(factoryProperties(url.trim()));
      // Check the connection now rather than on the first request.
      PersistenceManager pm = pmf.getPersistenceManager();
      try {
        JDOConnection connection = pm.getDataStoreConnection();
        connection.close();
        // Create the tables of every persistent class (and their join tables) now, as the native
        // SQL may name them before JDO uses the class.
        for (Class<?> c : PERSISTENT_CLASSES) pm.getExtent(c);
      } finally {
        pm.close();
      }
      factory = pmf;
      LOGGER.info("Database opened: {}", url);
    } catch (JDOException ex) {
      if (pmf != null) pmf.close();
      LOGGER.error("Unable to open database {}", url, ex);
      throw new OpenDatabaseException(ex.getMessage(), ex);
    }
  }

  /**
   * Closes the persistence manager factory; {@link #open()} refuses again until the next {@link #init()}.
   */
  public static synchronized void shutdown() {
    PersistenceManagerFactory pmf = factory;
    factory = null;
    if (pmf != null && !pmf.isClosed()) {
      pmf.close();
      LOGGER.info("Database closed");
    }
  }

  /**
   * Opens a new connection to the database; close it when done.
   *
   * @return a new database connection
   * @throws OpenDatabaseException "Initializing ObvaVik" before {@link #init()} has succeeded, or
   *         when no persistence manager can be obtained.
   */
  public static Database open() throws OpenDatabaseException {
    PersistenceManagerFactory pmf = factory;
    if (pmf == null) throw new OpenDatabaseException(INITIALIZING);
    try {
      return new Database(pmf.getPersistenceManager());
    } catch (JDOException ex) {
      throw new OpenDatabaseException(ex.getMessage(), ex);
    }
  }

  /**
   * @return the persistence manager of this connection.
   */
  public PersistenceManager getPersistenceManager() {
    return this.pm;
  }

  /**
   * Closes the connection, rolling back any transaction still active. Closing twice does nothing.
   */
  @Override
  public void close() {
    if (this.pm.isClosed()) return;
    try {
      if (this.pm.currentTransaction().isActive()) {
        this.pm.currentTransaction().rollback();
      }
      this.pm.close();
    } catch (JDOException ex) {
      LOGGER.error("Unable to close database connection", ex);
    }
  }

}
