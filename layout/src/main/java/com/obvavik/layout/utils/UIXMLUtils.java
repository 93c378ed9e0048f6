package com.obvavik.layout.utils;

import java.nio.Buffer;
import java.nio.CharBuffer;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A few utility methods to work with CharBuffer
 */
public final class UIXMLUtils {

  private UIXMLUtils() {}

  /**
   * Remove the XML declaration if it exists.
   *
   * @param cb The character buffer
   */
  public static @Nullable CharBuffer removeXMLDeclaration(@Nullable CharBuffer cb) {
    if (cb == null) return cb;
    int offset = 0;
    int length = cb.length();
    final String xmlDeclStart = "<?xml";
    int len = xmlDeclStart.length();
    // Compared case-insensitively; a buffer of exactly five characters is left untouched.
    if (length > len && cb.subSequence(0, len).toString().equalsIgnoreCase(xmlDeclStart)) {
      // An unterminated declaration leaves offset at 0, so nothing is removed.
      for (int i = 0; i < length-1; i++) {
        if (cb.charAt(i) == '?' && cb.charAt(i + 1) == '>') {
          // Remove the xml declaration
          offset = i+2;
          break;
        }
      }
    }
    // Call through Buffer so the compiled code also runs on older JDKs
    ((Buffer) cb).position(offset);
    return cb;
  }

  /**
   * Remove all the doctypes in the char buffer
   *
   * @param cb The character buffer
   */
  public static @Nullable CharBuffer removeDoctypes(@Nullable CharBuffer cb) {
    if (cb == null) return cb;
    // Removal offsets are added to the current position, so this can follow removeXMLDeclaration.
    int offset = cb.position();
    int upto = 500;
    // Only the first 500 characters are scanned; a doctype beyond that, or ending past it, is
    // kept.
    int length = Math.min(cb.length(), upto);
    final String doctype = "<!DOCTYPE";
    int len = doctype.length();
    for (int i = 1; i < length; i++) {
      // The match must end strictly before the scan limit, leaving room for at least one character
      // after the keyword.
      if (cb.charAt(i) == '!' && i + len < length && cb.subSequence(i - 1, i - 1 + len).toString().equals(doctype)) {
        // Look for the closing
        // DTD may contain >, so we need to also check for open/close []
        boolean ready = true;
        for (int j = i + len; j < length; j++) {
          char c = cb.charAt(j);
          // Inside an internal subset, '>' belongs to the declarations and does not close the
          // doctype.
          if (c == '[') ready = false;
          if (!ready && c == ']') ready = true;
          if (ready && c == '>') {
            // Remove the doc type declaration
            offset = cb.position()+j+1;
            // Scanning resumes after the removed doctype, so several consecutive ones are all
            // skipped; the last one sets the final offset.
            i = j;
            break;
          }
        }
      }
    }
    // Call through Buffer so the compiled code also runs on older JDKs
    ((Buffer) cb).position(offset);
    return cb;
  }

}
