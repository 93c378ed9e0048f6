package com.obvavik.comment;

import com.obvavik.base.label.LabelConfig;
import com.obvavik.common.util.Strings;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Rules for comments and tasks.
 */
public final class Comments {

  private Comments() {
  }

  /**
   * Checks a list of comment labels separated by commas.
   *
   * <p>Each label must not be blank and must not hold the characters that separate the entries
   * of the properties of a comment (<code>label=NAME|</code>). When a label configuration is
   * given, each label must also be one of its comment labels.
   *
   * @param config the label configuration to check against, or <code>null</code> to check only
   *               the form of the labels
   * @param labels the labels, separated by commas
   *
   * @return whether every label is valid
   */
  public static boolean checkLabels(@Nullable LabelConfig config, String labels) {
    // Entries are trimmed, so "a, b" is accepted, but a blank entry fails the whole list.
    for (String label : Strings.split(labels, ',')) {
      String name = label.trim();
      // '|' and '=' separate the entries and keys of comment properties (label=NAME|), so a label
      // holding them would corrupt those properties.
      if (name.isEmpty() || name.indexOf('|') >= 0 || name.indexOf('=') >= 0) return false;
      if (config != null && !config.getCommentLabels().contains(name)) return false;
    }
    return true;
  }

}
