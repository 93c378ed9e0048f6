package com.obvavik.base.serial;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The JSON form of the output printer.
 *
 * <p>The outermost object is the JSON document; an object inside an object is a property named
 * after it; an object inside a collection is an item of the array.
 */
public final class JSONOutputPrinter implements OutputPrinter {

  /**
   * Where the JSON goes.
   */
  private final Writer out;

  /**
   * The open objects and arrays: <code>true</code> for an array.
   */
  private final Deque<Level> levels = new ArrayDeque<>();

  /**
   * Prints into memory: {@link #toString()} returns the JSON.
   */
  public JSONOutputPrinter() {
    this(new StringWriter());
  }

  /**
   * Prints to the given writer (which is never closed by this printer).
   *
   * @param out where the JSON goes
   */
  public JSONOutputPrinter(Writer out) {
    this.out = out;
  }

  @Override
  public void startObject(String name) {
    startValue(name);
    write('{');
    this.levels.push(new Level(false));
  }

  @Override
  public void endObject() {
    end(false);
    write('}');
  }

  @Override
  public void startCollection(String name) {
    startValue(name);
    write('[');
    this.levels.push(new Level(true));
  }

  @Override
  public void startCollection(String name, CollectionOption option) {
    startCollection(name);
  }

  @Override
  public void endCollection() {
    end(true);
    write(']');
  }

  @Override
  public void field(String name, @Nullable String value) {
    if (value == null) return;
    startField(name);
    writeString(value);
  }

  @Override
  public void field(String name, long value) {
    startField(name);
    write(Long.toString(value));
  }

  @Override
  public void field(String name, boolean value) {
    startField(name);
    write(Boolean.toString(value));
  }

  @Override
  public void field(String name, @Nullable String value, FieldOption option) {
    field(name, value);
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
   * @return the JSON printed so far when printing into memory
   */
  @Override
  public String toString() {
    return this.out.toString();
  }

  /**
   * Writes what comes before an object or a collection: nothing at the top, a comma between
   * items, and the property name inside an object.
   */
  private void startValue(String name) {
    Level level = this.levels.peek();
    if (level == null) return;
    separate(level);
    if (!level.array) writeName(name);
  }

  private void startField(String name) {
    Level level = this.levels.peek();
    if (level == null || level.array)
      throw new IllegalStateException("Field '"+name+"' is not inside an object");
    separate(level);
    writeName(name);
  }

  private void end(boolean array) {
    Level level = this.levels.poll();
    if (level == null || level.array != array)
      throw new IllegalStateException("No "+(array ? "collection" : "object")+" to end");
  }

  private void separate(Level level) {
    if (level.first) {
      level.first = false;
    } else {
      write(',');
    }
  }

  private void writeName(String name) {
    writeString(name);
    write(':');
  }

  /**
   * Writes a JSON string with the escapes of RFC 8259.
   */
  private void writeString(String value) {
    StringBuilder s = new StringBuilder(value.length() + 2);
    s.append('"');
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '"': s.append("\\\""); break;
        case '\\': s.append("\\\\"); break;
        case '\n': s.append("\\n"); break;
        case '\r': s.append("\\r"); break;
        case '\t': s.append("\\t"); break;
        case '\b': s.append("\\b"); break;
        case '\f': s.append("\\f"); break;
        default:
          if (c < 0x20) s.append(String.format("\\u%04x", (int) c));
          else s.append(c);
      }
    }
    s.append('"');
    write(s.toString());
  }

  private void write(char c) {
    try {
      this.out.write(c);
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  private void write(String s) {
    try {
      this.out.write(s);
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  /**
   * An open object or array.
   */
  private static final class Level {

    private final boolean array;

    private boolean first = true;

    Level(boolean array) {
      this.array = array;
    }
  }

}
