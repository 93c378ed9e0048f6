package com.obvavik.base;

import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The properties of groups, from files in the configuration folder.
 *
 * <p><code>group.properties</code> holds the defaults; <code>groups/NAME.properties</code> the
 * properties of the group or project NAME. A group has the defaults, overridden by the properties
 * of its projects from the top down, overridden by its own.
 *
 * <p>Keys read by the code: <code>documentStatusApprover</code>,
 * <code>documentStatusManager</code>, <code>documentStatusContributor</code>,
 * <code>documentStatusReviewer</code> (comma-separated statuses each role may set),
 * <code>errorReportAddress</code>, <code>commentLabels</code> and <code>documentLabels</code>.
 */
public final class GroupProperties {

  /**
   * The name of the defaults file in the configuration folder.
   */
  public static final String DEFAULTS = "group.properties";

  /**
   * The folder of the group files in the configuration folder.
   */
  public static final String FOLDER = "groups";

  /**
   * Only available via static methods.
   */
  private GroupProperties() {
  }

  /**
   * @param db    the database
   * @param group the group, or null for the defaults
   *
   * @return the properties of the group
   *
   * @throws QueryFailedException if the group cannot be loaded
   * @throws IOException if a properties file cannot be read
   */
  public static Properties get(Database db, @Nullable Group group) throws QueryFailedException, IOException {
    // The database is not consulted: the lookup goes by the group's name alone, and a null group
    // gives only the defaults.
    return get(group == null ? null : group.getName());
  }

  /**
   * @param groupName the name of the group, or null for the defaults
   *
   * @return the properties of the group
   *
   * @throws IOException if a properties file cannot be read
   */
  public static Properties get(@Nullable String groupName) throws IOException {
    Properties properties = new Properties();
    File folder = GlobalSettings.getConfigFolder();
    // Without a configuration folder every group gets an empty set of properties rather than an
    // error.
    if (folder == null) return properties;
    // The defaults are loaded first, so every file loaded after it overrides the keys it repeats.
    load(properties, new File(folder, DEFAULTS));
    if (groupName != null) {
      List<String> names = new ArrayList<>();
      // Climbs from the group through its parent projects until GroupRule gives null: a group G
      // under project P under project Q gives [G, P, Q].
      for (String name = groupName; name != null; name = GroupRule.getParentProjectName(name)) {
        names.add(name);
      }
      // Reversed so the topmost project loads first and the group's own file loads last, winning
      // on repeated keys: [Q, P, G].
      Collections.reverse(names);
      for (String name : names) {
        // Names come from the database: never read outside the folder
        if (name.indexOf('/') < 0 && name.indexOf('\\') < 0 && !name.startsWith("."))
          load(properties, new File(new File(folder, FOLDER), name + ".properties"));
      }
    }
    return properties;
  }

  private static void load(Properties properties, File file) throws IOException {
    // A missing file is skipped without notice; only a file that exists but cannot be read throws.
    if (!file.isFile()) return;
    try (Reader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
      // Loading through a Reader keeps the UTF-8 text, where the stream form of Properties.load
      // would read ISO-8859-1.
      properties.load(r);
    }
  }

  /**
   * Writes the properties of a group.
   *
   * @param group the group, or null for the defaults
   * @param db    the database
   * @param out   where to write
   *
   * @throws IOException if a properties file cannot be read
   * @throws QueryFailedException if the group cannot be loaded
   */
  public static void print(@Nullable Group group, Database db, OutputPrinter out) throws IOException, QueryFailedException {
    Properties properties = get(db, group);
    out.startObject("properties");
    if (group != null) out.field("group", group.getName());
    out.startCollection("properties", OutputPrinter.CollectionOption.JSON_ONLY);
    // Sorted so the output order does not depend on the hash order of the Properties; only entries
    // with string keys and values are listed.
    for (String name : new TreeSet<>(properties.stringPropertyNames())) {
      out.startObject("property");
      out.field("name", name);
      out.field("value", properties.getProperty(name));
      out.endObject();
    }
    out.endCollection();
    out.endObject();
  }

}
