/*
 * Sends a test request with an OAuth bearer token to a given URL and reports both the request and
 * the response as XML. process checks the url and method parameters and writes a request element.
 * getResource then opens the connection, adds the Authorization header and, for a POST that has a
 * body, sends that body form-encoded. The outcome goes into a Response, filled by fetch on success
 * or by grab on an IOException. Its toXML writes it inside the same oauth-access element.
 */
package com.obvavik.oauth;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ManageOAuthCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.web.StandardParameters;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * This generator is used to test an OAuth access token.
 *
 * <p>By default, the method being used is <code>GET</code>.
 */
@Requires(parameters="token")
public class MakeAccessRequest implements Generator, SingleCheck {

  /**
   * The method parameter is upper-cased before this lookup, so "post" is accepted as POST, while a
   * method such as PATCH is refused with BAD_REQUEST.
   */
  private static final List<String> ALLOWED_METHODS = Arrays.asList("GET", "PUT", "POST", "DELETE");

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ManageOAuthCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    String token = req.getParameter(StandardParameters.token);
    String method = req.getParameter(StandardParameters.method, "GET").toUpperCase();
    URL url = getURLParameter(req);
    String body = req.getParameter(StandardParameters.body);
    // The URL is checked before the method, so a request where both are wrong reports only
    // "Invalid URL".
    if (url == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid URL");
      return;
    } else if (!ALLOWED_METHODS.contains(method)) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Method not allowed");
      return;
    }

    XMLWriter xml = res.getXMLWriter();
    xml.openElement("oauth-access");
    xml.openElement("request");
    xml.attribute("url", url.toString());
    xml.attribute("method", method);
    // The token is written back in the request element exactly as it was given.
    xml.attribute("bearer", token);
    xml.closeElement();

    // token is listed in the class's @Requires annotation; the assert records that it is non-null
    // when passed to getResource.
    assert token != null;

    Response response = getResource(url, token, method, body);
    response.toXML(xml);

    xml.closeElement();
  }

  /**
   * Makes a request to the requested endpoint.
   *
   * @param url       The URL to access.
   * @param token     The OAuth access token.
   * @param method    The method to use.
   * @param body      The body of the request.
   *
   * @return The response to the request, even when there is an exception.
   */
  private Response getResource(URL url, String token, String method, @Nullable String body) {
    Response response = new Response();
    URLConnection c = null;
    try {
      c = url.openConnection();
      // Only connections that are HttpURLConnection are used. For any other kind nothing is sent,
      // and the Response keeps its defaults: code 0, an empty message, no headers and an empty
      // body.
      if (c instanceof HttpURLConnection) {
        HttpURLConnection connection = (HttpURLConnection)c;

        // Add authorization header
        connection.addRequestProperty("Authorization", "Bearer "+token);

        // Set the method now
        connection.setRequestMethod(method);

        // For POST requests
        if (method.equals("POST") && body != null) {
          // A body is sent only for POST; for GET, PUT or DELETE the body parameter is ignored. It
          // is encoded as UTF-8 first so that Content-Length counts bytes: "a=é" is 4 bytes, not 3
          // characters.
          byte[] bodyBytes = body.getBytes(StandardCharsets.UTF_8);
          connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
          connection.setRequestProperty("Content-Length", Integer.toString(bodyBytes.length));
          // HttpURLConnection refuses getOutputStream unless doOutput has been set to true first.
          connection.setDoOutput(true);
          OutputStream ost = connection.getOutputStream();
          ost.write(bodyBytes);
          ost.flush();
          ost.close();
        }

        // If getOutputStream above has already opened the connection, this call has no further
        // effect.
        connection.connect();
        response.fetch(connection);
      }
    } catch (IOException ex) {
      // Any IOException from opening, writing or reading becomes the response content instead of
      // failing the generator, so a Response is always returned.
      response.grab(ex);
    }
    return response;
  }

  private @Nullable URL getURLParameter(GeneratorRequest req) {
    try {
      return new URL(req.getParameter("url", ""));
    } catch (MalformedURLException ex) {
      return null;
    }
  }

  private static class Response implements XMLWritable {
    private int code = 0;
    private String message = "";
    private Map<String, List<String>> headers = Collections.emptyMap();
    private String body = "";

    /**
     * Status, message and headers are read first. The body is then read as UTF-8 from the input
     * stream for codes below 400 and from the error stream otherwise.
     */
    void fetch(HttpURLConnection connection) throws IOException {
      this.code = connection.getResponseCode();
      this.message = connection.getResponseMessage();
      this.headers = connection.getHeaderFields();
      // An error without a body has no error stream
      try (InputStream in = this.code >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
        if (in != null) this.body= new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
    }

    void grab(Exception ex) {
      // A code of -1 marks a failed request, as distinct from the 0 left for a connection that is
      // not HTTP. The exception's stack trace becomes the body.
      this.code = -1;
      this.message = ex.getMessage();
      StringWriter out = new StringWriter();
      PrintWriter w = new PrintWriter(out);
      ex.printStackTrace(w);
      w.flush();
      this.body = out.toString();
    }

    @Override
    public void toXML(XMLWriter xml) throws IOException {
      xml.openElement("response");
      xml.attribute("http-code", this.code);
      xml.attribute("message", this.message);
      xml.openElement("headers");
      // A header with several values gives one header element per value, each repeating the same
      // name.
      for (Map.Entry<String, List<String>> h : this.headers.entrySet()) {
        for (String v : h.getValue()) {
          xml.openElement("header");
          xml.attribute("name", h.getKey());
          xml.attribute("value", v);
          xml.closeElement();
        }
      }
      xml.closeElement();
      // The body is written as text after the headers element, still inside response.
      xml.writeText(this.body);
      xml.closeElement();
    }

  }

}
