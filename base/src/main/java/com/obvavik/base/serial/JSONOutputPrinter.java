package com.obvavik.base.serial;

import java.io.StringWriter;
import java.io.Writer;

import org.eclipse.jdt.annotation.Nullable;

import tools.jackson.core.JsonGenerator;
import tools.jackson.core.ObjectWriteContext;
import tools.jackson.core.StreamWriteFeature;
import tools.jackson.core.json.JsonFactory;

/**
 * The JSON form of the output printer, written with a Jackson generator.
 *
 * <p>The outermost object is the JSON document; an object inside an object is a property named
 * after it; an object inside a collection is an item of the array. Calls out of place (a field in
 * a collection, an end with nothing open) throw Jackson's unchecked exception.
 */
public final class JSONOutputPrinter implements OutputPrinter {

  /**
   * Never closes the writer it writes to.
   */
  private static final JsonFactory FACTORY = JsonFactory.builder().disable(StreamWriteFeature.AUTO_CLOSE_TARGET).build();

  /**
   * Where the JSON goes.
   */
  private final Writer out;

  /**
   * The generator buffers its output, which reaches the writer only on flush() or toString().
   */
  private final JsonGenerator json;

  /**
   * Prints into memory: {@link #toString()} returns the JSON.
   */
  public JSONOutputPrinter() {
    // A StringWriter, so that toString() can return the JSON printed so far.
    this(new StringWriter());
  }

  /**
   * Prints to the given writer (which is never closed by this printer).
   *
   * @param out where the JSON goes
   */
  public JSONOutputPrinter(Writer out) {
    this.out = out;
    // One generator for the printer's whole life; its write context tracks the nesting that
    // nameInObject reads.
    this.json = FACTORY.createGenerator(ObjectWriteContext.empty(), out);
  }

  @Override
  public void startObject(String name) {
    nameInObject(name);
    this.json.writeStartObject();
  }

  @Override
  public void endObject() {
    this.json.writeEndObject();
  }

  @Override
  public void startCollection(String name) {
    nameInObject(name);
    this.json.writeStartArray();
  }

  @Override
  public void startCollection(String name, CollectionOption option) {
    // The option only changes the XML form; in JSON a collection is always an array.
    startCollection(name);
  }

  @Override
  public void endCollection() {
    this.json.writeEndArray();
  }

  @Override
  public void field(String name, @Nullable String value) {
    // A null value writes neither name nor value, so the property is absent rather than null.
    if (value == null) return;
    this.json.writeName(name);
    this.json.writeString(value);
  }

  @Override
  public void field(String name, long value) {
    this.json.writeName(name);
    this.json.writeNumber(value);
  }

  @Override
  public void field(String name, boolean value) {
    this.json.writeName(name);
    this.json.writeBoolean(value);
  }

  @Override
  public void field(String name, @Nullable String value, FieldOption option) {
    // FieldOption only changes the XML form.
    field(name, value);
  }

  @Override
  public void flush() {
    this.json.flush();
  }

  /**
   * @return the JSON printed so far when printing into memory
   */
  @Override
  public String toString() {
    this.json.flush();
    // With a writer given by the caller, this is that writer's own toString(), which need not be
    // the JSON.
    return this.out.toString();
  }

  /**
   * Names an object or collection opened directly inside an object (not at the top or in an
   * array).
   */
  private void nameInObject(String name) {
    // At the top level or in an array, no name may be written, so it is dropped. A field written
    // in an array still throws.
    if (this.json.streamWriteContext().inObject()) this.json.writeName(name);
  }

}
