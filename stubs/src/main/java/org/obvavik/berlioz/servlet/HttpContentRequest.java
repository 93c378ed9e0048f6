// Stand-in for the maker's Berlioz web framework (org.obvavik.berlioz): only what this project calls.
package org.obvavik.berlioz.servlet;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.berlioz.content.ContentRequest;
import org.obvavik.berlioz.content.ContentStatus;

/**
 * A content request backed by a servlet request and response.
 */
public final class HttpContentRequest implements ContentRequest {

  private final HttpServletRequest req;

  private final HttpServletResponse res;

  private final Map<String, String> parameters;

  private @Nullable ContentStatus status = null;

  HttpContentRequest(HttpServletRequest req, HttpServletResponse res, Map<String, String> parameters) {
    this.req = req;
    this.res = res;
    this.parameters = parameters;
  }

  /**
   * @return The HTTP request
   */
  public HttpServletRequest getHttpRequest() {
    return this.req;
  }

  /**
   * @return The HTTP response
   */
  public HttpServletResponse getHttpResponse() {
    return this.res;
  }

  @Override
  public @Nullable String getParameter(String name) {
    return this.parameters.get(name);
  }

  @Override
  public String getParameter(String name, String def) {
    String value = this.parameters.get(name);
    return value != null ? value : def;
  }

  @Override
  public Enumeration<String> getParameterNames() {
    return Collections.enumeration(this.parameters.keySet());
  }

  @Override
  public @Nullable Object getAttribute(String name) {
    return this.req.getAttribute(name);
  }

  @Override
  public void setAttribute(String name, Object value) {
    this.req.setAttribute(name, value);
  }

  @Override
  public @Nullable HttpSession getSession() {
    return this.req.getSession(false);
  }

  @Override
  public void setStatus(ContentStatus status) {
    this.status = status;
  }

  @Nullable ContentStatus getStatus() {
    return this.status;
  }

}
