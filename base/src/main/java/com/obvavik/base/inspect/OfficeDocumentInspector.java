/*
 * Reads the core document properties of a zipped Office package into attributes keyed
 * "meta.<prefix>-<element>". inspect opens the package through parsePropertiesFile, which finds
 * docProps/core.xml and hands its stream to parse. parse walks the XML events and calls text to
 * collect the content of each wanted element. Problems are logged and give an empty map, and a
 * package whose entry names fail to decode as UTF-8 is retried once with another charset.
 */
package com.obvavik.base.inspect;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OfficeDocumentInspector implements FileInspector {

  private static final Logger LOGGER = LoggerFactory.getLogger(OfficeDocumentInspector.class);

  private static final String META_ATTRIBUTE_PREFIX = "meta.";

  private static final String PROP_FILE_PATH = "docProps/core.xml";

  /**
   * Maps each prefix to its namespace URI; parse accepts an element only when its namespace
   * matches the URI of the prefix listed for it in PROPERTIES_TO_LOAD.
   */
  private static final Map<String, String> PROPERTIES_NAMESPACES = new HashMap<String, String>();
  static {
    PROPERTIES_NAMESPACES.put("dc",  "http://purl.org/dc/elements/1.1/");
    PROPERTIES_NAMESPACES.put("dcterms",  "http://purl.org/dc/terms/");
    PROPERTIES_NAMESPACES.put("cp",  "http://schemas.openxmlformats.org/package/2006/metadata/core-properties");
  }

  /**
   * Maps each local element name to a namespace prefix. The prefix also becomes part of the key,
   * so dc:title is stored as meta.dc-title.
   */
  private static final Map<String, String> PROPERTIES_TO_LOAD = new HashMap<String, String>();
  static {
    // Dublin Core
    PROPERTIES_TO_LOAD.put("title", "dc");
    PROPERTIES_TO_LOAD.put("description", "dc");
    PROPERTIES_TO_LOAD.put("creator", "dc");
    PROPERTIES_TO_LOAD.put("subject", "dc");
    // Dublin Core Terms
    PROPERTIES_TO_LOAD.put("created", "dcterms");
    PROPERTIES_TO_LOAD.put("modified", "dcterms");
    // Core Properties
    PROPERTIES_TO_LOAD.put("keywords", "cp");
    PROPERTIES_TO_LOAD.put("category", "cp");
    PROPERTIES_TO_LOAD.put("revision", "cp");
    PROPERTIES_TO_LOAD.put("version", "cp");
  }

  @Override
  public Map<String, String> inspect(File input) throws IOException {
    return parsePropertiesFile(input, StandardCharsets.UTF_8);
  }

  private Map<String, String> parsePropertiesFile(File input, Charset encoding) {
    // The charset decodes the entry names inside the zip. Because try-with-resources closes the
    // ZipFile before any catch clause runs, the retry opens a fresh ZipFile of its own.
    try (ZipFile zip = new ZipFile(input, encoding)) {
        ZipEntry props = zip.getEntry(PROP_FILE_PATH);
        if (props != null) {
          return parse(zip.getInputStream(props));
        }
        LOGGER.warn("Invalid Office document {}, ObvaVik cannot find the {} file", input.getName(), PROP_FILE_PATH);

      } catch (XMLStreamException ex) {
        LOGGER.warn("Invalid Office document {}, ObvaVik cannot parse the {} file", input.getName(), PROP_FILE_PATH);

      } catch (Exception ex) {
        // Only the exact message "MALFORMED" under UTF-8 triggers a retry, with CP437, or with
        // ISO-8859-1 where CP437 is unavailable; the retry charset is not UTF-8, so it cannot
        // recurse a second time. Any other failure, I/O errors included, is logged as an encoding
        // problem.
        if ("MALFORMED".equals(ex.getMessage()) && StandardCharsets.UTF_8.equals(encoding)) {
          // Try another encoding
          Charset other;
          try {
            other =  Charset.forName("CP437");
          } catch (UnsupportedCharsetException ex2) {
            other = StandardCharsets.ISO_8859_1;
          }
          return parsePropertiesFile(input, other);

        } else {
          LOGGER.warn("Invalid Office document {}, ObvaVik cannot read the file because of a suspicious encoding", input.getName());
        }
      }
    // Reached after any logged failure, so callers get an empty map rather than an exception.
    return Collections.emptyMap();
  }

  /**
   * Returns the metadata parsed from the <code>docProps/core.xml</code> of an Office file.
   *
   * @param input The XML stream usually <code>docProps/core.xml</code>.
   *
   * @return a map of attributes and their values
   *
   * @throws IOException          If thrown while reading the stream.
   * @throws XMLStreamException   If thrown while parsing the document properties
   */
  private static Map<String, String> parse(InputStream input) throws IOException, XMLStreamException {
    // DTD support and external entities are switched off, and coalescing joins adjacent text
    // events so that one element's content can be read as a single chunk.
    XMLInputFactory factory = XMLInputFactory.newInstance();
    factory.setProperty(XMLInputFactory.IS_COALESCING, true);
    factory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, true);
    factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, true);

    Map<String, String> attributes = new HashMap<>();
    // Closing this resource closes the zip entry stream once parsing ends or fails.
    try (final InputStream stream = input) {
      XMLStreamReader xml = factory.createXMLStreamReader(input);
      // The first next() moves past the start of the document, and the loop stops when the reader
      // has no more events.
      do {
        xml.next();
        if (xml.isStartElement()) {
          String element = xml.getLocalName();
          String ns = PROPERTIES_TO_LOAD.get(element);
          // Elements with a wanted local name but a different namespace are skipped, and empty
          // text is not stored.
          if (ns != null && PROPERTIES_NAMESPACES.get(ns).equals(xml.getNamespaceURI())) {
            String value = text(xml, element);
            if (!value.isEmpty()) {
              attributes.put(META_ATTRIBUTE_PREFIX + ns + "-" + element, value);
            }
          }
        }
      } while (xml.hasNext());
    }
    return attributes;
  }

  /**
   * Returns the text of the given element.
   * @param xml The XML stream reader positioned on the element.
   * @param elementName The name of the current element.
   * @return the text content.
   * @throws XMLStreamException If a parsing error occurs.
   */
  private static String text(XMLStreamReader xml, String elementName) throws XMLStreamException {
    // Reads events up to the end tag named elementName and appends only chunks that are not all
    // whitespace, so a real value keeps its surrounding spaces; for example, " Report " is
    // returned unchanged.
    StringBuilder sb = new StringBuilder();
    do {
      xml.next();
      if (xml.isCharacters()) {
        String text = xml.getText();
        if (text != null && !text.trim().isEmpty()) {
          sb.append(xml.getText());
        }
      }
    } while (xml.hasNext() && !(xml.isEndElement() && elementName.equals(xml.getLocalName())));
    return sb.toString();
  }

}
