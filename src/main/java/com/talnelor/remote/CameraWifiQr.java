/*
 * Turns scanned camera Wi-Fi QR text into a checked SSID and password pair. parse accepts two
 * formats. A compact W01: payload supplies a serial and a model field, and parse builds the SSID
 * from them. A standard WIFI: payload must be WPA/WPA2 and not hidden. Both formats go through the
 * shared fields tokenizer and then the same SSID and password checks. Every rejection throws
 * IllegalArgumentException with a user-facing message, so a returned object has passed all checks.
 */
package com.talnelor.remote;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** Parses the Wi-Fi QR payload shown by a ZV-E10 camera. */
final class CameraWifiQr {
    /**
     * Always matches DIRECT-, then 4 to 12 alphanumerics, then a colon and the fixed model string,
     * and is at most 32 UTF-8 bytes.
     */
    final String ssid;
    /**
     * Holds 8 to 63 printable ASCII characters, the WPA passphrase length range; toString leaves
     * it out.
     */
    final String password;

    private CameraWifiQr(String ssid, String password) {
        this.ssid = ssid;
        this.password = password;
    }

    static CameraWifiQr parse(String raw) {
        // The length is capped before trimming, so oversized input is rejected before any parsing
        // work.
        if (raw == null || raw.length() > 2048) {
            throw invalid();
        }
        String value = raw.trim();
        String ssid;
        String password;
        if (value.startsWith("W01:")) {
            Map<String, String> fields = fields(value.substring(4));
            String serial = fields.get("S");
            String camera = fields.get("C");
            if (serial == null || !serial.matches("[A-Za-z0-9]{4,12}")
                    || !"ZV-E10".equals(camera)) {
                throw invalid();
            }
            // Example: S:AB12 with the expected model in C yields DIRECT-AB12: plus the model,
            // which must still pass the shared pattern check below.
            ssid = "DIRECT-" + serial + ":" + camera;
            password = fields.get("P");
        } else if (value.startsWith("WIFI:")) {
            Map<String, String> fields = fields(value.substring("WIFI:".length()));
            String security = fields.get("T");
            // A missing T field is null, which fails both comparisons and is rejected.
            if (!"WPA".equalsIgnoreCase(security) && !"WPA2".equalsIgnoreCase(security)) {
                throw invalid();
            }
            if ("true".equalsIgnoreCase(fields.get("H"))) {
                throw new IllegalArgumentException("暂不支持隐藏的相机热点，请使用相机显示的 DIRECT 热点");
            }
            ssid = fields.get("S");
            password = fields.get("P");
        } else {
            throw invalid();
        }

        // Both branches meet here; a WIFI: payload naming any network that isn't a DIRECT-style
        // camera hotspot fails this pattern.
        if (ssid == null
                || !ssid.matches("DIRECT-[A-Za-z0-9]{4,12}:ZV-E10")
                || ssid.getBytes(StandardCharsets.UTF_8).length > 32) {
            throw invalid();
        }
        if (password == null || password.length() < 8 || password.length() > 63) {
            throw invalid();
        }
        // Rejects control characters and anything outside 0x20–0x7E, including all non-ASCII
        // characters.
        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            if (c < 0x20 || c > 0x7e) {
                throw invalid();
            }
        }
        return new CameraWifiQr(ssid, password);
    }

    /**
     * Splits semicolon-separated name:value fields into a map in input order, taking a backslash
     * as an escape for the next character. The loop runs one step past the end with a synthetic
     * ';', so the last field is flushed even without a trailing separator.
     */
    private static Map<String, String> fields(String body) {
        Map<String, String> result = new LinkedHashMap<>();
        StringBuilder key = new StringBuilder();
        StringBuilder active = key;
        boolean escaped = false;
        for (int i = 0; i <= body.length(); i++) {
            char c = i == body.length() ? ';' : body.charAt(i);
            if (escaped) {
                // A lone trailing backslash has nothing to escape and is rejected.
                if (i == body.length()) {
                    throw invalid();
                }
                active.append(c);
                escaped = false;
                continue;
            }
            if (c == '\\') {
                escaped = true;
                continue;
            }
            if (c == ';') {
                // Empty fields are skipped.
                if (key.length() == 0) {
                    continue;
                }
                // Names must be exactly one character: the first colon has to sit at index 1, so
                // "SS:x" or ":x" throw, while any later colons stay in the value.
                int separator = key.indexOf(":");
                if (separator != 1) {
                    throw invalid();
                }
                String name = key.substring(0, separator);
                String fieldValue = key.substring(separator + 1);
                // A repeated name throws instead of letting the later field replace the first.
                if (result.putIfAbsent(name, fieldValue) != null) {
                    throw invalid();
                }
                key.setLength(0);
                continue;
            }
            active.append(c);
        }
        return result;
    }

    /**
     * Builds a fresh exception with the same user-facing message for every format failure.
     */
    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("请扫描初代 ZV-E10 连接页面的二维码，当前二维码无法用于连接");
    }

    @Override
    public String toString() {
        // Prints only the SSID, leaving the password out of the text.
        return "CameraWifiQr{" + ssid + "}";
    }
}
