/*
 * Serves a file from the requesting member's temporary folder for a named group, then deletes it
 * once a GET or POST has been handled. serveResource splits the path into a group name and a
 * relative path. fetchResourceFile checks, inside a database transaction, that the member may view
 * the group and resolves the file under that member's temp folder. Headers are built from a
 * ResourceInfo and checked against conditional request headers. writeResponse may gzip the bytes
 * before copy writes them.
 */
package com.obvavik.resource;

import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.web.WebRequest;
import com.obvavik.common.http.HttpRequests;
import com.obvavik.common.io.Files;
import com.obvavik.common.io.Resource;
import com.obvavik.common.io.ResourceCompressor;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.utils.MemberTempFiles;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives access to resources within a user's temp folder
 */
public final class MemberResourceServlet extends HttpServlet {

  /**
   * Serial version UID
   */
  private static final long serialVersionUID = 7493320421950876142L;

  /**
   * Logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(MemberResourceServlet.class);

  /**
   * Read buffer size for I/O operations.
   */
  private static final int READ_BUFFER = 2048;

  public void doGet(final HttpServletRequest request, final HttpServletResponse response) {
    serveResource(request, response, true);
  }

  @Override
  public void doHead(final HttpServletRequest request, final HttpServletResponse response) {
    // HEAD passes false, so headers are set but no body is written and the file is not deleted.
    serveResource(request, response, false);
  }

  public void doPost(final HttpServletRequest request, final HttpServletResponse response) {
    // POST behaves exactly like GET, including deleting the file afterwards.
    doGet(request, response);
  }

  private void serveResource(final HttpServletRequest request, final HttpServletResponse response,
      final boolean content) {
    WebRequest wr = new WebRequest(request, response);

    // Get the optional 'path' parameter or get the rest of the URL
    String relativePath = wr.getParameter("path", request.getPathInfo());

    // Can't allow illegal paths
    if (relativePath.contains("..")) {
      // Any occurrence of ".." is rejected, even inside a name such as "a..b".
      wr.sendError(HttpServletResponse.SC_BAD_REQUEST, "Illegal path");
      return;
    }

    // Get the group name and any sub-paths
    // /group/sub/path
    int secondSlash = relativePath.indexOf('/', 1);
    // The search starts at index 1 to skip the leading slash: "/team/docs/a.pdf" gives secondSlash
    // 5, group "team" and relative path "docs/a.pdf", while "/team" alone is rejected here.
    if (secondSlash == -1) {
      // If not found, there is a problem
      wr.sendError(HttpServletResponse.SC_BAD_REQUEST, "Group is missing from the path");
      return;
    }
    String groupName = relativePath.substring(1, secondSlash);
    relativePath = relativePath.substring(secondSlash + 1);

    // A null file ends the request; any error response has already been sent.
    File file = fetchResourceFile(wr, groupName, relativePath);
    if (file == null)
      return;

    // This path is used only for logging and for the trailing-separator check below.
    String resourcePath = Files.safePath(new File(Settings.getDocumentPath()), file);

    if (!file.exists() || !file.isFile()) {
      wr.sendError(HttpServletResponse.SC_NOT_FOUND, "Resource not found");
      LOGGER.debug("Resource not found: {}", resourcePath);
      return;

    } else if (resourcePath.endsWith("/") || resourcePath.endsWith("\\")) {
      // Illegal: folder or named by a path
      wr.sendError(HttpServletResponse.SC_NOT_FOUND, "Illegal path ending");
      LOGGER.debug("Illegal path ending: {}", resourcePath);
      return;
    } else {

      // Compute info
      String contentType = getContentType(file.getName());
      // Null means the extension has no entry in the MIME settings.
      if (contentType == null) {
        wr.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unrecognised media type");
        return;
      }

      // Update ResourceInfo
      ResourceInfo info = new ResourceInfo();
      info.setContentLength(file.length());
      info.setLastModified(file.lastModified());
      info.setName(file.getName());
      info.setMimeType(contentType);
      // no-cache makes clients revalidate every time, because the file is removed after it is
      // served once.
      response.setHeader("Cache-Control", "no-cache");

      // Handle modification headers
      if (!HttpRequests.checkIfHeaders(request, response, info))
        return;

      // Check if there is a range header
      final String range = request.getHeader("Range");
      // Currently there is no support to resume incomplete downloads
      if (range != null)
        response.setHeader("Accept-Ranges", "none");

      // Compute content length
      long contentLength = info.getContentLength();
      // An empty file gets headers only, with no body.
      boolean includeContent = content;
      if (contentLength == 0)
        includeContent = false;

      // Set the response headers
      response.setContentType(contentType);
      if (contentLength >= 0)
        HttpRequests.setContentLength(response, contentLength);

      // Deletion below does not depend on this flag, so a GET of an empty file still removes it.
      if (includeContent) {
        // Write the response
        writeResponse(wr, file, contentType, info);
      }

      // Delete file
      if (content && !file.delete()) {
        // Reached only when deletion fails; deleteOnExit defers removal until JVM shutdown.
        LOGGER.warn("Failed to delete member resource {}, it should be deleted when the JVM exits",
            file.getAbsolutePath());
        file.deleteOnExit();
      }
    }
  }

  private void writeResponse(WebRequest wr, File file, String contentType, ResourceInfo info) {
    HttpServletResponse response = wr.response();
    try {
      final ServletOutputStream out = response.getOutputStream();
      Resource resource = new Resource(file);
      if (HttpRequests.isCompressible(contentType) && HttpRequests.acceptsGZipCompression(wr.request())) {

        // Tell caches to cache per encoding
        response.setHeader("Vary", "Accept-Encoding");
        // Compression needs the whole file in memory; if loading fails, the original file-backed
        // resource is streamed uncompressed.
        boolean loaded = resource.loadContent();
        final byte[] content = resource.getContent();
        if (loaded && content != null) {
          resource = new Resource(file);
          resource.setContent(content);
          boolean ok = ResourceCompressor.compress(resource);

          // Got it? Then write out the response
          if (ok) {

            // Update headers
            final byte[] compressed = resource.getContent();
            assert compressed != null;
            // Replaces the uncompressed length set in serveResource with the gzip size.
            response.setIntHeader("Content-Length", compressed.length);
            response.setHeader("Content-Encoding", "gzip");
            String etag = info.getETag();
            if (etag != null) {
              // Only a weak etag exists here, built from length and modification time (length 1200
              // and time 5 give W/"1200-5"), and it is adjusted so the gzip variant's tag differs
              // from the plain one.
              response.setHeader("ETag", HttpRequests.getETagForGZip(etag));
            }
          }
        }
      }
      // Writes whichever resource is current: gzipped bytes, loaded bytes or the file stream.
      copy(resource, out);
    } catch (IOException ex) {
      wr.sendError(ex);
    }
  }

  /**
   * Database work runs in one transaction, and the finally block closes the database on every
   * path, including the early return after a failed permission check.
   */
  private @Nullable File fetchResourceFile(WebRequest wr, String groupName, String relativePath) {
    Database db = wr.getDatabase();
    if (db == null)
      return null;
    else {
      File file = null;
      Transaction tr = new Transaction(db);
      try {
        tr.begin();
        Permissions perm = new Permissions();
        Group group = GroupRule.getGroup(db, groupName);
        // Besides deciding access, the check records the member's id in perm, which the following
        // lines assume is set once it passes.
        if (!PermissionManager.check(wr.request(), wr.response(), db, perm, new ViewGroupCheck(group))) {
          tr.abort();
          return null;
        }
        Long memberId = perm.getMemberId();
        assert memberId != null;
        Member member = DatabaseQuery.getMemberById(db, memberId);
        assert member != null;

        // An IllegalArgumentException raised here or earlier is answered with 400 "Invalid path".
        file = Files.safeDescendantFile(MemberTempFiles.getTempFolder(member, group), relativePath);
        tr.commit();
      } catch (StartTransactionException ex) {
        // The transaction failed to begin, so there is nothing to abort.
        wr.sendError(ex);
        return file;
      } catch (IllegalArgumentException ex) {
        tr.abort();
        wr.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid path");
        return file;
      } catch (Exception ex) {
        tr.abort();
        wr.sendError(ex);
        return file;
      } finally {
        db.close();
        db = null;
      }
      return file;
    }
  }

  /**
   * In-memory content is written in one call, otherwise the file is streamed.
   */
  private void copy(Resource resource, ServletOutputStream out) throws IOException {
    byte[] buffer = resource.getContent();
    if (buffer != null) {
      out.write(buffer, 0, buffer.length);
    } else {
      // try-with-resources closes the file stream even when the client disconnects mid-transfer.
      try (InputStream in = new BufferedInputStream(resource.streamContent(), READ_BUFFER)) {
        in.transferTo(out);
      }
    }
  }

  /**
   * Retrieves the content type from the file extension.
   * @param name the name of the file
   * @return the corresponding content type, or <code>null</code> if the extension is not recognised.
   * Files without an extension are treated as "html".
   */
  private static @Nullable String getContentType(String name) {
    // The text after the last dot is looked up unchanged: "archive.tar.gz" looks up "gz",
    // "report.PDF" looks up "PDF", and a name with no dot looks up "html".
    int dot = name.lastIndexOf('.');
    String extension = dot >= 0 ? name.substring(dot + 1) : "html";
    return Settings.get(SettingsFile.MIME, extension);
  }

}
