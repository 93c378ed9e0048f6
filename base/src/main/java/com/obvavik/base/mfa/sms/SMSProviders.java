/*
 * Provides one SMS provider that posts a six-digit code to an HTTP gateway named in the settings.
 * The code is then kept as the expected answer of a challenge in the shared ChallengeManager.
 * Verifying compares the member's reply with that code, and a success uses the challenge up.
 */
package com.obvavik.base.mfa.sms;

import com.obvavik.base.mfa.core.ChallengeManager;
import com.obvavik.base.mfa.core.ChallengeRequest;
import com.obvavik.base.mfa.core.ChallengeResult;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Member;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The SMS providers.
 */
public final class SMSProviders {

  /**
   * One shared instance, so its HttpClient is reused by every call.
   */
  private static final SMSProvider GATEWAY = new GatewayProvider();

  private SMSProviders() {
  }

  /**
   * @return the provider sending through the SMS gateway set by <code>smsGatewayURL</code>
   */
  public static SMSProvider getDefault() {
    return GATEWAY;
  }

  /**
   * Posts the code as a form (<code>to</code>, <code>message</code>) to the SMS gateway.
   *
   * <p>The authenticator's secret is the phone number the code is sent to.
   */
  private static final class GatewayProvider implements SMSProvider {

    /**
     * Connecting may take at most 10 seconds, and each request is further limited to 30 seconds
     * below.
     */
    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    @Override
    public ChallengeRequest issueChallenge(Authenticator authenticator, Member member) throws IOException, InterruptedException {
      String gateway = GlobalSettings.get("smsGatewayURL");
      String phone = authenticator.getSecret();
      // Both checks throw before a code is made or sent, so a missing gateway URL or phone number
      // never registers a challenge.
      if (gateway == null || gateway.isEmpty()) throw new IOException("No SMS gateway is configured (smsGatewayURL)");
      if (phone == null) throw new IOException("No phone number for authenticator " + authenticator.getPublicId());
      String code = ChallengeManager.newCode();
      // Both values are form-encoded in UTF-8, so a phone "+47 123" is sent as to=%2B47+123, and
      // the spaces in the message become '+'.
      String form = "to=" + URLEncoder.encode(phone, StandardCharsets.UTF_8)
          + "&message=" + URLEncoder.encode("Your verification code is " + code, StandardCharsets.UTF_8);
      HttpRequest request = HttpRequest.newBuilder(URI.create(gateway))
          .timeout(Duration.ofSeconds(30))
          .header("Content-Type", "application/x-www-form-urlencoded")
          .POST(HttpRequest.BodyPublishers.ofString(form))
          .build();
      HttpResponse<String> response = this.client.send(request, HttpResponse.BodyHandlers.ofString());
      // Integer division accepts any 2xx status: 200 or 204 give 2 and pass, while 302 gives 3 and
      // 404 gives 4, and both throw with the response body.
      if (response.statusCode() / 100 != 2)
        throw new IOException("SMS gateway answered " + response.statusCode() + ": " + response.body());
      // The challenge is registered only after the gateway has accepted the message, with the code
      // as the answer that verifyCode expects.
      return ChallengeRequest.ready(ChallengeManager.singleton().issue(authenticator, code));
    }

    @Override
    public ChallengeResult verifyChallenge(Authenticator authenticator, String challengeId, @Nullable String response) {
      // Needs an exact match with the stored code; a wrong reply returns FAILURE and leaves the
      // challenge live for another try until it expires.
      return ChallengeManager.singleton().verifyCode(challengeId, authenticator, response);
    }
  }
}
