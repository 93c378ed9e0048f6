// Stand-in for the maker's PSML library (org.obvavik.psml): only what this project calls.
package org.obvavik.psml.html;

import org.obvavik.xmlwriter.XMLWritable;

/**
 * A node of an HTML tree: an element or text; {@code toXML} writes it.
 */
public interface HTMLNode extends XMLWritable {

}
