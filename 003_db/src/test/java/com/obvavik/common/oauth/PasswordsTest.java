package com.obvavik.common.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.common.util.BinaryFormat;

import java.util.Base64;

import org.junit.jupiter.api.Test;

public class PasswordsTest {

  @Test
  void defaultClientSecretFormat() {
    // CreateClient's default client_secret: 16 random bytes, URL-safe Base64 without padding
    String secret = Passwords.randomBytes(16, BinaryFormat.BASE_64_URL);
    assertTrue(secret.matches("[A-Za-z0-9_-]{22}"), secret);
    assertEquals(16, Base64.getUrlDecoder().decode(secret).length);
    assertNotEquals(secret, Passwords.randomBytes(16, BinaryFormat.BASE_64_URL));
  }

}
