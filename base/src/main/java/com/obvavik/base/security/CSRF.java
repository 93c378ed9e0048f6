package com.obvavik.base.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Anti-CSRF tokens: one random token per HTTP session, which requests that change something must
 * send back.
 *
 * <p>The token is sent in the "X-CSRF-Token" header or the "csrf-token" parameter (the name under
 * which the UI receives it).
 */
public final class CSRF {

  /**
   * The session attribute holding the token.
   */
  private static final String SESSION_TOKEN = "ps-csrf-token";

  private static final String HEADER = "X-CSRF-Token";

  private static final String PARAMETER = "csrf-token";

  /**
   * One shared generator for all sessions; SecureRandom can be used from several threads.
   */
  private static final SecureRandom RANDOM = new SecureRandom();

  /**
   * Only static methods.
   */
  private CSRF() {
  }

  /**
   * Gives the session a token, unless it has one.
   *
   * @param session the HTTP session
   */
  public static void attachAntiCSRFToken(HttpSession session) {
    // Locking on the session object makes the check and the set one step for requests sharing it.
    // Without the lock, two requests could each store a different token, and one would then fail
    // validation.
    synchronized (session) {
      if (session.getAttribute(SESSION_TOKEN) == null) {
        // 32 random bytes give 43 URL-safe base 64 characters without padding (256 bits / 6
        // rounded up).
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        session.setAttribute(SESSION_TOKEN, Base64.getUrlEncoder().withoutPadding().encodeToString(bytes));
      }
    }
  }

  /**
   * @param session the HTTP session, if any
   *
   * @return the token of the session (given one if needed), or <code>null</code> without a session
   */
  public static @Nullable String getAntiCSRFToken(@Nullable HttpSession session) {
    if (session == null) return null;
    // The token is created here if needed, so any existing session always yields a token.
    attachAntiCSRFToken(session);
    return (String) session.getAttribute(SESSION_TOKEN);
  }

  /**
   * Checks the token of a request.
   *
   * <p>GET, HEAD, OPTIONS and TRACE requests change nothing and pass, and so does a request
   * without a session (it has no signed-in state to forge). Any other request must send the token
   * of its session.
   *
   * @param req the HTTP request
   *
   * @return whether the request passes
   */
  public static boolean validateAntiCSRFToken(HttpServletRequest req) {
    String method = req.getMethod();
    if ("GET".equals(method) || "HEAD".equals(method) || "OPTIONS".equals(method) || "TRACE".equals(method))
      return true;
    // getSession(false) so that validating never creates a session.
    HttpSession session = req.getSession(false);
    if (session == null) return true;
    String expected = (String) session.getAttribute(SESSION_TOKEN);
    String token = req.getHeader(HEADER);
    // When both are sent, the header wins over the parameter.
    if (token == null) token = req.getParameter(PARAMETER);
    // A session without a token, or a request without one, fails. The comparison takes constant
    // time whatever the bytes are.
    return expected != null && token != null && MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), token.getBytes(StandardCharsets.UTF_8));
  }

}
