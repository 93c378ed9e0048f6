package com.obvavik.base.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.web.FakeHttp;

import java.util.Map;

import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.Test;

/**
 * The anti-CSRF token of a session is issued once and must come back with requests that change
 * something; UIBerliozServlet answers 419 when validation fails.
 */
public class CSRFTest {

  @Test
  public void tokenIsIssuedAndValidated() {
    assertNull(CSRF.getAntiCSRFToken(null));
    HttpSession session = FakeHttp.session("s1");
    CSRF.attachAntiCSRFToken(session);
    String token = CSRF.getAntiCSRFToken(session);
    assertNotNull(token);
    CSRF.attachAntiCSRFToken(session);
    assertEquals(token, CSRF.getAntiCSRFToken(session));

    // Reading changes nothing: no token needed
    assertTrue(CSRF.validateAntiCSRFToken(FakeHttp.request("GET", "/ui/home.html", session, Map.of(), Map.of())));
    // Without a session there is nothing to forge
    assertTrue(CSRF.validateAntiCSRFToken(FakeHttp.request("POST", "/ui/home.html", null, Map.of(), Map.of())));
    // The token of the session, as header or parameter
    assertTrue(CSRF.validateAntiCSRFToken(FakeHttp.request("POST", "/ui/home.html", session, Map.of("X-CSRF-Token", token), Map.of())));
    assertTrue(CSRF.validateAntiCSRFToken(FakeHttp.request("DELETE", "/ui/home.html", session, Map.of(), Map.of("csrf-token", token))));
  }

  @Test
  public void changesWithoutTheSessionTokenAreRefused() {
    HttpSession session = FakeHttp.session("s2");
    // A session that was never given a token
    assertFalse(CSRF.validateAntiCSRFToken(FakeHttp.request("POST", "/ui/home.html", session, Map.of(), Map.of())));
    String token = CSRF.getAntiCSRFToken(session);
    assertFalse(CSRF.validateAntiCSRFToken(FakeHttp.request("PUT", "/ui/home.html", session, Map.of(), Map.of())));
    assertFalse(CSRF.validateAntiCSRFToken(FakeHttp.request("POST", "/ui/home.html", session, Map.of("X-CSRF-Token", token+"x"), Map.of())));
    assertFalse(CSRF.validateAntiCSRFToken(FakeHttp.request("POST", "/ui/home.html", FakeHttp.session("s3"), Map.of("X-CSRF-Token", token), Map.of())));
  }

}
