package com.talnelor.remote;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.json.JSONObject;

/** A signed activation lease: an RS256 token "header.payload.signature" issued to one device. */
final class ActivationLease {
  final String token; final String nonce; final String orderNo;
  final long issuedAt; final long expiresAt; final long generation;

  private ActivationLease(String token, String nonce, String orderNo, long issuedAt,
      long expiresAt, long generation) {
    this.token = token; this.nonce = nonce; this.orderNo = orderNo;
    this.issuedAt = issuedAt; this.expiresAt = expiresAt; this.generation = generation;
  }

  static PublicKey publicKey(String pem) throws GeneralSecurityException {
    String body = pem.replace("-----BEGIN PUBLIC KEY-----", "")
        .replace("-----END PUBLIC KEY-----", "").replaceAll("\\s", "");
    return KeyFactory.getInstance("RSA")
        .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(body)));
  }

  static ActivationLease verify(String token, PublicKey authority, String deviceId,
      String orderNo, String challenge) throws Exception {
    JSONObject claims = verifiedClaims(token, authority);
    long issued = requiredLong(claims, "iat");
    long expires = requiredLong(claims, "exp");
    long generation = requiredLong(claims, "generation");
    if (!"lease".equals(claims.optString("purpose"))
        || !same(deviceId, requiredString(claims, "device_id"))
        || !same(orderNo, requiredString(claims, "order_no"))
        || !same(challenge, requiredString(claims, "challenge"))
        || issued <= 0 || expires <= issued || generation < 0)
      throw new GeneralSecurityException("Invalid activation lease");
    return new ActivationLease(token, challenge, orderNo, issued, expires, generation);
  }

  static JSONObject verifiedClaims(String token, PublicKey authority) throws Exception {
    String[] parts = token.split("\\.", -1);
    if (parts.length != 3) throw new GeneralSecurityException("Malformed signed token");
    Base64.Decoder decoder = Base64.getUrlDecoder();
    JSONObject header = new JSONObject(new String(decoder.decode(parts[0]), StandardCharsets.UTF_8));
    if (!"RS256".equals(header.optString("alg")))
      throw new GeneralSecurityException("Unsupported token algorithm");
    Signature verifier = Signature.getInstance("SHA256withRSA");
    verifier.initVerify(authority);
    verifier.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
    if (!verifier.verify(decoder.decode(parts[2])))
      throw new GeneralSecurityException("Invalid token signature");
    return new JSONObject(new String(decoder.decode(parts[1]), StandardCharsets.UTF_8));
  }

  static String requiredString(JSONObject object, String key) throws IOException {
    Object value = object.opt(key);
    if (!(value instanceof String) || ((String) value).isEmpty())
      throw new IOException("Missing field " + key);
    return (String) value;
  }

  static long requiredLong(JSONObject object, String key) throws IOException {
    Object value = object.opt(key);
    if (!(value instanceof Integer) && !(value instanceof Long))
      throw new IOException("Missing field " + key);
    return ((Number) value).longValue();
  }

  private static boolean same(String left, String right) {
    return MessageDigest.isEqual(left.getBytes(StandardCharsets.UTF_8),
        right.getBytes(StandardCharsets.UTF_8));
  }
}
