package com.obvavik.base.oauth.jwt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs a claim set into a compact JWS: base64url(header).base64url(claims).base64url(signature).
 */
public final class JWTSigner {

  /**
   * The shared secret (HMAC) or the DER-encoded PKCS#8 private key (RSA).
   */
  private final byte[] key;

  public JWTSigner(byte[] key) {
    this.key = key.clone();
  }

  /**
   * @throws IllegalArgumentException if the key does not suit the algorithm
   */
  public String sign(JWTClaimSet claims, JWTAlgorithm algorithm) {
    String header = "{\"alg\":\"" + algorithm.name() + "\",\"typ\":\"JWT\"}";
    String input = encode(header.getBytes(StandardCharsets.UTF_8))
        + '.' + encode(claims.toJSON().getBytes(StandardCharsets.UTF_8));
    try {
      byte[] signature;
      if (algorithm.isHMAC()) {
        signature = hmac(algorithm, this.key, input);
      } else {
        Signature rsa = Signature.getInstance(algorithm.jcaName());
        rsa.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(this.key)));
        rsa.update(input.getBytes(StandardCharsets.US_ASCII));
        signature = rsa.sign();
      }
      return input + '.' + encode(signature);
    } catch (GeneralSecurityException ex) {
      throw new IllegalArgumentException("Unable to sign token with " + algorithm, ex);
    }
  }

  static byte[] hmac(JWTAlgorithm algorithm, byte[] key, String input) throws GeneralSecurityException {
    Mac mac = Mac.getInstance(algorithm.jcaName());
    mac.init(new SecretKeySpec(key, algorithm.jcaName()));
    return mac.doFinal(input.getBytes(StandardCharsets.US_ASCII));
  }

  private static String encode(byte[] data) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
  }
}
