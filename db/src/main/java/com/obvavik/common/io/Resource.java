package com.obvavik.common.io;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A file with its content optionally held in memory.
 */
public final class Resource {

  private final File file;

  /**
   * Null until loaded or set. Once set, streamContent reads memory and no longer reads the file.
   */
  private byte @Nullable [] content = null;

  /**
   * @param file The file of this resource
   */
  public Resource(File file) {
    this.file = file;
  }

  public File getFile() {
    return this.file;
  }

  /**
   * @return the content held in memory or <code>null</code> if it has not been loaded.
   */
  public byte @Nullable [] getContent() {
    return this.content;
  }

  /**
   * @param content The content to hold in memory in place of the file's
   */
  public void setContent(byte[] content) {
    // ResourceCompressor replaces this with gzip bytes, after which streamContent gives the
    // compressed form.
    this.content = content;
  }

  /**
   * Reads the content of the file into memory.
   *
   * @return <code>true</code> if loaded, <code>false</code> if the file is not a regular file
   * @throws IOException If the file could not be read
   */
  public boolean loadContent() throws IOException {
    // A directory or missing file returns false and leaves any content already held.
    if (!this.file.isFile()) return false;
    this.content = java.nio.file.Files.readAllBytes(this.file.toPath());
    return true;
  }

  /**
   * @return a stream over the content in memory if loaded, otherwise over the file
   * @throws IOException If the file could not be opened
   */
  public InputStream streamContent() throws IOException {
    byte[] bytes = this.content;
    if (bytes != null) return new ByteArrayInputStream(bytes);
    return java.nio.file.Files.newInputStream(this.file.toPath());
  }

}
