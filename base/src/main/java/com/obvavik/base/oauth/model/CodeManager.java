package com.obvavik.base.oauth.model;

import com.obvavik.base.oauth.core.OAuthErrorType;
import com.obvavik.base.oauth.core.OAuthException;
import com.obvavik.common.oauth.Passwords;
import com.obvavik.common.util.BinaryFormat;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Keeps the authorization codes in memory until they are used or expire.
 */
public final class CodeManager {

  private static final CodeManager SINGLETON = new CodeManager();

  /**
   * How long a code can be exchanged for a token (RFC 6749 recommends 10 minutes at most).
   */
  private static final long MAX_AGE_SECONDS = 600;

  /**
   * A plain HashMap: codes need no order, and every access goes through a synchronized method.
   */
  private final Map<String, AuthorizationCode> codes = new HashMap<>();

  private CodeManager() {
  }

  public static CodeManager singleton() {
    return SINGLETON;
  }

  /**
   * @return a new random code
   *
   * @throws OAuthException if the code could not be issued
   */
  public synchronized String issue(String clientId, @Nullable String redirectURI, long memberId, String scope) throws OAuthException {
    // Once this runs, the map holds only codes issued in the last 600 seconds.
    this.codes.values().removeIf(AuthorizationCode::hasExpired);
    String code = Passwords.randomBytes(24, BinaryFormat.BASE_64_URL);
    AuthorizationCode issued = new AuthorizationCode(code, clientId, redirectURI, memberId, scope, MAX_AGE_SECONDS);
    // putIfAbsent keeps the existing code; a duplicate random value fails this request instead of
    // replacing a code issued earlier.
    if (this.codes.putIfAbsent(code, issued) != null)
      throw OAuthException.error(OAuthErrorType.server_error, "Unable to issue a unique code");
    return code;
  }

  /**
   * @return the code, left in place, or null if it is unknown or has expired
   */
  public synchronized @Nullable AuthorizationCode get(@Nullable String code) {
    // get leaves the code in place; only consumeIfMatch uses it up.
    AuthorizationCode found = code != null ? this.codes.get(code) : null;
    return found != null && !found.hasExpired() ? found : null;
  }

  /**
   * Removes the code and returns it only if it has not expired and was issued to this client and
   * redirect URI; a code can only be consumed once.
   */
  public synchronized @Nullable AuthorizationCode consumeIfMatch(@Nullable String code, String clientIdentifier, @Nullable String redirectURI) {
    // The code is removed before any check, so a failed match also uses it up and a retry gets
    // null.
    AuthorizationCode found = code != null ? this.codes.remove(code) : null;
    if (found == null || found.hasExpired()
        || !found.clientId().equalsIgnoreCase(clientIdentifier)
        || !Objects.equals(found.redirectURI(), redirectURI)) return null;
    return found;
  }

  public synchronized void revokeForClient(String clientIdentifier) {
    this.codes.values().removeIf(c -> c.clientId().equalsIgnoreCase(clientIdentifier));
  }
}
