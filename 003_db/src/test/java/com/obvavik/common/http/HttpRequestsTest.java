package com.obvavik.common.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jdt.annotation.Nullable;
import org.junit.jupiter.api.Test;

/**
 * Conditional GET requests as the resource servlets make them.
 */
public class HttpRequestsTest {

  /** Last modified 2020-03-05 10:15:30.250 UTC */
  private static final long MODIFIED = 1583403330250L;

  private static final EntityInfo ENTITY = new EntityInfo() {
    @Override
    public @Nullable String getETag() {
      return "W/\"10-" + MODIFIED + "\"";
    }
    @Override
    public long getLastModified() {
      return MODIFIED;
    }
  };

  /** A response recording its status and headers. */
  private static final class Response {
    int status = HttpServletResponse.SC_OK;
    final Map<String, String> headers = new HashMap<>();
    final HttpServletResponse proxy = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] { HttpServletResponse.class }, (p, method, args) -> {
          if ("setStatus".equals(method.getName())) this.status = (Integer) args[0];
          if ("setHeader".equals(method.getName())) this.headers.put((String) args[0], (String) args[1]);
          return null;
        });
  }

  private static HttpServletRequest get(String header, String value) {
    return (HttpServletRequest) Proxy.newProxyInstance(HttpRequestsTest.class.getClassLoader(),
        new Class<?>[] { HttpServletRequest.class }, (p, method, args) -> {
          switch (method.getName()) {
            case "getMethod": return "GET";
            case "getHeader": return header.equalsIgnoreCase((String) args[0]) ? value : null;
            case "getDateHeader":
              return header.equalsIgnoreCase((String) args[0])
                  ? ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() : -1L;
            default: return null;
          }
        });
  }

  @Test
  void ifNoneMatchSameTagIsNotModified() {
    Response res = new Response();
    assertFalse(HttpRequests.checkIfHeaders(get("If-None-Match", "\"x\", W/\"10-" + MODIFIED + "\""), res.proxy, ENTITY));
    assertEquals(HttpServletResponse.SC_NOT_MODIFIED, res.status);
    assertEquals(ENTITY.getETag(), res.headers.get("ETag"));
  }

  @Test
  void ifNoneMatchGZipTagIsNotModified() {
    // The gzip form is served with its own tag, which clients send back
    Response res = new Response();
    String gzipTag = HttpRequests.getETagForGZip(ENTITY.getETag());
    assertFalse(HttpRequests.checkIfHeaders(get("If-None-Match", gzipTag), res.proxy, ENTITY));
    assertEquals(HttpServletResponse.SC_NOT_MODIFIED, res.status);
  }

  @Test
  void ifModifiedSince() {
    // HTTP dates have whole seconds: the same second is not modified
    String lastModified = HttpRequests.toLastModified(MODIFIED);
    assertEquals("Thu, 05 Mar 2020 10:15:30 GMT", lastModified);
    Response res = new Response();
    assertFalse(HttpRequests.checkIfHeaders(get("If-Modified-Since", lastModified), res.proxy, ENTITY));
    assertEquals(HttpServletResponse.SC_NOT_MODIFIED, res.status);
    // A second earlier: modified since, served
    res = new Response();
    assertTrue(HttpRequests.checkIfHeaders(get("If-Modified-Since", "Thu, 05 Mar 2020 10:15:29 GMT"), res.proxy, ENTITY));
    assertEquals(HttpServletResponse.SC_OK, res.status);
  }

  @Test
  void ifMatchOtherTagFailsPrecondition() {
    Response res = new Response();
    assertFalse(HttpRequests.checkIfHeaders(get("If-Match", "\"other\""), res.proxy, ENTITY));
    assertEquals(HttpServletResponse.SC_PRECONDITION_FAILED, res.status);
  }

}
