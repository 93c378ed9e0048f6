/*
 * Drives ServletAdaptor over HTTP through the embedded UI server, with the services source swapped
 * for a file whose pages include a servlet by name. One test checks three things: the XML that the
 * included servlet writes, the redirect that the servlet sends, and the error written when the
 * named servlet does not exist. The source is set before the tests and the webapp's own services
 * file is put back after them, so later classes on the same server see the program's services
 * again.
 */
package com.obvavik.layout.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvavik.base.generator.FrameworkErrorID;
import com.obvavik.base.generator.GeneratorErrors;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.obvavik.berlioz.content.ServiceLoader;
import org.obvavik.berlioz.servlet.BerliozServlet;

/**
 * ServletAdaptor through UIBerliozServlet, over a services file whose pages include servlets by name.
 */
public class ServletAdaptorTest {

  @BeforeAll
  static void start() throws Exception {
    UIServer.start();
    // Clearing right after the source changes means the next request reads services from the new
    // file.
    ServiceLoader.getInstance().setSource(ServletAdaptorTest.class.getResource("/ui-services-include.xml"));
    ServiceLoader.getInstance().clear();
  }

  @AfterAll
  static void restore() throws Exception {
    ServiceLoader.getInstance().setSource(UIServer.context.getServletContext().getResource(BerliozServlet.SERVICES_FILE));
    ServiceLoader.getInstance().clear();
  }

  @Test
  void includesNamedServletOrReportsMissingOne() throws Exception {
    // topic="news" comes from the path segment of /ui/included/news.html and page="2" from the
    // query.
    HttpResponse<String> res = UIServer.get(UIServer.client(), "localhost", "/ui/included/news.html?page=2");
    assertEquals(200, res.statusCode());
    // The servlet gets the request, page and generator parameters only; its XML declaration and
    // doctypes are dropped
    assertEquals("<root service=\"included\"><content generator=\"com.obvavik.layout.ui.ServletAdaptor\" name=\"content\">"
        + "\n<included topic=\"news\" page=\"2\" names=\"3\"/></content></root>", res.body());

    // Its redirect is the page's
    res = UIServer.get(UIServer.client(), "localhost", "/ui/included/news.html?go=/ui/elsewhere.html");
    // The test servlet calls sendRedirect when go is set, and the page answers with that same 302
    // and an unchanged Location.
    assertEquals(302, res.statusCode());
    assertEquals("/ui/elsewhere.html", res.headers().firstValue("Location").orElse(null));

    res = UIServer.get(UIServer.client(), "localhost", "/ui/missing.html");
    // The page names a servlet class that cannot be found, giving 501 with the GENERATOR_NOT_FOUND
    // id formatted as GeneratorErrors writes it.
    assertEquals(501, res.statusCode());
    assertEquals("<root service=\"missing\"><content generator=\"com.obvavik.layout.ui.ServletAdaptor\" name=\"content\">"
        + "<error id=\"" + GeneratorErrors.format(FrameworkErrorID.GENERATOR_NOT_FOUND.id()) + "\"><message>Unable to find Servlet com.obvavik.Nothing</message></error></content></root>", res.body());
  }

}
