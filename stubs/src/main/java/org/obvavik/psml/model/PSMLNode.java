// Stand-in for the maker's PSML library (org.obvavik.psml): only what this project calls.
package org.obvavik.psml.model;

import org.obvavik.xmlwriter.XMLWritable;

/**
 * A node of a PSML tree: an element or text; {@code toXML} writes it.
 */
public interface PSMLNode extends XMLWritable {

}
