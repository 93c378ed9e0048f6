package com.obvavik.base.generator;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The response of a generator: its status, its error and its body, kept in memory so that the
 * status can be set after the body was written.
 *
 * <p>The body is written in the output type of the request, through the universal writer or
 * through the XML writer; in JSON the XML written is turned into JSON when the body is taken.
 */
public final class GeneratorResponse {

  private final OutputType type;

  /**
   * The body stays in memory, so the status can still change after writing; nothing reaches the
   * client until getContent.
   */
  private final StringWriter body = new StringWriter();

  private @Nullable UniversalPrinter printer = null;

  private @Nullable XMLStringWriter xml = null;

  private GeneratorStatus status = GeneratorStatus.OK;

  private @Nullable ErrorID errorId = null;

  private @Nullable String message = null;

  /**
   * @param type the output type of the request
   */
  public GeneratorResponse(OutputType type) {
    this.type = type;
  }

  /**
   * @return the writer for the body, in the output type of the request
   */
  public UniversalPrinter getUniversalWriter() {
    UniversalPrinter p = this.printer;
    if (p == null) {
      // Created on first use; every later call returns the same printer.
      p = UniversalPrinter.newWriter(this.body, this.type);
      this.printer = p;
    }
    return p;
  }

  /**
   * @return the XML writer for the body (turned into JSON when the output type is JSON)
   */
  public XMLWriter getXMLWriter() {
    XMLStringWriter x = this.xml;
    if (x == null) {
      // Not namespace aware, so prefixed names are written as plain names.
      x = new XMLStringWriter(XML.NamespaceAware.No);
      this.xml = x;
    }
    return x;
  }

  /**
   * @param status the status of the response
   */
  public void setStatus(GeneratorStatus status) {
    this.status = status;
  }

  /**
   * @return the status of the response
   */
  public GeneratorStatus getStatus() {
    return this.status;
  }

  /**
   * @param status  the error status
   * @param message the error message
   */
  public void setError(GeneratorStatus status, @Nullable String message) {
    // Each setError overload changes only the fields it is given: an ID or message set earlier
    // stays.
    this.status = status;
    this.message = message;
  }

  /**
   * @param status the error status
   * @param id     the error ID
   */
  public void setError(GeneratorStatus status, ErrorID id) {
    this.status = status;
    this.errorId = id;
  }

  /**
   * @param status  the error status
   * @param id      the error ID
   * @param message the error message
   */
  public void setError(GeneratorStatus status, ErrorID id, @Nullable String message) {
    this.status = status;
    this.errorId = id;
    this.message = message;
  }

  /**
   * @return whether the status is an error
   */
  public boolean isError() {
    return this.status.isError();
  }

  /**
   * Closes the writers and returns the body: the error when the status is an error, otherwise
   * what the generator wrote.
   *
   * @return the body in the output type of the request
   *
   * @throws IOException if the XML written cannot be turned into JSON
   */
  public String getContent() throws IOException {
    UniversalPrinter p = this.printer;
    // Closed and flushed before reading, so everything written is in the body.
    if (p != null) p.close();
    XMLStringWriter x = this.xml;
    if (x != null) x.flush();
    // An error status discards the whole body, including what either writer produced.
    if (isError()) return error(this.type, this.errorId, this.message);
    StringBuilder content = new StringBuilder(this.body.toString());
    if (x != null) {
      // When both writers were used, the universal body comes first and the XML after it.
      content.append(this.type == OutputType.JSON ? toJSON(x.toString()) : x.toString());
    }
    return content.toString();
  }

  /**
   * @param type    the output type
   * @param id      the error ID (none for a generic error)
   * @param message the error message
   *
   * @return the error document: an <code>error</code> object with the formatted ID and the message
   */
  public static String error(OutputType type, @Nullable ErrorID id, @Nullable String message) {
    StringWriter out = new StringWriter();
    try (UniversalPrinter p = UniversalPrinter.newWriter(out, type)) {
      p.startObject("error");
      // An error without an ID is reported as "0000".
      p.field("id", GeneratorErrors.format(id != null ? id.id() : 0));
      if (message != null) p.field("message", message, OutputPrinter.FieldOption.XML_ELEMENT);
      p.endObject();
    }
    return out.toString();
  }

  /**
   * Turns XML into JSON: an element is an object, its attributes are fields and elements with
   * the same name under one parent are a collection; an element holding only text is a field.
   */
  private static String toJSON(String xml) throws IOException {
    // A generator that wrote no XML, or only whitespace, gives an empty body.
    if (xml.isBlank()) return "";
    Element root;
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Any document with a DOCTYPE is rejected, and the rejection becomes an IOException.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
    } catch (ParserConfigurationException | SAXException ex) {
      throw new IOException("Unable to turn the XML output into JSON", ex);
    }
    StringWriter out = new StringWriter();
    try (UniversalPrinter p = UniversalPrinter.newWriter(out, OutputType.JSON)) {
      // The root always becomes an object, even when it holds only text.
      toJSON(root, p, false);
    }
    return out.toString();
  }

  private static void toJSON(Element element, OutputPrinter out, boolean textAsField) {
    List<Element> children = new ArrayList<>();
    StringBuilder text = new StringBuilder();
    NodeList nodes = element.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++) {
      Node node = nodes.item(i);
      // Comments and processing instructions are ignored.
      if (node.getNodeType() == Node.ELEMENT_NODE) children.add((Element)node);
      else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE)
        text.append(node.getNodeValue());
    }
    NamedNodeMap attributes = element.getAttributes();
    // All direct text and CDATA is joined and trimmed, so whitespace between child elements
    // disappears.
    String value = text.toString().trim();
    // Only an element with no children and no attributes, found once under its parent, becomes a
    // plain field: <a><b>x</b></a> gives a with field b = "x".
    if (textAsField && children.isEmpty() && attributes.getLength() == 0) {
      out.field(element.getTagName(), value);
      return;
    }
    out.startObject(element.getTagName());
    for (int i = 0; i < attributes.getLength(); i++) {
      Attr attribute = (Attr)attributes.item(i);
      out.field(attribute.getName(), attribute.getValue());
    }
    // Text beside attributes or child elements is kept under the "#text" field.
    if (!value.isEmpty()) out.field("#text", value);
    // Elements of one name are grouped even when not adjacent, in the order each name first
    // appears.
    Map<String, List<Element>> byName = new LinkedHashMap<>();
    for (Element child : children) {
      byName.computeIfAbsent(child.getTagName(), k -> new ArrayList<>()).add(child);
    }
    for (Map.Entry<String, List<Element>> entry : byName.entrySet()) {
      // The shape depends on the count: one element gives a field or object, two or more give a
      // collection.
      if (entry.getValue().size() == 1) {
        toJSON(entry.getValue().get(0), out, true);
      } else {
        out.startCollection(entry.getKey());
        // Items of a collection are always objects, even when they hold only text.
        for (Element child : entry.getValue()) toJSON(child, out, false);
        out.endCollection();
      }
    }
    out.endObject();
  }

}
