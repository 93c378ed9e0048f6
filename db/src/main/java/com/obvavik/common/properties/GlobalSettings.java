package com.obvavik.common.properties;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Access to the global settings in <code>global.properties</code> in the configuration folder.
 *
 * <p>The settings are read from static initialisers, so every method answers the default
 * (or <code>null</code>) until {@link #setConfigFolder(File)} has been called.
 */
public final class GlobalSettings {

  private static final Logger LOGGER = LoggerFactory.getLogger(GlobalSettings.class);

  /** The name of the global settings file in the configuration folder. */
  public static final String FILENAME = "global.properties";

  private static volatile @Nullable File configFolder = null;

  /**
   * setConfigFolder replaces this object whole, never changes it in place; volatile lets readers
   * on other threads see the new one.
   */
  private static volatile Properties properties = new Properties();

  private GlobalSettings() {}

  /**
   * Points the settings at the configuration folder and loads <code>global.properties</code> from it.
   * The other settings files are read from the same folder.
   *
   * @param folder The configuration folder (<code>/WEB-INF/config</code>).
   */
  public static synchronized void setConfigFolder(File folder) {
    // The folder is set before loading and Settings is reset after, so every settings file read
    // after the reset comes from the new folder.
    configFolder = folder;
    properties = load(new File(folder, FILENAME));
    Settings.reset();
  }

  /**
   * @return the configuration folder or <code>null</code> if it has not been set yet.
   */
  public static @Nullable File getConfigFolder() {
    return configFolder;
  }

  /**
   * @param key The name of the setting.
   * @return its value or <code>null</code> if it is not set.
   */
  public static @Nullable String get(String key) {
    return properties.getProperty(key);
  }

  /**
   * @param key The name of the setting.
   * @param def The value to return if the setting is not set.
   * @return its value or the default.
   */
  public static String getString(String key, String def) {
    return properties.getProperty(key, def);
  }

  /**
   * @param key The name of the setting.
   * @param def The value to return if the setting is not set or not a number.
   * @return its value or the default.
   */
  public static int getInt(String key, int def) {
    String value = get(key);
    // A blank value counts as unset. Surrounding spaces are ignored, so " 12 " gives 12.
    if (value == null || value.isBlank()) return def;
    try {
      return Integer.parseInt(value.trim());
    } catch (NumberFormatException ex) {
      LOGGER.warn("Setting {} is not an integer: {}", key, value);
      return def;
    }
  }

  /**
   * @param key The name of the setting.
   * @param def The value to return if the setting is not set or not a number.
   * @return its value or the default.
   */
  public static long getLong(String key, long def) {
    String value = get(key);
    if (value == null || value.isBlank()) return def;
    try {
      return Long.parseLong(value.trim());
    } catch (NumberFormatException ex) {
      LOGGER.warn("Setting {} is not a number: {}", key, value);
      return def;
    }
  }

  /**
   * @param key The name of the setting.
   * @param def The value to return if the setting is not set.
   * @return <code>true</code> if the value is "true" (ignoring case), otherwise <code>false</code>.
   */
  public static boolean getBoolean(String key, boolean def) {
    String value = get(key);
    if (value == null || value.isBlank()) return def;
    // Any value other than "true" gives false, not the default: "yes" gives false.
    return Boolean.parseBoolean(value.trim());
  }

  /**
   * The URL path prefix of the site (key <code>sitePrefix</code>), without trailing slash.
   *
   * @return the prefix, an empty string when the site is at the root.
   */
  public static String getSitePrefix() {
    String prefix = getString("sitePrefix", "").trim();
    // Every trailing slash is removed: "/site//" gives "/site", and "/" gives "".
    while (prefix.endsWith("/")) {
      prefix = prefix.substring(0, prefix.length() - 1);
    }
    return prefix;
  }

  /**
   * The name of the global template folder under <code>/WEB-INF/config/template/</code>
   * (key <code>globalTemplate</code>).
   *
   * @param def The value to return if the setting is not set.
   * @return the template name or the default.
   */
  public static String getGlobalTemplate(String def) {
    return getString("globalTemplate", def);
  }

  /**
   * Loads a properties file; a missing or unreadable file gives empty properties.
   */
  static Properties load(File file) {
    Properties p = new Properties();
    if (!file.isFile()) {
      LOGGER.warn("Settings file not found: {}", file);
      // With empty properties, every getter answers its default.
      return p;
    }
    try (InputStream in = java.nio.file.Files.newInputStream(file.toPath())) {
      // If reading fails partway, the keys loaded before the failure are kept.
      p.load(in);
    } catch (IOException ex) {
      LOGGER.error("Unable to read settings file {}", file, ex);
    }
    return p;
  }

}
