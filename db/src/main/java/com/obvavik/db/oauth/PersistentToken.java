package com.obvavik.db.oauth;

import com.obvavik.common.oauth.Passwords;
import com.obvavik.common.util.BinaryFormat;
import com.obvavik.db.Database;
import com.obvavik.db.model.DBObject;
import com.obvavik.db.model.Member;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.jdo.annotations.Column;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;
import javax.jdo.annotations.Unique;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A refresh token issued to a client for a member (table OAUTH_TOKEN).
 */
@PersistenceCapable(table = "OAUTH_TOKEN", identityType = IdentityType.APPLICATION)
public class PersistentToken extends DBObject {

  /**
   * Assigned by the database on insert, so it is null until issueRefreshToken has called insert.
   */
  @PrimaryKey
  @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
  @Column(name = "PersistentTokenID")
  private Long id;

  /**
   * The unique constraint rejects a duplicate token value on insert.
   */
  @Unique(name = "OAUTH_TOKEN_TOKEN_UNIQUE")
  @Column(name = "Token", allowsNull = "false")
  private String token;

  @Column(name = "ClientID", allowsNull = "false")
  private Client client;

  /**
   * The only nullable relation: a token may be issued with no member, see getMemberId.
   */
  @Column(name = "MemberID")
  private @Nullable Member member;

  @Column(name = "Scope", allowsNull = "false")
  private String scope;

  @Column(name = "Expires", allowsNull = "false")
  private Date expires;

  @Column(name = "Created", allowsNull = "false")
  private Date created;

  /**
   * Private: tokens are only created through issueRefreshToken, which also stores them.
   */
  private PersistentToken(String token, Client client, @Nullable Member member, String scope, Date created, Date expires) {
    this.token = token;
    this.client = client;
    this.member = member;
    this.scope = scope;
    this.created = created;
    this.expires = expires;
  }

  /**
   * Issues and stores a new refresh token, valid for the refresh token maximum age of the client.
   *
   * @param db     the database
   * @param client the client
   * @param member the member
   * @param scope  the scopes granted, separated by spaces
   * @return the new token
   */
  public static PersistentToken issueRefreshToken(Database db, Client client, @Nullable Member member, String scope) {
    // 32 random bytes, encoded with the URL-safe Base64 alphabet.
    String token = Passwords.randomBytes(32, BinaryFormat.BASE_64_URL);
    long now = System.currentTimeMillis();
    // Created and expiry derive from the same instant: now 1,000,000 ms and a maximum age of
    // 3,600,000 ms give expiry 4,600,000 ms.
    Date expires = new Date(now + client.getRefreshTokenMaxAge(TimeUnit.MILLISECONDS));
    PersistentToken t = new PersistentToken(token, client, member, scope, new Date(now), expires);
    t.insert(db);
    return t;
  }

  @Override
  public Long getId() {
    return this.id;
  }

  /**
   * @return the value of the token
   */
  public @Nullable String getActualToken() {
    return this.token;
  }

  public Client getClient() {
    return this.client;
  }

  public @Nullable Member getMember() {
    return this.member;
  }

  /**
   * @return the ID of the member, 0 if the token is not for a member
   */
  public long getMemberId() {
    // Read once into a local, so the null check and getId use the same value.
    Member m = this.member;
    return m != null ? m.getId() : 0L;
  }

  public String getScope() {
    return this.scope;
  }

  public Date getCreated() {
    return this.created;
  }

  public Date getExpires() {
    return this.expires;
  }

  /**
   * @param date a date
   * @return whether the token has expired at that date
   */
  public boolean hasExpiredAt(Date date) {
    // A token counts as expired at its expiry instant itself, not only after it: expires equal to
    // date gives true.
    return !this.expires.after(date);
  }

}
