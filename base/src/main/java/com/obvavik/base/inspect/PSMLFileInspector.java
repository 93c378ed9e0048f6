/*
 * Streams a PSML file with StAX and collects attributes into a map that starts with the file name
 * and the "psml" extension. A slash-joined path of the open element names is kept, and only exact
 * paths from the root match, so info and metadata nested deeper are skipped. The root element
 * gives the behavior, the document info URI gives docid, title, description and labels, and each
 * metadata property is stored under "meta." plus its name. DTDs and external entities are turned
 * off, and a parse failure is rethrown as an IOException.
 */
package com.obvavik.base.inspect;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads the attributes a PSML document carries: its behavior (from the document type), the
 * details of its URI in the document info and its metadata properties (prefixed with "meta.").
 *
 * <p>Only the document's own info and metadata are read, not those of embedded documents.
 */
public class PSMLFileInspector implements FileInspector {

  private static final String META_ATTRIBUTE_PREFIX = "meta.";

  private static final String URI_PATH = "/document/documentinfo/uri";

  private static final String PROPERTY_PATH = "/document/metadata/properties/property";

  @Override
  public Map<String, String> inspect(File file) throws IOException {
    Map<String, String> attributes = new HashMap<>();
    attributes.put("filename", file.getName());
    attributes.put("extension", "psml");
    XMLInputFactory factory = XMLInputFactory.newInstance();
    factory.setProperty(XMLInputFactory.IS_COALESCING, true);
    factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    try (InputStream in = Files.newInputStream(file.toPath())) {
      XMLStreamReader xml = factory.createXMLStreamReader(in);
      // Holds the names of the open elements, e.g. "/document/metadata/properties/property" while
      // inside a property.
      String path = "";
      String property = null;
      while (xml.hasNext()) {
        int event = xml.next();
        if (event == XMLStreamReader.START_ELEMENT) {
          path = path + '/' + xml.getLocalName();
          if ("/document".equals(path)) {
            String type = xml.getAttributeValue(null, "type");
            // A type "x" gives "psml-x-", and a root with no type gives "psml--".
            attributes.put("behavior", "psml-" + (type == null ? "" : type) + "-");
          } else if (URI_PATH.equals(path)) {
            put(attributes, "docid", xml.getAttributeValue(null, "docid"));
            put(attributes, "title", xml.getAttributeValue(null, "title"));
          } else if ((URI_PATH + "/description").equals(path) || (URI_PATH + "/labels").equals(path)) {
            // The local name is "description" or "labels", so that is the attribute name.
            put(attributes, xml.getLocalName(), xml.getElementText());
            // getElementText reads up to the end tag, so no END_ELEMENT event arrives for it;
            // popping here keeps the path in step.
            path = path.substring(0, path.lastIndexOf('/'));
          } else if (PROPERTY_PATH.equals(path)) {
            // Remembered so that the property's value children append to the same key.
            property = META_ATTRIBUTE_PREFIX + xml.getAttributeValue(null, "name");
            put(attributes, property, xml.getAttributeValue(null, "value"));
          } else if ((PROPERTY_PATH + "/value").equals(path) && property != null) {
            String value = xml.getElementText();
            String previous = attributes.get(property);
            // A value attribute "a" followed by <value>b</value> gives "a,b", and each further
            // value adds another comma.
            put(attributes, property, previous == null ? value : previous + ',' + value);
            path = path.substring(0, path.lastIndexOf('/'));
          }
        } else if (event == XMLStreamReader.END_ELEMENT) {
          // Drops the closing element's name from the path.
          path = path.substring(0, path.lastIndexOf('/'));
        }
      }
    } catch (XMLStreamException ex) {
      throw new IOException("Unable to parse PSML file " + file.getName(), ex);
    }
    return attributes;
  }

  private static void put(Map<String, String> attributes, String name, String value) {
    // Blank or null values are left out, and the others are stored trimmed.
    if (value != null && !value.trim().isEmpty()) attributes.put(name, value.trim());
  }
}
