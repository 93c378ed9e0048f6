package com.obvavik.layout.ui;

import com.obvavik.base.logback.AccessEvent;
import com.obvavik.base.logback.AccessLogger;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.security.CSRF;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.web.WebRequest;
import com.obvavik.common.properties.DatabaseSettings;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.berlioz.http.HttpMethod;
import org.obvavik.berlioz.servlet.BerliozServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A servlet that executes Berlioz only after checking the SharedRequestContext
 */
public final class UIBerliozServlet extends HttpServlet {

  private static final Logger LOGGER = LoggerFactory.getLogger(UIBerliozServlet.class);

  /**
   * Request attribute under which the loaded SharedRequestContext is stored before Berlioz runs,
   * so generators can read it.
   */
  static final String CONTEXT_ATTRIBUTE = "com.obvavik.layout.ui.SharedRequestContext";

  static final String SERVLET_CONTEXT_ATTRIBUTE = "com.obvavik.layout.ui.ServletContext";

  private static final String LICENSE_PATH = GlobalSettings.getSitePrefix()+"/ui/admin/license.html";

  private static final String SIGNIN_PATH = GlobalSettings.getSitePrefix()+"/ui/signin.html";

  private static final String SETUP_PATH = GlobalSettings.getSitePrefix()+"/ui/setup.html";

  private final BerliozServlet berlioz = new BerliozServlet();

  @Override
  public void init(ServletConfig servletConfig) throws ServletException {
    this.berlioz.init(servletConfig);
  }

  @Override
  public void destroy() {
    this.berlioz.destroy();
  }

  @Override
  protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    try {
      // Unknown methods make valueOf throw IllegalArgumentException; such requests bypass all
      // context checks and go straight to Berlioz.
      HttpMethod method = HttpMethod.valueOf(req.getMethod());
      if (method == HttpMethod.OPTIONS) {
        doOptions(req, res);
      } else {
        handleUIService(req, res);
      }
    } catch (IllegalArgumentException ex) {
      this.berlioz.service(req, res);
    }
  }

  @Override
  public void doHead(HttpServletRequest req, HttpServletResponse res) {
    handleUIService(req, res);
  }

  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res) {
    handleUIService(req, res);
  }

  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse res) {
    handleUIService(req, res);
  }

  @Override
  public void doPut(HttpServletRequest req, HttpServletResponse res) {
    handleUIService(req, res);
  }

  @Override
  public void doDelete(HttpServletRequest req, HttpServletResponse res) {
    handleUIService(req, res);
  }

  @Override
  public void doOptions(HttpServletRequest req, HttpServletResponse res) {
    this.berlioz.doOptions(req, res);
  }

  /**
   * Tries to load and check context then pass request to Berlioz
   *
   * @param req The request
   * @param res The response
   */
  private void handleUIService(HttpServletRequest req, HttpServletResponse res) {
    WebRequest wr = new WebRequest(req, res);

    // Set servlet context as attribute to access in berlioz -
    // berlioz has no access the servlet_context
    req.setAttribute(SERVLET_CONTEXT_ATTRIBUTE, req.getServletContext());

    // Setup pages and 502/503 error pages must work without a database, so they skip the license,
    // context and CSRF steps.
    if (isSetupOrDBError(req)) {
      try {
        this.berlioz.service(req, res);
      } catch (Exception ex) {
        wr.sendError(ex);
      }
      return;
    }

    // check for developer license
    if (checkDeveloperLicense(req, wr)) {
      return;
    }

    // If the session ID is passed in URL, create cookie for this session
    HttpSession session = req.getSession(false);
    // A session ID taken from the URL is copied into an HttpOnly, secure cookie so later requests
    // no longer need it in the URL.
    if (req.isRequestedSessionIdFromURL() && req.isRequestedSessionIdValid() && session != null) {
      Cookie sc = new Cookie("JSESSIONID", session.getId());
      sc.setHttpOnly(true);
      sc.setSecure(true);
      sc.setPath("/");
      sc.setMaxAge(-1);
      res.addCookie(sc);
    }

    long start = System.currentTimeMillis();

    SharedRequestContext context = null;

    // get database
    Database db = getDatabase(wr);
    // getDatabase has already sent a response when it returns null; continuing would write a
    // second one.
    if (db == null) return; // error is sent

    Transaction tr = new Transaction(db);

    try {
      tr.begin();

      // Prepare the request context
      context = new SharedRequestContext(db, tr);

      // The context is loaded inside the transaction so any writes it makes are committed or
      // aborted together with the request.
      LayoutContextStatus status = context.load(req, res);

      // A PAYMENT_REQUIRED status still reaches the license page and UNAUTHORIZED still reaches
      // the sign-in page, otherwise users could never fix either state.
      if (status.isOK()
          || (status == LayoutContextStatus.PAYMENT_REQUIRED && LICENSE_PATH.equals(req.getRequestURI()))
          || status == LayoutContextStatus.UNAUTHORIZED && SIGNIN_PATH.equals(req.getRequestURI())) {

        // Update the request context
        req.setAttribute(CONTEXT_ATTRIBUTE, context);
        // Is the CSRF token valid?
        if (!CSRF.validateAntiCSRFToken(req)) {
          // 419 is not a standard servlet constant; the context attribute is already set, but
          // Berlioz is never called.
          res.sendError(419, "Missing correct CSRF token");
        } else {
          this.berlioz.service(req, res);
        }

      } else if (status == LayoutContextStatus.REDIRECT) {
        String path = (String) req.getAttribute(SharedRequestContext.REDIRECT_PATH_ATTRIBUTE);
        wr.sendRedirect(path);

      } else if (status == LayoutContextStatus.UNAUTHORIZED) {
        // Data requests get a plain 401 because a redirect to an HTML sign-in page is useless to
        // them.
        if (req.getRequestURI().endsWith(".json") || req.getRequestURI().endsWith(".xml")) {
          wr.sendError(HttpServletResponse.SC_UNAUTHORIZED, status.getMessage());
        } else {
          // redirect to signin if status = UNAUTHORIZED
          String location = GlobalSettings.getSitePrefix() + "/ui/signin.html?location="
              + URLEncoder.encode(req.getRequestURI() + (req.getQueryString() != null ? "?" + req.getQueryString() : ""),
                  StandardCharsets.UTF_8);
          wr.sendRedirect(location);
        }
      } else {
        wr.sendError(status.getHttpCode(), status.getMessage());
      }

      // track access and commit
      log(req, res.getStatus(), context, start);
      tr.commit(context.getServiceId());

    } catch (StartTransactionException ex) {
      // No abort here because the transaction never began.
      log(req, HttpServletResponse.SC_BAD_GATEWAY, context, start);
      LOGGER.error("Unexpected transaction error", ex);
      wr.sendError(HttpServletResponse.SC_BAD_GATEWAY, ex.getMessage());

    } catch (DatabaseException ex) {
      log(req, HttpServletResponse.SC_BAD_GATEWAY, context, start);
      tr.abort();
      LOGGER.error("Unexpected database error", ex);
      wr.sendError(HttpServletResponse.SC_BAD_GATEWAY, ex.getMessage());

    } catch (Exception ex) {
      log(req, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, context, start);
      tr.abort();
      wr.sendError(ex);

    } finally {
      // The connection is closed on every path, including commit and abort failures.
      db.close();

    }
  }

  /**
   * Returns the database connection or sends an error if not initialised
   */
  private @Nullable Database getDatabase(WebRequest wr) {
    try {
      return Database.open();
    } catch (OpenDatabaseException ex) {
      // error if ObvaVik is still initialising
      if ("Initializing ObvaVik".equals(ex.getMessage())) {
        wr.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, ex.getMessage());

      // if the database url is not set redirect to the setup page
      } else if (Strings.isEmpty(DatabaseSettings.get("DBURL"))) {
        wr.sendRedirect(SETUP_PATH);

      } else {
        wr.sendError(HttpServletResponse.SC_BAD_GATEWAY, "Unable to open database connection: "+ex.getMessage());
      }
    }
    // Reached only after an error or redirect was sent.
    return null;
  }

  /**
   * Check the developer license.
   *
   * <p>The function returns true if an error has been sent.
   */
  private boolean checkDeveloperLicense(HttpServletRequest req, WebRequest wr) {
    // Error pages are excluded so the 402 response itself can still be rendered.
    if ("dev".equals(GlobalSettings.getString("productKey", "")) && !req.getServletPath().startsWith("/ui/error.")) {
      // isLocalhost returns true for hosts that are not localhost, so this branch fires on
      // non-local server names.
      if (isLocalhost(req.getServerName())) {
        // ERROR_PAYMENT_REQUIRED
        wr.sendError(HttpServletResponse.SC_PAYMENT_REQUIRED, "The developer license can only be used on localhost or *.localhost domains.");
        return true;
      }
      // Both the requested server name and the configured webSiteAddress must be local for a dev
      // key.
      if (isLocalhost(GlobalSettings.getString("webSiteAddress", ""))) {
        // ERROR_PAYMENT_REQUIRED
        wr.sendError(HttpServletResponse.SC_PAYMENT_REQUIRED, "The developer license must have webSiteAddress=localhost or [x.]localhost in global.properties.");
        return true;
      }
    }
    return false;
  }

  /**
   * Track the access and record the outcome.
   *
   * @param req     The request
   * @param status  The HTTP status to log
   * @param context The shared request context
   * @param start   The start time
   */
  private static void log(HttpServletRequest req, int status, @Nullable SharedRequestContext context, long start) {
    // check if a username has been set
    String username = SecurityUtils.getUsername(req);
    String serviceId = context != null ? context.getServiceId() : "unknown";
    // Sign-out is never tracked, and sign-in is tracked only once a username is known, i.e. after
    // a successful sign-in.
    if ("signout".equals(serviceId) || "signin".equals(serviceId) && username == null) return;

    AccessEvent access = AccessEvent.newInstance(req, username);
    String componentType = "ui";
    access.setComponent(componentType, serviceId);
    if (context != null) {
      access.setGroup(context.getGroup());
      URI uri = context.getURI();
      if (uri != null) {
        access.setDocDetails(uri);
      }
    }
    access.setTime(System.currentTimeMillis() - start);
    access.setStatus(status);
    // Without a context the access is recorded as public.
    access.setPermission(context != null ? PermissionManager.getAccessPermission(context.getPermissionCheck()) : AccessEvent.Permission.PUBLIC);
    AccessLogger.track(access);
  }

  /**
   * Returns true if the host is neither "localhost" nor a "*.localhost" domain.
   */
  private static boolean isLocalhost(String host) {
    // Note the negation: true means the host is neither localhost nor a subdomain of it.
    return !"localhost".equals(host) && !host.endsWith(".localhost");
  }

  /**
   * Indicates whether the request is for the setup page or for an error page reporting a 502 or 503 status.
   *
   * @param req The request
   * @return true if the request should go straight to Berlioz
   */
  private static boolean isSetupOrDBError(HttpServletRequest req) {
    if (req.getServletPath().startsWith("/ui/setup.")) return true;
    if (req.getServletPath().startsWith("/ui/error.")) {
      // The container sets this attribute when forwarding to an error page; a missing value means
      // a direct request, which gets no bypass.
      Integer status = (Integer) req.getAttribute("javax.servlet.error.status_code");
      return status != null && (status.intValue() == HttpServletResponse.SC_BAD_GATEWAY || status.intValue() == HttpServletResponse.SC_SERVICE_UNAVAILABLE);
    }
    return false;
  }
}
