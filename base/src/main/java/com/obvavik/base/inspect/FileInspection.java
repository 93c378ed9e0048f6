package com.obvavik.base.inspect;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class to inspect file attributes.
 *
 */
public final class FileInspection {

  /**
   * The logger.
   */
  static final Logger LOGGER = LoggerFactory.getLogger(FileInspection.class);

  /**
   * The known file inspectors by file extension.
   */
  private static final Map<String, FileInspector> inspectors = new HashMap<String, FileInspector>();
  static {
    // Lookup keys are lowercase extensions with no dot, and inspect() matches them
    // case-sensitively, so "PNG" or "Photo.JPG" finds no inspector.
    inspectors.put("psml", new PSMLFileInspector());
    // One inspector covers docx, xlsx and pptx because all three keep their properties in the same
    // zipped part.
    inspectors.put("docx", new OfficeDocumentInspector());
    inspectors.put("xlsx", new OfficeDocumentInspector());
    inspectors.put("pptx", new OfficeDocumentInspector());
    inspectors.put("jpg", new ImageInspector());
    inspectors.put("jpeg", new ImageInspector());
    inspectors.put("webp", new ImageInspector());
    inspectors.put("gif", new ImageInspector());
    inspectors.put("png", new ImageInspector());
    inspectors.put("pdf", new PDFInspector());
  }

  /**
   * Creates a new FileInspection.
   */
  private FileInspection() {
  }

  /**
   * Returns a map of attributes from a PSML file and its PSML metadata file (if specified).
   *
   * <p>The file and the metadata files are parsed directly in PSML.
   *
   * @param file      The file to inspect
   * @param metadata  An optional PSML file containing metadata of the file (usually the metadata
   *                    template)
   *
   * @return a map of attributes and their values
   */
  public static Map<String, String> inspectPSML(File file, @Nullable File metadata) {
    // A missing file gives an empty map, and the metadata file is not tried either.
    if (!file.exists()) return new HashMap<String, String>();

    // Inspect the file
    if (file.getName().toLowerCase().endsWith(".psml")) {
      try {
        // When the file parses, its attributes are returned directly and the metadata file is
        // never read.
        return new HashMap<String, String>(inspectors.get("psml").inspect(file));
      } catch (IOException ex) {
        // A failed parse of the file is only logged, and the method goes on to the metadata file
        // as a fallback.
        LOGGER.error("Failed to inspect file {}: {}", file.getName(), ex.getLocalizedMessage(), ex);
      }
    }

    // Inspect the metadata
    if (metadata != null && metadata.isFile() && metadata.exists() && metadata.getName().endsWith(".psml")) {
      try {
        HashMap<String, String> attributes = new HashMap<String, String>(inspectors.get("psml").inspect(metadata));
        // These keys describe the metadata file itself rather than the file being inspected, so
        // they are dropped.
        attributes.remove("behavior");
        attributes.remove("extension");
        attributes.remove("filename");
        return attributes;
      } catch (IOException ex) {
        LOGGER.error(
            "Failed to inspect file {}: {}", metadata.getName(), ex.getLocalizedMessage(), ex);
      }
    }
    // This point is reached when neither file was usable, so callers always get a mutable map and
    // never null.
    return new HashMap<String, String>();
  }

  /**
   * Returns a map of attributes for the specified file.
   *
   * @param file      The file to inspect.
   *
   * @return a map of attributes and their values
   */
  public static Map<String, String> inspect(File file) {
    // The result is a fresh mutable map, so callers get an empty map rather than null when no
    // inspector applies or inspection fails.
    Map<String, String> attributes = new HashMap<String, String>();

    // Select the inspector based on the file extension
    String extension = file.getName().substring(file.getName().lastIndexOf('.') + 1);
    // The extension is whatever follows the last dot; a name with no dot gives the whole name,
    // which normally matches no key.
    FileInspector inspector = inspectors.get(extension);
    if (inspector != null) {
      try {
        Map<String, String> inspected = inspector.inspect(file);
        // The null check guards against inspectors that return null instead of throwing.
        if (inspected == null) {
          LOGGER.error("Failed to inspect file {}", file.getName());
        } else {
          attributes.putAll(inspected);
        }
      } catch (IOException ex) {
        LOGGER.error("Failed to inspect file {}: {}", file.getName(), ex.getLocalizedMessage(), ex);
      }
    }
    return attributes;
  }

}
