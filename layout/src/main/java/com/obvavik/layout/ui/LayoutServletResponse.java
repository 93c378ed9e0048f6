/*
 * Captures the output and response state of an included servlet, so the caller can read them back
 * without the servlet writing to the wrapped response directly. getOutputStream and getWriter
 * lazily create a ByteResponse or a CharResponse, and at most one of them can exist per response.
 * Status, error, message, redirect and cookies are stored in fields instead of being forwarded,
 * and setHeader and setContentLength are dropped. The charset taken from setContentType or
 * setCharacterEncoding decides how bytes and chars are converted when the captured content is read
 * back through getCharBuffer, getByteBuffer or getReader. setBufferSize only works before either
 * output has been created.
 */
package com.obvavik.layout.ui;

import com.obvavik.layout.utils.ByteResponse;
import com.obvavik.layout.utils.CharResponse;

import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A servlet response for the interface, which does not allow setting certain headers.
 */
public final class LayoutServletResponse extends HttpServletResponseWrapper {

  /**
   * Servlet output writer.
   */
  private @Nullable CharResponse charOut = null;

  /**
   * Servlet output stream.
   */
  private @Nullable ByteResponse byteOut = null;

  /**
   * The content type to set.
   */
  private String contentType;

  /**
   * The buffer size to be used
   */
  private int bufferSize = 0;

  /**
   * The Charset encoding to use for the response.
   */
  private Charset charset = StandardCharsets.UTF_8;

  /**
   * Whether the content has been committed (buffer flushed)
   */
  private boolean contentCommitted = false;

  /**
   * Cookies set
   */
  private final List<Cookie> cookies = new ArrayList<>();

  /**
   * Redirection path
   */
  private @Nullable String redirect = null;

  /**
   * Status of response
   */
  private int status = HttpServletResponse.SC_OK;

  /**
   * Message of response
   */
  private @Nullable String message = null;

  /**
   * Error state of response
   */
  private boolean hasError = false;

  /**
   * contentType starts as the wrapped response's type, but charset stays UTF-8 even if that type
   * carries a charset parameter.
   */
  public LayoutServletResponse(HttpServletResponse response) {
    super(response);
    this.contentType = response.getContentType();
  }

  /**
   * Returns an output stream for this servlet response, only if getWriter()
   * has not already been called for this object.
   *
   * @throws IllegalStateException if the getWriter method has been called on this response.
   */
  @Override
  public ServletOutputStream getOutputStream() throws IllegalStateException {
    // The writer and the stream exclude each other, and repeated calls return the same
    // ByteResponse, so every write collects in one object.
    if (this.charOut == null) {
      if (this.byteOut == null) {
        // Only a positive size from setBufferSize is passed on; the default 0, or a negative size,
        // uses the no-arg constructor.
        this.byteOut = bufferSize > 0 ? new ByteResponse(bufferSize) : new ByteResponse();
      }
      return this.byteOut;
    }
    throw new IllegalStateException("the getWriter method has been called on this response");
  }

  /**
   * Returns a writer for this servlet response, only if getOutputStream() has
   * not already been called for this object.
   *
   * @throws IllegalStateException if the getOutputStream method has been called on this response.
   */
  @Override
  public PrintWriter getWriter() throws IllegalStateException {
    if (this.byteOut == null) {
      if (this.charOut == null) {
        this.charOut = bufferSize > 0 ? new CharResponse(bufferSize) : new CharResponse();
      }
      return this.charOut;
    }
    throw new IllegalStateException("The getOutputStream method has been called on this response");
  }

  /**
   * Headers set by the included servlet are discarded and reach neither this wrapper nor the real
   * response.
   */
  @Override
  public void setHeader(String name, String value) {
    // Do nothing
  }

  /**
   * Discarded; getContentLength reports the captured size instead.
   */
  @Override
  public void setContentLength(int len) {
    // Do nothing
  }

  @Override
  public void setContentType(String type) {
    this.contentType = type;
    // A null type clears contentType but leaves the current charset in place.
    if (type == null) return;
    String cs = "charset=";
    if (type.contains(cs)) {
      // Everything after "charset=" is taken as the name, e.g. "text/html; charset=ISO-8859-1"
      // gives "ISO-8859-1", and an unsupported name falls back to UTF-8 through toCharset.
      this.charset = toCharset(type.substring(type.indexOf(cs) + cs.length()).trim());
    }
  }

  @Override
  public String getCharacterEncoding() {
    // Reports the locally tracked charset, not the wrapped response's encoding.
    return this.charset.name();
  }

  @Override
  public String getContentType() {
    return this.contentType;
  }

  @Override
  public void setCharacterEncoding(String name) {
    // Unlike setContentType, this is also forwarded to the wrapped response.
    super.setCharacterEncoding(name);
    this.charset = toCharset(name);
  }

  @Override
  public void setBufferSize(int size) throws IllegalStateException {
    // The size is only read when an output is created, so changing it afterwards is refused.
    if (this.charOut != null)
      throw new IllegalStateException("cannot set buffer size, getWriter has already been called");
    if (this.byteOut != null)
      throw new IllegalStateException("cannot set buffer size, getOutputStream has already been called");
    this.bufferSize = size;
  }

  @Override
  public int getBufferSize() {
    return this.bufferSize;
  }

  @Override
  public void flushBuffer() throws IOException {
    // Only the captured outputs are flushed, and the local committed flag makes resetBuffer refuse
    // afterwards.
    if (this.charOut != null) {
      this.charOut.flush();
    }
    if (this.byteOut != null) {
      this.byteOut.flush();
    }
    this.contentCommitted = true;
  }

  @Override
  public void resetBuffer() throws IllegalStateException {
    if (isCommitted())
      throw new IllegalStateException("Cannot reset buffer, response already commited.");

    if (this.charOut != null) {
      // Only the output already in use is replaced, by a fresh empty one with the same buffer
      // size.
      this.charOut = this.bufferSize > 0 ? new CharResponse(this.bufferSize) : new CharResponse();
    }
    if (this.byteOut != null) {
      this.byteOut = this.bufferSize > 0 ? new ByteResponse(this.bufferSize) : new ByteResponse();
    }
  }

  @Override
  public boolean isCommitted() {
    // Committed if either the wrapped response or this wrapper's own flushBuffer says so.
    return super.isCommitted() || this.contentCommitted;
  }

  @Override
  public void addCookie(Cookie cookie) {
    // Cookies are only collected here, and getCookies hands this same list to the caller.
    this.cookies.add(cookie);
  }

  @Override
  public void sendRedirect(String location) {
    // The location is only recorded; the status is not changed and nothing is sent.
    this.redirect = location;
  }

  public @Nullable String getRedirect() {
    return this.redirect;
  }

  @Override
  public void setStatus(int sc) {
    this.status = sc;
  }

  @Deprecated(forRemoval=false)
  @Override
  public void setStatus(int sc, String msg) {
    this.status = sc;
    this.message = msg;
  }

  @Override
  public void sendError(int sc) {
    // The message is left as set by any earlier setStatus or sendError call.
    this.status = sc;
    this.hasError = true;
  }

  @Override
  public void sendError(int sc, String msg) {
    this.status = sc;
    this.message = msg;
    this.hasError = true;
  }

  public List<Cookie> getCookies() {
    return this.cookies;
  }

  public Charset getCharset() {
    return this.charset;
  }

  public int getContentLength() {
    // Counts chars for the writer or bytes for the stream, and 0 when the servlet never obtained
    // an output.
    if (this.charOut != null) return this.charOut.size();
    else if (this.byteOut != null) return this.byteOut.size();
    else return 0;
  }

  public @Nullable CharBuffer getCharBuffer() {
    if (this.charOut != null) {
      // The writer is flushed first so the buffer holds everything written so far.
      this.charOut.flush();
      return this.charOut.asBuffer();
    } else if (this.byteOut != null) {
      // Captured bytes are decoded with the current charset, so a servlet that sets a charset
      // differing from what it wrote will have its text decoded per the set one.
      return this.charset.decode(this.byteOut.asBuffer());
    }
    // Null, rather than an exception as in getReader, when neither output was obtained.
    return null;
  }

  public @Nullable ByteBuffer getByteBuffer() {
    if (this.byteOut != null) {
      return this.byteOut.asBuffer();
    } else if (this.charOut != null) {
      this.charOut.flush();
      // Written chars are encoded to bytes with the current charset.
      return this.charset.encode(this.charOut.asBuffer());
    }
    return null;
  }

  public boolean isBinary() {
    // At most one of isBinary and isCharacterData is true, and both are false before any output is
    // obtained.
    return this.byteOut != null;
  }

  public boolean isCharacterData() {
    return this.charOut != null;
  }

  public Reader getReader() {
    if (this.charOut != null) {
      return new CharArrayReader(this.charOut.toCharArray());
    } else if (this.byteOut != null) {
      return new InputStreamReader(new ByteArrayInputStream(this.byteOut.toByteArray()), this.charset);
    }
    throw new IllegalStateException("The data has not been produced yet.");
  }

  public int getStatus() {
    return this.status;
  }

  public @Nullable String getMessage() {
    return this.message;
  }

  public boolean hasError() {
    return this.hasError;
  }

  private Charset toCharset(String name) {
    try {
      // Names the runtime does not support fall back to UTF-8.
      return Charset.forName(name);
    } catch (UnsupportedCharsetException ex) {
      return StandardCharsets.UTF_8;
    }
  }

}
