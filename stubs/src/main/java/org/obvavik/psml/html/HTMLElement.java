// Stand-in for the maker's PSML library (org.obvavik.psml): only what this project calls.
package org.obvavik.psml.html;

import org.obvavik.psml.model.PSMLElement;

/**
 * An element of an HTML tree: built and written as a PSML element, with HTML names.
 */
public final class HTMLElement extends PSMLElement {

  /**
   * @param name The element name
   */
  public HTMLElement(String name) {
    super(name);
  }

}
