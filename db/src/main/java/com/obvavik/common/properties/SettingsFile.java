package com.obvavik.common.properties;

/**
 * The secondary settings files in the configuration folder, next to <code>global.properties</code>.
 */
public enum SettingsFile {

  /** The database settings: DatabaseType, DBURL, DBUser, DBPassword. */
  DATABASE("database.properties"),

  /** The media types by file extension (without the dot). */
  MIME("mime.properties");

  private final String filename;

  SettingsFile(String filename) {
    this.filename = filename;
  }

  /**
   * @return the name of the file in the configuration folder.
   */
  public String filename() {
    return this.filename;
  }

}
