package com.obvavik.base.oauth.openid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.obvavik.base.oauth.jwt.JWTAlgorithm;
import com.obvavik.base.oauth.jwt.JWTClaimSet;
import com.obvavik.base.oauth.jwt.JWTException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;

import tools.jackson.databind.json.JsonMapper;

class IDTokenTest {

  private static final byte[] SECRET = "client-secret".getBytes(StandardCharsets.UTF_8);

  private static IDToken token(long exp) {
    return new IDToken.Builder().iss("https://self-issued.me").sub("42").aud("client1")
        .exp(exp).nonce("n-0S6").build(JWTAlgorithm.HS256, SECRET);
  }

  private static Map<?, ?> json(JWTClaimSet claims) {
    return new JsonMapper().readValue(claims.toJSON(), Map.class);
  }

  @Test
  void signedTokenVerifies() throws JWTException {
    long exp = System.currentTimeMillis() / 1000 + 3600;
    Map<?, ?> claims = json(token(exp).toClaimSet(SECRET));
    assertEquals("42", claims.get("sub"));
    assertEquals("client1", claims.get("aud"));
    assertEquals(exp, ((Number) claims.get("exp")).longValue());
    assertEquals("n-0S6", claims.get("nonce"));
  }

  @Test
  void changedTokenIsRefused() {
    String token = token(System.currentTimeMillis() / 1000 + 3600).token();
    int i = token.indexOf('.') + 5;
    char[] chars = token.toCharArray();
    chars[i] = chars[i] == 'A' ? 'B' : 'A';
    assertThrows(JWTException.class, () -> new IDToken(new String(chars)).toClaimSet(SECRET));
    assertThrows(JWTException.class, () -> new IDToken(token).toClaimSet("other".getBytes(StandardCharsets.UTF_8)));
    // A token naming another algorithm is refused before its signature is checked
    String none = Base64.getUrlEncoder().withoutPadding().encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8));
    JWTException ex = assertThrows(JWTException.class, () -> new IDToken(none + token.substring(token.indexOf('.'))).toClaimSet(SECRET));
    assertEquals("Unexpected algorithm none", ex.getMessage());
  }

  @Test
  void expiredTokenIsRefused() {
    IDToken token = token(System.currentTimeMillis() / 1000 - 1);
    JWTException ex = assertThrows(JWTException.class, () -> token.toClaimSet(SECRET));
    assertEquals("Token has expired", ex.getMessage());
  }
}
