package com.obvavik.resource;

import com.obvavik.common.http.HttpRequests;
import com.obvavik.common.io.Resource;
import com.obvavik.common.io.ResourceCompressor;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This servlet handles the display of static resources.
 *
 */
public final class StaticServlet extends HttpServlet {

  /**
   * As per Serializable
   */
  private static final long serialVersionUID = 4005269787730968910L;

  /**
   * Static logger for this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(StaticServlet.class);

  /**
   * Size of read buffer used by the <code>copy</code> (default 2Kb).
   */
  private static final int READ_BUFFER = 2 * 1024;

  /**
   * Size of write buffer used by the <code>copy</code> (default 2Kb).
   */
  private static final int WRITE_BUFFER = 2 * 1024;

  /**
   * http cache header keyword
   */
  private static final int AGE_DAY = 1440 * 60;

  /**
   * http cache header keyword
   */
  private static final int AGE_MONTH = 30 * 1440 * 60;

  /**
   * Encodes request paths for URLs, leaving the characters added as safe in the static block
   * unescaped.
   */
  private static final URLEncoder URL_ENCODER = new URLEncoder();

  static {
    URL_ENCODER.addSafeCharacter('-');
    URL_ENCODER.addSafeCharacter('_');
    URL_ENCODER.addSafeCharacter('.');
    URL_ENCODER.addSafeCharacter('*');
    // Keeping '/' safe means path separators pass through encoding, so a path keeps its directory
    // structure.
    URL_ENCODER.addSafeCharacter('/');
  }

  /**
   * Regex for style paths in worders
   */
  private static final Pattern DOCUMENT_STYLE_PATH = Pattern
      .compile("\\/woconfig\\/([^\\/]+)\\/psml\\/([^\\/]+)\\/(.+)");

  /**
   * Regex for project organisation level style paths in worders
   */
  private static final Pattern ORGANIZATION_STYLE_PATH = Pattern
      .compile("\\/woconfig\\/([^\\/]+)\\/organization\\/(.+)");

  /**
   * Regex for project level style paths in worders
   */
  private static final Pattern PROJECT_STYLE_PATH = Pattern.compile("\\/woconfig\\/([^\\/]+)\\/(.+)");

  /**
   * Underlying map with all the resources indexed by path.
   */
  private @Nullable ResourceManager resources = null;

  /**
   * Stop the servlet.
   */
  @Override
  public void destroy() {
    // Requests that arrive after this point would fail at the cache lookup, because serveResource
    // does not null-check the manager.
    this.resources = null;
  }

  /**
   * Creates a new instance of this servlet.
   */
  public StaticServlet() {}

  /**
   * Initialise this servlet
   *
   * @param config ServletConfig
   *
   * @throws ServletException if the servlet could not be initialised
   *
   * @see javax.servlet.Servlet#init(javax.servlet.ServletConfig)
   */
  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    if (config != null) {
      ServletContext context = config.getServletContext();
      // getRealPath returns null when the application is not deployed as an expanded directory.
      String realPath = context.getRealPath("/");
      if (realPath == null)
        throw new UnavailableException("Cannot create resource manager: the application is not deployed as a folder.");
      File contextPath = new File(realPath);
      if (!contextPath.exists())
        throw new UnavailableException("Cannot create resource manager for '" + contextPath + "': does not exist.");
      // With a null config no manager is created, and every later request depends on this field.
      this.resources = new ResourceManager(contextPath);
    }
  }

  // doXXXX methods
  // ------------------------------------------------------------------------

  /**
   * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest,
   *      javax.servlet.http.HttpServletResponse)
   */
  @Override
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
    serveResource(request, response, true);
  }

  /**
   * @see javax.servlet.http.HttpServlet#doHead(javax.servlet.http.HttpServletRequest,
   *      javax.servlet.http.HttpServletResponse)
   */
  @Override
  public void doHead(HttpServletRequest request, HttpServletResponse response) throws IOException {
    serveResource(request, response, false);
  }

  /**
   * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest,
   *      javax.servlet.http.HttpServletResponse)
   */
  @Override
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    doGet(request, response);
  }

  // protected helpers
  // ---------------------------------------------------------------------

  protected @Nullable String getRelativePath(HttpServletRequest request) {
    // Paths with parent directory references are rejected
    String path = request.getServletPath() + request.getPathInfo();
    // Any ".." anywhere in the path, even inside a file name, causes a null return and so blocks
    // directory traversal.
    return path.contains("..") ? null : path;
  }

  protected String rewriteURL(String path) {
    return StaticServlet.URL_ENCODER.encode(path);
  }

  /**
   * Find the specified resource and write it to the response output stream.
   *
   * @param request The servlet request we are processing
   * @param response The servlet response we are creating
   * @param content Whether the content should be written (GET) or not (HEAD)
   *
   * @throws IOException if an input/output error occurs
   */
  private void serveResource(HttpServletRequest request, HttpServletResponse response, boolean content)
      throws IOException {
    boolean serveContent = content;

    // Identify the request parameters that identify the resource to serve
    String path = getRelativePath(request);

    if (StaticServlet.LOGGER.isDebugEnabled()) {
      if (serveContent)
        StaticServlet.LOGGER.debug("Serving resource '{}' headers and data", path);
      else
        StaticServlet.LOGGER.debug("Serving resource '{}' headers only", path);
    }

    // A null path skips the rewriting and the template check, but still reaches the cache lookup.
    if (path != null) {
      // rewrite path if pattern matches (woconfig) (no match = no change)
      Matcher m = DOCUMENT_STYLE_PATH.matcher(path);
      // Order matters: the project pattern would also match document and organization paths, so
      // the more specific patterns are tried first.
      if (m.matches()) {
        // translate
        path = "/WEB-INF/config/template/" + m.group(1) + "/psml/" + m.group(2) + "/style/" + m.group(3);

      } else {
        m = ORGANIZATION_STYLE_PATH.matcher(path);
        if (m.matches()) {
          path = "/WEB-INF/config/template/" + m.group(1) + "/organization/style/" + m.group(2);

        } else {
          m = PROJECT_STYLE_PATH.matcher(path);
          if (m.matches()) {
            path = "/WEB-INF/config/template/" + m.group(1) + "/style/" + m.group(2);
          }
        }
      }

      // only templates for image and css...
      if (path.startsWith("/WEB-INF/")) {

        String mimeType = StaticServlet.getMimeType(path);
        // Under WEB-INF only images and CSS are served; any other type, or an unknown extension,
        // gets the same 404 as a missing file.
        if (mimeType == null || !(mimeType.startsWith("image/") || mimeType.equals("text/css"))) {
          response.sendError(HttpServletResponse.SC_NOT_FOUND, "Resource not found");
          StaticServlet.LOGGER.debug("Template resource type not allowed: {}", path);
          return;
        }
      }
    }
    CacheEntry cacheEntry = this.resources.lookupCache(path);

    if (cacheEntry == null || !cacheEntry.exists()) {
      response.sendError(HttpServletResponse.SC_NOT_FOUND, "Resource not found");
      StaticServlet.LOGGER.debug("Resource not found: {}", path);
      return;
    }

    // Illegal ending: the path of an existing resource must not end with "/"
    if (path.endsWith("/") || path.endsWith("\\")) {
      response.sendError(HttpServletResponse.SC_NOT_FOUND, "Illegal path ending");
      StaticServlet.LOGGER.debug("Illegal path ending: {}", path);
      return;
    }

    // Determine the MIME type of the resource
    String contentType = cacheEntry.info.getMimeType();
    // The MIME type is computed once and stored on the cache entry so later requests reuse it.
    if (contentType == null) {
      contentType = StaticServlet.getMimeType(cacheEntry.getName());
      cacheEntry.info.setMimeType(contentType);
    }

    // Check if the resource is modified since last cache (headers only)
    response.setDateHeader("Expires", StaticServlet.getExpiryDate());
    response.setHeader("Cache-Control", StaticServlet.getCacheControl(contentType));
    // When the conditional headers are satisfied (for example a 304 response), HttpRequests has
    // already answered, so nothing more is written.
    if (!HttpRequests.checkIfHeaders(request, response, cacheEntry.info)) {
      return;
    }

    long contentLength = -1;
    // Commit the response status (response sendError not possible)
    if (request.getHeader("Range") != null) {
      // Ranges are not supported
      response.setHeader("Accept-Ranges", "none");
    }

    // Set other headers
    String etag = cacheEntry.info.getETag();
    String lastModified = cacheEntry.info.getLastModifiedHttp();
    if (etag != null) {
      response.setHeader("ETag", HttpRequests.toSafeHeader(etag));
    }
    if (lastModified != null) {
      response.setHeader("Last-Modified", HttpRequests.toSafeHeader(lastModified));
    }

    // Copy the input stream to our output stream (if requested)
    contentLength = cacheEntry.info.getContentLength();

    // An empty resource sends headers only, the same as HEAD.
    if (contentLength == 0)
      serveContent = false;

    ServletOutputStream ostream = null;
    PrintWriter writer = null;
    if (serveContent) {
      try {
        // If the response's writer has already been obtained, getOutputStream throws
        // IllegalStateException, so text falls back to the writer and binary content cannot be
        // served.
        ostream = response.getOutputStream();
      } catch (IllegalStateException e) {
        // Use writer for everything but binary content
        if (contentType == null || contentType.startsWith("text") || contentType.endsWith("xml")) {
          writer = response.getWriter();
        } else {
          throw e;
        }
      }
    }

    if (contentType != null) {
      response.setContentType(contentType);
    }

    // only Resources have lengths
    if (cacheEntry.resource != null && contentLength >= 0) {
      HttpRequests.setContentLength(response, contentLength);
    }

    if (serveContent) {
      // A wrapper may buffer or transform its output, so the buffer size is changed only on the
      // container's own response.
      if (!(response instanceof HttpServletResponseWrapper)) {
        try {
          response.setBufferSize(WRITE_BUFFER);
        } catch (IllegalStateException ex) {
          // Already written to?
          StaticServlet.LOGGER.warn("Response already written to", ex);
        }
      }
      if (ostream != null) {
        Resource resource = cacheEntry.resource;

        if (HttpRequests.isCompressible(contentType) && HttpRequests.acceptsGZipCompression(request)) {

          // signal this to HTTP caches...
          response.setHeader("Vary", "Accept-Encoding");

          // Compression needs the content already loaded in memory; streamed resources are sent
          // uncompressed.
          if (HttpRequests.acceptsGZipCompression(request) && resource.getContent() != null) {
            // create GZIP response and change "resource" used for content

            File f = cacheEntry.resource.getFile();
            // The resource's file must resolve inside the root directory before its content is
            // copied into a new Resource, which rejects links or paths that escape the root.
            if (!f.getCanonicalPath().startsWith(this.resources.getRoot().getCanonicalPath())) {
              LOGGER.error("Path results in a file outside base folder: {}", path);
              throw new IOException("Path results in a file outside base folder");
            }

            resource = new Resource(f);
            resource.setContent(cacheEntry.resource.getContent());
            boolean ok = ResourceCompressor.compress(resource);
            if (ok) {
              // Also modify content length and eTag seen indirectly
              response.setIntHeader("Content-Length", resource.getContent().length);
              response.setHeader("Content-Encoding", "gzip");
              // add suffix to ETag (to prevent ETag-based caches from getting
              // confused)
              if (etag != null) {
                // The gzip body differs from the plain body, so it needs a distinct ETag so caches
                // do not confuse the two.
                response.setHeader("ETag", HttpRequests.toSafeHeader(HttpRequests.getETagForGZip(etag)));
              }
            }
          }
        }
        copy(resource, ostream);
      } else {
        // The writer path always decodes the resource as UTF-8 and never compresses it.
        copy(cacheEntry.resource, writer);
      }
    }
  }

  void copy(Resource resource, ServletOutputStream ostream) throws IOException {
    Objects.requireNonNull(resource, "Cannot copy content of null resource");

    // Content already held in memory is written in one call, skipping the stream copy.
    byte[] buffer = resource.getContent();

    if (buffer != null) {
      ostream.write(buffer, 0, buffer.length);
      return;
    }

    InputStream istream = new BufferedInputStream(resource.streamContent(), StaticServlet.READ_BUFFER);
    // Any read or write error is returned rather than thrown, so the input stream is still closed
    // before the error is rethrown.
    IOException exception = copy(istream, ostream);
    istream.close();
    if (exception != null)
      throw exception;
  }

  private void copy(Resource resource, PrintWriter writer) throws IOException {
    Objects.requireNonNull(resource, "Cannot copy content of null resource");

    Reader reader = new InputStreamReader(resource.streamContent(), StandardCharsets.UTF_8);
    IOException exception = copy(reader, writer);
    // The reader is closed before any copy error is rethrown.
    reader.close();
    if (exception != null)
      throw exception;
  }

  /**
   * Returns the first IOException, or null on success; a failure stops the copy partway, so the
   * client may receive a truncated body.
   */
  private @Nullable IOException copy(InputStream istream, ServletOutputStream ostream) {
    IOException exception = null;
    byte buffer[] = new byte[StaticServlet.READ_BUFFER];
    int len = buffer.length;
    try {
      while (true) {
        len = istream.read(buffer);
        if (len == -1)
          break;
        ostream.write(buffer, 0, len);
      }
    } catch (IOException e) {
      exception = e;
      len = -1;
    }
    return exception;
  }

  private @Nullable IOException copy(Reader reader, PrintWriter writer) {
    IOException exception = null;
    char buffer[] = new char[StaticServlet.READ_BUFFER];
    int len = buffer.length;
    try {
      while (true) {
        len = reader.read(buffer);
        if (len == -1) {
          break;
        }
        writer.write(buffer, 0, len);
      }
    } catch (IOException e) {
      exception = e;
      len = -1;
    }
    return exception;
  }

  /**
   * A name with no dot is looked up as "html"; a dot at the end looks up the empty extension.
   */
  private static @Nullable String getMimeType(String name) {
    int dotIndex = name.lastIndexOf('.');
    // Extension except dot.
    String extension = dotIndex >= 0 ? name.substring(dotIndex + 1) : "html";
    return Settings.get(SettingsFile.MIME, extension);
  }

  private static long getExpiryDate() {
    Calendar cal = Calendar.getInstance();
    // roll changes only the year field without touching the other fields, which gives an Expires
    // date one year ahead.
    cal.roll(Calendar.YEAR, 1);
    return cal.getTimeInMillis();
  }

  private static String getCacheControl(@Nullable String contentType) {
    if (contentType == null) {
      // AGE_DAY / 24 is 3600 seconds, so a missing type is cached for one hour.
      return "max-age=" + StaticServlet.AGE_DAY / 24 + ", must-revalidate";
    } else if (contentType.startsWith("image/")) {
      // Images are cached for 30 days (2592000 seconds), CSS and JavaScript for one day (86400
      // seconds), and everything else for one hour.
      return "max-age=" + StaticServlet.AGE_MONTH + ", must-revalidate";
    } else if (contentType.endsWith("/css") || contentType.endsWith("/javascript")) {
      return "max-age=" + StaticServlet.AGE_DAY + ", must-revalidate";
    }
    return "max-age=" + StaticServlet.AGE_DAY / 24 + ", must-revalidate";
  }
}
