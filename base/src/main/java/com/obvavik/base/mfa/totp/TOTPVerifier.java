package com.obvavik.base.mfa.totp;

import com.obvavik.base.mfa.core.ChallengeIssuer;
import com.obvavik.base.mfa.core.ChallengeManager;
import com.obvavik.base.mfa.core.ChallengeRequest;
import com.obvavik.base.mfa.core.ChallengeResult;
import com.obvavik.base.mfa.core.ChallengeVerifier;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Member;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Time-based one-time passwords (RFC 6238): six digits, HMAC-SHA1, 30 second steps.
 *
 * <p>The authenticator's secret is the shared key in base32, as authenticator apps show it.
 * Nothing is sent when a challenge is issued: the member reads the code from the app.
 */
public final class TOTPVerifier implements ChallengeIssuer, ChallengeVerifier {

  private static final long TIME_STEP_SECONDS = 30;

  /**
   * Codes of the steps just before and after the current one are accepted for clock drift.
   */
  private static final int DRIFT_STEPS = 1;

  public TOTPVerifier() {
  }

  @Override
  public ChallengeRequest issueChallenge(Authenticator authenticator, Member member) {
    return ChallengeRequest.ready(ChallengeManager.singleton().issue(authenticator, null));
  }

  @Override
  public ChallengeResult verifyChallenge(Authenticator authenticator, String challengeId, @Nullable String response) {
    String secret = authenticator.getSecret();
    // Without a secret there is no key to compute codes from.
    if (secret == null) return ChallengeResult.ERROR;
    byte[] key = new Base32().decode(secret);
    // Unix time in 30-second steps: 1,000,000,000 ms is 1,000,000 s, which is step 33,333.
    long step = System.currentTimeMillis() / 1000 / TIME_STEP_SECONDS;
    return ChallengeManager.singleton().verify(challengeId, authenticator, challenge -> {
      // With DRIFT_STEPS at 1, three steps are tried (step - 1, step and step + 1), so a code
      // stays valid for up to about 90 seconds.
      for (long s = step - DRIFT_STEPS; s <= step + DRIFT_STEPS; s++) {
        // A null response never equals a computed code, so it is refused.
        if (code(key, s).equals(response)) return true;
      }
      return false;
    });
  }

  /**
   * @return the six-digit code of the key for a time step (HOTP, RFC 4226)
   */
  public static String code(byte[] key, long step) {
    try {
      Mac mac = Mac.getInstance("HmacSHA1");
      mac.init(new SecretKeySpec(key, "HmacSHA1"));
      // The step is hashed as an 8-byte big-endian counter, the ByteBuffer default order.
      byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
      // The low four bits of the last byte give an offset of 0 to 15, so the four bytes read stay
      // inside the 20-byte SHA-1 hash.
      int offset = hash[hash.length - 1] & 0xf;
      // The sign bit is cleared so the value is non-negative before the modulo.
      int binary = ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff;
      // Keeps the last six digits, zero padded: 12345 becomes "012345".
      return String.format("%06d", binary % 1_000_000);
    } catch (GeneralSecurityException ex) {
      throw new IllegalStateException(ex);
    }
  }
}
