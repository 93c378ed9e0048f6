/*
 * Loads SharedRequestContext directly, outside the servlet, for a document page and a member page,
 * then feeds the loaded context to LayoutContextInfo and checks the XML it writes. The servlet
 * request is a proxy and the session is a fake one signed in as the seeded member. The proxy and
 * the Content request share one attribute map, so whatever the context stores on the request is
 * visible to the generator. Each load runs in its own transaction, which is aborted afterwards, so
 * the seeded rows stay as UIServer made them.
 */
package com.obvavik.layout.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.web.FakeHttp;
import com.obvavik.db.Database;
import com.obvavik.db.Transaction;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jdt.annotation.Nullable;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.obvavik.berlioz.content.ContentRequest;
import org.obvavik.berlioz.content.ContentStatus;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;

/**
 * The pages of a group, its members and documents sit behind the licence check, which refuses: over
 * HTTP they answer 402. This test begins behind the check: the context is loaded for the seeded
 * group, member and document as UIBerliozServlet loads it, and LayoutContextInfo writes it.
 */
public class SharedRequestContextTest {

  @BeforeAll
  static void start() throws Exception {
    UIServer.start();
  }

  @Test
  void contextOfGroupMemberAndDocument() throws Exception {
    // Even with the status PAYMENT_REQUIRED, the loaded context holds the group and the URI, as
    // the asserts below show.
    String document = load("/ui/g/" + UIServer.GROUP + "/d/" + UIServer.uriId + ".html", LayoutContextStatus.PAYMENT_REQUIRED);
    assertTrue(document.contains("name=\"" + UIServer.GROUP + "\""), document);
    assertTrue(document.contains("<uri id=\"" + UIServer.uriId + "\""), document);
    // The member signed in, with their permissions in the group
    String session = document.substring(document.indexOf("<session "));
    assertTrue(session.contains("username=\"" + UIServer.MEMBER + "\""), session);
    assertTrue(session.matches(".*<permissions [^>]*view-uri=\"true\".*"), session);

    String member = load("/ui/g/" + UIServer.GROUP + "/m/" + UIServer.MEMBER + ".html", LayoutContextStatus.PAYMENT_REQUIRED);
    // Only the <context> element is searched, so the username must come from the member written
    // there and not from the session.
    String context = member.substring(member.indexOf("<context "), member.indexOf("</context>"));
    assertTrue(context.contains("<member id=\""), context);
    assertTrue(context.contains("username=\"" + UIServer.MEMBER + "\""), context);
  }

  /**
   * Loads the context of a page for the seeded member and returns what LayoutContextInfo writes.
   */
  private static String load(String path, LayoutContextStatus expected) throws Exception {
    // This map backs both the proxied request's attributes and the Content request built below.
    Map<String, Object> attributes = new HashMap<>();
    HttpSession session = FakeHttp.session("context-test", UIServer.MEMBER);
    HttpServletRequest req = request(path, session, attributes);
    HttpServletResponse res = new FakeHttp.Response().proxy;
    // try-with-resources closes the database, and the finally aborts the transaction even when an
    // assertion fails, so nothing that load writes is kept.
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      try {
        SharedRequestContext context = new SharedRequestContext(db, tr);
        assertEquals(expected, context.load(req, res));
        // The context is stored under UIBerliozServlet.CONTEXT_ATTRIBUTE in the shared map, which
        // is where LayoutContextInfo reads it from through Content.
        attributes.put(UIBerliozServlet.CONTEXT_ATTRIBUTE, context);
        XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
        new LayoutContextInfo().process(new Content(attributes, session), xml);
        return xml.toString();
      } finally {
        tr.abort();
      }
    }
  }

  private static ClassLoader classLoaderOf(Class<?> type) {
    // getClassLoader() returns null for classes of the bootstrap loader; falling back to this
    // test's loader gives Proxy a loader that can see HttpServletRequest.
    return type.getClassLoader() != null ? type.getClassLoader() : SharedRequestContextTest.class.getClassLoader();
  }

  private static HttpServletRequest request(String uri, HttpSession session, Map<String, Object> attributes) {
    // The proxy answers only the listed methods, and any other call throws
    // UnsupportedOperationException with the method's name, so a load that starts using another
    // request method fails here.
    return (HttpServletRequest)Proxy.newProxyInstance(classLoaderOf(HttpServletRequest.class), new Class<?>[] { HttpServletRequest.class },
        (proxy, m, args) -> {
          switch (m.getName()) {
            case "getMethod": return "GET";
            case "getRequestURI": return uri;
            case "getContextPath": return "";
            case "getQueryString": return null;
            case "getServerName": return "localhost";
            case "getRemoteAddr": return "127.0.0.1";
            case "getServletContext": return UIServer.context.getServletContext();
            case "getSession": return session;
            // Every parameter and header reads as absent, as for a GET with no query and no extra
            // headers.
            case "getParameter": return null;
            case "getHeader": return null;
            // Reads and writes go to the shared map, so an attribute set by the context during
            // load is seen later by Content.
            case "getAttribute": return attributes.get(args[0]);
            case "setAttribute": attributes.put((String)args[0], args[1]); return null;
            default: throw new UnsupportedOperationException(m.getName());
          }
        });
  }

  /**
   * The content request of a page without parameters.
   */
  private static final class Content implements ContentRequest {

    /**
     * This is the same map as the proxied request's attributes.
     */
    private final Map<String, Object> attributes;

    private final HttpSession session;

    Content(Map<String, Object> attributes, HttpSession session) {
      this.attributes = attributes;
      this.session = session;
    }

    @Override
    public @Nullable String getParameter(String name) {
      // With no parameters, every name reads as null and the two-argument form below always
      // returns its default.
      return null;
    }

    @Override
    public String getParameter(String name, String def) {
      return def;
    }

    @Override
    public Enumeration<String> getParameterNames() {
      return Collections.emptyEnumeration();
    }

    @Override
    public @Nullable Object getAttribute(String name) {
      return this.attributes.get(name);
    }

    @Override
    public void setAttribute(String name, Object value) {
      this.attributes.put(name, value);
    }

    @Override
    public HttpSession getSession() {
      return this.session;
    }

    /**
     * The status is discarded; the test checks the status returned by load instead.
     */
    @Override
    public void setStatus(ContentStatus status) {
    }

  }

}
