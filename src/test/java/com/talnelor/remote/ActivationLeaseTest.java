/*
 * Checks ActivationLease.verify with tokens signed in the test. token builds a three-part token,
 * and claims supplies a baseline claim set that each case alters in one way. A valid token must
 * yield its expiry and generation. A foreign signer, another device id, or an expiry equal to the
 * issue time must each raise GeneralSecurityException. The field readers must refuse a number sent
 * as text and an empty string.
 */
package com.talnelor.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Lease checks against a key made here for the test; the app's pinned authority is untouched. */
@RunWith(RobolectricTestRunner.class)
public class ActivationLeaseTest {
  /**
   * Both pairs are made once per class load. OTHER signs tokens that must fail against AUTHORITY's
   * public key.
   */
  private static final KeyPair AUTHORITY = pair(), OTHER = pair();

  private static KeyPair pair() {
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      return generator.generateKeyPair();
    } catch (Exception failure) { throw new IllegalStateException(failure); }
  }

  /**
   * Each part is base64url without padding. The signature covers the ASCII bytes of header and
   * claims joined by a dot, which is exactly the text before the last dot.
   */
  static String token(KeyPair signer, JSONObject claims) throws Exception {
    Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
    String body = url.encodeToString("{\"alg\":\"RS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
        + url.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
    Signature signature = Signature.getInstance("SHA256withRSA");
    signature.initSign(signer.getPrivate());
    signature.update(body.getBytes(StandardCharsets.US_ASCII));
    return body + "." + url.encodeToString(signature.sign());
  }

  static JSONObject claims() throws Exception {
    // Times are in seconds: issued at 1000, expiring at 5000.
    return new JSONObject().put("purpose", "lease").put("device_id", "dev1").put("order_no", "A1")
        .put("challenge", "c1").put("iat", 1000).put("exp", 5000).put("generation", 2);
  }

  @Test public void acceptsAValidLease() throws Exception {
    ActivationLease lease = ActivationLease.verify(token(AUTHORITY, claims()), AUTHORITY.getPublic(), "dev1", "A1", "c1");
    assertEquals(5000, lease.expiresAt);
    assertEquals(2, lease.generation);
  }

  @Test public void rejectsBadSignatureWrongDeviceAndExpiredLease() throws Exception {
    assertThrows(GeneralSecurityException.class, () ->
        ActivationLease.verify(token(OTHER, claims()), AUTHORITY.getPublic(), "dev1", "A1", "c1"));
    assertThrows(GeneralSecurityException.class, () ->
        ActivationLease.verify(token(AUTHORITY, claims()), AUTHORITY.getPublic(), "dev2", "A1", "c1"));
    // Setting exp to 1000, the same as iat, must make the lease be refused.
    assertThrows(GeneralSecurityException.class, () ->
        ActivationLease.verify(token(AUTHORITY, claims().put("exp", 1000)), AUTHORITY.getPublic(), "dev1", "A1", "c1"));
    ActivationLease lease = ActivationLease.verify(token(AUTHORITY, claims()), AUTHORITY.getPublic(), "dev1", "A1", "c1");
    // Served at 4990 s; 20 s later the 5000 s expiry has passed.
    assertFalse(new ActivationClock(4990, 0, "boot:1").isBefore(lease.expiresAt, 20_000, "boot:1"));
  }

  @Test public void requiredFieldsRefuseMissingOrWrongTypes() throws Exception {
    // "n" holds the text "5" rather than a number and "s" is empty, so both readers must throw
    // IOException.
    JSONObject body = new JSONObject().put("n", "5").put("s", "");
    assertThrows(java.io.IOException.class, () -> ActivationLease.requiredLong(body, "n"));
    assertThrows(java.io.IOException.class, () -> ActivationLease.requiredString(body, "s"));
  }
}
