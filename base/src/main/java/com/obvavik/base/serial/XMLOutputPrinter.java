package com.obvavik.base.serial;

import com.obvavik.base.util.XMLHelpers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;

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
   * Where the XML is written.
   */
  private final XMLWriter xml;

  /**
   * Where the XML goes on flush when printing to a writer.
   */
  private final @Nullable Writer out;

  /**
   * How much of the XML was sent to the writer.
   */
  private int sent = 0;

  /**
   * The open objects and collections, innermost first.
   */
  private final Deque<Level> levels = new ArrayDeque<>();

  /**
   * Whether the element opened last by this printer still takes attributes.
   */
  private boolean startTagOpen = false;

  /**
   * Prints into memory: {@link #toString()} returns the XML.
   */
  public XMLOutputPrinter() {
    this(new XMLStringWriter(XML.NamespaceAware.No), null);
  }

  /**
   * Prints to the given XML writer, which the caller may go on writing to between objects; the
   * writer is never closed by this printer.
   *
   * @param xml where the XML is written
   */
  public XMLOutputPrinter(XMLWriter xml) {
    this(xml, null);
  }

  /**
   * Prints to the given writer: what is printed is sent to it on {@link #flush()}; the writer is
   * never closed by this printer.
   *
   * @param out where the XML goes
   */
  public XMLOutputPrinter(Writer out) {
    this(new XMLStringWriter(XML.NamespaceAware.No), out);
  }

  /**
   * The in-memory constructors pass a null writer, so flush only flushes the XML writer and the
   * text stays readable through toString().
   */
  private XMLOutputPrinter(XMLWriter xml, @Nullable Writer out) {
    this.xml = xml;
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
    // A JSON-only collection writes no element but still pushes a level, so its endCollection
    // pairs with it and nothing is closed.
    open(name, true, option != CollectionOption.JSON_ONLY);
  }

  @Override
  public void endCollection() {
    close(true);
  }

  @Override
  public void field(String name, @Nullable String value) {
    // A null value prints nothing, not even an empty attribute.
    if (value == null) return;
    checkInObject(name);
    try {
      // Attributes are only possible while the start tag of the last opened element is open; once
      // a child is written, fields become child elements.
      if (this.startTagOpen) {
        this.xml.attribute(name, value);
      } else {
        this.xml.element(name, value);
      }
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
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
    checkInObject(name);
    // This field is always a child element, so the start tag is closed and any later field of the
    // same object becomes an element too.
    this.startTagOpen = false;
    try {
      // Wrapping the value in one root lets plain text or several sibling elements parse, for
      // example "a<b/>c". Parsable values are copied as markup; anything else is escaped as text.
      if (XMLHelpers.isWellFormed("<x>"+value+"</x>")) {
        this.xml.openElement(name);
        this.xml.writeXML(value);
        this.xml.closeElement();
      } else {
        this.xml.element(name, value);
      }
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  @Override
  public void flush() {
    try {
      this.xml.flush();
      if (this.out != null) {
        String printed = this.xml.toString();
        // Only what was printed since the last flush is sent: with 120 characters printed and 80
        // sent, 40 are written.
        this.out.write(printed, this.sent, printed.length() - this.sent);
        this.sent = printed.length();
        this.out.flush();
      }
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  /**
   * @return the XML printed so far when printing into memory or to a writer
   */
  @Override
  public String toString() {
    return this.xml.toString();
  }

  // Private helpers
  // ----------------------------------------------------------------------------------------------

  private void open(String name, boolean collection, boolean written) {
    if (written) {
      try {
        this.xml.openElement(name, true);
      } catch (IOException ex) {
        throw new UncheckedIOException(ex);
      }
      this.startTagOpen = true;
    }
    // The level is pushed even when no element is written, so opens and closes always pair.
    this.levels.push(new Level(collection, written));
  }

  private void close(boolean collection) {
    Level level = this.levels.poll();
    // Ending with nothing open, or ending an object while a collection is innermost (or the
    // reverse), throws.
    if (level == null || level.collection != collection)
      throw new IllegalStateException("No "+(collection ? "collection" : "object")+" to end");
    if (level.written) {
      try {
        this.xml.closeElement();
      } catch (IOException ex) {
        throw new UncheckedIOException(ex);
      }
      // The parent now has a child, so its start tag no longer takes attributes.
      this.startTagOpen = false;
    }
  }

  private void checkInObject(String name) {
    Level level = this.levels.peek();
    // A field directly inside a collection, or outside everything, throws.
    if (level == null || level.collection)
      throw new IllegalStateException("Field '"+name+"' is not inside an object");
  }

  /**
   * An open object or collection.
   */
  private static final class Level {

    private final boolean collection;

    /**
     * Whether it is an element of the output (a JSON-only collection is not).
     */
    private final boolean written;

    Level(boolean collection, boolean written) {
      this.collection = collection;
      this.written = written;
    }
  }

}
