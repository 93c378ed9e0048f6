package com.obvavik.common.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

/**
 * Resolves files under a root folder without escaping it.
 */
public final class Files {

  private Files() {}

  /**
   * Returns the file for a name under a root folder. The name is resolved against the root even
   * when it starts with a slash; callers check the canonical path themselves.
   *
   * @param root The root folder
   * @param name The name or relative path of the file
   * @return the file
   */
  public static File descendantFile(File root, String name) {
    // The name is joined onto the root as given. A leading slash stays under the root, but ".."
    // segments and links are left for the caller to check.
    return new File(root, name);
  }

  /**
   * Returns the path of a file relative to a root folder, with '/' as separator, for logging
   * without disclosing the location of the root. A file outside the root gives its name only.
   *
   * @param root The root folder
   * @param file The file
   * @return the relative path
   */
  public static String safePath(File root, File file) {
    Path base = root.toPath().toAbsolutePath().normalize();
    Path path = file.toPath().toAbsolutePath().normalize();
    // normalize removes "." and ".." but does not follow symbolic links. startsWith compares whole
    // path elements, so "/data2" is not under "/data".
    if (!path.startsWith(base)) return file.getName();
    return base.relativize(path).toString().replace(File.separatorChar, '/');
  }

  /**
   * Returns the file for a relative path under a root folder, refusing any path that resolves
   * (including through "..", absolute paths or symbolic links) outside the root.
   *
   * @param root The root folder
   * @param relativePath The path relative to the root
   * @return the file under the root
   * @throws IllegalArgumentException If the path leads outside the root or cannot be resolved
   */
  public static File safeDescendantFile(File root, String relativePath) {
    try {
      File base = root.getCanonicalFile();
      // The canonical form resolves "..", and symbolic links too, so the check below works on the
      // real location.
      File file = new File(base, relativePath).getCanonicalFile();
      // Compared element by element, so a sibling "/root-other" is refused, while the root itself
      // passes.
      if (!file.toPath().startsWith(base.toPath()))
        throw new IllegalArgumentException("Path outside the root folder: " + relativePath);
      return file;
    } catch (IOException ex) {
      throw new IllegalArgumentException("Unable to resolve path: " + relativePath, ex);
    }
  }

}
