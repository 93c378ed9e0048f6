package com.obvavik.layout.ui;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A request passed to a servlet included in the interface: its parameters are only those added to it.
 */
public final class LayoutServletRequest extends HttpServletRequestWrapper {

  /**
   * The parameters, in the order they were added.
   */
  private final Map<String, String[]> parameters = new LinkedHashMap<>();

  /**
   * The wrapped request's own parameters are never exposed; a new wrapper starts with none.
   */
  public LayoutServletRequest(HttpServletRequest request) {
    super(request);
  }

  /**
   * Adds a value to the parameter of that name.
   *
   * @param name  The parameter name
   * @param value The value
   */
  public void addParameter(String name, String value) {
    String[] values = this.parameters.get(name);
    if (values == null) {
      this.parameters.put(name, new String[] { value });
    } else {
      // Appending builds a new array, so adding "c" to ["a","b"] stores a fresh ["a","b","c"] and
      // arrays returned earlier keep two entries.
      String[] more = new String[values.length + 1];
      System.arraycopy(values, 0, more, 0, values.length);
      more[values.length] = value;
      this.parameters.put(name, more);
    }
  }

  @Override
  public @Nullable String getParameter(String name) {
    String[] values = this.parameters.get(name);
    // Returns the first value added for the name.
    return values != null ? values[0] : null;
  }

  @Override
  public String @Nullable[] getParameterValues(String name) {
    String[] values = this.parameters.get(name);
    // A copy is returned, so callers cannot change the stored values.
    return values != null ? values.clone() : null;
  }

  @Override
  public Enumeration<String> getParameterNames() {
    return Collections.enumeration(this.parameters.keySet());
  }

  @Override
  public Map<String, String[]> getParameterMap() {
    // A read-only view that also reflects parameters added later.
    return Collections.unmodifiableMap(this.parameters);
  }

}
