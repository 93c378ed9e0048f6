package com.obvavik.common.http;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jdt.annotation.Nullable;

/**
 * HTTP request and response helpers: conditional requests (RFC 7232), compression, headers.
 */
public final class HttpRequests {

  /** The HTTP date format (IMF-fixdate). */
  private static final DateTimeFormatter HTTP_DATE =
      DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

  private static final String GZIP_SUFFIX = "-gzip";

  private HttpRequests() {}

  /**
   * Evaluates the conditional headers If-Match, If-Unmodified-Since, If-None-Match and
   * If-Modified-Since against the entity, in the order of RFC 7232 section 6.
   *
   * @param req The request
   * @param res The response
   * @param info The entity requested
   * @return <code>true</code> if the request should be served; <code>false</code> if a 304 (Not
   *         Modified) or 412 (Precondition Failed) status has been set and nothing more must be written
   */
  public static boolean checkIfHeaders(HttpServletRequest req, HttpServletResponse res, EntityInfo info) {
    String etag = info.getETag();
    long lastModified = info.getLastModified();
    // Only GET and HEAD can get a 304; any other method with a matching If-None-Match gets 412.
    boolean getOrHead = "GET".equals(req.getMethod()) || "HEAD".equals(req.getMethod());

    String ifMatch = req.getHeader("If-Match");
    if (ifMatch != null) {
      // Strong comparison, so an entity with a weak tag always fails If-Match with 412.
      if (!matches(ifMatch, etag, false)) {
        res.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED);
        return false;
      }
    } else {
      // If-Unmodified-Since counts only when If-Match is absent.
      long ifUnmodifiedSince = getDateHeader(req, "If-Unmodified-Since");
      // Compared in whole seconds because HTTP dates carry none: a change at 10500 ms and a header
      // of 10000 ms are both second 10, so the entity counts as unmodified. A negative time on
      // either side means unknown and skips the check.
      if (ifUnmodifiedSince >= 0 && lastModified >= 0 && seconds(lastModified) > seconds(ifUnmodifiedSince)) {
        res.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED);
        return false;
      }
    }

    String ifNoneMatch = req.getHeader("If-None-Match");
    if (ifNoneMatch != null) {
      if (matches(ifNoneMatch, etag, true)) {
        if (getOrHead) {
          notModified(res, etag);
        } else {
          res.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED);
        }
        return false;
      }
    } else if (getOrHead) {
      long ifModifiedSince = getDateHeader(req, "If-Modified-Since");
      if (ifModifiedSince >= 0 && lastModified >= 0 && seconds(lastModified) <= seconds(ifModifiedSince)) {
        notModified(res, etag);
        return false;
      }
    }
    return true;
  }

  /**
   * @param res The response
   * @param length The content length in bytes
   */
  public static void setContentLength(HttpServletResponse res, long length) {
    res.setContentLengthLong(length);
  }

  /**
   * @param contentType The media type, may be <code>null</code>
   * @return <code>true</code> for text-like types worth compressing (text, XML, JSON, JavaScript, SVG)
   */
  public static boolean isCompressible(@Nullable String contentType) {
    if (contentType == null) return false;
    String type = contentType.toLowerCase(Locale.ROOT);
    int semicolon = type.indexOf(';');
    if (semicolon >= 0) type = type.substring(0, semicolon).trim();
    return type.startsWith("text/")
        || type.endsWith("/xml") || type.endsWith("+xml")
        || type.endsWith("/json") || type.endsWith("+json")
        || type.endsWith("/javascript");
  }

  /**
   * @param req The request
   * @return <code>true</code> if an Accept-Encoding header accepts gzip with a non-zero quality
   */
  public static boolean acceptsGZipCompression(HttpServletRequest req) {
    Enumeration<String> headers = req.getHeaders("Accept-Encoding");
    // Several Accept-Encoding headers may be sent, each a comma-separated list.
    while (headers != null && headers.hasMoreElements()) {
      for (String coding : headers.nextElement().split(",")) {
        String[] parts = coding.split(";");
        String name = parts[0].trim().toLowerCase(Locale.ROOT);
        if (!"gzip".equals(name) && !"x-gzip".equals(name)) continue;
        float q = 1;
        for (int i = 1; i < parts.length; i++) {
          String param = parts[i].trim();
          if (param.startsWith("q=")) {
            try {
              // "gzip;q=0" refuses gzip. An unreadable quality counts as 0, a refusal.
              q = Float.parseFloat(param.substring(2).trim());
            } catch (NumberFormatException ex) {
              q = 0;
            }
          }
        }
        if (q > 0) return true;
      }
    }
    return false;
  }

  /**
   * @param etag The entity tag of the uncompressed entity, e.g. <code>W/"10-5"</code>
   * @return the entity tag of its gzip form, e.g. <code>W/"10-5-gzip"</code>
   */
  public static String getETagForGZip(String etag) {
    // The suffix goes inside the closing quote so the tag stays quoted. An unquoted tag just gets
    // the suffix appended.
    if (etag.endsWith("\"")) return etag.substring(0, etag.length() - 1) + GZIP_SUFFIX + "\"";
    return etag + GZIP_SUFFIX;
  }

  /**
   * @param value A header value
   * @return the value without carriage returns or line feeds, which could split the header
   */
  public static String toSafeHeader(String value) {
    return value.replace("\r", "").replace("\n", "");
  }

  /**
   * @param millis The time in milliseconds since the epoch
   * @return the time as an HTTP date, e.g. "Sun, 06 Nov 1994 08:49:37 GMT", or <code>null</code> if negative
   */
  public static @Nullable String toLastModified(long millis) {
    if (millis < 0) return null;
    return HTTP_DATE.format(Instant.ofEpochMilli(millis));
  }

  private static void notModified(HttpServletResponse res, @Nullable String etag) {
    res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
    // The 304 repeats the entity tag so a cache can update its stored response.
    if (etag != null) res.setHeader("ETag", toSafeHeader(etag));
  }

  /**
   * Whether a list of entity tags (or "*") matches the entity's tag or the tag of its gzip form.
   *
   * @param weak Weak comparison (If-None-Match) ignores the "W/" prefix; strong comparison
   *             (If-Match) never matches a weak tag.
   */
  private static boolean matches(String header, @Nullable String etag, boolean weak) {
    // The entity exists, so "*" matches it
    if ("*".equals(header.trim())) return true;
    if (etag == null) return false;
    // A weak entity tag can never match under strong comparison.
    if (!weak && etag.startsWith("W/")) return false;
    String tag = opaque(etag);
    // The gzip form also matches, so a client holding the compressed response can revalidate it:
    // W/"10-5-gzip" matches entity W/"10-5".
    String gzip = opaque(getETagForGZip(etag));
    for (String candidate : header.split(",")) {
      candidate = candidate.trim();
      if (!weak && candidate.startsWith("W/")) continue;
      String c = opaque(candidate);
      if (c.equals(tag) || c.equals(gzip)) return true;
    }
    return false;
  }

  private static String opaque(String etag) {
    return etag.startsWith("W/") ? etag.substring(2) : etag;
  }

  private static long getDateHeader(HttpServletRequest req, String name) {
    try {
      // A missing header gives -1, the same as an invalid one.
      return req.getDateHeader(name);
    } catch (IllegalArgumentException ex) {
      // An invalid date is ignored (RFC 7232)
      return -1;
    }
  }

  private static long seconds(long millis) {
    // Integer division truncates: 1999 ms is second 1.
    return millis / 1000;
  }

}
