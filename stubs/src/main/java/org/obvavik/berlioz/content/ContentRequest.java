// Stand-in for the maker's Berlioz web framework (org.obvavik.berlioz): only what this project calls.
package org.obvavik.berlioz.content;

import java.util.Enumeration;

import javax.servlet.http.HttpSession;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The request as a content generator sees it.
 *
 * <p>Its parameters are those of the HTTP request, then the variables of the matched URI pattern,
 * then the parameters declared for the generator in the services file (a later one wins).
 * Its attributes are those of the underlying HTTP request.
 */
public interface ContentRequest {

  /**
   * @param name The parameter name
   * @return The parameter value or {@code null}
   */
  @Nullable String getParameter(String name);

  /**
   * @param name The parameter name
   * @param def  The value to return when the parameter is missing
   * @return The parameter value or {@code def}
   */
  String getParameter(String name, String def);

  /**
   * @return The names of the parameters
   */
  Enumeration<String> getParameterNames();

  /**
   * @param name The attribute name
   * @return The attribute of the HTTP request or {@code null}
   */
  @Nullable Object getAttribute(String name);

  /**
   * Sets an attribute on the HTTP request.
   *
   * @param name  The attribute name
   * @param value The value
   */
  void setAttribute(String name, Object value);

  /**
   * @return The HTTP session if there is one; {@code null} otherwise (none is created)
   */
  @Nullable HttpSession getSession();

  /**
   * Sets the status of the content for this request.
   *
   * @param status The status
   */
  void setStatus(ContentStatus status);

}
