package com.obvavik.db.util;

import com.obvavik.db.model.XLink;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Edits the labels of XLinks, kept in their properties as <code>label=NAME|</code> entries.
 */
public final class Labels {

  private Labels() {
  }

  /**
   * Adds the labels the XLink does not have yet.
   *
   * @param xl     the XLink
   * @param labels the labels to add
   */
  public static void addLabels(XLink xl, String[] labels) {
    List<String> entries = entries(xl.getProperties());
    for (String label : labels) {
      String entry = "label=" + label.trim();
      // The blank check keeps bare "label=" entries out. A trimmed duplicate of an existing label
      // is not added twice.
      if (!label.isBlank() && !entries.contains(entry)) entries.add(entry);
    }
    xl.setProperties(toProperties(entries));
  }

  /**
   * Removes the labels from the XLink.
   *
   * @param xl     the XLink
   * @param labels the labels to remove
   */
  public static void removeLabels(XLink xl, String[] labels) {
    List<String> entries = entries(xl.getProperties());
    for (String label : labels) {
      // List.remove drops only the first equal entry; a label that is not present is ignored.
      entries.remove("label=" + label.trim());
    }
    xl.setProperties(toProperties(entries));
  }

  private static List<String> entries(@Nullable String properties) {
    List<String> entries = new ArrayList<>();
    if (properties != null) {
      for (String entry : properties.split("\\|")) {
        // Empty parts, from the trailing separator or from "||", are dropped.
        if (!entry.isEmpty()) entries.add(entry);
      }
    }
    return entries;
  }

  private static @Nullable String toProperties(List<String> entries) {
    // Removing the last label sets the properties to null rather than to an empty string.
    if (entries.isEmpty()) return null;
    StringBuilder properties = new StringBuilder();
    for (String entry : entries) {
      // Every entry ends with the separator: labels a and b give "label=a|label=b|".
      properties.append(entry).append('|');
    }
    return properties.toString();
  }

}
