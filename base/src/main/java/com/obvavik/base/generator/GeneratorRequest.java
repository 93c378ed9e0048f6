package com.obvavik.base.generator;

import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The request given to a generator: the HTTP request with the database, the transaction and the
 * member, group and URI it is about, resolved by the host from the path.
 */
public final class GeneratorRequest {

  private final HttpServletRequest req;

  private final Database db;

  private final Transaction transaction;

  private final @Nullable Member member;

  private final @Nullable Group group;

  private final @Nullable URI uri;

  /**
   * Null until the host sets it after the permission check, and stays null when no member is
   * signed in.
   */
  private @Nullable Member authenticated = null;

  /**
   * @param req         the HTTP request
   * @param db          the open database
   * @param transaction the transaction <code>process</code> runs in
   * @param member      the member of the path (<code>{member}</code>)
   * @param group       the group of the path (<code>{group}</code>)
   * @param uri         the URI of the path (<code>{uri}</code>)
   */
  public GeneratorRequest(HttpServletRequest req, Database db, Transaction transaction,
      @Nullable Member member, @Nullable Group group, @Nullable URI uri) {
    this.req = req;
    this.db = db;
    this.transaction = transaction;
    this.member = member;
    this.group = group;
    this.uri = uri;
  }

  /**
   * @param p the parameter
   *
   * @return the value of the parameter, or <code>null</code> if it is absent
   */
  public @Nullable String getParameter(StandardParameters p) {
    // A parameter sent several times gives its first value, as the servlet API returns it.
    return this.req.getParameter(p.parameter());
  }

  /**
   * @param p the parameter
   *
   * @return the value of the parameter, or <code>null</code> if it is absent or empty
   */
  public @Nullable String getNonEmptyParameter(StandardParameters p) {
    String value = getParameter(p);
    return value == null || value.isEmpty() ? null : value;
  }

  /**
   * @param p   the parameter
   * @param def the default value
   *
   * @return the value of the parameter, or the default if it is absent
   */
  public String getParameter(StandardParameters p, String def) {
    return getParameter(p.parameter(), def);
  }

  /**
   * @param p   the parameter
   * @param def the default value
   *
   * @return the value of the parameter as a number, or the default if it is absent or not a number
   */
  public long getParameter(StandardParameters p, long def) {
    String value = getParameter(p);
    if (value == null) return def;
    try {
      // Trimmed so " 42 " gives 42; a value outside the long range throws NumberFormatException,
      // which gives the default.
      return Long.parseLong(value.trim());
    } catch (NumberFormatException ex) {
      return def;
    }
  }

  /**
   * @param p   the parameter
   * @param def the default value
   *
   * @return whether the parameter is "true", or the default if it is absent or empty
   */
  public boolean getParameter(StandardParameters p, boolean def) {
    // Any value other than "true", in any case, gives false rather than the default: "yes" and "1"
    // are false.
    return getParameter(p.parameter(), def);
  }

  /**
   * @param name the HTTP name of the parameter
   * @param def  the default value
   *
   * @return the value of the parameter, or the default if it is absent
   */
  public String getParameter(String name, String def) {
    String value = this.req.getParameter(name);
    // An empty value is returned as it is and does not fall back to the default, unlike the
    // boolean form.
    return value != null ? value : def;
  }

  /**
   * @param name the HTTP name of the parameter
   * @param def  the default value
   *
   * @return whether the parameter is "true", or the default if it is absent or empty
   */
  public boolean getParameter(String name, boolean def) {
    String value = this.req.getParameter(name);
    if (value == null || value.isEmpty()) return def;
    // Trimmed and case-insensitive: " TRUE " gives true.
    return "true".equalsIgnoreCase(value.trim());
  }

  /**
   * @return the open database (always available)
   */
  public Database getDatabase() {
    return this.db;
  }

  /**
   * @return the transaction that <code>process</code> runs in
   */
  public Transaction getTransaction() {
    return this.transaction;
  }

  /**
   * @return the member the request is about (path variable <code>{member}</code>)
   */
  public @Nullable Member getMember() {
    return this.member;
  }

  /**
   * @return the signed-in member making the request, known once the permission check has passed
   */
  public @Nullable Member getAuthenticatedMember() {
    return this.authenticated;
  }

  /**
   * Set by the host after the permission check.
   *
   * @param member the signed-in member making the request
   */
  void setAuthenticatedMember(@Nullable Member member) {
    // Package-private so only the host in this package sets it.
    this.authenticated = member;
  }

  /**
   * @return the group the request is about (path variable <code>{group}</code>)
   */
  public @Nullable Group getGroup() {
    return this.group;
  }

  /**
   * @return the URI the request is about (path variable <code>{uri}</code>)
   */
  public @Nullable URI getURI() {
    return this.uri;
  }

  /**
   * @return the HTTP request
   */
  public HttpServletRequest getHttpServletRequest() {
    return this.req;
  }

  /**
   * @param owner the object logging
   *
   * @return the logger for the class of the owner
   */
  public Logger getLogger(Object owner) {
    // Named after the runtime class of the owner, so a subclass logs under its own name.
    return LoggerFactory.getLogger(owner.getClass());
  }

}
