package com.obvavik.db.model;

import java.util.Date;

import javax.jdo.annotations.Column;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;
import javax.jdo.annotations.Unique;

import org.eclipse.jdt.annotation.Nullable;

/**
 * An authenticator a member registered for multi-factor authentication (table AUTHENTICATOR).
 */
@PersistenceCapable(table = "AUTHENTICATOR", identityType = IdentityType.APPLICATION)
public class Authenticator extends DBObject {

  /**
   * Assigned by the database identity column, so it is null on a new object until it is persisted.
   */
  @PrimaryKey
  @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
  @Column(name = "AuthenticatorID")
  private Long id;

  @Column(name = "MemberID", allowsNull = "false")
  private Member member;

  /**
   * Unique across all members, so a public ID alone finds at most one authenticator.
   */
  @Unique(name = "AUTHENTICATOR_PUBLICID_UNIQUE")
  @Column(name = "PublicID", allowsNull = "false")
  private String publicId;

  @Column(name = "Type", allowsNull = "false")
  private String type;

  @Column(name = "Name", allowsNull = "false")
  private String name;

  @Column(name = "LastUsed")
  private @Nullable Date lastUsed;

  /**
   * What the authenticator is checked against, by type: the TOTP key (base32), the unused backup
   * codes, the phone number for SMS codes or the WebAuthn credential.
   */
  @Column(name = "Secret", length = 4000)
  private @Nullable String secret;

  /**
   * @param member   the member
   * @param publicId the ID that may be shown
   * @param type     the ID of the authenticator type
   * @param name     the name the member gave it
   */
  public Authenticator(Member member, String publicId, String type, String name) {
    // Secret and last use start null; set them with setSecret and setLastUsed after creating the
    // object.
    this.member = member;
    this.publicId = publicId;
    this.type = type;
    this.name = name;
  }

  @Override
  public Long getId() {
    return this.id;
  }

  public String getPublicId() {
    return this.publicId;
  }

  public String getType() {
    return this.type;
  }

  public String getName() {
    return this.name;
  }

  public @Nullable Date getLastUsed() {
    return this.lastUsed;
  }

  public void setLastUsed(Date lastUsed) {
    this.lastUsed = lastUsed;
  }

  public @Nullable String getSecret() {
    return this.secret;
  }

  public void setSecret(@Nullable String secret) {
    this.secret = secret;
  }

  @Override
  public String toString() {
    // The name and secret are left out, so logging an authenticator never shows its secret.
    return "Authenticator[" + this.id + ":" + this.type + ":" + this.publicId + "]";
  }

}
