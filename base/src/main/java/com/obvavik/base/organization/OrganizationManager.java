package com.obvavik.base.organization;

import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.web.UserDetails;
import com.obvavik.common.properties.GlobalSettings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.LoggerFactory;

/**
 * The organization running the server, configured by <code>organization.properties</code> in the
 * configuration folder.
 *
 * <p>Keys: <code>disabled</code> (true: the user interface is disabled), <code>theme</code>
 * (default "default"), <code>header</code> (an XML fragment for the header of the user
 * interface) and <code>loginGroups</code> (comma-separated group names: if set, only their members
 * may sign in). Without the file, everybody may sign in with the default interface.
 */
public final class OrganizationManager {

  /**
   * The name of the configuration file in the configuration folder.
   */
  public static final String FILENAME = "organization.properties";

  /**
   * volatile so that a manager stored by one thread is seen fully built by others.
   */
  private static volatile @Nullable OrganizationManager instance = null;

  private final boolean disabled;

  private final boolean error;

  private final UIConfig config;

  private final Set<String> loginGroups;

  private OrganizationManager(boolean disabled, boolean error, UIConfig config, Set<String> loginGroups) {
    this.disabled = disabled;
    this.error = error;
    this.config = config;
    this.loginGroups = loginGroups;
  }

  /**
   * @return the organization, loaded from the configuration folder on first use.
   */
  public static OrganizationManager instance() {
    // Two threads may both load on first use; both read the same file, and either result is kept.
    OrganizationManager manager = instance;
    if (manager == null) {
      File folder = GlobalSettings.getConfigFolder();
      // Without a configuration folder load returns the defaults, which are rebuilt on each call
      // until the folder is known.
      manager = load(folder);
      // Kept only once the configuration folder is known
      if (folder != null) instance = manager;
    }
    return manager;
  }

  /**
   * Loads the organization from the configuration folder.
   *
   * @param folder the configuration folder, or null if not known yet
   *
   * @return the organization; in error with the defaults if the file cannot be read or its
   *         header is not well-formed XML.
   */
  static OrganizationManager load(@Nullable File folder) {
    Properties p = new Properties();
    boolean error = false;
    File file = folder == null ? null : new File(folder, FILENAME);
    if (file != null && file.exists()) {
      try (InputStream in = Files.newInputStream(file.toPath())) {
        p.load(in);
      } catch (IOException | IllegalArgumentException ex) {
        LoggerFactory.getLogger(OrganizationManager.class).error("Unable to load {}", file, ex);
        // Clearing drops the keys read before the failure, so a partly read file falls back wholly
        // to the defaults.
        p.clear();
        error = true;
      }
    }
    String header = p.getProperty("header", "").trim();
    // An empty header needs no check; a malformed one is dropped while the theme and other keys
    // are kept.
    if (!header.isEmpty() && !XMLHelpers.isWellFormed(header)) {
      LoggerFactory.getLogger(OrganizationManager.class).error("The header in {} is not well-formed XML", file);
      header = "";
      error = true;
    }
    Set<String> groups = new LinkedHashSet<>();
    // Example: "editors, ,admins" gives [editors, admins]; blank names are skipped and order is
    // kept.
    for (String name : p.getProperty("loginGroups", "").split(",")) {
      if (!name.trim().isEmpty()) groups.add(name.trim());
    }
    UIConfig config = new UIConfig(p.getProperty("theme", "default").trim(), header);
    // Only "true" after trimming disables the interface; "TRUE" or "yes" does not.
    return new OrganizationManager("true".equals(p.getProperty("disabled", "").trim()), error, config,
        Collections.unmodifiableSet(groups));
  }

  /**
   * @param details the details of the member
   *
   * @return true if the organization lets the member sign in: any member if no login groups are
   *         set, else members of one of them.
   */
  public boolean canLogin(UserDetails details) {
    if (this.loginGroups.isEmpty()) return true;
    // A member qualifies if any key of their flags is a login group name; names are case
    // sensitive.
    return details.flags().keySet().stream().anyMatch(this.loginGroups::contains);
  }

  public UIConfig getUIConfig() {
    return this.config;
  }

  public boolean isDisabled() {
    return this.disabled;
  }

  public boolean hasError() {
    return this.error;
  }

}
