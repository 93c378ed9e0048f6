package com.obvavik.base.label;

import com.obvavik.base.GroupProperties;
import com.obvavik.db.model.Group;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Loads the label configuration of groups from their properties <code>commentLabels</code> and
 * <code>documentLabels</code> (comma-separated label names).
 */
public final class LabelConfigManager {

  /**
   * Only available via static methods.
   */
  private LabelConfigManager() {
  }

  /**
   * @param group the group
   *
   * @return its label configuration
   *
   * @throws IOException if the properties of the group cannot be read
   */
  public static LabelConfig getLabelConfig(Group group) throws IOException {
    Properties properties = GroupProperties.get(group.getName());
    // A missing property defaults to "", which gives an empty list.
    return new LabelConfig(split(properties.getProperty("commentLabels", "")),
        split(properties.getProperty("documentLabels", "")));
  }

  private static List<String> split(String list) {
    List<String> labels = new ArrayList<>();
    // " a, ,b," gives ["a", "b"]: names are trimmed and blank entries dropped, but duplicates are
    // kept.
    for (String label : list.split(",")) {
      if (!label.trim().isEmpty()) labels.add(label.trim());
    }
    return labels;
  }

}
