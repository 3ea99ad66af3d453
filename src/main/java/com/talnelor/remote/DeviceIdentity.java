/*
 * Derives a fixed hex identifier from the Android ID with SHA-256 and a constant salt. It attaches
 * that identifier to an upload payload only when the status object reports device_metadata_version
 * of 1 or more. signedPayload checks the 64-hex shape again, so the empty result of an invalid ID
 * never reaches the payload.
 */
package com.talnelor.remote;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.json.JSONObject;

/** Computes a salted SHA-256 fingerprint of the Android ID. */
public final class DeviceIdentity {
    private DeviceIdentity() {}

    public static String androidIdFingerprint(String rawAndroidId) {
        // Anything other than 1 to 16 hex digits, or an ID of all zeros, yields an empty string
        // instead of an exception.
        if (rawAndroidId == null || !rawAndroidId.matches("[0-9a-fA-F]{1,16}")
                || rawAndroidId.matches("0+")) {
            return "";
        }
        // Left-pads to 16 lower-case digits, so "ABC" and "0000000000000abc" produce the same
        // hash.
        String normalized = "0".repeat(16 - rawAndroidId.length())
                + rawAndroidId.toLowerCase(Locale.ROOT);
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(
                    ("com.talnelor.remote:android-id:v1:" + normalized)
                            .getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(64);
            // Masking with 0xff keeps negative bytes from printing as ffffffxx; each byte gives
            // exactly two digits, 64 in all.
            for (byte b : hash) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return out.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Copies the payload and adds the fingerprint only when device_metadata_version is at least 1. */
    static JSONObject signedPayload(JSONObject upload, JSONObject status, String fingerprint)
            throws Exception {
        // Parses the serialized text into a new object, so the removals and additions below don't
        // change upload.
        JSONObject payload = new JSONObject(upload.toString());
        // Any hash already in the upload is dropped first, so the only hash sent is the one that
        // passed the check below.
        payload.remove("android_id_hash");
        boolean supported = status.optInt("device_metadata_version", 0) >= 1;
        if (!supported || fingerprint == null || !fingerprint.matches("[0-9a-f]{64}")) {
            return payload;
        }
        payload.put("android_id_hash", fingerprint);
        return payload;
    }
}
