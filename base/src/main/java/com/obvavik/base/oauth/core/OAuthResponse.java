package com.obvavik.base.oauth.core;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.eclipse.jdt.annotation.Nullable;

import tools.jackson.databind.json.JsonMapper;

/**
 * The base of OAuth responses: a status, an optional redirect location and ordered parameters.
 *
 * <p>The parameters are sent either as the query of a redirect or as a JSON body.
 */
public abstract class OAuthResponse {

  /**
   * One mapper is shared by all responses.
   */
  private static final JsonMapper JSON = new JsonMapper();

  /**
   * The HTTP status of the response.
   */
  protected final int status;

  /**
   * Where the client is redirected to (query messages only).
   */
  private @Nullable String location;

  /**
   * Response parameters, strings or numbers.
   */
  protected final Map<String, Object> parameters = new LinkedHashMap<>();

  protected OAuthResponse(int status) {
    this.status = status;
  }

  public OAuthResponse location(@Nullable String uri) {
    this.location = uri;
    return this;
  }

  /**
   * Sets a parameter, a null or empty value is left out.
   */
  protected void setParameter(String name, @Nullable Object value) {
    // Only null and the empty string are dropped, so a number such as 0 is kept; a dropped value
    // does not remove an earlier one.
    if (value != null && !"".equals(value)) {
      this.parameters.put(name, value);
    }
  }

  /**
   * Redirects to the location with the parameters appended to its query.
   *
   * <p>Without a location, there is nowhere to redirect to and a 400 error is sent.
   */
  public void toQueryMessage(HttpServletResponse res) throws IOException {
    String base = this.location;
    if (base == null) {
      res.sendError(HttpServletResponse.SC_BAD_REQUEST, "No redirect URI");
      return;
    }
    StringBuilder url = new StringBuilder(base);
    // An existing query is kept: "/cb?x=1" gets "&code=...", while "/cb" gets "?code=...".
    char separator = base.indexOf('?') < 0 ? '?' : '&';
    // Parameters go out in the order they were first set.
    for (Map.Entry<String, Object> p : this.parameters.entrySet()) {
      // Names and values are form-encoded as UTF-8, so a space becomes + and & becomes %26.
      url.append(separator).append(URLEncoder.encode(p.getKey(), StandardCharsets.UTF_8))
         .append('=').append(URLEncoder.encode(p.getValue().toString(), StandardCharsets.UTF_8));
      separator = '&';
    }
    res.setStatus(this.status);
    res.setHeader("Location", url.toString());
  }

  /**
   * Writes the parameters as a JSON object with the status of this response.
   */
  public void toJSONMessage(HttpServletResponse res) {
    write(res, "application/json", JSON.writeValueAsString(this.parameters));
  }

  /**
   * Writes a body that must not be cached.
   */
  protected void write(HttpServletResponse res, String mediaType, String body) {
    res.setStatus(this.status);
    res.setContentType(mediaType);
    res.setCharacterEncoding("UTF-8");
    // no-store keeps token and error bodies out of caches.
    res.setHeader("Cache-Control", "no-store");
    try {
      PrintWriter out = res.getWriter();
      out.print(body);
      out.flush();
    } catch (IOException ex) {
      // The IOException is rethrown unchecked so callers need no throws clause.
      throw new UncheckedIOException(ex);
    }
  }
}
