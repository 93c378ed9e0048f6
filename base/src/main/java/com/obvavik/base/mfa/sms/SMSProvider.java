package com.obvavik.base.mfa.sms;

import com.obvavik.base.mfa.core.ChallengeIssuer;
import com.obvavik.base.mfa.core.ChallengeVerifier;

/**
 * Sends one-time codes by SMS and verifies them.
 */
public interface SMSProvider extends ChallengeIssuer, ChallengeVerifier {

}
