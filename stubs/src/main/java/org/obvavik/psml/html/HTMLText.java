// Stand-in for the maker's PSML library (org.obvavik.psml): only what this project calls.
package org.obvavik.psml.html;

import java.io.IOException;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * A text node of an HTML tree.
 */
public final class HTMLText implements HTMLNode {

  private final String text;

  /**
   * @param text The text
   */
  public HTMLText(String text) {
    this.text = text;
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.writeText(this.text);
  }

}
