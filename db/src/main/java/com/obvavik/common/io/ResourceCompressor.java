package com.obvavik.common.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Compresses the content of resources held in memory.
 */
public final class ResourceCompressor {

  private ResourceCompressor() {}

  /**
   * Replaces the resource's content in memory with its gzip compression.
   *
   * @param resource The resource, with its content loaded
   * @return <code>true</code> if compressed; <code>false</code> if no content is loaded or it failed
   */
  public static boolean compress(Resource resource) {
    byte[] content = resource.getContent();
    if (content == null) return false;
    // The initial capacity guesses half the size plus room for the gzip header; the stream grows
    // if needed. 1000 bytes start at 532.
    ByteArrayOutputStream out = new ByteArrayOutputStream(content.length / 2 + 32);
    // Closing the gzip stream writes its trailer, so the bytes are taken only after the try block.
    try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
      gzip.write(content);
    } catch (IOException ex) {
      return false;
    }
    resource.setContent(out.toByteArray());
    return true;
  }

}
