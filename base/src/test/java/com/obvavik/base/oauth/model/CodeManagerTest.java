package com.obvavik.base.oauth.model;

import static org.junit.jupiter.api.Assertions.assertNull;

import com.obvavik.base.oauth.core.OAuthException;

import org.junit.jupiter.api.Test;

class CodeManagerTest {

  private static final String REDIRECT = "https://client.example/cb";

  @Test
  void codeOfAnotherClientOrRedirectIsRefused() throws OAuthException {
    CodeManager codes = CodeManager.singleton();
    assertNull(codes.consumeIfMatch(codes.issue("00aa11bb22cc33dd", REDIRECT, 7L, "email"), "ffff000011112222", REDIRECT));
    assertNull(codes.consumeIfMatch(codes.issue("00aa11bb22cc33dd", REDIRECT, 7L, "email"), "00aa11bb22cc33dd", "https://evil.example/cb"));
  }
}
