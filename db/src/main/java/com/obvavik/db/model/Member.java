package com.obvavik.db.model;

import java.util.Date;

import javax.jdo.annotations.Column;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A member (table MEMBER).
 *
 * <p>Username and email are unique regardless of case; the queries compare them in lower case.
 * The submit preferences are letters: <code>d</code> disabled, <code>p</code> must set password,
 * <code>u</code> unactivated.
 */
@PersistenceCapable(table = "MEMBER", identityType = IdentityType.APPLICATION)
public class Member extends DBObject {

  @PrimaryKey
  @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
  @Column(name = "MemberID")
  private Long id;

  /**
   * No unique constraint is declared on this column; uniqueness regardless of case depends on the
   * lower-case comparisons in the queries.
   */
  @Column(name = "Username", allowsNull = "false")
  private String username;

  @Column(name = "Email", allowsNull = "false")
  private String email;

  @Column(name = "FirstName")
  private @Nullable String firstName;

  @Column(name = "Surname")
  private @Nullable String surname;

  /**
   * Computed once in the constructor and never set again.
   */
  @Column(name = "EmailDomain")
  private @Nullable String emailDomain;

  /**
   * Flag letters in any order, as listed in the class comment; null means none is set.
   */
  @Column(name = "SubmitPref")
  private @Nullable String submitPref;

  @Column(name = "LastLogin")
  private @Nullable Date lastLogin;

  /**
   * The hash of the password checked by SecurityUtils.checkPassword; none for a member who cannot
   * sign in with a password.
   */
  @Column(name = "Password")
  private @Nullable String password;

  /**
   * @param username the username
   * @param email    the email address
   */
  public Member(String username, String email) {
    this.username = username;
    this.email = email;
    int at = email.lastIndexOf('@');
    this.emailDomain = at >= 0 ? email.substring(at + 1).toLowerCase() : null;
  }

  @Override
  public Long getId() {
    return this.id;
  }

  public String getUsername() {
    return this.username;
  }

  public String getEmail() {
    return this.email;
  }

  public @Nullable String getFirstName() {
    return this.firstName;
  }

  public void setFirstName(@Nullable String firstName) {
    this.firstName = firstName;
  }

  public @Nullable String getSurname() {
    return this.surname;
  }

  public void setSurname(@Nullable String surname) {
    this.surname = surname;
  }

  public @Nullable String getSubmitPref() {
    return this.submitPref;
  }

  public @Nullable Date getLastLogin() {
    return this.lastLogin;
  }

  public void setLastLogin(Date lastLogin) {
    this.lastLogin = lastLogin;
  }

  /**
   * Null for a member who cannot sign in with a password, so callers must check it before
   * verifying a password.
   */
  public @Nullable String getPassword() {
    return this.password;
  }

}
