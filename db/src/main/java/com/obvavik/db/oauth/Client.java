package com.obvavik.db.oauth;

import com.obvavik.common.oauth.GrantType;
import com.obvavik.db.Database;
import com.obvavik.db.model.DBObject;
import com.obvavik.db.model.Member;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HexFormat;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.jdo.Query;
import javax.jdo.annotations.Column;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;
import javax.jdo.annotations.Unique;

import org.eclipse.jdt.annotation.Nullable;

/**
 * An OAuth client (table OAUTH_CLIENT).
 *
 * <p>The identifier is 16 hexadecimal digits; the secret is stored as its SHA-256 digest; the
 * scope holds the texts of the allowed scopes separated by spaces; the token maximum ages are
 * stored in seconds.
 */
@PersistenceCapable(table = "OAUTH_CLIENT", identityType = IdentityType.APPLICATION)
public class Client extends DBObject {

  /** Default maximum age of the access tokens (1 hour). */
  public static final long DEFAULT_ACCESS_TOKEN_MAX_AGE_SECONDS = 3600L;

  /** Default maximum age of the refresh tokens (30 days). */
  public static final long DEFAULT_REFRESH_TOKEN_MAX_AGE_SECONDS = 30L * 24 * 3600;

  /**
   * Accepts either case, though create makes only lowercase identifiers.
   */
  private static final Pattern IDENTIFIER = Pattern.compile("[0-9a-fA-F]{16}");

  private static final SecureRandom RANDOM = new SecureRandom();

  @PrimaryKey
  @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
  @Column(name = "ClientID")
  private Long id;

  /**
   * Defaults to empty, so a second unnamed client breaks the unique constraint.
   */
  @Unique(name = "OAUTH_CLIENT_NAME_UNIQUE")
  @Column(name = "Name", allowsNull = "false")
  private String name = "";

  @Unique(name = "OAUTH_CLIENT_IDENTIFIER_UNIQUE")
  @Column(name = "Identifier", allowsNull = "false")
  private String identifier;

  @Column(name = "Secret")
  private @Nullable String secret;

  @Column(name = "RedirectURI", length = 2000)
  private @Nullable String redirectURI;

  @Column(name = "ClientURI", allowsNull = "false", length = 2000)
  private String clientURI = "";

  @Column(name = "GrantType", allowsNull = "false")
  private String grantType = GrantType.authorization_code.name();

  @Column(name = "Scope", allowsNull = "false")
  private String scope = "all";

  /**
   * Stored in seconds, like the refresh maximum age.
   */
  @Column(name = "AccessTokenMaxAge")
  private long accessTokenMaxAge = DEFAULT_ACCESS_TOKEN_MAX_AGE_SECONDS;

  /**
   * Stays 0 unless set.
   */
  @Column(name = "RefreshTokenMaxAge")
  private long refreshTokenMaxAge;

  @Column(name = "RequiresConsent", jdbcType = "BOOLEAN")
  private boolean requiresConsent;

  @Column(name = "Confidential", jdbcType = "BOOLEAN")
  private boolean confidential;

  @Column(name = "Description", jdbcType = "LONGVARCHAR")
  private @Nullable String description;

  @Column(name = "AppName")
  private @Nullable String appName;

  @Column(name = "WebhookSecret")
  private @Nullable String webhookSecret;

  @Column(name = "MemberID")
  private @Nullable Member member;

  @Column(name = "DateCreated")
  private @Nullable Date dateCreated;

  @Column(name = "DateModified")
  private @Nullable Date dateModified;

  @Column(name = "LastToken")
  private @Nullable Date lastToken;

  private Client(String identifier) {
    this.identifier = identifier;
    this.dateCreated = new Date();
  }

  /**
   * Creates a new client with a new unique identifier; it is not stored until
   * {@link #insert(Database)} is called.
   *
   * @param db the database
   * @return the new client
   */
  public static Client create(Database db) {
    Query<Client> q = db.getPersistenceManager().newQuery(Client.class, "this.identifier == theid");
    q.declareParameters("String theid");
    // Only the number of clients with that identifier is fetched, not the clients themselves.
    q.setResult("count(this)");
    try {
      String identifier;
      do {
        // Eight random bytes give 16 lowercase hexadecimal digits, the form isValidIdentifier
        // checks.
        byte[] bytes = new byte[8];
        RANDOM.nextBytes(bytes);
        identifier = HexFormat.of().formatHex(bytes);
      } while (((Number)q.execute(identifier)).longValue() > 0);
      return new Client(identifier);
    } finally {
      // Closes the query results even when a query throws.
      q.closeAll();
    }
  }

  /**
   * @param identifier a client identifier
   * @return whether it is 16 hexadecimal digits
   */
  public static boolean isValidIdentifier(String identifier) {
    return IDENTIFIER.matcher(identifier).matches();
  }

  @Override
  public Long getId() {
    return this.id;
  }

  public String getName() {
    return this.name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getIdentifier() {
    return this.identifier;
  }

  public void setIdentifier(String identifier) {
    this.identifier = identifier;
  }

  /**
   * Stores the digest of the secret.
   *
   * @param secret the secret
   */
  public void setActualSecret(String secret) {
    // Only the SHA-256 digest is stored, as 64 lowercase hexadecimal digits, so the plain secret
    // cannot be read back.
    this.secret = digest(secret);
  }

  /**
   * @param secret the secret given by the client
   * @return whether it is the secret of this client
   */
  public boolean isClientSecret(@Nullable String secret) {
    // An empty or missing secret never matches, and neither does any secret for a client that has
    // no stored digest.
    if (secret == null || secret.isEmpty() || this.secret == null) return false;
    // The digests are hexadecimal, so ASCII encodes them exactly. MessageDigest.isEqual takes the
    // same time wherever the bytes differ.
    return MessageDigest.isEqual(this.secret.getBytes(StandardCharsets.US_ASCII),
        digest(secret).getBytes(StandardCharsets.US_ASCII));
  }

  public @Nullable String getRedirectURI() {
    return this.redirectURI;
  }

  public void setRedirectURI(@Nullable String redirectURI) {
    this.redirectURI = redirectURI;
  }

  /**
   * @param uri a redirect URI given in a request
   * @return whether it is the redirect URI registered for this client
   */
  public boolean isValidRedirectURI(String uri) {
    // The match must be exact, and it is always false when no redirect URI is registered.
    return uri.equals(this.redirectURI);
  }

  public String getClientURI() {
    return this.clientURI;
  }

  public void setClientURI(String clientURI) {
    this.clientURI = clientURI;
  }

  public GrantType getGrantType() {
    // valueOf throws IllegalArgumentException if the stored text is not a GrantType name.
    return GrantType.valueOf(this.grantType);
  }

  public void setGrant(GrantType grant) {
    this.grantType = grant.name();
  }

  public String getScope() {
    return this.scope;
  }

  public void setScope(String scope) {
    this.scope = scope;
  }

  /**
   * @return the scopes allowed for this client
   */
  public Set<Scope> getScopes() {
    return Scope.fromDelimitedString(this.scope);
  }

  /**
   * @param requested the scopes requested
   * @return the requested scopes this client allows
   */
  public Set<Scope> filterScopes(Set<Scope> requested) {
    return Scope.filterScopes(requested, getScopes());
  }

  public long getAccessTokenMaxAge(TimeUnit unit) {
    // Converting to a coarser unit truncates: 3600 seconds gives 1 in HOURS and 0 in DAYS.
    return unit.convert(this.accessTokenMaxAge, TimeUnit.SECONDS);
  }

  public void setAccessTokenMaxAge(long maxAge, TimeUnit unit) {
    // For example, 90 minutes is stored as 5400. toSeconds caps values that overflow at
    // Long.MAX_VALUE.
    this.accessTokenMaxAge = unit.toSeconds(maxAge);
  }

  public long getRefreshTokenMaxAge(TimeUnit unit) {
    return unit.convert(this.refreshTokenMaxAge, TimeUnit.SECONDS);
  }

  public void setRefreshTokenMaxAge(long maxAge, TimeUnit unit) {
    this.refreshTokenMaxAge = unit.toSeconds(maxAge);
  }

  public boolean getRequiresConsent() {
    return this.requiresConsent;
  }

  public void setRequiresConsent(boolean requiresConsent) {
    this.requiresConsent = requiresConsent;
  }

  public boolean isConfidential() {
    return this.confidential;
  }

  public void setConfidential(boolean confidential) {
    this.confidential = confidential;
  }

  public @Nullable String getDescription() {
    return this.description;
  }

  public void setDescription(@Nullable String description) {
    this.description = description;
  }

  public @Nullable String getAppName() {
    return this.appName;
  }

  public void setAppName(@Nullable String appName) {
    this.appName = appName;
  }

  public @Nullable String getWebhookSecret() {
    return this.webhookSecret;
  }

  public void setWebhookSecret(@Nullable String webhookSecret) {
    this.webhookSecret = webhookSecret;
  }

  public @Nullable Member getMember() {
    return this.member;
  }

  public void setMember(@Nullable Member member) {
    this.member = member;
  }

  public @Nullable Date getDateCreated() {
    return this.dateCreated;
  }

  public @Nullable Date getDateModified() {
    return this.dateModified;
  }

  public void setDateModified(Date dateModified) {
    this.dateModified = dateModified;
  }

  public @Nullable Date getLastToken() {
    return this.lastToken;
  }

  /**
   * Records that a token was issued to this client now.
   */
  public void updateLastToken() {
    // Uses the server clock at the time of the call.
    this.lastToken = new Date();
  }

  private static String digest(String secret) {
    try {
      MessageDigest sha = MessageDigest.getInstance("SHA-256");
      // The secret is hashed from its UTF-8 bytes, so the same characters always give the same
      // digest.
      return HexFormat.of().formatHex(sha.digest(secret.getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException ex) {
      // Every Java platform has SHA-256
      throw new IllegalStateException(ex);
    }
  }

}
