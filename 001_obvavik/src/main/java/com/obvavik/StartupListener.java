package com.obvavik;

import java.io.File;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.OpenDatabaseException;

/**
 * Starts the program: points the settings at the config folder and opens the database.
 */
public final class StartupListener implements ServletContextListener {

  private static final Logger LOGGER = LoggerFactory.getLogger(StartupListener.class);

  @Override
  public void contextInitialized(ServletContextEvent event) {
    GlobalSettings.setConfigFolder(new File(event.getServletContext().getRealPath("/WEB-INF/config")));
    try {
      Database.init();
      LOGGER.info("Database opened");
    } catch (OpenDatabaseException ex) {
      LOGGER.error("Unable to open the database: {}", ex.getMessage(), ex);
    }
  }

  @Override
  public void contextDestroyed(ServletContextEvent event) {
    Database.shutdown();
  }

}
