// Stand-in for the maker's Berlioz web framework (org.obvavik.berlioz): only what this project calls.
package org.obvavik.berlioz.content;

import java.io.IOException;

import org.obvavik.berlioz.BerliozException;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Writes the XML content of a service for a request.
 *
 * <p>The framework creates one instance per generator declared in the services file, by class name
 * through the public no-argument constructor, and shares it between requests.
 */
public interface ContentGenerator {

  /**
   * Writes the content for the request.
   *
   * @param req The content request
   * @param xml The XML writer
   *
   * @throws BerliozException If the content cannot be produced
   * @throws IOException      If the XML cannot be written
   */
  void process(ContentRequest req, XMLWriter xml) throws BerliozException, IOException;

}
