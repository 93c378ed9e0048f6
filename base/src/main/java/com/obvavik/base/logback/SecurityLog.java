package com.obvavik.base.logback;

import com.obvavik.db.model.Member;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * The security log: a logger of its own ("com.obvavik.security"), each entry starting with its
 * type of event and, once set up, the user.
 *
 * <p>Messages and arguments follow slf4j: "{}" placeholders, and a throwable as last argument.
 */
public final class SecurityLog {

  /**
   * The types of security events.
   */
  public enum EventType {
    AUTHENTICATION,
    FORBIDDEN_ACCESS
  }

  /**
   * The MDC key of the user the entries of the current thread are about.
   */
  private static final String USER = "user";

  private static final Logger LOGGER = LoggerFactory.getLogger("com.obvavik.security");

  /**
   * Only static methods.
   */
  private SecurityLog() {
  }

  /**
   * Attaches the user to the entries logged next by the current thread (MDC key "user"), until
   * another user is set up.
   *
   * @param member the user
   */
  public static void setupUser(Member member) {
    // The MDC is per thread, so the user tags only this thread's entries until replaced.
    MDC.put(USER, member.getUsername());
  }

  public static void debug(EventType type, @Nullable String message, Object... args) {
    // The level check skips building the prefixed message when the level is off.
    if (LOGGER.isDebugEnabled()) LOGGER.debug(prefix(type, message), args);
  }

  public static void info(EventType type, @Nullable String message, Object... args) {
    if (LOGGER.isInfoEnabled()) LOGGER.info(prefix(type, message), args);
  }

  public static void warn(EventType type, @Nullable String message, Object... args) {
    if (LOGGER.isWarnEnabled()) LOGGER.warn(prefix(type, message), args);
  }

  public static void error(EventType type, @Nullable String message, Object... args) {
    if (LOGGER.isErrorEnabled()) LOGGER.error(prefix(type, message), args);
  }

  private static String prefix(EventType type, @Nullable String message) {
    String user = MDC.get(USER);
    // With user "u1" this gives "AUTHENTICATION [u1] text", without a user "AUTHENTICATION text".
    // A null message becomes "null".
    return type.name()+(user != null ? " ["+user+"] " : " ")+message;
  }

}
