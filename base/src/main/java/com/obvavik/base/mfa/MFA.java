/*
 * Runs the multi-factor sign-in step for web controllers. challenge picks one of a member's
 * authenticators, has a type-specific issuer create a challenge or reuse a current one, and
 * records the member id, authenticator public id and challenge id in the HTTP session. A later
 * request goes to checkChallenge, which compares the submitted challenge id with the session,
 * refuses locked authenticators, and reloads the authenticator from the database. It then passes
 * the code or credential through verify to the verifier for that type. Success is reported to
 * AccountLockout.unlockAuthenticator and failure to badAuthenticator, and getSupportedTypes limits
 * which types are offered, from a global setting.
 */
package com.obvavik.base.mfa;

import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.mfa.core.AuthenticatorType;
import com.obvavik.base.mfa.core.Challenge;
import com.obvavik.base.mfa.core.ChallengeIssuer;
import com.obvavik.base.mfa.core.ChallengeManager;
import com.obvavik.base.mfa.core.ChallengeRequest;
import com.obvavik.base.mfa.core.ChallengeResult;
import com.obvavik.base.mfa.core.ChallengeVerifier;
import com.obvavik.base.mfa.mail.EmailOTP;
import com.obvavik.base.mfa.recovery.BackupOTP;
import com.obvavik.base.mfa.sms.SMSProviders;
import com.obvavik.base.mfa.totp.TOTPVerifier;
import com.obvavik.base.mfa.webauthn.WebAuthnManager;
import com.obvavik.base.security.AccountLockout;
import com.obvavik.base.security.CSRF;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Member;
import com.obvavik.db.util.Authenticators;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for controllers to create and verify challenges.
 *
 */
public final class MFA {

  /**
   * The types of authenticators supported.
   */
  private static final List<String> SUPPORTED_TYPES =
      Arrays.stream(AuthenticatorType.values()).map(AuthenticatorType::id).collect(Collectors.toList());

  private static final Logger LOGGER = LoggerFactory.getLogger(MFA.class);

  /**
   * Session key for the id of the challenge last stored by challenge(); checkChallenge requires
   * the request parameter "challenge" to equal it.
   */
  public static final String SESSION_CHALLENGE = "ps-challenge";

  /**
   * Session key for the member id (a Long) that owns the challenge session; ensureChallengeSession
   * compares it with the member to decide whether the session can be reused.
   */
  public static final String SESSION_CHALLENGE_MEMBERID = "ps-challenge-memberid";

  /**
   * Session key holding the string "true" when the member asked to be remembered; hasRememberMe
   * reads it.
   */
  public static final String SESSION_CHALLENGE_REMEMBER = "ps-challenge-remember";

  /**
   * Session key for the public id of the selected authenticator, which checkChallenge uses both
   * for the lockout check and to load the authenticator.
   */
  public static final String SESSION_AUTHENTICATOR = "ps-authenticator";

  /**
   * Not instantiable; all members are static.
   */
  private MFA() {
  }

  /**
   * Without the mfaSupport setting, every AuthenticatorType id is supported. Otherwise the
   * comma-separated setting is split and each entry for which AuthenticatorType.fromId returns
   * null is dropped, so a setting naming only unknown types gives an empty list. The setting is
   * read again on each call.
   */
  public static List<String> getSupportedTypes() {
    String allowed = GlobalSettings.get("mfaSupport");
    if (allowed == null)
      return SUPPORTED_TYPES;
    // Check that the values are valid
    String[] allowedTypes = allowed.split(",");
    List<String> supported = new ArrayList<String>(allowedTypes.length);
    for (String type : allowedTypes) {
      if (AuthenticatorType.fromId(type) != null) {
        supported.add(type);
      }
    }
    return supported;
  }

  /**
   * A null type is never supported; otherwise the type must appear in the current
   * getSupportedTypes list.
   */
  public static boolean isSupportedType(@Nullable String type) {
    if (type == null) return false;
    return getSupportedTypes().contains(type);
  }

  /**
   * Returns FAILURE when loading the authenticator throws DatabaseException, because result keeps
   * its initial value in that case.
   */
  public static ChallengeResult checkChallenge(HttpServletRequest req, Database db) {
    ChallengeResult result = ChallengeResult.FAILURE;

    HttpSession session = req.getSession();
    if (session != null && session.getAttribute(SESSION_CHALLENGE) != null) {
      String challenge = (String)session.getAttribute(SESSION_CHALLENGE);

      // Ensure the challenge parameter matches the one in the session
      String challengeId = req.getParameter("challenge");
      // A missing challenge parameter gives null here, which never equals the stored id, so it is
      // treated like a wrong id.
      if (!challenge.equals(challengeId)) {
        SecurityLog.error(SecurityLog.EventType.AUTHENTICATION, "Specified challenge does not match the expected ID: {}", challenge);
        return ChallengeResult.INVALID_CHALLENGE;
      }

      Long memberId = (Long) session.getAttribute(SESSION_CHALLENGE_MEMBERID);
      // The lockout check runs before any database access or verification, so a locked
      // authenticator is refused without its code being checked.
      String authId = (String) session.getAttribute(SESSION_AUTHENTICATOR);

      // Ensure the authenticator is not locked
      if (AccountLockout.isAuthenticatorLocked(authId)) {
        SecurityLog.warn(SecurityLog.EventType.AUTHENTICATION, "Specified authenticator is locked: {}", authId);
        return ChallengeResult.LOCKED_OUT;
      }

      // Either the code or the credential may be provided
      String code = req.getParameter("code");
      // When both are sent, code takes precedence over credential; the chosen value goes to the
      // verifier as its response.
      String credential = req.getParameter("credential");
      try {
        // The authenticator is looked up by the session's member id together with the public id,
        // so an id registered to another member yields null and an invalid challenge.
        Authenticator authenticator = Authenticators.getAuthenticator(db, memberId, authId);
        if (authenticator == null) {
          SecurityLog.error(SecurityLog.EventType.AUTHENTICATION, "Specified authenticator not registered to this user");
          return ChallengeResult.INVALID_CHALLENGE;
        }
        // Check our challenge 
        result = verify(db, authenticator, challengeId, code != null ? code : credential);

        // Any result that is not successful, including ERROR from an exception inside verify,
        // counts as a bad attempt for the lockout.
        if (result.isSuccessful()) {
          SecurityLog.info(SecurityLog.EventType.AUTHENTICATION, "Successfully verified {} challenge of {}", authenticator.getType(), authenticator.getName());
          AccountLockout.unlockAuthenticator(authId);
        } else {
          SecurityLog.warn(SecurityLog.EventType.AUTHENTICATION, "Verification failed for {} challenge of {}", authenticator.getType(), authenticator.getName());
          AccountLockout.badAuthenticator(authId);
        }

      } catch (DatabaseException ex) {
        // The exception skips both the success and failure branches, so AccountLockout is not
        // updated for this attempt.
        SecurityLog.error(SecurityLog.EventType.AUTHENTICATION, "Unable to load authenticators for member: {}", memberId, ex);
        LOGGER.error("Unable to load authenticators for member: {}", memberId, ex);
      }
    } else {
      SecurityLog.warn(SecurityLog.EventType.AUTHENTICATION, "Attempted to access challenge without a challenge session");
      return ChallengeResult.INVALID_CHALLENGE;
    }
    return result;
  }

  /**
   * Reuses a challenge still current for this authenticator's public id rather than issuing
   * another. Otherwise the issuer for the authenticator's type is chosen, and any exception it
   * throws is logged and turned into an error request.
   */
  public static ChallengeRequest createChallenge(Database db, Authenticator authenticator, Member member) {
    ChallengeManager manager = ChallengeManager.singleton();
    Challenge challenge = manager.getCurrentForAuthenticator(authenticator.getPublicId());
    if (challenge != null)
      return ChallengeRequest.ready(challenge);

    // fromId may return null for an unknown type; getIssuer then falls back to an issuer that
    // always reports an error.
    AuthenticatorType type = AuthenticatorType.fromId(authenticator.getType());
    ChallengeIssuer issuer = getIssuer(db, type);

    try {
      return issuer.issueChallenge(authenticator, member);
    } catch (Exception ex) {
      SecurityLog.error(SecurityLog.EventType.AUTHENTICATION, "Error while creating challenge for authenticator: {}", authenticator.getPublicId());
      LOGGER.error("Unable to create challenge for authenticator: {}", authenticator.getPublicId(), ex);
      return ChallengeRequest.error();
    }
  }

  /**
   * Builds a new issuer on each call, except SMS, which comes from SMSProviders.getDefault. The
   * same classes serve as verifiers in getVerifier, so both methods must be kept in step when a
   * type is added.
   */
  private static ChallengeIssuer getIssuer(Database db, @Nullable AuthenticatorType type) {
    if (type == AuthenticatorType.TOTP) {
      return new TOTPVerifier();    
    }
    if (type == AuthenticatorType.RECOVERY) {
      return new BackupOTP(db);
    }
    if (type == AuthenticatorType.EMAIL_OTP) {
      return new EmailOTP(db);
    }
    if (type == AuthenticatorType.SMS_OTP) {
      return SMSProviders.getDefault();
    }
    if (type == AuthenticatorType.WEBAUTHN) {
      return new WebAuthnManager(db);
    }
    // Just return an issuer that always returns an error
    return (authenticator, member) -> ChallengeRequest.error();
  }

  /**
   * Only a successful result stamps the last-used date on the given authenticator object, the date
   * getMostRecentAuthenticator compares. Any exception from the verifier is logged and becomes
   * ERROR instead of propagating.
   */
  public static ChallengeResult verify(Database db, Authenticator authenticator, String challengeId, String code) {
    AuthenticatorType type = AuthenticatorType.fromId(authenticator.getType());
    ChallengeVerifier verifier = getVerifier(db, type);

    try {
      ChallengeResult result = verifier.verifyChallenge(authenticator, challengeId, code);

      // Update last used date
      if (result.isSuccessful()) {
        authenticator.setLastUsed(new Date());
      }

      return result;
    } catch (Exception ex) {
      SecurityLog.error(SecurityLog.EventType.AUTHENTICATION, "Error while verifying challenge for authenticator");
      LOGGER.error("Unable to verify challenge for authenticator: {}", authenticator.getId(), ex);
      return ChallengeResult.ERROR;
    }
  }

  /**
   * Mirrors getIssuer; an unknown or null type yields a verifier that answers INVALID_CHALLENGE
   * for any response.
   */
  private static ChallengeVerifier getVerifier(Database db, @Nullable AuthenticatorType type) {
    if (type == AuthenticatorType.TOTP) {
      return new TOTPVerifier();    
    }
    if (type == AuthenticatorType.RECOVERY) {
      return new BackupOTP(db);
    }
    if (type == AuthenticatorType.EMAIL_OTP) {
      return new EmailOTP(db);
    }
    if (type == AuthenticatorType.SMS_OTP) {
      return SMSProviders.getDefault();
    }
    if (type == AuthenticatorType.WEBAUTHN) {
      return new WebAuthnManager(db);
    }
    // Just return a verifier that always fails
    return (authenticator, challengeId, response) -> ChallengeResult.INVALID_CHALLENGE;
  }

  /**
   * Order matters: the session is created or reused first so the member id is stored, and the
   * chosen authenticator's public id is stored before the challenge is created. The challenge id
   * and anti-CSRF token are attached only after a successful request. If no authenticator matches
   * or issuing fails, a plain error request is returned.
   */
  public static ChallengeRequest challenge(Database db, Member member, HttpServletRequest req, List<Authenticator> authenticators) {
    HttpSession session = ensureChallengeSession(req, member);

    // Get the requested authenticator ID if any
    String authId = req.getParameter("authenticator");
    Authenticator authenticator = selectAuthenticator(authenticators, authId);

    if (authenticator == null) {
      return ChallengeRequest.error();
    }
    session.setAttribute(SESSION_AUTHENTICATOR, authenticator.getPublicId());

    // Create and send the challenge for the selected authenticator
    ChallengeRequest challengeRequest = createChallenge(db, authenticator, member);

    if (challengeRequest.isSuccessful()) {
      SecurityLog.info(SecurityLog.EventType.AUTHENTICATION, "Challenge for authenticator {} sent to {}", authenticator, member.getUsername());
      Challenge challenge = challengeRequest.getChallenge();
      // A successful request may carry no challenge; then no challenge id is stored or replaced in
      // the session.
      if (challenge != null)
        session.setAttribute(SESSION_CHALLENGE, challenge.getId());
      CSRF.attachAntiCSRFToken(session);
    } else {
      SecurityLog.error(SecurityLog.EventType.AUTHENTICATION, "Unable to create challenge for authenticator {} to member: {}", authenticator, member.getUsername());
      return ChallengeRequest.error();
    }

    return challengeRequest;
  }

  /**
   * Returns null for an empty list, or when a requested id matches no authenticator in the list,
   * since an unknown id never falls back to the most recent one. A null or empty id selects the
   * most recently used.
   */
  private static @Nullable Authenticator selectAuthenticator(List<Authenticator> authenticators, @Nullable String authenticatorId) {
    if (authenticators.isEmpty()) {
      SecurityLog.error(SecurityLog.EventType.AUTHENTICATION, "No authenticators available for challenge");
      return null;
    }

    Authenticator authenticator;
    if (authenticatorId == null || authenticatorId.isEmpty()) {
      // Use the most recently used
      SecurityLog.debug(SecurityLog.EventType.AUTHENTICATION, "Selecting authenticator most recently used available for challenge");
      authenticator = getMostRecentAuthenticator(authenticators);
    } else {
      authenticator = null;

      // Check that the ID given is for an authenticator valid for this user
      for (Authenticator a : authenticators) {
        // Matching uses the public id and only searches the list passed in, so the caller's list
        // decides which authenticators a member can request.
        if (authenticatorId.equals(a.getPublicId())) {
          authenticator = a;
          SecurityLog.debug(SecurityLog.EventType.AUTHENTICATION, "Selecting authenticator requested by user");
          break;
        }
      }

      if (authenticator == null) {
        SecurityLog.error(SecurityLog.EventType.AUTHENTICATION, "No authenticator found for id");
        return null;
      }
    }
    return authenticator;
  }

  /**
   * Starts from the first entry and switches to any later entry whose last-used date is strictly
   * after the current pick's, or whose pick has no date. For [A no date, B day 1, C day 5], A
   * gives way to B and B to C, so C is returned. If no entry has a date the first is returned, and
   * on a tie the earlier entry stays. The list must not be empty.
   */
  private static Authenticator getMostRecentAuthenticator(List<Authenticator> authenticators) {
    Authenticator mostRecent = authenticators.get(0);
    for (Authenticator a : authenticators) {
      if (a.getLastUsed() != null) {
         Date mostRecentDate = mostRecent.getLastUsed();
         if (mostRecentDate == null || mostRecentDate.before(a.getLastUsed())) {
           mostRecent = a;
         }
      }
    }
    return mostRecent;
  }

  /**
   * An existing session is reused only when it already belongs to this member. A session of anyone
   * else, or one without a challenge member id, is invalidated so none of its attributes carry
   * over.
   */
  private static HttpSession ensureChallengeSession(HttpServletRequest req, Member member) {
    HttpSession session = req.getSession(false);

    if (session != null) {
      // A challenge session of another member is replaced
      boolean isChallengeSession = member.getId().equals(session.getAttribute(SESSION_CHALLENGE_MEMBERID));
      if (isChallengeSession) {
        return session;
      } else {
        session.invalidate();
      }
    }
    session = req.getSession(true);

    // Check if the remember parameter was set
    if ("true".equals(req.getParameter("remember"))) {
      // The remember flag is recorded only when a new session is created, so a reused session
      // keeps whatever it had.
      session.setAttribute(SESSION_CHALLENGE_REMEMBER, "true");
    }

    session.setAttribute(SESSION_CHALLENGE_MEMBERID, member.getId());
    // Challenge sessions expire after 600 seconds (ten minutes) without activity.
    session.setMaxInactiveInterval(600);
    return session;
  }

  /**
   * Uses getSession(false) so checking the flag never creates a session; a missing session means
   * no remember-me.
   */
  public static boolean hasRememberMe(HttpServletRequest req) {
    HttpSession session = req.getSession(false);
    return session != null && "true".equals(session.getAttribute(SESSION_CHALLENGE_REMEMBER));
  }

}
