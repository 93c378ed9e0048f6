package com.obvavik.base.mfa.recovery;

import com.obvavik.base.mfa.core.ChallengeIssuer;
import com.obvavik.base.mfa.core.ChallengeManager;
import com.obvavik.base.mfa.core.ChallengeRequest;
import com.obvavik.base.mfa.core.ChallengeResult;
import com.obvavik.base.mfa.core.ChallengeVerifier;
import com.obvavik.db.Database;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Member;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Backup codes: the authenticator's secret holds the unused codes separated by commas, and a code
 * that verifies is removed from it so that it works only once.
 *
 * <p>Nothing is sent when a challenge is issued. The change to the authenticator is saved with
 * the transaction it was loaded in, like its last used date.
 */
public final class BackupOTP implements ChallengeIssuer, ChallengeVerifier {

  /**
   * @param db the database; nothing is read from it, and changes to the authenticator are saved
   *           with the transaction of the caller
   */
  public BackupOTP(Database db) {
  }

  @Override
  public ChallengeRequest issueChallenge(Authenticator authenticator, Member member) {
    // No code is expected. The response is checked against the stored codes at verify time.
    return ChallengeRequest.ready(ChallengeManager.singleton().issue(authenticator, null));
  }

  @Override
  public ChallengeResult verifyChallenge(Authenticator authenticator, String challengeId, @Nullable String response) {
    String codes = authenticator.getSecret();
    // Without stored codes the authenticator cannot verify, which is an error rather than a
    // failure.
    if (codes == null) return ChallengeResult.ERROR;
    // A mutable copy is needed because the check removes the matched code.
    List<String> unused = new ArrayList<>(Arrays.asList(codes.split(",")));
    String code = response != null ? response.trim() : "";
    // An empty or blank response never matches, even if the secret holds an empty entry.
    ChallengeResult result = ChallengeManager.singleton().verify(challengeId, authenticator,
        challenge -> !code.isEmpty() && unused.remove(code));
    if (result.isSuccessful()) {
      // For example, codes "a,b,c" and response " b " leave "a,c". Only a success changes the
      // secret.
      authenticator.setSecret(String.join(",", unused));
    }
    return result;
  }
}
