package com.obvavik.base.web;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Minimal in-memory servlet requests and sessions for tests: only the methods the tested code
 * calls answer; any other throws UnsupportedOperationException.
 */
public final class FakeHttp {

  private FakeHttp() {
  }

  /**
   * @return a session keeping its attributes in a map
   */
  public static HttpSession session(String id) {
    Map<String, Object> attributes = new HashMap<>();
    return (HttpSession) Proxy.newProxyInstance(FakeHttp.class.getClassLoader(), new Class<?>[] { HttpSession.class },
        (proxy, method, args) -> {
          switch (method.getName()) {
            case "getId": return id;
            case "getAttribute": return attributes.get(args[0]);
            case "setAttribute": attributes.put((String) args[0], args[1]); return null;
            case "invalidate": attributes.clear(); return null;
            case "setMaxInactiveInterval": return null;
            case "hashCode": return System.identityHashCode(proxy);
            case "equals": return proxy == args[0];
            default: throw new UnsupportedOperationException(method.getName());
          }
        });
  }

  /**
   * @return a request with the method, URI, session, headers and parameters given
   */
  public static HttpServletRequest request(String method, String uri, @Nullable HttpSession session,
      Map<String, String> headers, Map<String, String> parameters) {
    return (HttpServletRequest) Proxy.newProxyInstance(FakeHttp.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
        (proxy, m, args) -> {
          switch (m.getName()) {
            case "getMethod": return method;
            case "getRequestURI": return uri;
            case "getRemoteAddr": return "127.0.0.1";
            case "getSession": return session;
            case "getHeader": return headers.get(args[0]);
            case "getParameter": return parameters.get(args[0]);
            default: throw new UnsupportedOperationException(m.getName());
          }
        });
  }

}
