package com.obvavik.base.oauth.model;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.TimeUnit;

/**
 * An in-memory bearer token issued to a client on behalf of a member.
 */
public final class AccessToken implements UniversallyPrintable {

  /**
   * The format of the dates of tokens.
   */
  public static final DateTimeFormatter ISO8601_DATETIME = DateTimeFormatter.ISO_OFFSET_DATE_TIME;

  private final String token;

  /**
   * The identifier of the client.
   */
  private final String clientId;

  private final long memberId;

  /**
   * Space-delimited scopes.
   */
  private final String scope;

  private final OffsetDateTime issued;

  private final OffsetDateTime expires;

  AccessToken(String token, String clientId, long memberId, String scope, long maxAgeSeconds) {
    this.token = token;
    this.clientId = clientId;
    this.memberId = memberId;
    this.scope = scope;
    this.issued = OffsetDateTime.now();
    // The expiry is fixed from the issue time, so a max age of zero makes the token expired at
    // once.
    this.expires = this.issued.plusSeconds(maxAgeSeconds);
  }

  public String token() {
    return this.token;
  }

  public String getClientId() {
    return this.clientId;
  }

  public long getMemberId() {
    return this.memberId;
  }

  public String scope() {
    return this.scope;
  }

  public OffsetDateTime expires() {
    return this.expires;
  }

  /**
   * @return the lifetime of this token in the given unit.
   */
  public long maxAge(TimeUnit unit) {
    // TimeUnit.convert rounds down: a lifetime of 5400 seconds gives 90 in TimeUnit.MINUTES but 1
    // in TimeUnit.HOURS.
    return unit.convert(this.expires.toEpochSecond() - this.issued.toEpochSecond(), TimeUnit.SECONDS);
  }

  public boolean hasExpired() {
    // A token counts as expired from its expiry instant on, since isAfter is false for equal
    // times.
    return !this.expires.isAfter(OffsetDateTime.now());
  }

  @Override
  public void print(OutputPrinter out) {
    // The one-argument form includes the token value; pass false to leave it out.
    print(out, true);
  }

  /**
   * @param withToken whether to include the token value itself
   */
  public void print(OutputPrinter out, boolean withToken) {
    out.startObject("access-token");
    if (withToken) out.field("token", this.token);
    out.field("client-id", this.clientId);
    out.field("member-id", this.memberId);
    out.field("scope", this.scope);
    out.field("issued", this.issued.format(ISO8601_DATETIME));
    out.field("expires", this.expires.format(ISO8601_DATETIME));
    out.endObject();
  }
}
