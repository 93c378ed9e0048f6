// Stand-in for the maker's XML writer library (org.obvavik.xmlwriter): only what this project calls.
package org.obvavik.xmlwriter;

import java.io.IOException;

/**
 * An object that can write itself as XML.
 */
public interface XMLWritable {

  /**
   * Writes this object as XML to the given writer.
   *
   * @param xml The XML writer
   *
   * @throws IOException If the writer fails
   */
  void toXML(XMLWriter xml) throws IOException;

}
