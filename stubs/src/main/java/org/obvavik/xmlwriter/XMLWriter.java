// Stand-in for the maker's XML writer library (org.obvavik.xmlwriter): only what this project calls.
package org.obvavik.xmlwriter;

import java.io.IOException;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A streaming XML writer.
 *
 * <p>Attributes belong to the element opened last and must be written before any content of that
 * element. Text and attribute values are escaped; {@code writeXML} writes its text as is.
 */
public interface XMLWriter {

  /**
   * Opens an element.
   *
   * @param name The element name
   */
  void openElement(String name) throws IOException;

  /**
   * Opens an element.
   *
   * @param name        The element name
   * @param hasChildren Whether the element will have child elements (a hint only)
   */
  void openElement(String name, boolean hasChildren) throws IOException;

  /**
   * Writes an attribute on the element opened last.
   *
   * @param name  The attribute name
   * @param value The attribute value; {@code null} is written as an empty value
   */
  void attribute(String name, @Nullable String value) throws IOException;

  /**
   * Writes an attribute on the element opened last.
   *
   * @param name  The attribute name
   * @param value The attribute value
   */
  void attribute(String name, int value) throws IOException;

  /**
   * Writes an element holding only text.
   *
   * @param name The element name
   * @param text The text; {@code null} gives an empty element
   */
  void element(String name, @Nullable String text) throws IOException;

  /**
   * Writes text, escaped.
   *
   * @param text The text
   */
  void writeText(String text) throws IOException;

  /**
   * Writes XML as is, without escaping.
   *
   * @param xml The XML text
   */
  void writeXML(String xml) throws IOException;

  /**
   * Writes XML as is, without escaping.
   *
   * @param buf The characters
   * @param off The offset of the first character to write
   * @param len The number of characters to write
   */
  void writeXML(char[] buf, int off, int len) throws IOException;

  /**
   * Writes a comment. The caller must make sure the text holds no "--".
   *
   * @param text The comment text
   */
  void writeComment(String text) throws IOException;

  /**
   * Closes the element opened last.
   */
  void closeElement() throws IOException;

  /**
   * Flushes what was written to the underlying output.
   */
  void flush() throws IOException;

}
