package com.obvavik.oauth;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Small fakes of the servlet request and response, for the code that runs behind the licence check
 * (the check refuses every HTTP call, see the README).
 */
public final class Fakes {

  private Fakes() {
  }

  /**
   * A request with the method and parameters, and no session, header or attribute.
   */
  public static HttpServletRequest request(String method, String uri, Map<String, String> parameters) {
    Map<String, Object> attributes = new HashMap<>();
    return (HttpServletRequest)Proxy.newProxyInstance(Fakes.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
        (proxy, m, args) -> {
          switch (m.getName()) {
            case "getMethod": return method;
            case "getRequestURI": return uri;
            case "getParameter": return parameters.get((String)args[0]);
            case "getParameterNames": return Collections.enumeration(parameters.keySet());
            case "getAttribute": return attributes.get((String)args[0]);
            case "setAttribute": attributes.put((String)args[0], args[1]); return null;
            case "getRemoteAddr": return "127.0.0.1";
            case "getServerName": return "localhost";
            default: return m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null;
          }
        });
  }

  /**
   * A response recording its status, headers and body.
   */
  public static final class Response {

    public int status = 200;

    public final Map<String, String> headers = new HashMap<>();

    public final StringWriter body = new StringWriter();

    public final HttpServletResponse proxy = (HttpServletResponse)Proxy.newProxyInstance(Fakes.class.getClassLoader(),
        new Class<?>[] { HttpServletResponse.class }, (p, m, args) -> {
          switch (m.getName()) {
            case "setStatus": this.status = (Integer)args[0]; return null;
            case "sendError": this.status = (Integer)args[0]; return null;
            case "setHeader": this.headers.put((String)args[0], (String)args[1]); return null;
            case "getWriter": return new PrintWriter(this.body);
            default: return m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null;
          }
        });
  }

}
