package com.obvavik.base;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Requests and sessions for tests, answering from maps.
 */
public final class FakeHttp {

  private FakeHttp() {
  }

  public static HttpSession session() {
    Map<Object, Object> attributes = new HashMap<>();
    return (HttpSession) Proxy.newProxyInstance(FakeHttp.class.getClassLoader(), new Class<?>[] {HttpSession.class},
        (proxy, method, args) -> {
          switch (method.getName()) {
            case "getAttribute": return attributes.get(args[0]);
            case "setAttribute": attributes.put(args[0], args[1]); return null;
            case "removeAttribute": attributes.remove(args[0]); return null;
            case "invalidate": attributes.clear(); return null;
            default: return null;
          }
        });
  }

  /**
   * @param session the session of the request, created on demand if null
   */
  public static HttpServletRequest request(String method, Map<String, String> parameters,
      Map<String, String> headers, HttpSession[] session) {
    return (HttpServletRequest) Proxy.newProxyInstance(FakeHttp.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
        (proxy, m, args) -> {
          switch (m.getName()) {
            case "getMethod": return method;
            case "getParameter": return parameters.get(args[0]);
            case "getHeader": return headers.get(args[0]);
            case "getSession":
              if (session[0] == null && (args == null || (Boolean) args[0])) session[0] = session();
              return session[0];
            default: return null;
          }
        });
  }
}
