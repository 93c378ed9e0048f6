package com.obvavik.base.security;

import com.obvavik.base.logback.SecurityLog;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Member;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.spec.KeySpec;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Session identity, password check with lockout, client IP, sign-out, licence state and identity
 * configuration.
 */
public final class SecurityUtils {

  /**
   * The session attribute holding the username of the member signed in.
   */
  private static final String SESSION_USERNAME = "ps-username";

  /**
   * Only static methods.
   */
  private SecurityUtils() {
  }

  /**
   * @param req the HTTP request
   *
   * @return the username of the member signed in to the session, or <code>null</code> if nobody is
   */
  public static @Nullable String getUsername(HttpServletRequest req) {
    HttpSession session = req.getSession(false);
    if (session == null) return null;
    Object username = session.getAttribute(SESSION_USERNAME);
    // The attribute is an Object, and any non-null value is taken as the username through
    // toString.
    return username != null ? username.toString() : null;
  }

  /**
   * @param req the HTTP request
   *
   * @return the IP address of the client (the address the connection comes from)
   */
  public static String getRemoteIP(HttpServletRequest req) {
    // Proxy headers are not read, so behind a proxy this is the proxy's address.
    return req.getRemoteAddr();
  }

  /**
   * Checks the password of a member, found by e-mail when the name has an '@' after its first
   * character, by username otherwise.
   *
   * <p>Each failure counts towards locking the account (see {@link AccountLockout}); a success
   * clears the count. The password is compared with the member's stored PBKDF2 hash
   * (<code>pbkdf2-sha256$iterations$salt$hash</code>, salt and hash in base 64); a member without
   * one cannot sign in with a password.
   *
   * @param db                  the database
   * @param usernameAndPassword the username (or e-mail) and the password
   * @param remoteIP            the IP address of the client, for the security log
   *
   * @return whether the password is the member's
   *
   * @throws LockedAccountException if the account is locked
   * @throws DatabaseException      if the member could not be loaded
   */
  public static boolean checkPassword(Database db, String[] usernameAndPassword, String remoteIP)
      throws LockedAccountException, DatabaseException {
    // The array needs at least two items, username first; a shorter one throws
    // ArrayIndexOutOfBoundsException.
    String username = usernameAndPassword[0];
    String password = usernameAndPassword[1];
    // The lockout key ignores case, so "Ann" and "ann" share one count. A username and an e-mail
    // of the same member are counted separately.
    String key = "account:"+username.toLowerCase();
    // Checked before the lookup, so a locked account costs no query or hashing, and even the right
    // password is refused.
    if (AccountLockout.isLocked(key)) {
      SecurityLog.warn(SecurityLog.EventType.AUTHENTICATION, "Password refused for locked account {} from {}", username, remoteIP);
      throw new LockedAccountException("Account locked after too many failed attempts");
    }
    // An '@' at index 0 does not count, so "@ann" is looked up as a username.
    Member member = username.indexOf('@') > 0 ? DatabaseQuery.getMemberByEmail(db, username) : DatabaseQuery.getMemberByUsername(db, username);
    // An unknown member and a member without a usable hash both fail like a wrong password. Both
    // count towards lockout and are logged the same way.
    boolean ok = member != null && matches(password, member.getPassword());
    if (ok) {
      // A success clears the failure count.
      AccountLockout.unlock(key);
      SecurityLog.info(SecurityLog.EventType.AUTHENTICATION, "Password accepted for {} from {}", username, remoteIP);
    } else {
      AccountLockout.failed(key);
      SecurityLog.warn(SecurityLog.EventType.AUTHENTICATION, "Wrong credentials for {} from {}", username, remoteIP);
    }
    return ok;
  }

  /**
   * Signs the member out: the session is invalidated (nothing is stored in the database).
   *
   * @param db  the database
   * @param req the HTTP request
   * @param res the HTTP response
   */
  public static void logout(Database db, HttpServletRequest req, HttpServletResponse res) {
    HttpSession session = req.getSession(false);
    if (session == null) return;
    SecurityLog.info(SecurityLog.EventType.AUTHENTICATION, "Signed out {}", session.getAttribute(SESSION_USERNAME));
    try {
      // Invalidating a session that is already invalid throws IllegalStateException, for instance
      // after a concurrent sign-out.
      session.invalidate();
    } catch (IllegalStateException ex) {
      // already invalidated
    }
  }

  /**
   * The licence check: no licence can be had here and none is made, so none is found and the
   * licence counts as expired. No setting or date changes this.
   *
   * @return <code>true</code>
   */
  public static boolean isLicenseExpired() {
    return true;
  }

  /**
   * @return the identity provider configuration in the global settings
   */
  public static IdentityConfig getIdentityConfig() {
    // A new configuration is built on each call, so setting changes take effect without a restart.
    return IdentityConfig.load();
  }

  /**
   * @return whether the password matches the stored PBKDF2 hash
   */
  private static boolean matches(String password, @Nullable String stored) {
    if (stored == null) return false;
    // split drops trailing empty strings, so a stored value ending in '$' has fewer than four
    // parts and fails.
    String[] parts = stored.split("\\$");
    if (parts.length != 4 || !"pbkdf2-sha256".equals(parts[0])) return false;
    try {
      byte[] salt = Base64.getDecoder().decode(parts[2]);
      byte[] hash = Base64.getDecoder().decode(parts[3]);
      // The key length follows the stored hash: a 32-byte hash asks for 256 bits.
      KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, Integer.parseInt(parts[1]), hash.length * 8);
      byte[] computed = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
      // This comparison takes constant time.
      return MessageDigest.isEqual(hash, computed);
    } catch (IllegalArgumentException | GeneralSecurityException ex) {
      // IllegalArgumentException covers bad base 64 and a non-numeric iteration count
      // (NumberFormatException). It also covers an empty salt, a non-positive iteration count and
      // an empty hash (key length 0), which PBEKeySpec refuses.
      return false;
    }
  }

}
