package com.obvavik.base.serial;

import com.obvavik.base.util.XMLHelpers;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The XML form of the output printer.
 *
 * <p>Objects are elements, fields are attributes (or child elements with
 * {@link OutputPrinter.FieldOption#XML_ELEMENT}), collections are wrapper elements (or nothing
 * with {@link OutputPrinter.CollectionOption#JSON_ONLY}).
 *
 * <p>A field printed after a child of its object can no longer be an attribute: it is written as a
 * child element instead.
 */
public final class XMLOutputPrinter implements OutputPrinter {

  /**
   * Where the XML goes.
   */
  private final Writer out;

  /**
   * The open objects and collections, innermost first.
   */
  private final Deque<Level> levels = new ArrayDeque<>();

  /**
   * Whether the start tag of the innermost element still takes attributes.
   */
  private boolean startTagOpen = false;

  /**
   * Prints into memory: {@link #toString()} returns the XML.
   */
  public XMLOutputPrinter() {
    this(new StringWriter());
  }

  /**
   * Prints to the given writer (which is never closed by this printer).
   *
   * @param out where the XML goes
   */
  public XMLOutputPrinter(Writer out) {
    this.out = out;
  }

  @Override
  public void startObject(String name) {
    open(name, false, true);
  }

  @Override
  public void endObject() {
    close(false);
  }

  @Override
  public void startCollection(String name) {
    open(name, true, true);
  }

  @Override
  public void startCollection(String name, CollectionOption option) {
    open(name, true, option != CollectionOption.JSON_ONLY);
  }

  @Override
  public void endCollection() {
    close(true);
  }

  @Override
  public void field(String name, @Nullable String value) {
    if (value == null) return;
    Level level = this.levels.peek();
    if (level == null || level.collection)
      throw new IllegalStateException("Field '"+name+"' is not inside an object");
    if (this.startTagOpen) {
      attribute(name, value);
    } else {
      element(name, value, false);
    }
  }

  @Override
  public void field(String name, long value) {
    field(name, Long.toString(value));
  }

  @Override
  public void field(String name, boolean value) {
    field(name, Boolean.toString(value));
  }

  @Override
  public void field(String name, @Nullable String value, FieldOption option) {
    if (value == null) return;
    Level level = this.levels.peek();
    if (level == null || level.collection)
      throw new IllegalStateException("Field '"+name+"' is not inside an object");
    element(name, value, XMLHelpers.isWellFormed("<x>"+value+"</x>"));
  }

  @Override
  public void flush() {
    try {
      this.out.flush();
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  /**
   * @return the XML printed so far when printing into memory
   */
  @Override
  public String toString() {
    return this.out.toString();
  }

  // Private helpers
  // ----------------------------------------------------------------------------------------------

  private void open(String name, boolean collection, boolean written) {
    if (written) {
      endStartTag();
      write("<"+name);
      this.startTagOpen = true;
    }
    this.levels.push(new Level(name, collection, written));
  }

  private void close(boolean collection) {
    Level level = this.levels.poll();
    if (level == null || level.collection != collection)
      throw new IllegalStateException("No "+(collection ? "collection" : "object")+" to end");
    if (!level.written) return;
    if (this.startTagOpen) {
      write("/>");
      this.startTagOpen = false;
    } else {
      write("</"+level.name+">");
    }
  }

  private void attribute(String name, String value) {
    write(" "+name+"=\""+escape(value, true)+"\"");
  }

  /**
   * Writes a child element with text, or with XML inserted as is.
   */
  private void element(String name, String value, boolean xml) {
    endStartTag();
    write("<"+name+">"+(xml ? value : escape(value, false))+"</"+name+">");
  }

  private void endStartTag() {
    if (this.startTagOpen) {
      write(">");
      this.startTagOpen = false;
    }
  }

  /**
   * Escapes the text for XML content or an attribute value; characters XML 1.0 does not allow are
   * left out.
   */
  private static String escape(String text, boolean attribute) {
    StringBuilder s = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&': s.append("&amp;"); break;
        case '<': s.append("&lt;"); break;
        case '>': s.append("&gt;"); break;
        case '"': s.append(attribute ? "&quot;" : "\""); break;
        case '\n': s.append(attribute ? "&#xA;" : "\n"); break;
        case '\r': s.append("&#xD;"); break;
        case '\t': s.append(attribute ? "&#x9;" : "\t"); break;
        default:
          if (c >= 0x20 && c != 0xFFFE && c != 0xFFFF) s.append(c);
      }
    }
    return s.toString();
  }

  private void write(String s) {
    try {
      this.out.write(s);
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  /**
   * An open object or collection.
   */
  private static final class Level {

    private final String name;

    private final boolean collection;

    /**
     * Whether it is an element of the output (a JSON-only collection is not).
     */
    private final boolean written;

    Level(String name, boolean collection, boolean written) {
      this.name = name;
      this.collection = collection;
      this.written = written;
    }
  }

}
