// Stand-in for the maker's Berlioz web framework (org.obvavik.berlioz): only what this project calls.
package org.obvavik.berlioz.json;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Streams JSON into a Writer. Errors of the Writer are thrown as UncheckedIOException.
 * {@link #close()} flushes the Writer and leaves it open.
 */
public final class JsonWriter implements AutoCloseable {

  private final Writer out;

  /** For each open object, whether it has no member yet. */
  private final Deque<Boolean> empty = new ArrayDeque<>();

  JsonWriter(Writer out) {
    this.out = out;
  }

  /**
   * Starts an object.
   */
  public void startObject() {
    write("{");
    this.empty.push(Boolean.TRUE);
  }

  /**
   * Ends the object started last.
   */
  public void endObject() {
    if (this.empty.isEmpty()) throw new IllegalStateException("No object to end");
    this.empty.pop();
    write("}");
  }

  /**
   * Writes a string field; {@code null} is written as JSON null.
   *
   * @param name  The field name
   * @param value The value
   */
  public void field(String name, @Nullable String value) {
    name(name);
    if (value == null) write("null");
    else string(value);
  }

  /**
   * Writes a number field.
   *
   * @param name  The field name
   * @param value The value
   */
  public void field(String name, long value) {
    name(name);
    write(Long.toString(value));
  }

  @Override
  public void close() {
    try {
      this.out.flush();
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  private void name(String name) {
    if (this.empty.isEmpty()) throw new IllegalStateException("Field '" + name + "' outside an object");
    if (!this.empty.pop()) write(",");
    this.empty.push(Boolean.FALSE);
    string(name);
    write(":");
  }

  private void string(String s) {
    StringBuilder json = new StringBuilder(s.length() + 2).append('"');
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '"': json.append("\\\""); break;
        case '\\': json.append("\\\\"); break;
        case '\n': json.append("\\n"); break;
        case '\r': json.append("\\r"); break;
        case '\t': json.append("\\t"); break;
        default:
          if (c < 0x20) json.append(String.format("\\u%04x", (int) c));
          else json.append(c);
      }
    }
    write(json.append('"').toString());
  }

  private void write(String s) {
    try {
      this.out.write(s);
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

}
