package com.obvavik.common.oauth;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jdt.annotation.Nullable;

/**
 * HTTP helpers for OAuth: the Authorization header and the format of error responses.
 */
public final class HTTP {

  private HTTP() {}

  /**
   * HTTP headers; <code>toString()</code> gives the header name.
   */
  public enum Header {

    /**
     * An enum constant's toString is its name, "Authorization".
     */
    Authorization;

  }

  /**
   * The credentials of a Basic authorization header (RFC 7617).
   *
   * @param username The user name (OAuth: the client identifier)
   * @param password The password (OAuth: the client secret)
   */
  public record BasicCredentials(String username, String password) {
  }

  /**
   * Returns the credentials of a Basic Authorization header.
   *
   * @param authorization The value of the Authorization header, may be <code>null</code>
   * @return the credentials or <code>null</code> if the header is missing, not Basic or malformed
   */
  public static @Nullable BasicCredentials getBasicCredentials(@Nullable String authorization) {
    if (authorization == null || !"basic".equalsIgnoreCase(getAuthScheme(authorization))) return null;
    // The scheme is compared ignoring case, and a fixed length is cut off, so "basic ..." is
    // handled like "Basic ...".
    String encoded = authorization.trim().substring("Basic".length()).trim();
    String decoded;
    try {
      decoded = new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
    } catch (IllegalArgumentException ex) {
      return null;
    }
    // Split at the first colon, so the user name cannot contain one but the password can: "a:b:c"
    // gives "a" and "b:c".
    int colon = decoded.indexOf(':');
    if (colon < 0) return null;
    return new BasicCredentials(decoded.substring(0, colon), decoded.substring(colon + 1));
  }

  /**
   * @param authorization The value of the Authorization header, may be <code>null</code>
   * @return its scheme (the first token, e.g. "Basic" or "Bearer") or <code>null</code> if none
   */
  public static @Nullable String getAuthScheme(@Nullable String authorization) {
    if (authorization == null) return null;
    String value = authorization.trim();
    if (value.isEmpty()) return null;
    int space = value.indexOf(' ');
    // Only a space ends the scheme; a header of a single token is all scheme.
    return space < 0 ? value : value.substring(0, space);
  }

  /**
   * Whether the client expects XML rather than JSON: the path ends with ".xml", or the Accept
   * header asks for XML and not JSON.
   *
   * @param req The request
   * @return <code>true</code> for XML, <code>false</code> for JSON
   */
  public static boolean expectsXML(HttpServletRequest req) {
    String uri = req.getRequestURI();
    // A ".xml" or ".json" ending overrides the Accept header.
    if (uri != null && uri.endsWith(".xml")) return true;
    if (uri != null && uri.endsWith(".json")) return false;
    String accept = req.getHeader("Accept");
    if (accept == null) return false;
    accept = accept.toLowerCase(Locale.ROOT);
    // An Accept header naming both XML and JSON gives JSON.
    return accept.contains("xml") && !accept.contains("json");
  }

}
