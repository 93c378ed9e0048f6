package com.obvavik.base.oauth.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.obvavik.base.oauth.core.OAuthException;
import com.obvavik.db.oauth.Scope;

import java.util.Set;

import org.junit.jupiter.api.Test;

class CodeManagerTest {

  private static final String REDIRECT = "https://client.example/cb";

  @Test
  void codeIsConsumedOnce() throws OAuthException {
    CodeManager codes = CodeManager.singleton();
    String code = codes.issue("00aa11bb22cc33dd", REDIRECT, 7L, "openid email");
    assertEquals(Set.of(Scope.OPENID, Scope.EMAIL), codes.get(code).getScopes());
    AuthorizationCode consumed = codes.consumeIfMatch(code, "00AA11BB22CC33DD", REDIRECT);
    assertNotNull(consumed);
    assertEquals(7L, consumed.getMemberId());
    assertNull(codes.consumeIfMatch(code, "00aa11bb22cc33dd", REDIRECT));
    assertNull(codes.get(code));
  }

  @Test
  void codeOfAnotherClientOrRedirectIsRefused() throws OAuthException {
    CodeManager codes = CodeManager.singleton();
    assertNull(codes.consumeIfMatch(codes.issue("00aa11bb22cc33dd", REDIRECT, 7L, "email"), "ffff000011112222", REDIRECT));
    assertNull(codes.consumeIfMatch(codes.issue("00aa11bb22cc33dd", REDIRECT, 7L, "email"), "00aa11bb22cc33dd", "https://evil.example/cb"));
  }
}
