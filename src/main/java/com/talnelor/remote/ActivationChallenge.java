/*
 * Checks an endpoint's challenge response. The signed claims in its proof must have the challenge
 * purpose, echo the response's challenge and the caller's nonce, and last exactly 90 seconds
 * ending at expires_at; otherwise GeneralSecurityException is thrown.
 */
package com.talnelor.remote;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;

import org.json.JSONObject;

/**
 * The challenge must be 43 URL-safe Base64 characters, and same compares UTF-8 bytes with
 * MessageDigest.isEqual. Example: iat 1000 passes only with exp and expires_at both 1090.
 */
final class ActivationChallenge { static void verify(JSONObject response, PublicKey authority, String nonce) throws Exception { JSONObject claims = ActivationLease.verifiedClaims(ActivationLease.requiredString(response, "proof"), authority); String challenge = ActivationLease.requiredString(response, "challenge"); long issued = ActivationLease.requiredLong(claims, "iat"); long expires = ActivationLease.requiredLong(claims, "exp"); if (!"challenge".equals(claims.optString("purpose")) || !challenge.matches("[A-Za-z0-9_-]{43}") || !same(challenge, ActivationLease.requiredString(claims, "challenge")) || !same(nonce, ActivationLease.requiredString(claims, "client_nonce")) || issued <= 0 || expires <= issued || (expires - issued) != 90 || expires != ActivationLease.requiredLong(response, "expires_at")) throw new GeneralSecurityException("Invalid endpoint identity proof"); } private static boolean same(String left, String right) { return MessageDigest.isEqual(left.getBytes(StandardCharsets.UTF_8), right.getBytes(StandardCharsets.UTF_8)); } }
