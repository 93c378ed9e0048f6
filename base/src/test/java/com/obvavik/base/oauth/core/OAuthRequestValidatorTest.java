package com.obvavik.base.oauth.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.obvavik.base.web.FakeHttp;

import java.util.Map;

import org.junit.jupiter.api.Test;

class OAuthRequestValidatorTest {

  private static OAuthRequest request(Map<String, String> parameters) {
    return new OAuthRequest(FakeHttp.request("POST", "/oauth/authorize", null, Map.of(), parameters)) { };
  }

  @Test
  void missingRequiredParameterIsInvalidRequest() throws OAuthException {
    OAuthRequestValidator validator = OAuthRequestValidator.create().requires(OAuthParameter.response_type).acceptsMethod("POST");
    validator.validate(request(Map.of("response_type", "code")));
    OAuthException ex = assertThrows(OAuthException.class,
        () -> validator.validate(request(Map.of("redirect_uri", "https://client.example/cb"))));
    assertEquals(OAuthErrorType.invalid_request, ex.getError());
    assertEquals("Missing response_type parameter value", ex.getDescription());
    assertEquals("https://client.example/cb", ex.getRedirectURI());
  }
}
