// Stand-in for the maker's PSML library (org.obvavik.psml): only what this project calls.
package org.obvavik.psml.model;

import java.io.IOException;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * A text node of a PSML tree.
 */
public final class PSMLText implements PSMLNode {

  private final String text;

  /**
   * @param text The text
   */
  public PSMLText(String text) {
    this.text = text;
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.writeText(this.text);
  }

}
