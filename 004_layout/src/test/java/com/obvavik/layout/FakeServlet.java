package com.obvavik.layout;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Minimal in-memory servlet requests, sessions and responses for tests: only the methods the
 * tested code calls answer; any other throws UnsupportedOperationException.
 */
final class FakeServlet {

  private FakeServlet() {
  }

  /**
   * @return a request to the path under "/api" with the session and parameters given
   */
  static HttpServletRequest request(String method, String path, @Nullable HttpSession session, Map<String, String> parameters) {
    return (HttpServletRequest)Proxy.newProxyInstance(FakeServlet.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
        (proxy, m, args) -> {
          switch (m.getName()) {
            case "getMethod": return method;
            case "getPathInfo": return path;
            case "getServletPath": return "/api";
            case "getRequestURI": return "/api" + path;
            case "getServerName": return "localhost";
            case "getRemoteAddr": return "127.0.0.1";
            case "getSession": return session;
            case "getParameter": return parameters.get(args[0]);
            case "getAttribute": return null;
            case "getHeader": return null;
            default: throw new UnsupportedOperationException(m.getName());
          }
        });
  }

  /**
   * @return a session holding only the username of the member signed in
   */
  static HttpSession session(String id, String username) {
    return (HttpSession)Proxy.newProxyInstance(FakeServlet.class.getClassLoader(), new Class<?>[] { HttpSession.class },
        (proxy, m, args) -> {
          switch (m.getName()) {
            case "getId": return id;
            case "getAttribute": return "ps-username".equals(args[0]) ? username : null;
            default: throw new UnsupportedOperationException(m.getName());
          }
        });
  }

  /**
   * A response kept in memory.
   */
  static final class Response {

    int status = 200;

    @Nullable String contentType = null;

    final StringWriter body = new StringWriter();

    final HttpServletResponse proxy = (HttpServletResponse)Proxy.newProxyInstance(FakeServlet.class.getClassLoader(),
        new Class<?>[] { HttpServletResponse.class }, (p, m, args) -> {
          switch (m.getName()) {
            case "setStatus": this.status = (Integer)args[0]; return null;
            case "getStatus": return this.status;
            case "setContentType": this.contentType = (String)args[0]; return null;
            case "setCharacterEncoding": return null;
            case "isCommitted": return false;
            case "reset": this.body.getBuffer().setLength(0); return null;
            case "getWriter": return new PrintWriter(this.body);
            default: throw new UnsupportedOperationException(m.getName());
          }
        });
  }

}
