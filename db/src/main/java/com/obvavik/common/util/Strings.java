package com.obvavik.common.util;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.Nullable;

/**
 * String utility functions.
 */
public final class Strings {

  private Strings() {}

  /**
   * @param s The string to check
   * @return <code>true</code> if the string is <code>null</code> or empty.
   */
  public static boolean isEmpty(@Nullable String s) {
    return s == null || s.isEmpty();
  }

  /**
   * Splits a string at every occurrence of a character (no regular expression); empty segments
   * are kept, so "/a/b" gives "", "a", "b" and "a," gives "a", "".
   *
   * @param s The string to split
   * @param separator The separator
   * @return the segments
   */
  public static String[] split(String s, char separator) {
    List<String> parts = new ArrayList<>();
    int from = 0;
    int at;
    while ((at = s.indexOf(separator, from)) >= 0) {
      parts.add(s.substring(from, at));
      from = at + 1;
    }
    parts.add(s.substring(from));
    return parts.toArray(new String[0]);
  }

}
