package com.obvavik.base.mfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.obvavik.base.web.FakeHttp;
import com.obvavik.base.mfa.core.ChallengeResult;
import com.obvavik.base.mfa.totp.TOTPVerifier;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Member;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;

import net.obvavik.sms.SMSGateway;

import org.apache.commons.codec.binary.Base32;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Challenges of a member with TOTP, backup code, email and SMS authenticators, on the database.
 */
class MFATest {

  private static final byte[] TOTP_KEY = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);

  private static final Pattern CODE = Pattern.compile("\\b(\\d{6})\\b");

  private static Database db;

  private static Member member, other;

  private static Authenticator totp, recovery, email, sms, otherRecovery;

  @BeforeAll
  static void seed() throws DatabaseException {
    GlobalSettings.setConfigFolder(new File("../obvavik/src/main/webapp/WEB-INF/config"));
    Database.init();
    db = Database.open();
    String name = "mfa" + System.nanoTime();
    member = new Member(name, name + "@example.org");
    totp = new Authenticator(member, name + "-totp", "totp", "Phone app");
    totp.setSecret(new Base32().encodeAsString(TOTP_KEY));
    totp.setLastUsed(new Date(System.currentTimeMillis() - 3_600_000));
    recovery = new Authenticator(member, name + "-recovery", "recovery", "Backup codes");
    recovery.setSecret("11112222,33334444");
    email = new Authenticator(member, name + "-email", "email-otp", "Email");
    email.setLastUsed(new Date());
    sms = new Authenticator(member, name + "-sms", "sms-otp", "Mobile");
    sms.setSecret("+15550100");
    other = new Member(name + "-other", name + "-other@example.org");
    otherRecovery = new Authenticator(other, name + "-other-recovery", "recovery", "Backup codes");
    otherRecovery.setSecret("55556666");
    inTransaction(() -> db.getPersistenceManager().makePersistentAll(member, totp, recovery, email, sms, other, otherRecovery));
  }

  @AfterAll
  static void remove() throws DatabaseException {
    inTransaction(() -> db.getPersistenceManager().deletePersistentAll(totp, recovery, email, sms, member, otherRecovery, other));
    db.close();
  }

  private static void inTransaction(Runnable work) throws DatabaseException {
    Transaction tr = new Transaction(db);
    tr.begin();
    work.run();
    tr.commit();
  }

  private static HttpSession challenge(String authenticator) {
    HttpSession session = FakeHttp.session(authenticator);
    List<Authenticator> authenticators = List.of(totp, recovery, email, sms);
    assertTrue(MFA.challenge(db, member, FakeHttp.request("POST", "/signin", session, Map.of(), Map.of("authenticator", authenticator)), authenticators).isSuccessful());
    return session;
  }

  /**
   * Checks the code as the sign-in page would, in a transaction.
   */
  private static ChallengeResult check(HttpSession session, String code) throws DatabaseException {
    String challenge = (String) session.getAttribute(MFA.SESSION_CHALLENGE);
    ChallengeResult[] result = new ChallengeResult[1];
    inTransaction(() -> result[0] = MFA.checkChallenge(FakeHttp.request("POST", "/signin", session, Map.of(), Map.of("challenge", challenge, "code", code)), db));
    return result[0];
  }

  private static String currentTotp() {
    return TOTPVerifier.code(TOTP_KEY, System.currentTimeMillis() / 30_000);
  }

  @Test
  void totpChallengeVerifiesOnceAndWrongCodesLockOut() throws DatabaseException {
    HttpSession session = challenge(totp.getPublicId());
    String wrong = currentTotp().equals("000000") ? "111111" : "000000";
    assertEquals(ChallengeResult.FAILURE, check(session, wrong));
    assertEquals(ChallengeResult.SUCCESS, check(session, currentTotp()));
    assertEquals(ChallengeResult.INVALID_CHALLENGE, check(session, currentTotp()));

    // The check of the used challenge was the first failure after the success; four more lock
    HttpSession again = challenge(totp.getPublicId());
    for (int i = 0; i < 4; i++) assertEquals(ChallengeResult.FAILURE, check(again, wrong));
    assertEquals(ChallengeResult.LOCKED_OUT, check(again, currentTotp()));
  }

  @Test
  void backupCodeWorksOnce() throws DatabaseException {
    HttpSession session = challenge(recovery.getPublicId());
    assertEquals(ChallengeResult.SUCCESS, check(session, "11112222"));
    HttpSession again = challenge(recovery.getPublicId());
    assertEquals(ChallengeResult.FAILURE, check(again, "11112222"));
    assertEquals(ChallengeResult.SUCCESS, check(again, "33334444"));
    assertEquals("", recovery.getSecret());
  }

  @Test
  void anotherMemberChallengedInTheSameSession() throws DatabaseException {
    HttpSession session = challenge(totp.getPublicId());
    assertTrue(MFA.challenge(db, other, FakeHttp.request("POST", "/signin", session, Map.of(),
        Map.of("authenticator", otherRecovery.getPublicId())), List.of(otherRecovery)).isSuccessful());
    assertEquals(ChallengeResult.SUCCESS, check(session, "55556666"));
  }

  @Test
  void emptyAuthenticatorSelectsMostRecentAndMailsCode() throws Exception {
    GreenMail smtp = new GreenMail(new ServerSetup(GlobalSettings.getInt("smtpPort", 25), "localhost", ServerSetup.PROTOCOL_SMTP));
    smtp.start();
    try {
      HttpSession session = challenge("");
      assertEquals(email.getPublicId(), session.getAttribute(MFA.SESSION_AUTHENTICATOR));
      assertTrue(smtp.waitForIncomingEmail(5000, 1));
      assertEquals(member.getEmail(), smtp.getReceivedMessages()[0].getAllRecipients()[0].toString());
      Matcher code = CODE.matcher(GreenMailUtil.getBody(smtp.getReceivedMessages()[0]));
      assertTrue(code.find());
      assertEquals(ChallengeResult.SUCCESS, check(session, code.group(1)));
    } finally {
      smtp.stop();
    }
  }

  @Test
  void smsCodeGoesThroughGateway() throws Exception {
    try (SMSGateway gateway = SMSGateway.start(URI.create(GlobalSettings.get("smsGatewayURL")).getPort())) {
      HttpSession session = challenge(sms.getPublicId());
      SMSGateway.Message message = gateway.received().get(0);
      assertEquals("+15550100", message.to());
      Matcher code = CODE.matcher(message.text());
      assertTrue(code.find());
      assertEquals(ChallengeResult.SUCCESS, check(session, code.group(1)));
    }
  }
}
