// Stand-in for the maker's PSML library (org.obvavik.psml): only what this project calls.
package org.obvavik.psml.model;

import org.obvavik.psml.html.HTMLNode;

/**
 * A node of a PSML tree, or of an HTML tree: an element or text; {@code toXML} writes it.
 */
public interface PSMLNode extends HTMLNode {

}
