package com.obvavik.oauth.authorizer;

import com.obvavik.base.oauth.model.AccessToken;
import com.obvavik.base.oauth.model.AccessTokenManager;
import com.obvavik.base.web.WebRequest;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obvavik.berlioz.json.Json;
import org.obvavik.berlioz.json.JsonWriter;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;

/**
 * A validation endpoint for OAuth access tokens.
 *
 * <p>This servlet is considered insecure as it can be called by anyone. It returns a 200 status
 * when the token is correct and a 400 when the token is not recognised.
 */
public final class ValidationServlet extends HttpServlet {

  private static final String XML_MEDIATYPE = "application/xml";
  private static final String JSON_MEDIATYPE = "application/json";

  /**
   * As per Serializable interface.
   */
  private static final long serialVersionUID = 6922354577428372996L;

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse res) {
    try {
      validate(req, res);
    } catch (IOException | RuntimeException ex) {
      WebRequest wr = new WebRequest(req, res);
      wr.sendError(ex);
    }
  }

  /**
   * Does not require authentication: anyone holding a token string can learn its client, member,
   * scope and expiry.
   */
  private void validate(HttpServletRequest req, HttpServletResponse res) throws IOException {
    String token = req.getParameter("access_token");

    AccessTokenManager tokens = AccessTokenManager.singleton();
    AccessToken verified = tokens.get(token);
    String accept = req.getHeader("Accept");
    // JSON is the default; XML is chosen only when the Accept header mentions application/xml.
    boolean isJSON = accept == null || !accept.contains(XML_MEDIATYPE);

    // send response;
    res.setContentType(isJSON ? JSON_MEDIATYPE: XML_MEDIATYPE);
    // Token details must not be cached by intermediaries.
    res.setHeader("Cache-Control", "no-store");
    PrintWriter pw = res.getWriter();

    if (verified != null) {
      res.setStatus(HttpServletResponse.SC_OK);
      pw.print(isJSON ? toJSON(verified) : toXML(verified));
    } else {
      res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      pw.print(isJSON ? "{\"invalid-token\":true}" : "<invalid-token/>");
    }

    pw.flush();
    pw.close();
  }

  /**
   * Returns the access token as JSON.
   *
   * @param token The access token
   *
   * @return a JSON equivalent.
   */
  public static String toJSON(AccessToken token) {
    StringWriter w = new StringWriter();
    // The username field holds the numeric member ID, not a login name.
    String username = Long.toString(token.getMemberId());
    try (JsonWriter json = Json.newWriter(w)) {
      json.startObject();
      json.field("audience", token.getClientId());
      json.field("username", username);
      json.field("scope", token.scope());
      json.field("expires", token.expires().toEpochSecond());
      json.endObject();
    }
    return w.toString();
  }

  /**
   * Returns the access token as XML.
   *
   * @param token The access token
   *
   * @return an XML equivalent.
   */
  public static String toXML(AccessToken token) {
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    xml.openElement("verified-token");
    xml.attribute("audience", token.getClientId());
    xml.attribute("username", Long.toString(token.getMemberId()));
    xml.attribute("scope", token.scope());
    xml.attribute("expires", Long.toString(token.expires().toEpochSecond()));
    xml.closeElement(); // verified-token
    xml.flush();
    return xml.toString();
  }
}
