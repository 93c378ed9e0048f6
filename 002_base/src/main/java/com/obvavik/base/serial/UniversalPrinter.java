package com.obvavik.base.serial;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The serializer of the domain objects, writing through any output printer.
 *
 * <p>Every output printer call is passed on to the wrapped printer.
 */
public final class UniversalPrinter implements OutputPrinter, AutoCloseable {

  /**
   * The printer all calls go to.
   */
  private final OutputPrinter out;

  /**
   * The writer under the printer, closed with this printer (only set by newWriter).
   */
  private final @Nullable Writer writer;

  /**
   * Wraps a printer; closing this printer only flushes it.
   *
   * @param out the printer all calls go to
   */
  public UniversalPrinter(OutputPrinter out) {
    this(out, null);
  }

  private UniversalPrinter(OutputPrinter out, @Nullable Writer writer) {
    this.out = out;
    this.writer = writer;
  }

  /**
   * Creates a printer of the given type writing to the writer; closing it closes the writer.
   *
   * @param writer where the output goes
   * @param type   XML or JSON
   *
   * @return a new printer
   */
  public static UniversalPrinter newWriter(Writer writer, OutputType type) {
    OutputPrinter out = type == OutputType.XML ? new XMLOutputPrinter(writer) : new JSONOutputPrinter(writer);
    return new UniversalPrinter(out, writer);
  }

  /**
   * Prints the object.
   *
   * @param object the object to print
   */
  public void write(UniversallyPrintable object) {
    object.print(this);
  }

  @Override
  public void startObject(String name) {
    this.out.startObject(name);
  }

  @Override
  public void endObject() {
    this.out.endObject();
  }

  @Override
  public void startCollection(String name) {
    this.out.startCollection(name);
  }

  @Override
  public void startCollection(String name, CollectionOption option) {
    this.out.startCollection(name, option);
  }

  @Override
  public void endCollection() {
    this.out.endCollection();
  }

  @Override
  public void field(String name, @Nullable String value) {
    this.out.field(name, value);
  }

  @Override
  public void field(String name, long value) {
    this.out.field(name, value);
  }

  @Override
  public void field(String name, boolean value) {
    this.out.field(name, value);
  }

  @Override
  public void field(String name, @Nullable String value, FieldOption option) {
    this.out.field(name, value, option);
  }

  @Override
  public void flush() {
    this.out.flush();
  }

  /**
   * Flushes the output, and closes the writer given to {@link #newWriter(Writer, OutputType)}.
   */
  @Override
  public void close() {
    this.out.flush();
    if (this.writer != null) {
      try {
        this.writer.close();
      } catch (IOException ex) {
        throw new UncheckedIOException(ex);
      }
    }
  }

  /**
   * @return what the wrapped printer returns (the output of an in-memory printer)
   */
  @Override
  public String toString() {
    return this.out.toString();
  }

}
