// Stand-in for the maker's PSML library (org.obvavik.psml): only what this project calls.
package org.obvavik.psml.model;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * An element of a PSML tree with its attributes and child nodes.
 */
public class PSMLElement implements PSMLNode {

  private final String name;

  private final Map<String, String> attributes = new LinkedHashMap<>();

  private final List<PSMLNode> nodes = new ArrayList<>();

  /**
   * @param name The element name
   */
  public PSMLElement(String name) {
    this.name = name;
  }

  /**
   * Sets an attribute.
   *
   * @param name  The attribute name
   * @param value The value
   */
  public void setAttribute(String name, String value) {
    this.attributes.put(name, value);
  }

  /**
   * Adds a child node.
   *
   * @param node The node
   */
  public void addNode(PSMLNode node) {
    this.nodes.add(node);
  }

  /**
   * @return The child nodes (modifiable)
   */
  public List<PSMLNode> getNodes() {
    return this.nodes;
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement(this.name, !this.nodes.isEmpty());
    for (Map.Entry<String, String> a : this.attributes.entrySet()) {
      xml.attribute(a.getKey(), a.getValue());
    }
    for (PSMLNode node : this.nodes) {
      node.toXML(xml);
    }
    xml.closeElement();
  }

}
