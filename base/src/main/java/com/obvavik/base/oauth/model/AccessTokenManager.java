package com.obvavik.base.oauth.model;

import com.obvavik.common.oauth.Passwords;
import com.obvavik.common.util.BinaryFormat;
import com.obvavik.db.oauth.Client;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Keeps the access tokens in memory, in the order they were issued.
 *
 * <p>Expired tokens are never returned and are purged at most every few minutes.
 */
public final class AccessTokenManager {

  private static final AccessTokenManager SINGLETON = new AccessTokenManager();

  /**
   * Minimum time between two purges of expired tokens.
   */
  private static final long PURGE_INTERVAL_SECONDS = 300;

  /**
   * LinkedHashMap keeps issue order, which gives listTokens its indexes; removing a token keeps
   * the order of the rest.
   */
  private final Map<String, AccessToken> tokens = new LinkedHashMap<>();

  /**
   * Null until the first purge, so the first call to purgeIfDue always purges.
   */
  private @Nullable OffsetDateTime lastPurged;

  private AccessTokenManager() {
  }

  public static AccessTokenManager singleton() {
    return SINGLETON;
  }

  /**
   * Issues a random token for the client and member, valid for the client's access token max age.
   */
  public synchronized AccessToken issue(Client client, long memberId, String scope) {
    // Purging on issue stops expired tokens from piling up when nobody lists them.
    purgeIfDue();
    // 32 random bytes, in base64url so the value fits in headers and URLs without escaping.
    String value = Passwords.randomBytes(32, BinaryFormat.BASE_64_URL);
    AccessToken token = new AccessToken(value, client.getIdentifier(), memberId, scope,
        client.getAccessTokenMaxAge(TimeUnit.SECONDS));
    this.tokens.put(value, token);
    return token;
  }

  /**
   * @return the token or null if it is unknown or has expired
   */
  public synchronized @Nullable AccessToken get(@Nullable String token) {
    if (token == null) return null;
    AccessToken found = this.tokens.get(token);
    // An expired token is removed on lookup, even when no purge is due.
    if (found != null && found.hasExpired()) {
      this.tokens.remove(token);
      return null;
    }
    return found;
  }

  public synchronized boolean revoke(String token) {
    return this.tokens.remove(token) != null;
  }

  /**
   * @return the number of tokens revoked
   */
  public synchronized int revokeForMember(Long memberId) {
    int before = this.tokens.size();
    this.tokens.values().removeIf(t -> t.getMemberId() == memberId.longValue());
    return before - this.tokens.size();
  }

  public synchronized void revokeForClient(String clientIdentifier) {
    this.tokens.values().removeIf(t -> t.getClientId().equalsIgnoreCase(clientIdentifier));
  }

  /**
   * @param from index of the first token (inclusive)
   * @param to   index of the last token (exclusive)
   */
  public synchronized Collection<AccessToken> listTokens(int from, int to) {
    purgeIfDue();
    List<AccessToken> all = new ArrayList<>(this.tokens.values());
    // Both bounds are clamped to the size, so a page past the end is empty; from must not exceed
    // to. The copy lets callers iterate after the lock is released.
    return new ArrayList<>(all.subList(Math.min(from, all.size()), Math.min(to, all.size())));
  }

  public synchronized int getTotalTokens() {
    purgeIfDue();
    return this.tokens.size();
  }

  public synchronized @Nullable OffsetDateTime getLastPurged() {
    return this.lastPurged;
  }

  /**
   * Called only from synchronized methods, so it runs under the instance lock.
   */
  private void purgeIfDue() {
    OffsetDateTime now = OffsetDateTime.now();
    OffsetDateTime last = this.lastPurged;
    // With 300 seconds, a purge at 10:00:00 lets the next one run only after 10:05:00.
    if (last == null || last.plusSeconds(PURGE_INTERVAL_SECONDS).isBefore(now)) {
      this.tokens.values().removeIf(AccessToken::hasExpired);
      this.lastPurged = now;
    }
  }
}
