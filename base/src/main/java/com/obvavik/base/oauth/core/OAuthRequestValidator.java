package com.obvavik.base.oauth.core;

import com.obvavik.common.oauth.HTTP;
import com.obvavik.common.util.Strings;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * An OAuth Request Validator validates an OAuth Request (incoming).
 * <p>
 * To build a valid validator (sic), prefer the use of the builder methods from
 * empty instance.
 * <p>
 * <pre>
 * OAuthRequestValidator validator = OAuthRequestValidator.create()
 *        .requires(OAuthParameter.client_id)
 *        .isAuthenticated()
 *        .acceptsMethod("POST");
 * </pre>
 * <p>
 * All builder methods except {@code with(...)} append to the existing list of
 * validation constraints.
 * <p>
 * {@link Constraint} are provided to perform the validation as a composition of
 * individual constraints.
 *
 */
public final class OAuthRequestValidator {

  /**
   * Constraints are checked in the order they were added.
   */
  private final List<Constraint> constraints;

  /**
   * Creates an empty validator.
   */
  public OAuthRequestValidator() {
    this.constraints = new ArrayList<>(4);
  }

  /**
   * Creates a validator with a single constraint (internal use only).
   * <p>
   * Prefer using one of the {@code with(...)} builder methods for external use.
   *
   * @param constraint the only constraint to associate with this validator
   */
  public OAuthRequestValidator(Constraint constraint) {
    this.constraints = new ArrayList<>(4);
    this.constraints.add(constraint);
  }

  /**
   * Creates a validator with a copy of the specified constraints (internal
   * use only).
   * <p>
   * Prefer using one of the {@code with(...)} builder methods for external use.
   *
   * @param constraints the constraints to associate with this validator
   */
  public OAuthRequestValidator(List<Constraint> constraints) {
    // The list is copied, so later additions here do not change the list passed in.
    this.constraints = new ArrayList<>(4);
    this.constraints.addAll(constraints);
  }

  /**
   * Creates a valid instance without a constraint, use the {@code with()}
   * methods to add the constraints you need.
   *
   * @return a instance empty validator
   */
  public static OAuthRequestValidator create() {
    return new OAuthRequestValidator();
  }

  /**
   * Validate that the specified request complies to the constraints set when
   * building the request validator. If it does not, an {@link OAuthException}
   * is thrown.
   * <p>
   * If the validation is successful, nothing happens.
   *
   * @param req the request to validate
   */
  public void validate(OAuthRequest req) throws OAuthException {
    try {
      // Validation stops at the first constraint that throws, and later ones are not run.
      for (Constraint c : this.constraints)
        c.validate(req);
    } catch (OAuthException ex) {
      // Any non-empty redirect_uri is attached to the error, whichever constraint failed.
      String redirectUri = req.getParameter(OAuthParameter.redirect_uri);
      if (!Strings.isEmpty(redirectUri)) {
        ex.setRedirectURI(redirectUri);
      }
      throw ex;
    }
  }

  /**
   * Returns an instance of this request validator with the specified constraint.
   * <p>
   * The constraint requires that the parameter defined by {@code name} to be
   * present in the request.
   *
   * @param required parameter that must be present in the request
   *
   * @return the current request validator with the added constraint.
   */
  public OAuthRequestValidator requires(OAuthParameter... required) {
    // There is one constraint per parameter, so only the first missing parameter is reported.
    for (OAuthParameter name : required) {
      this.constraints.add(new RequiredParameter(name));
    }
    return this;
  }

  /**
   * Returns an instance of this request with the specified constraint.
   * <p>
   * The constraint requires that for the parameter named {@code name}, its
   * value must match the specified regular expression.
   *
   * @param parameter the name of the parameter the validate
   * @param regex the regular expression the parameter value must match
   *
   * @return the current request validator with the added constraint.
   */
  public OAuthRequestValidator matches(OAuthParameter parameter, String regex) {
    // The regex is compiled now, so a bad pattern fails when the validator is built, not on each
    // request.
    this.constraints.add(new ParameterRegexMatch(parameter, regex));
    return this;
  }

  public OAuthRequestValidator isAuthenticated() {
    this.constraints.add(new Authenticated());
    return this;
  }

  /**
   * Methods are compared case-sensitively, so "post" does not match "POST".
   */
  public OAuthRequestValidator acceptsMethod(String... methods) {
    this.constraints.add(new AcceptedMethods(methods));
    return this;
  }

  /**
   * Returns a copy of this request validator with the specified constraint.
   * <p>
   * A {@link Constraint} can impose any kind of constraint, from simply that a
   * parameter is present, to that it must contain a specific value, or that it
   * must satisfy a given JSON schema.
   * <p>
   * Constraint are provided to for the most common use cases, such as
   * {@link RequiredParameter}.
   *
   * @param kindOfConstraint a class instance implementing {@link Constraint}
   *
   * @return a new request validator with the added constraint.
   */
  public OAuthRequestValidator with(Class<? extends Constraint> kindOfConstraint) {
    // Unlike the other builders, this one copies: the current validator keeps its own constraints.
    List<Constraint> target = new ArrayList<>(this.constraints);
    try {
      // The class needs a no-argument constructor, and any reflection failure becomes an
      // IllegalArgumentException.
      Constraint constraint = kindOfConstraint.getDeclaredConstructor().newInstance();
      target.add(constraint);
    } catch (InstantiationException
           | IllegalAccessException
           | NoSuchMethodException
           | InvocationTargetException ex) {
      throw new IllegalArgumentException(ex);
    }
    return new OAuthRequestValidator(target);
  }

  /**
   * Constraints to respect to make the request valid.
   */
  public interface Constraint {
    /**
     * @throws OAuthException if the constraint is not satisfied
     */
    void validate(OAuthRequest req) throws OAuthException;
  }

  /**
   * Requires that the specific named parameter to be present.
   *
   */
  public static final class RequiredParameter implements Constraint {

    private final OAuthParameter parameter;

    /**
     * Creates a new instance.
     *
     * @param parameter the required parameter
     */
    public RequiredParameter(OAuthParameter parameter) {
      this.parameter = Objects.requireNonNull(parameter);
    }

    @Override
    public void validate(OAuthRequest req) throws OAuthException {
      String value = req.getParameter(this.parameter);
      // An empty value counts as missing, the same as an absent one.
      if (Strings.isEmpty(value)) {
        throw OAuthException.error(OAuthErrorType.invalid_request)
            .description("Missing " + this.parameter.name() + " parameter value");
      }
    }

  }

  /**
   * Authenticated request (WIP).
   *
   */
  public static final class Authenticated implements Constraint {

    @Override
    public void validate(OAuthRequest req) throws OAuthException {
      // No check is performed yet
    }

  }

  /**
   * Requires that the request be only of a given type.
   *
   */
  public static final class RequiredContentType implements Constraint {

    private final String required;

    public RequiredContentType(String required) {
      this.required = Objects.requireNonNull(required);
    }

    @Override
    public void validate(OAuthRequest req) throws OAuthException {
      String contentType = req.getContentType();
      if (!hasContentType(contentType)) {
        String message = "Bad request content type. Expecting: " + this.required;
        throw OAuthException.error(OAuthErrorType.invalid_request).description(message);
      }
    }

    private boolean hasContentType(String contentType) {
      if (Strings.isEmpty(contentType)) {
        return false;
      }
      // Each ';'-separated part is compared exactly: "application/json; charset=UTF-8" matches
      // "application/json" through its first part.
      StringTokenizer tokenizer = new StringTokenizer(contentType, ";");
      while (tokenizer.hasMoreTokens()) {
        if (this.required.equals(tokenizer.nextToken()))
          return true;
      }
      return false;
    }
  }

  /**
   * Parameter matching a regular expression.
   *
   * <p>
   * When the parameter is not found it is not checked, so combine with a {@link RequiredParameter}
   * constraint if it must be present.
   *
   */
  public static final class ParameterRegexMatch implements Constraint {

    private final OAuthParameter parameter;
    private final Pattern pattern;

    public ParameterRegexMatch(OAuthParameter parameter, String regex) {
      this.parameter = Objects.requireNonNull(parameter);
      Objects.requireNonNull(regex);
      // An empty pattern is refused up front.
      if (regex.isEmpty()) {
        throw new IllegalArgumentException();
      }
      try {
        this.pattern = Pattern.compile(regex);
      } catch (PatternSyntaxException ex) {
        throw new IllegalArgumentException("Invalid pattern", ex);
      }
    }

    @Override
    public void validate(OAuthRequest req) throws OAuthException {
      String value = req.getParameter(this.parameter);
      if (value == null) return; // Missing parameters are not checked
      // matches() requires the whole value to match, not just part of it.
      if (!this.pattern.matcher(value).matches()) {
        throw OAuthException.error(OAuthErrorType.invalid_request)
            .description("Invalid " + this.parameter.name() + " parameter value");
      }
    }

  }

  /**
   * Requires that either the Authorization header be an Basic auth header or
   * that both client_id and client_secret be in the request.
   *
   */
  public static final class RequiresClientCredentials implements Constraint {

    @Override
    public void validate(OAuthRequest req) throws OAuthException {
      EnumSet<OAuthParameter> missingParameters = EnumSet.noneOf(OAuthParameter.class);

      String authorization = req.getAuthorizationHeader();
      HTTP.BasicCredentials credentials = HTTP.getBasicCredentials(authorization);
      // Basic credentials with both a user name and a password are enough; otherwise both body
      // parameters are checked and all missing ones are reported together.
      if (credentials == null  || Strings.isEmpty(credentials.username()) || Strings.isEmpty(credentials.password())) {
        if (Strings.isEmpty(req.getParameter(OAuthParameter.client_id)))
         missingParameters.add(OAuthParameter.client_id);

        if (Strings.isEmpty(req.getParameter(OAuthParameter.client_secret)))
         missingParameters.add(OAuthParameter.client_secret);
      }

      if (!missingParameters.isEmpty()) {
        throw OAuthException.handleMissingParameters(missingParameters);
      }
    }
  }

  /**
   * Requires the request method to be one of the given names; with no names given, every request
   * is refused.
   */
  public static final class AcceptedMethods implements Constraint {

    private final String[] accepted;

    public AcceptedMethods(String... methods) {
      this.accepted = methods;
    }

    @Override
    public void validate(OAuthRequest req) throws OAuthException {
      String method = req.getMethod();
      for (String m : this.accepted) {
        if (m.equals(method)) return;
      }
      throw OAuthException
          .error(OAuthErrorType.invalid_request)
          .description("Method not correct.");
    }
  }

}
