/*
 * Serves the OpenID user info response by sending each GET or POST through a ResourceFilter, with
 * this servlet acting as the end of the filter chain. ServletConfigWrapper lets the servlet's
 * config initialise the filter, and ServletWrapper turns the chain call back into fetchUserInfo.
 * For a Bearer request the filter checks the token and stores member, scope and client as request
 * attributes. fetchUserInfo reads these attributes to build a JSON claim set from the database.
 */
package com.obvavik.oauth.openid;

import com.obvavik.base.oauth.jwt.JWTClaim;
import com.obvavik.base.oauth.jwt.JWTClaimSet;
import com.obvavik.base.oauth.openid.ClaimsProvider;
import com.obvavik.base.web.WebRequest;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.oauth.Scope;
import com.obvavik.oauth.resource.ResourceFilter;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Set;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * OpenID user info endpoint returning the claims of the authenticated subject as JSON.
 */
public final class UserInfoServlet extends HttpServlet {

  /**
   * The real filtering is carried out by a filter.
   */
  private final ResourceFilter protection = new ResourceFilter();
  
  @Override
  public void init(ServletConfig config) {
    // The filter reads its realm from the servlet's own init parameters through this wrapper.
    this.protection.init(new ServletConfigWrapper(config));
  }
  
  @Override
  public void destroy() {
    this.protection.destroy();
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse res) {
    process(req, res);
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse res) {
    process(req, res);
  }

  private void process(HttpServletRequest req, HttpServletResponse res) {
    WebRequest wr = new WebRequest(req, res);
    // A new chain is built for each request. Calling it runs fetchUserInfo only if the filter
    // passes the request on.
    FilterChain chain = new ServletWrapper(this);
    try {
      this.protection.doFilter(req, res, chain);
    } catch (Exception ex) {
      // Exceptions that escape the filter, such as IOException or ServletException, are reported
      // through WebRequest.
      wr.sendError(ex);
    }
  }
  
  private void fetchUserInfo(HttpServletRequest req, HttpServletResponse res) {
    WebRequest wr = new WebRequest(req, res);
    // the subject and scope are expected as request attributes
    String subject = (String) req.getAttribute("oauth2.username");
    String scope = (String) req.getAttribute("oauth2.scope");
    // This branch is reached when the request had no Bearer authorization header, because the
    // filter then passes the request on without setting attributes.
    if (subject == null || scope == null) {
      wr.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Missing scope or subject");
    } else {
      // The filter stores the member ID as a decimal string, and this parse turns it back into a
      // number. A non-numeric value throws NumberFormatException.
      Long memberId = Long.valueOf(subject);
      Set<Scope> scopes = Scope.fromDelimitedString(scope); 
      try (Database db = Database.open()) {
        ClaimsProvider provider = new ClaimsProvider();
        JWTClaimSet claimset = provider.getClaims(db, memberId, scopes);
        claimset.setIssuer("https://self-issued.me");
        claimset.setSubject(subject);
        claimset.setAudience((String) req.getAttribute("oauth2.client"));
        // expires in one hour
        claimset.add(new JWTClaim(JWTClaim.Registered.exp, System.currentTimeMillis() / 1000L + 3_600L));
        claimset.setIssuedAtToNow();
        // The encoding is set before getWriter is called, because the writer's charset is fixed at
        // that point.
        res.setCharacterEncoding("utf-8");
        res.setContentType("application/json; charset=utf-8");
        PrintWriter writer = res.getWriter();
        writer.write(claimset.toJSON());
      } catch (IOException ex) {
        wr.sendError(ex);
      } catch (DatabaseException ex) {
        // A database failure is reported as 502 Bad Gateway.
        wr.sendError(HttpServletResponse.SC_BAD_GATEWAY, "Unable to connect to database");
      }
    }
  }
  
  private static class ServletWrapper implements FilterChain {
    private final UserInfoServlet servlet;
    public ServletWrapper(UserInfoServlet servlet) {
      this.servlet = servlet;
    }
    @Override
    public void doFilter(ServletRequest req, ServletResponse res) {
      // These casts hold because process only passes the HTTP request and response objects.
      servlet.fetchUserInfo((HttpServletRequest)req, (HttpServletResponse)res);
    }
  }
  
  private static class ServletConfigWrapper implements FilterConfig {
    private final ServletConfig config;
    public ServletConfigWrapper(ServletConfig config) {
      this.config = config;
    }
    @Override
    public ServletContext getServletContext() {
      return this.config.getServletContext();
    }
    @Override
    public Enumeration<String> getInitParameterNames() {
      return this.config.getInitParameterNames();
    }
    @Override
    public String getInitParameter(String name) {
      return this.config.getInitParameter(name);
    }
    @Override
    public String getFilterName() {
      // The filter name is taken from the servlet name.
      return this.config.getServletName();
    }
  }
  
}
