/*
 * Mails a six-digit code to the member and registers it with the shared ChallengeManager as the
 * expected answer. Verifying compares the member's reply with that stored code, which lives only
 * in the in-memory challenge.
 */
package com.obvavik.base.mfa.mail;

import com.obvavik.base.mail.Emails;
import com.obvavik.base.mfa.core.ChallengeIssuer;
import com.obvavik.base.mfa.core.ChallengeManager;
import com.obvavik.base.mfa.core.ChallengeRequest;
import com.obvavik.base.mfa.core.ChallengeResult;
import com.obvavik.base.mfa.core.ChallengeVerifier;
import com.obvavik.db.Database;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Member;

import jakarta.mail.MessagingException;

import org.eclipse.jdt.annotation.Nullable;

/**
 * One-time codes mailed to the member's email address.
 */
public final class EmailOTP implements ChallengeIssuer, ChallengeVerifier {

  /**
   * @param db the database; not needed, the code is kept with the challenge
   */
  public EmailOTP(Database db) {
  }

  @Override
  public ChallengeRequest issueChallenge(Authenticator authenticator, Member member) throws MessagingException {
    String code = ChallengeManager.newCode();
    // Sending comes before registration, so a MessagingException, including the one for disabled
    // emails, leaves no live challenge. The ten minutes in the text match the 600-second challenge
    // lifetime.
    Emails.send(member.getEmail(), "Verification code",
        "Your verification code is " + code + "\n\nIt can be used once within 10 minutes.");
    return ChallengeRequest.ready(ChallengeManager.singleton().issue(authenticator, code));
  }

  @Override
  public ChallengeResult verifyChallenge(Authenticator authenticator, String challengeId, @Nullable String response) {
    // Passes only when the reply equals the mailed code exactly; a null reply fails, and a success
    // removes the challenge.
    return ChallengeManager.singleton().verifyCode(challengeId, authenticator, response);
  }
}
