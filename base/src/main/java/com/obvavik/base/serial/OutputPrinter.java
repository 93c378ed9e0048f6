package com.obvavik.base.serial;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A structured writer that does not depend on the output format.
 *
 * <p>The same calls give XML or JSON:
 * <ul>
 *   <li>an object is an XML element or a JSON object (a property named after the object when it
 *   sits directly in another object, an array item when it sits in a collection; the outermost
 *   object is the JSON document itself);</li>
 *   <li>a field is an XML attribute (by default) or a JSON property;</li>
 *   <li>a collection is an XML wrapper element or a JSON array.</li>
 * </ul>
 *
 * <p>Fields with a <code>null</code> value are left out in both forms.
 *
 * <p>None of these methods throws a checked exception: an I/O error is thrown as an
 * {@link java.io.UncheckedIOException}.
 */
public interface OutputPrinter {

  /**
   * How a field is written.
   */
  enum FieldOption {

    /**
     * In XML, the field is a child element instead of an attribute; a value that is well-formed
     * XML content is inserted as XML, any other value as text. No difference in JSON.
     */
    XML_ELEMENT

  }

  /**
   * How a collection is written.
   */
  enum CollectionOption {

    /**
     * The collection is only written in JSON (as an array); in XML its items sit directly in the
     * enclosing element.
     */
    JSON_ONLY

  }

  /**
   * Starts an object.
   *
   * @param name the name of the object (XML element name, JSON property name)
   */
  void startObject(String name);

  /**
   * Ends the object started last.
   */
  void endObject();

  /**
   * Starts a collection.
   *
   * @param name the name of the collection
   */
  void startCollection(String name);

  /**
   * Starts a collection.
   *
   * @param name   the name of the collection
   * @param option how the collection is written
   */
  void startCollection(String name, CollectionOption option);

  /**
   * Ends the collection started last.
   */
  void endCollection();

  /**
   * Writes a text field of the current object.
   *
   * @param name  the name of the field
   * @param value the value (left out if <code>null</code>)
   */
  void field(String name, @Nullable String value);

  /**
   * Writes a number field of the current object.
   *
   * @param name  the name of the field
   * @param value the value
   */
  void field(String name, long value);

  /**
   * Writes a boolean field of the current object.
   *
   * @param name  the name of the field
   * @param value the value
   */
  void field(String name, boolean value);

  /**
   * Writes a text field of the current object.
   *
   * @param name   the name of the field
   * @param value  the value (left out if <code>null</code>)
   * @param option how the field is written
   */
  void field(String name, @Nullable String value, FieldOption option);

  /**
   * Sends what was printed so far to the underlying output.
   */
  void flush();

}
