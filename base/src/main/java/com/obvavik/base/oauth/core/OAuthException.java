/*
 * Carries an OAuth 2 error code and the optional fields of an error reply: description, uri,
 * state, scope, redirect URI and extra parameters. Instances are made through the static error
 * factories and then filled by chained setters that return the same exception, for example
 * error(invalid_grant).state(s). The response status starts as the error type's default and may be
 * overridden.
 */
package com.obvavik.base.oauth.core;

import com.obvavik.common.util.Strings;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Exception thrown by OAuth 2 operations.
 * <p>
 * Use static methods to provide the error type.
 *
 */
public final class OAuthException extends Exception {

  private static final long serialVersionUID = 20251023L;

  /**
   * Error type
   */
  private final OAuthErrorType error;

  /**
   * Description
   */
  private String description;

  /**
   * Absolute URI of a web page that explains the specific error.
   */
  private String uri;

  /**
   * Client state.
   */
  private String state;

  /**
   * Optional parameter to tell the client app what scope it will need.
   */
  private String scope;

  /**
   * Optional redirect url if not specified by the client.
   */
  private String redirectUri;

  /**
   * The response status code.
   */
  private int responseStatus;

  /**
   * Optional parameters.
   */
  private final Map<String, String> parameters = new HashMap<>();

  private OAuthException(OAuthErrorType error) {
    this(error, "");
  }

  private OAuthException(OAuthErrorType error, String description) {
    // getMessage is overridden below, so this combined text is not what getMessage returns.
    super(error + " " + description);
    this.error = error;
    this.description = description;
    this.responseStatus = error.defaultResponseCode();
  }

  public static OAuthException error(OAuthErrorType error) {
    return new OAuthException(error);
  }

  public static OAuthException error(OAuthErrorType error, String description) {
    return new OAuthException(error, description);
  }

  /**
   * Replaces any description given to the factory; the text passed to super in the constructor
   * stays unchanged.
   */
  public OAuthException description(String description) {
    this.description = description;
    return this;
  }

  public OAuthException uri(String uri) {
    this.uri = uri;
    return this;
  }

  public OAuthException state(String state) {
    this.state = state;
    return this;
  }

  public OAuthException scope(String scope) {
    this.scope = scope;
    return this;
  }

  public OAuthException responseStatus(int responseStatus) {
    this.responseStatus = responseStatus;
    return this;
  }

  /**
   * A second call with the same name replaces the earlier value.
   */
  public OAuthException setParameter(String name, String value) {
    this.parameters.put(name, value);
    return this;
  }


  public OAuthErrorType getError() {
    return this.error;
  }

  public String getDescription() {
    return this.description;
  }

  public String getURI() {
    return this.uri;
  }

  public String getState() {
    return this.state;
  }

  public String getScope() {
    return this.scope;
  }

  public int getResponseStatus() {
    // The constructor always sets the type's default, so 0 appears only after responseStatus(0).
    // In that case 400 is reported, e.g. responseStatus(0) on server_error gives 400, not 500.
    return this.responseStatus == 0 ? 400 : this.responseStatus;
  }

  public String get(String name) {
    return this.parameters.get(name);
  }

  /**
   * Returns the map this exception holds itself, so changes made through it change the exception's
   * parameters.
   */
  public Map<String, String> getParameters() {
    return this.parameters;
  }

  /**
   * Returns the optional redirect URI.
   */
  public String getRedirectURI() {
    return redirectUri;
  }

  /**
   * Sets the optional redirect URI.
   */
  public void setRedirectURI(String uri) {
    this.redirectUri = uri;
  }

  @Override
  public String getMessage() {
    // Joins the error with whichever of description, uri, state and scope Strings.isEmpty does not
    // report empty, separated by ", ". For example, invalid_request with description "Missing x"
    // gives "invalid_request, Missing x".
    StringBuilder out = new StringBuilder();
    out.append(this.error);
    if (!Strings.isEmpty(this.description)) out.append(", ").append(this.description);
    if (!Strings.isEmpty(this.uri)) out.append(", ").append(this.uri);
    if (!Strings.isEmpty(this.state)) out.append(", ").append(this.state);
    if (!Strings.isEmpty(this.scope)) out.append(", ").append(this.scope);
    return out.toString();
  }

  @Override
  public String toString() {
    // Unlike getMessage, prints every field including nulls, and shows the raw response status
    // without the 400 fallback.
    return "OAuthProblemException{" +
        "error='" + this.error + '\'' +
        ", description='" + this.description + '\'' +
        ", uri='" + this.uri + '\'' +
        ", state='" + this.state + '\'' +
        ", scope='" + this.scope + '\'' +
        ", redirectUri='" + this.redirectUri + '\'' +
        ", responseStatus=" + this.responseStatus +
        ", parameters=" + this.parameters +
        '}';
  }

  public static OAuthException newInvalidRequest(String message) {
    return error(OAuthErrorType.invalid_request).description(message);
  }

  /**
   * Lists the names in the collection's iteration order: {client_id, client_secret} gives "Missing
   * parameters: client_id client_secret", and a null or empty collection leaves just "Missing
   * parameters:".
   */
  public static OAuthException handleMissingParameters(Collection<OAuthParameter> missing) {
    StringBuilder out = new StringBuilder("Missing parameters:");
    if (missing != null && missing.size() > 0) {
      for (OAuthParameter p : missing) {
        out.append(' ').append(p.name());
      }
    }
    return newInvalidRequest(out.toString());
  }

}
