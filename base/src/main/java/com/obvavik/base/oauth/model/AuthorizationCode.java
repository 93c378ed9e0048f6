/*
 * Holds one issued authorization code with the client, optional redirect URI, member and
 * space-delimited scope it was issued for, and an expiry fixed when it is created. CodeManager
 * creates these and compares clientId and redirectURI when a code is exchanged, and print writes
 * every field but leaves out a null redirect URI.
 */
package com.obvavik.base.oauth.model;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;
import com.obvavik.db.oauth.Scope;

import java.time.OffsetDateTime;
import java.util.Set;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A single-use authorization code bound to a client, redirect URI, member and scope.
 */
public final class AuthorizationCode implements UniversallyPrintable {

  private final String code;

  /**
   * The identifier of the client.
   */
  private final String clientId;

  private final @Nullable String redirectURI;

  private final long memberId;

  /**
   * Space-delimited scopes.
   */
  private final String scope;

  private final OffsetDateTime expires;

  AuthorizationCode(String code, String clientId, @Nullable String redirectURI, long memberId, String scope, long maxAgeSeconds) {
    this.code = code;
    this.clientId = clientId;
    this.redirectURI = redirectURI;
    this.memberId = memberId;
    this.scope = scope;
    // The expiry counts from construction: a maxAgeSeconds of 600 makes the code expire ten
    // minutes after it is created.
    this.expires = OffsetDateTime.now().plusSeconds(maxAgeSeconds);
  }

  String clientId() {
    return this.clientId;
  }

  @Nullable String redirectURI() {
    return this.redirectURI;
  }

  public long getMemberId() {
    return this.memberId;
  }

  public Set<Scope> getScopes() {
    // The scope string is parsed again on each call.
    return Scope.fromDelimitedString(this.scope);
  }

  boolean hasExpired() {
    // A code counts as expired at the exact expiry instant, not only after it.
    return !this.expires.isAfter(OffsetDateTime.now());
  }

  @Override
  public void print(OutputPrinter out) {
    out.startObject("authorization-code");
    out.field("code", this.code);
    out.field("client-id", this.clientId);
    if (this.redirectURI != null) out.field("redirect-uri", this.redirectURI);
    out.field("member-id", this.memberId);
    out.field("scope", this.scope);
    out.field("expires", this.expires.format(AccessToken.ISO8601_DATETIME));
    out.endObject();
  }
}
