// Stand-in for the maker's XML writer library (org.obvavik.xmlwriter): only what this project calls.
package org.obvavik.xmlwriter;

import java.util.ArrayDeque;
import java.util.Deque;

import org.eclipse.jdt.annotation.Nullable;

/**
 * An XML writer that writes into a string; {@link #toString()} returns everything written so far.
 *
 * <p>No XML declaration is written. None of its methods throws a checked exception.
 */
public final class XMLStringWriter implements XMLWriter {

  private final StringBuilder xml = new StringBuilder();

  /** The names of the open elements, the last opened first. */
  private final Deque<String> elements = new ArrayDeque<>();

  /** Whether the start tag of the element opened last is still open for attributes. */
  private boolean startTagOpen = false;

  /**
   * Creates a new writer.
   *
   * @param aware Whether the writer handles namespaces
   */
  public XMLStringWriter(XML.NamespaceAware aware) {
    // Names are written as given either way, so nothing depends on it here.
  }

  @Override
  public void openElement(String name) {
    openElement(name, false);
  }

  @Override
  public void openElement(String name, boolean hasChildren) {
    startContent();
    this.xml.append('<').append(name);
    this.elements.push(name);
    this.startTagOpen = true;
  }

  @Override
  public void attribute(String name, @Nullable String value) {
    if (!this.startTagOpen) throw new IllegalStateException("Attribute '" + name + "' must follow an open element");
    this.xml.append(' ').append(name).append("=\"");
    if (value != null) escape(value, true);
    this.xml.append('"');
  }

  @Override
  public void attribute(String name, int value) {
    attribute(name, Integer.toString(value));
  }

  @Override
  public void element(String name, @Nullable String text) {
    openElement(name, false);
    if (text != null) writeText(text);
    closeElement();
  }

  @Override
  public void writeText(String text) {
    startContent();
    escape(text, false);
  }

  @Override
  public void writeXML(String xml) {
    startContent();
    this.xml.append(xml);
  }

  @Override
  public void writeXML(char[] buf, int off, int len) {
    startContent();
    this.xml.append(buf, off, len);
  }

  @Override
  public void writeComment(String text) {
    startContent();
    this.xml.append("<!--").append(text).append("-->");
  }

  @Override
  public void closeElement() {
    if (this.elements.isEmpty()) throw new IllegalStateException("No element to close");
    String name = this.elements.pop();
    if (this.startTagOpen) {
      this.xml.append("/>");
    } else {
      this.xml.append("</").append(name).append('>');
    }
    this.startTagOpen = false;
  }

  @Override
  public void flush() {
    // Everything is already in the string.
  }

  @Override
  public String toString() {
    return this.xml.toString();
  }

  /**
   * Ends the start tag of the element opened last, if still open, before content is written.
   */
  private void startContent() {
    if (this.startTagOpen) {
      this.xml.append('>');
      this.startTagOpen = false;
    }
  }

  private void escape(String text, boolean inAttribute) {
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&': this.xml.append("&amp;"); break;
        case '<': this.xml.append("&lt;"); break;
        case '>': this.xml.append("&gt;"); break;
        case '"': this.xml.append(inAttribute ? "&quot;" : "\""); break;
        case '\n': this.xml.append(inAttribute ? "&#xA;" : "\n"); break;
        case '\r': this.xml.append("&#xD;"); break;
        case '\t': this.xml.append(inAttribute ? "&#x9;" : "\t"); break;
        default:
          // Control characters are not allowed in XML 1.0 and are left out.
          if (c >= 0x20 || c == 0x9 || c == 0xA || c == 0xD) this.xml.append(c);
      }
    }
  }

}
