package com.obvavik.base.inspect;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Extracts the metadata attributes of one kind of file.
 */
public interface FileInspector {

  /**
   * @param file the file to inspect
   *
   * @return a map of attributes and their values
   *
   * @throws IOException if the file cannot be read or parsed
   */
  Map<String, String> inspect(File file) throws IOException;

}
