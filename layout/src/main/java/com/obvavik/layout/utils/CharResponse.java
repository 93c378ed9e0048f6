package com.obvavik.layout.utils;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.nio.CharBuffer;

/**
 * A print writer keeping the characters written in memory.
 */
public final class CharResponse extends PrintWriter {

  /**
   * The characters written, whose internal array {@link #asBuffer()} exposes without copying.
   */
  private static final class Chars extends CharArrayWriter {

    Chars(int initialCapacity) {
      super(initialCapacity);
    }

    /**
     * Shares the live array: a later write that grows it leaves this buffer on the old array.
     */
    CharBuffer asBuffer() {
      return CharBuffer.wrap(this.buf, 0, this.count);
    }
  }

  private final Chars chars;

  public CharResponse() {
    this(8192);
  }

  public CharResponse(int initialCapacity) {
    this(new Chars(initialCapacity));
  }

  /**
   * The same Chars is the writer's target and kept here, so size and asBuffer see everything
   * printed.
   */
  private CharResponse(Chars chars) {
    super(chars);
    this.chars = chars;
  }

  /**
   * @return The number of characters written
   */
  public int size() {
    return this.chars.size();
  }

  /**
   * @return The characters written in a buffer backed by an array from offset 0, positioned at 0
   */
  public CharBuffer asBuffer() {
    return this.chars.asBuffer();
  }

  /**
   * @return A copy of the characters written
   */
  public char[] toCharArray() {
    return this.chars.toCharArray();
  }

}
