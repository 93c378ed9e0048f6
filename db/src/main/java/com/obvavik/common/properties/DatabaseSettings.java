package com.obvavik.common.properties;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Access to the database settings (<code>database.properties</code> in the configuration folder):
 * DatabaseType, DBURL, DBUser, DBPassword.
 */
public final class DatabaseSettings {

  private DatabaseSettings() {}

  /**
   * @param key The name of the setting.
   * @return its value or <code>null</code> if it is not set.
   */
  public static @Nullable String get(String key) {
    // Read through Settings, which setConfigFolder resets whenever the folder changes.
    return Settings.get(SettingsFile.DATABASE, key);
  }

}
