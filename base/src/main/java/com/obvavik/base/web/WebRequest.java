package com.obvavik.base.web;

import com.obvavik.base.generator.ErrorID;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.serial.OutputType;
import com.obvavik.db.Database;
import com.obvavik.db.OpenDatabaseException;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A servlet request and its response, with helpers to open the database and to send errors and
 * redirects safely.
 *
 * <p>No method throws a checked exception: failing to write the response is only logged.
 */
public final class WebRequest {

  private static final Logger LOGGER = LoggerFactory.getLogger(WebRequest.class);

  private final HttpServletRequest req;

  private final HttpServletResponse res;

  public WebRequest(HttpServletRequest req, HttpServletResponse res) {
    this.req = req;
    this.res = res;
  }

  public HttpServletRequest request() {
    return this.req;
  }

  public HttpServletResponse response() {
    return this.res;
  }

  /**
   * Opens the database; if it cannot be opened, an error is sent (503 while the application
   * starts, 502 otherwise).
   *
   * @return the database or <code>null</code> if an error was sent
   */
  public @Nullable Database getDatabase() {
    return getDatabase(this.res);
  }

  /**
   * Opens the database; if it cannot be opened, an error is sent (503 while the application
   * starts, 502 otherwise).
   *
   * @param res the response to send the error to
   *
   * @return the database or <code>null</code> if an error was sent
   */
  public static @Nullable Database getDatabase(HttpServletResponse res) {
    try {
      return Database.open();
    } catch (OpenDatabaseException ex) {
      // Start-up is expected and temporary, so it gets a 503 without logging; any other failure is
      // logged and gets a 502.
      if (Database.INITIALIZING.equals(ex.getMessage())) {
        sendError(res, HttpServletResponse.SC_SERVICE_UNAVAILABLE, ex.getMessage());
      } else {
        LOGGER.error("Unable to open database", ex);
        sendError(res, HttpServletResponse.SC_BAD_GATEWAY, "Unable to open database connection: "+ex.getMessage());
      }
      // Callers must stop when this is null: the error response was already sent.
      return null;
    }
  }

  /**
   * Returns the value of a parameter; a required parameter that is missing or empty gets a 400
   * error.
   *
   * @param name     the name of the parameter
   * @param required whether the parameter is required
   *
   * @return the value, or <code>null</code> if it is missing (and the error was sent when required)
   */
  public @Nullable String getParameter(String name, boolean required) {
    String value = this.req.getParameter(name);
    // An empty value counts as missing only for a required parameter.
    if (required && (value == null || value.isEmpty())) {
      sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing parameter '"+name+"'");
      return null;
    }
    return value;
  }

  /**
   * @param name the name of the parameter
   * @param def  the value to use when the parameter is missing
   *
   * @return the value, the default, or an empty string when there is neither
   */
  public String getParameter(String name, @Nullable String def) {
    String value = this.req.getParameter(name);
    // A present but empty value is returned as is, not replaced by the default.
    if (value != null) return value;
    return def != null ? def : "";
  }

  /**
   * Sends an error, unless the response was already committed.
   *
   * @param status  the HTTP status code
   * @param message the message
   */
  public void sendError(int status, @Nullable String message) {
    sendError(this.res, status, message);
  }

  /**
   * Logs the exception and sends a 500 error with its message.
   *
   * @param ex the exception
   */
  public void sendError(Exception ex) {
    LOGGER.error("Unable to process request {}", this.req.getRequestURI(), ex);
    sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
  }

  /**
   * Redirects to the location; without one, a 500 error is sent.
   *
   * @param location where to redirect
   */
  public void sendRedirect(@Nullable String location) {
    // Redirecting nowhere is a server-side failure, so it is reported as a 500.
    if (location == null) {
      sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Missing redirect location");
      return;
    }
    // Redirecting a committed response would throw, so it is only logged.
    if (this.res.isCommitted()) {
      LOGGER.warn("Unable to redirect to {}: response already committed", location);
      return;
    }
    try {
      this.res.sendRedirect(location);
    } catch (IOException ex) {
      LOGGER.warn("Unable to redirect to {}", location, ex);
    }
  }

  /**
   * Sends an error document with the formatted error ID and the message: JSON when the request
   * path ends with ".json", XML otherwise.
   *
   * @param req     the request
   * @param res     the response
   * @param status  the HTTP status code
   * @param id      the error ID
   * @param message the message
   */
  public static void sendError(HttpServletRequest req, HttpServletResponse res, int status, ErrorID id, String message) {
    // Reset would throw on a committed response, so the error is only logged.
    if (res.isCommitted()) {
      LOGGER.warn("Unable to send error {} ({}): response already committed", status, message);
      return;
    }
    // A null URI gets XML. For example "/groups.json" gets JSON.
    OutputType type = req.getRequestURI() != null && req.getRequestURI().endsWith(".json") ? OutputType.JSON : OutputType.XML;
    try {
      // Clears any status, headers and buffered body set earlier, so only the error document is
      // sent.
      res.reset();
      res.setStatus(status);
      res.setCharacterEncoding("UTF-8");
      res.setContentType(type == OutputType.JSON ? "application/json" : "application/xml");
      // Closing the writer ends the response body.
      try (PrintWriter out = res.getWriter()) {
        out.write(GeneratorResponse.error(type, id, message));
      }
    } catch (IOException | RuntimeException ex) {
      LOGGER.warn("Unable to send error {} ({})", status, message, ex);
    }
  }

  /**
   * Unlike the variant above, the container writes the error page.
   */
  private static void sendError(HttpServletResponse res, int status, @Nullable String message) {
    if (res.isCommitted()) {
      LOGGER.warn("Unable to send error {} ({}): response already committed", status, message);
      return;
    }
    try {
      res.sendError(status, message);
    } catch (IOException ex) {
      LOGGER.warn("Unable to send error {} ({})", status, message, ex);
    }
  }

}
