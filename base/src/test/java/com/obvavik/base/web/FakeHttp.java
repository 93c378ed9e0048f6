package com.obvavik.base.web;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Minimal in-memory servlet requests, sessions and responses for tests (also of the other parts,
 * through the test-jar of this module): only the methods the tested code calls answer; any other
 * throws UnsupportedOperationException.
 */
public final class FakeHttp {

  /**
   * Only static factories; the class holds no state.
   */
  private FakeHttp() {
  }

  /**
   * @return a session keeping its attributes in a map
   */
  public static HttpSession session(String id) {
    // Each session has its own map, so two fake sessions never share attributes.
    Map<String, Object> attributes = new HashMap<>();
    return (HttpSession) Proxy.newProxyInstance(FakeHttp.class.getClassLoader(), new Class<?>[] { HttpSession.class },
        (proxy, method, args) -> {
          switch (method.getName()) {
            case "getId": return id;
            case "getAttribute": return attributes.get(args[0]);
            case "setAttribute": attributes.put((String) args[0], args[1]); return null;
            // Clearing rather than failing keeps the proxy usable afterwards, so a test can still
            // check that the attributes are gone.
            case "invalidate": attributes.clear(); return null;
            // Accepted and ignored: the fake session never expires.
            case "setMaxInactiveInterval": return null;
            // hashCode and equals reach the handler like any interface call; answering them by
            // identity lets the proxy be a map key or a set member instead of throwing.
            case "hashCode": return System.identityHashCode(proxy);
            case "equals": return proxy == args[0];
            default: throw new UnsupportedOperationException(method.getName());
          }
        });
  }

  /**
   * @return a session whose member is signed in (session attribute <code>ps-username</code>)
   */
  public static HttpSession session(String id, String username) {
    HttpSession session = session(id);
    session.setAttribute("ps-username", username);
    return session;
  }

  /**
   * A request to a servlet mapped on the first segment of the URI (e.g. <code>/api/*</code>): the
   * rest of the URI is its path info.
   *
   * @return a request with the method, URI, session, headers and parameters given
   */
  public static HttpServletRequest request(String method, String uri, @Nullable HttpSession session,
      Map<String, String> headers, Map<String, String> parameters) {
    Map<String, Object> attributes = new HashMap<>();
    // The search starts at index 1 to skip the leading slash. For "/api/items/3" slash is 4:
    // servlet path "/api", path info "/items/3". For "/api" there is no second slash, so the whole
    // URI is the servlet path and the path info is null.
    int slash = uri.indexOf('/', 1);
    return (HttpServletRequest) Proxy.newProxyInstance(FakeHttp.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
        (proxy, m, args) -> {
          switch (m.getName()) {
            case "getMethod": return method;
            case "getRequestURI": return uri;
            case "getServletPath": return slash < 0 ? uri : uri.substring(0, slash);
            case "getPathInfo": return slash < 0 ? null : uri.substring(slash);
            case "getServerName": return "localhost";
            case "getRemoteAddr": return "127.0.0.1";
            case "getSession": return session;
            case "getHeader": return headers.get(args[0]);
            case "getParameter": return parameters.get(args[0]);
            case "getParameterNames": return Collections.enumeration(parameters.keySet());
            // Each parameter has exactly one value; an absent one gives null.
            case "getParameterValues": return parameters.containsKey(args[0]) ? new String[] { parameters.get(args[0]) } : null;
            case "getParameterMap": {
              Map<String, String[]> map = new HashMap<>();
              // A new map on every call, so a caller changing it leaves later calls unaffected.
              parameters.forEach((k, v) -> map.put(k, new String[] { v }));
              return map;
            }
            case "getAttribute": return attributes.get(args[0]);
            case "setAttribute": attributes.put((String) args[0], args[1]); return null;
            default: throw new UnsupportedOperationException(m.getName());
          }
        });
  }

  /**
   * A response kept in memory: its status, content type, headers and body.
   */
  public static final class Response {

    public int status = HttpServletResponse.SC_OK;

    public @Nullable String contentType = null;

    public final Map<String, String> headers = new HashMap<>();

    public final StringWriter body = new StringWriter();

    public final HttpServletResponse proxy = (HttpServletResponse) Proxy.newProxyInstance(FakeHttp.class.getClassLoader(),
        new Class<?>[] { HttpServletResponse.class }, (p, m, args) -> {
          switch (m.getName()) {
            case "setStatus": this.status = (Integer) args[0]; return null;
            // Only the status is kept; the message is dropped and no error page is written.
            case "sendError": this.status = (Integer) args[0]; return null;
            case "getStatus": return this.status;
            case "setHeader": this.headers.put((String) args[0], (String) args[1]); return null;
            case "setContentType": this.contentType = (String) args[0]; return null;
            case "setCharacterEncoding": return null;
            // Never committed, so code that resets or sends an error after writing takes its
            // normal path.
            case "isCommitted": return false;
            // Only the body is cleared; status, content type and headers keep their values.
            case "reset": this.body.getBuffer().setLength(0); return null;
            // A new writer on each call, but all of them write into the same body.
            case "getWriter": return new PrintWriter(this.body);
            default: throw new UnsupportedOperationException(m.getName());
          }
        });
  }

}
