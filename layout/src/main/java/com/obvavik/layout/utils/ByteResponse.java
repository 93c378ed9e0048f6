package com.obvavik.layout.utils;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

/**
 * A servlet output stream keeping the bytes written in memory.
 */
public final class ByteResponse extends ServletOutputStream {

  /**
   * Grows as needed, so the initial capacity is only a starting size; zero is allowed.
   */
  private byte[] buf;

  private int count = 0;

  public ByteResponse() {
    this(8192);
  }

  public ByteResponse(int initialCapacity) {
    this.buf = new byte[initialCapacity];
  }

  @Override
  public void write(int b) {
    ensureCapacity(this.count + 1);
    this.buf[this.count++] = (byte) b;
  }

  @Override
  public void write(byte[] b, int off, int len) {
    // Checked before growing, so a rejected range leaves the stream unchanged.
    if (off < 0 || len < 0 || off + len > b.length) throw new IndexOutOfBoundsException();
    ensureCapacity(this.count + len);
    System.arraycopy(b, off, this.buf, this.count, len);
    this.count += len;
  }

  /**
   * Nothing to flush: the bytes are already in memory.
   */
  @Override
  public void flush() {
  }

  /**
   * @return The number of bytes written
   */
  public int size() {
    return this.count;
  }

  /**
   * @return The bytes written, from position 0 to the number of bytes written
   */
  public ByteBuffer asBuffer() {
    // The buffer shares the internal array: later writes are not within its limit, and one that
    // grows the array leaves it on the old array.
    return ByteBuffer.wrap(this.buf, 0, this.count);
  }

  /**
   * @return A copy of the bytes written
   */
  public byte[] toByteArray() {
    return Arrays.copyOf(this.buf, this.count);
  }

  @Override
  public boolean isReady() {
    return true;
  }

  @Override
  public void setWriteListener(WriteListener listener) {
    throw new UnsupportedOperationException("Non-blocking output is not supported");
  }

  private void ensureCapacity(int capacity) {
    if (capacity > this.buf.length) {
      // At least doubles, so repeated small writes copy little; e.g. 8192 bytes plus one more
      // grows to 16384, while a single larger write grows to exactly its needed size.
      this.buf = Arrays.copyOf(this.buf, Math.max(capacity, this.buf.length * 2));
    }
  }

}
