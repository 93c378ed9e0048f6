package com.obvavik.base.mfa.webauthn;

import com.obvavik.base.mfa.core.ChallengeIssuer;
import com.obvavik.base.mfa.core.ChallengeManager;
import com.obvavik.base.mfa.core.ChallengeRequest;
import com.obvavik.base.mfa.core.ChallengeResult;
import com.obvavik.base.mfa.core.ChallengeVerifier;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Member;
import com.webauthn4j.converter.AttestedCredentialDataConverter;
import com.webauthn4j.converter.exception.DataConversionException;
import com.webauthn4j.converter.util.ObjectConverter;
import com.webauthn4j.credential.CredentialRecordImpl;
import com.webauthn4j.data.AuthenticationData;
import com.webauthn4j.data.AuthenticationParameters;
import com.webauthn4j.data.attestation.authenticator.AttestedCredentialData;
import com.webauthn4j.data.attestation.statement.NoneAttestationStatement;
import com.webauthn4j.data.client.Origin;
import com.webauthn4j.data.client.challenge.DefaultChallenge;
import com.webauthn4j.server.ServerProperty;
import com.webauthn4j.verifier.exception.VerificationException;

import java.util.Base64;
import java.util.List;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WebAuthn assertions, checked with webauthn4j.
 *
 * <p>The value to sign is the challenge ID (base64url). The authenticator's secret holds the
 * registered credential: its attested credential data in base64url and its signature counter,
 * separated by a colon; the counter is updated each time an assertion verifies. The relying party
 * is the web site of the settings <code>webSiteScheme</code>, <code>webSiteAddress</code> and
 * <code>webSitePort</code>.
 */
public final class WebAuthnManager implements ChallengeIssuer, ChallengeVerifier {

  private static final Logger LOGGER = LoggerFactory.getLogger(WebAuthnManager.class);

  /**
   * One non-strict webauthn4j manager is shared by all calls.
   */
  private static final com.webauthn4j.WebAuthnManager WEBAUTHN = com.webauthn4j.WebAuthnManager.createNonStrictWebAuthnManager();

  private static final AttestedCredentialDataConverter CREDENTIALS = new AttestedCredentialDataConverter(new ObjectConverter());

  /**
   * @param db the database; nothing is read from it, and changes to the authenticator are saved
   *           with the transaction of the caller
   */
  public WebAuthnManager(Database db) {
  }

  @Override
  public ChallengeRequest issueChallenge(Authenticator authenticator, Member member) {
    return ChallengeRequest.ready(ChallengeManager.singleton().issue(authenticator, null));
  }

  /**
   * @param response the assertion (PublicKeyCredential) as JSON
   */
  @Override
  public ChallengeResult verifyChallenge(Authenticator authenticator, String challengeId, @Nullable String response) {
    String secret = authenticator.getSecret();
    // The secret must contain a colon between the credential data and the counter.
    if (secret == null || secret.indexOf(':') < 0) return ChallengeResult.ERROR;
    // The split is at the last colon, because base64url never contains one.
    String data = secret.substring(0, secret.lastIndexOf(':'));
    long counter = Long.parseLong(secret.substring(secret.lastIndexOf(':') + 1));
    AttestedCredentialData credential = CREDENTIALS.convert(Base64.getUrlDecoder().decode(data));
    // A one-element array lets the lambda hand back the new count, since captured locals must be
    // effectively final.
    long[] signCount = {counter};
    ChallengeResult result = ChallengeManager.singleton().verify(challengeId, authenticator, challenge -> {
      if (response == null) return false;
      String host = GlobalSettings.getString("webSiteAddress", "localhost");
      String port = GlobalSettings.get("webSitePort");
      ServerProperty server = ServerProperty.builder()
          .origin(new Origin(GlobalSettings.getString("webSiteScheme", "https") + "://" + host + (port != null ? ":" + port : "")))
          .rpId(host)
          .challenge(new DefaultChallenge(challenge.getId()))
          .build();
      // Only the stored counter and the attested credential data are known; the other record
      // fields are null.
      CredentialRecordImpl record = new CredentialRecordImpl(new NoneAttestationStatement(), null, null, null,
          counter, credential, null, null, null, null);
      try {
        AuthenticationData verified = WEBAUTHN.verifyAuthenticationResponseJSON(response,
            new AuthenticationParameters(server, record, List.of(credential.getCredentialId()), false));
        signCount[0] = verified.getAuthenticatorData().getSignCount();
        return true;
      } catch (DataConversionException | VerificationException ex) {
        LOGGER.warn("WebAuthn assertion refused for authenticator {}: {}", authenticator.getPublicId(), ex.getMessage());
        return false;
      }
    });
    // The counter is stored only after success, so a refused assertion leaves the secret
    // unchanged; the caller's transaction saves it.
    if (result.isSuccessful()) {
      authenticator.setSecret(data + ':' + signCount[0]);
    }
    return result;
  }
}
