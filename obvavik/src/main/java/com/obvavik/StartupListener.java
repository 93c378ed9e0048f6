package com.obvavik;

import java.io.File;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.obvavik.base.changes.ChangesManager;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.QueryFailedException;
import com.obvavik.webhook.manager.WebhookManager;

/**
 * Starts the program: points the settings at the config folder, opens the database and starts the
 * webhook manager (a changes listener with its threads), then tells the listeners that the server
 * started.
 */
public final class StartupListener implements ServletContextListener {

  private static final Logger LOGGER = LoggerFactory.getLogger(StartupListener.class);

  /** Whether the webhook manager was started, so that it is stopped on shutdown */
  private boolean webhooks = false;

  @Override
  public void contextInitialized(ServletContextEvent event) {
    // Runs before the database is opened, so everything started below sees the config folder.
    GlobalSettings.setConfigFolder(new File(event.getServletContext().getRealPath("/WEB-INF/config")));
    try {
      Database.init();
      try (Database db = Database.open()) {
        WebhookManager.getInstance().start(db);
        // Set only after start returns, so shutdown never stops a manager that failed to start.
        this.webhooks = true;
        // Skipped when the webhook manager fails to start. Either failure is only logged, and the
        // context still starts.
        ChangesManager.getInstance().serverStart();
      } catch (QueryFailedException ex) {
        LOGGER.error("Unable to start the webhook manager: {}", ex.getMessage(), ex);
      }
    } catch (OpenDatabaseException ex) {
      LOGGER.error("Unable to open the database: {}", ex.getMessage(), ex);
    }
  }

  @Override
  public void contextDestroyed(ServletContextEvent event) {
    // The manager is stopped before the database is shut down.
    if (this.webhooks) WebhookManager.getInstance().stop();
    Database.shutdown();
  }

}
