// Stand-in for the maker's XML writer library (org.obvavik.xmlwriter): only what this project calls.
package org.obvavik.xmlwriter;

/**
 * Constants for the XML writers.
 */
public final class XML {

  private XML() {}

  /**
   * Whether a writer handles namespaces.
   */
  public enum NamespaceAware {

    /** The writer ignores namespaces: names are written as given. */
    No

  }

}
