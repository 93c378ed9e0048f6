/*
 * Runs a servlet, named by the "servlet-class" parameter, as a Berlioz content generator and
 * inlines its text output into the XML result. If no dispatcher exists under that name, an error
 * element is written with status 501. Otherwise the content request's parameters are copied into a
 * LayoutServletRequest, the real response is wrapped in a LayoutServletResponse, and the servlet
 * is included. Its status, redirect, cookies and error are then mapped onto the content request
 * and real response, and its text, stripped of XML declaration and DOCTYPE, is written to the XML
 * writer. Any exception during that stage sets status 500 and is rethrown as a BerliozException.
 */
package com.obvavik.layout.ui;

import com.obvavik.base.generator.FrameworkErrorID;
import com.obvavik.base.generator.GeneratorErrors;
import com.obvavik.layout.utils.UIXMLUtils;

import java.io.IOException;
import java.nio.CharBuffer;
import java.util.Enumeration;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;

import org.obvavik.berlioz.BerliozException;
import org.obvavik.berlioz.content.ContentGenerator;
import org.obvavik.berlioz.content.ContentRequest;
import org.obvavik.berlioz.content.ContentStatus;
import org.obvavik.berlioz.servlet.HttpContentRequest;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServletAdaptor implements ContentGenerator {

  private static final Logger LOGGER = LoggerFactory.getLogger(ServletAdaptor.class);

  private static final String PUBID = "publicationid";

  @Override
  public void process(ContentRequest req, XMLWriter xml) throws BerliozException, IOException {
    String servletClassName = req.getParameter("servlet-class");
    // The servlet context must have been stored under this attribute beforehand; the assert only
    // checks it when assertions are enabled.
    ServletContext context = (ServletContext)req.getAttribute(UIBerliozServlet.SERVLET_CONTEXT_ATTRIBUTE);
    assert context != null;
    RequestDispatcher dispatcher = context.getNamedDispatcher(servletClassName);
    if (dispatcher == null) {
      xml.openElement("error");
      xml.attribute("id", GeneratorErrors.format(FrameworkErrorID.GENERATOR_NOT_FOUND.id()));
      xml.element("message", "Unable to find Servlet " + servletClassName);
      xml.closeElement();
      req.setStatus(ContentStatus.NOT_IMPLEMENTED);
    } else {
      // Clone the request to add parameters
      req.setAttribute("com.obvavik.layout", Boolean.TRUE);

      // The cast is outside the try block, so a request that is not an HttpContentRequest fails
      // with ClassCastException without the 500 handling below.
      HttpContentRequest hr = (HttpContentRequest)req;
      LayoutServletRequest servletRequest = new LayoutServletRequest(hr.getHttpRequest());
      LayoutServletResponse servletResponse = new LayoutServletResponse(hr.getHttpResponse());

      // Add parameters
      Enumeration<String> names = req.getParameterNames();
      while (names.hasMoreElements()) {
        String name = names.nextElement();
        String value = req.getParameter(name);
        assert value != null;
        servletRequest.addParameter(name, value);
      }

      // Restore the 'publicationid' parameter from the HTTP request if missing
      if (req.getParameter(PUBID) == null && hr.getHttpRequest().getParameter(PUBID) != null) {
        // The HTTP request's value is used only when the content request has no publicationid of
        // its own.
        servletRequest.addParameter(PUBID, hr.getHttpRequest().getParameter(PUBID));
      }

      // Compare documents with diffx
      if ("com.obvavik.Default".equals(servletClassName) && hasCompareParameter(req)) {
        servletRequest.addParameter("compare-diffx", "true");
      }

      try {
        // Dispatch the request
        dispatcher.include(servletRequest, servletResponse);
        // Flushing marks the wrapper as committed once the servlet has finished.
        servletResponse.flushBuffer();

        ContentStatus status = ContentStatus.forCode(servletResponse.getStatus());
        // forCode can yield null for codes Berlioz does not know, and then the current status is
        // kept.
        if (status != null) req.setStatus(status);
        // A redirect of the servlet is passed on to the real response
        String redirect = servletResponse.getRedirect();
        if (redirect != null) {
          hr.getHttpResponse().setHeader("Location", redirect);
          // A redirect overrides any status mapped just above with 302 Found.
          req.setStatus(ContentStatus.FOUND);
        }

        for  (Cookie ck : servletResponse.getCookies()) {
          // Cookies and the redirect above are the only response state copied to the real response;
          // other headers were dropped by the wrapper.
          hr.getHttpResponse().addCookie(ck);
        }

        if (servletResponse.hasError()) {
          if (servletResponse.getStatus() >= 500) {
            // A 5xx error is thrown inside the try, so the catch below turns it into status 500
            // and a wrapped BerliozException.
            throw new BerliozException(servletResponse.getMessage());
          }
          xml.openElement("error");
          // Lower error codes are reported inline with id formatted from 0, and any captured
          // output is still written after the error element.
          xml.attribute("id", GeneratorErrors.format(0));
          xml.element("message", servletResponse.getMessage());
          xml.closeElement();
        }

        CharBuffer cb = servletResponse.getCharBuffer();
        // Remove XML declaration
        cb = UIXMLUtils.removeXMLDeclaration(cb);
        // Remove DOCTYPE declarations
        cb = UIXMLUtils.removeDoctypes(cb);
        // cb is null when the servlet never obtained an output, so nothing is written.
        if (cb != null) {
          // Only the chars between the buffer's position and limit are written from its backing
          // array.
          xml.writeXML(cb.array(), cb.position(), cb.remaining());
        }
      } catch (Exception ex) {
        LOGGER.error("An error occurred while invoking servlet", ex);
        // The exception and its class are stored under the standard servlet error attribute names.
        req.setAttribute("javax.servlet.error.exception", ex);
        req.setAttribute("javax.servlet.error.exception_type", ex.getClass());
        req.setStatus(ContentStatus.INTERNAL_SERVER_ERROR);
        throw new BerliozException("Error thrown by servlet", ex);
      }
    }
  }

  private boolean hasCompareParameter(ContentRequest req) {
    // True when either compare or compareid is non-empty, e.g. compare absent and compareid "12"
    // gives true.
    return !(req.getParameter("compare", "").isEmpty() && req.getParameter("compareid", "").isEmpty());
  }

}
