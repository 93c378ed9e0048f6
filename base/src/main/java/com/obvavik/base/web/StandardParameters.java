package com.obvavik.base.web;

/**
 * The known HTTP parameters of the generators.
 *
 * <p>The HTTP name of a parameter is the name of its constant with '_' replaced by '-', for
 * example {@link #client_identifier} is the parameter "client-identifier".
 */
public enum StandardParameters {

  /**
   * Renaming a constant changes the HTTP parameter that clients must send.
   */
  access_token_max_age,
  admin,
  app,
  body,
  client,
  client_identifier,
  client_secret,
  client_uri,
  date,
  description,
  email,
  failed,
  from,
  grant_type,
  groupid,
  id,
  identifier,
  include_info,
  include_types,
  index,
  member,
  member_id,
  method,
  methods,
  name,
  page,
  pagesize,
  permissions,
  redirect_uri,
  refresh_token_max_age,
  scope,
  single_day,
  ticket,
  to,
  token,
  token_type,
  webhook,
  webhook_secret;

  /**
   * The HTTP name of the parameter.
   */
  private final String parameter;

  StandardParameters() {
    // Computed once per constant when the enum loads, for example member_id becomes "member-id".
    this.parameter = name().replace('_', '-');
  }

  /**
   * @return the HTTP name of the parameter (e.g. "client-identifier")
   */
  public String parameter() {
    return this.parameter;
  }

}
