package com.obvavik.base.mfa.totp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class TOTPVerifierTest {

  @Test
  void rfc6238Vectors() {
    // RFC 6238 appendix B (SHA-1): the last six of the eight digits
    byte[] key = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);
    assertEquals("287082", TOTPVerifier.code(key, 59 / 30));
    assertEquals("081804", TOTPVerifier.code(key, 1111111109L / 30));
    assertEquals("005924", TOTPVerifier.code(key, 1234567890L / 30));
  }
}
