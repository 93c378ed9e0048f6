package com.obvavik.common.properties;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Access to the secondary settings files (see {@link SettingsFile}) in the configuration folder
 * set through {@link GlobalSettings#setConfigFolder(File)}, and to the document settings.
 */
public final class Settings {

  /**
   * The version of the index format; divided by 10000 it gives the major version.
   */
  public static final int CURRENT_INDEX_VERSION = 10000;

  private static final Map<SettingsFile, Properties> FILES = new EnumMap<>(SettingsFile.class);

  private Settings() {}

  /**
   * Returns a setting from one of the settings files.
   *
   * @param file The settings file.
   * @param key The name of the setting (for {@link SettingsFile#MIME}, a file extension without dot).
   * @return its value or <code>null</code> if unknown or the configuration folder is not set yet.
   */
  public static @Nullable String get(SettingsFile file, String key) {
    File folder = GlobalSettings.getConfigFolder();
    if (folder == null) return null;
    Properties p;
    synchronized (FILES) {
      p = FILES.computeIfAbsent(file, f -> GlobalSettings.load(new File(folder, f.filename())));
    }
    return p.getProperty(key);
  }

  /**
   * @return the root folder of the documents (key <code>documentPath</code>,
   *         default <code>obvavik/documents</code> in the temporary folder).
   */
  public static String getDocumentPath() {
    String path = GlobalSettings.getString("documentPath", "");
    if (path.isBlank()) {
      path = new File(System.getProperty("java.io.tmpdir"), "obvavik/documents").getPath();
    }
    return path;
  }

  /**
   * @return the scheme the documents are served with (key <code>documentScheme</code>,
   *         default the web site scheme or "http").
   */
  public static String getDocumentScheme() {
    return GlobalSettings.getString("documentScheme", GlobalSettings.getString("webSiteScheme", "http"));
  }

  /**
   * @return the port the documents are served on (key <code>documentPort</code>,
   *         default the web site port or "80").
   */
  public static String getDocumentPort() {
    return GlobalSettings.getString("documentPort", GlobalSettings.getString("webSitePort", "80"));
  }

  /**
   * @return the version of ObvaVik as built by Maven, or an empty string when not built as a jar.
   */
  public static String getObvaVikVersion() {
    try (InputStream in = Settings.class.getResourceAsStream("/META-INF/maven/com.obvavik/db/pom.properties")) {
      if (in == null) return "";
      Properties p = new Properties();
      p.load(in);
      return p.getProperty("version", "");
    } catch (IOException ex) {
      return "";
    }
  }

  /**
   * Forgets the loaded settings files so that they are read again from the configuration folder.
   */
  static void reset() {
    synchronized (FILES) {
      FILES.clear();
    }
  }

}
