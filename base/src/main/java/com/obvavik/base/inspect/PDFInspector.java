/*
 * Opens a PDF with PDFBox and copies its document information dictionary into attributes keyed
 * "meta.docinfo-<field>". Seven common fields are read through typed getters, with the two dates
 * formatted as ISO 8601, and every other key in the dictionary is then copied under its own name.
 * A failure to load the file propagates as an IOException.
 */
package com.obvavik.base.inspect;

import com.obvavik.common.util.ISO8601;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.eclipse.jdt.annotation.Nullable;

public class PDFInspector implements FileInspector {

  private static final String META_ATTRIBUTE_PREFIX = "meta.";

  /**
   * Lower-case names of the fields the getters already read. The generic loop lowercases each key
   * before comparing, so "ModDate" is skipped while "Company" becomes meta.docinfo-Company.
   */
  private static final Collection<String> COMMON_FIELDS = new ArrayList<>();
  static  {
    COMMON_FIELDS.add("author");
    COMMON_FIELDS.add("creationdate");
    COMMON_FIELDS.add("creator");
    COMMON_FIELDS.add("keywords");
    COMMON_FIELDS.add("moddate");
    COMMON_FIELDS.add("subject");
    COMMON_FIELDS.add("title");
  }

  @Override
  public Map<String, String> inspect(File file) throws IOException {
    Map<String, String> attributes = new HashMap<>();
    // try-with-resources closes the document once reading is done or fails.
    try (PDDocument doc = PDDocument.load(file)) {
      PDDocumentInformation docinfo = doc.getDocumentInformation();
      if (docinfo != null) {
        // Common fields
        addAttribute(attributes, "docinfo-author"          , docinfo.getAuthor());
        addAttribute(attributes, "docinfo-creationdate"    , docinfo.getCreationDate());
        addAttribute(attributes, "docinfo-creator"         , docinfo.getCreator());
        addAttribute(attributes, "docinfo-keywords"        , docinfo.getKeywords());
        addAttribute(attributes, "docinfo-moddate"         , docinfo.getModificationDate());
        addAttribute(attributes, "docinfo-subject"         , docinfo.getSubject());
        addAttribute(attributes, "docinfo-title"           , docinfo.getTitle());
        // Other metadata
        for (String field : docinfo.getMetadataKeys()) {
          if (!COMMON_FIELDS.contains(field.toLowerCase())) {
            addAttribute(attributes, "docinfo-" + field, docinfo.getCustomMetadataValue(field));
          }
        }
      }
    }
    return attributes;
  }

  /**
   * Drops null names and null or blank values, and stores every other value trimmed.
   */
  private void addAttribute(Map<String, String> attributes, @Nullable String name, @Nullable String value) {
    if (name != null && value != null && !value.trim().isEmpty()) {
      attributes.put(META_ATTRIBUTE_PREFIX + name,  value.trim());
    }
  }

  private void addAttribute(Map<String, String> attributes, @Nullable String name, @Nullable Calendar value) {
    if (name != null && value != null) {
      // The date is stored from the calendar's instant through the project's ISO8601.DATETIME
      // formatter.
      attributes.put(META_ATTRIBUTE_PREFIX + name,  ISO8601.DATETIME.format(value.getTime().getTime()));
    }
  }
}
