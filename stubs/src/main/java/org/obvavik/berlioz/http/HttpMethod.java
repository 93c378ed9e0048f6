// Stand-in for the maker's Berlioz web framework (org.obvavik.berlioz): only what this project calls.
package org.obvavik.berlioz.http;

/**
 * The HTTP methods the framework handles; {@code valueOf} throws IllegalArgumentException for others.
 */
public enum HttpMethod {

  GET, HEAD, POST, PUT, DELETE, OPTIONS

}
