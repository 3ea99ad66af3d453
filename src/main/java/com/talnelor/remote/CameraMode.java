/*
 * Maps numeric camera mode codes to a kind (photo, video, S&Q or unknown), an exposure program and
 * a display label, and checks or chooses modes against a property object in JSON form with code,
 * form, writable, choices and full_choices fields. Every other method relies on classify, so a
 * code not listed there is treated as unknown everywhere. Choice arrays are filtered by values
 * before use, so malformed entries are skipped instead of causing errors.
 */
package com.talnelor.remote;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CameraMode {
    public enum Kind { PHOTO, VIDEO, SQ, UNKNOWN }
    public enum Program { P, A, S, M, OTHER }

    private CameraMode() { }

    public static Kind classify(long code) {
        // The range check comes before the int cast so that a value such as 0x1_0000_0001 cannot
        // truncate to 0x0001 and match a case; codes above 0x7fffffff turn negative and match
        // nothing.
        if (code < 0 || code > 0xffff_ffffL) return Kind.UNKNOWN;
        switch ((int) code) {
        case 0x0007: case 0x0001: case 0x00010002: case 0x00020003:
        case 0x00030004: case 0x00048000: case 0x00048001: case 0x00058011:
        case 0x00058012: case 0x00058013: case 0x00058014: case 0x00058015:
        case 0x00058016: case 0x00058017: case 0x00058018: case 0x00068041:
            return Kind.PHOTO;
        case 0x00078050: case 0x00078051: case 0x00078052: case 0x00078053:
        case 0x00078054:
            return Kind.VIDEO;
        case 0x00098059: case 0x0009805A: case 0x0009805B: case 0x0009805C:
            return Kind.SQ;
        default:
            return Kind.UNKNOWN;
        }
    }

    public static Program program(long code) {
        // Known codes outside the listed P, A, S and M cases, such as 0x0007 or 0x00048000, give
        // OTHER.
        if (classify(code) == Kind.UNKNOWN) return Program.OTHER;
        switch ((int) code) {
        case 0x0001: case 0x00078053: case 0x0009805C: return Program.M;
        case 0x00010002: case 0x00078050: case 0x00098059: return Program.P;
        case 0x00020003: case 0x00078051: case 0x0009805A: return Program.A;
        case 0x00030004: case 0x00078052: case 0x0009805B: return Program.S;
        default: return Program.OTHER;
        }
    }

    /**
     * Picks a mode of the target kind from the writable enumerated choices.
     * Keeps the current mode when it already fits, else prefers the current
     * program class, then P, and finally the first member of the target kind.
     * Returns null when the property or choices do not allow a selection.
     */
    public static Long selectFromProperty(long current, Kind target, JSONObject property) {
        // Requires a property with code 0x500E, form 2 and writable true; anything else yields
        // null before the choices are read.
        if (property == null || property.optInt("code", -1) != 0x500E
                || property.optInt("form", -1) != 2 || !property.optBoolean("writable")) return null;
        return selectFromChoices(current, target, values(property.optJSONArray("choices")));
    }

    public static Long selectFromChoices(long current, Kind target, long[] choices) {
        if (target == null || target == Kind.UNKNOWN || choices == null) return null;
        // Example: current 0x00010002 (photo, P), target VIDEO, choices [0x00078051, 0x00078050];
        // the first choice is A and only becomes firstTarget, and the second is P and is returned
        // because it matches the current program.
        if (classify(current) == target && contains(choices, current)) return current;
        Program desiredProgram = program(current);
        Long firstTarget = null, firstP = null;
        for (long code : choices) {
            if (classify(code) != target) continue;
            if (firstTarget == null) firstTarget = code;
            Program program = program(code);
            if (desiredProgram != Program.OTHER && program == desiredProgram) return code;
            if (program == Program.P && firstP == null) firstP = code;
        }
        // With no program match this falls back to the first P of the target kind, then to the
        // first of the target kind, and to null when no choice is of that kind.
        return firstP != null ? firstP : firstTarget;
    }

    /**
     * Unlike selectFromProperty this ignores writable, and a code counts when it appears in either
     * choices or full_choices.
     */
    public static boolean isReported(long code, JSONObject property) {
        if (property == null || property.optInt("code", -1) != 0x500E
                || property.optInt("form", -1) != 2) return false;
        return contains(values(property.optJSONArray("choices")), code)
                || contains(values(property.optJSONArray("full_choices")), code);
    }

    public static boolean canCapture(long code, JSONObject property) {
        return classify(code) == Kind.PHOTO && isReported(code, property);
    }

    public static boolean canRecord(long code, JSONObject property) {
        Kind kind = classify(code);
        return (kind == Kind.VIDEO || kind == Kind.SQ) && isReported(code, property);
    }

    /**
     * Video and S&Q codes with a P, A, S or M program get a prefix plus the letter, photo codes
     * get a descriptive label, three codes have labels of their own, and every other code gives
     * null.
     */
    public static String displayName(long code) {
        Kind kind = classify(code);
        if (kind == Kind.UNKNOWN) return null;
        Program program = program(code);
        if (program != Program.OTHER) {
            if (kind == Kind.VIDEO) return "视频 " + program.name();
            if (kind == Kind.SQ) return "S&Q " + program.name();
            switch (program) {
            case P: return "P 程序自动";
            case A: return "A 光圈优先";
            case S: return "S 快门优先";
            case M: return "M 手动";
            default:
            }
        }
        if (code == 0x00048000) return "智能自动";
        if (code == 0x00048001) return "增强自动";
        if (code == 0x00078054) return "视频场景";
        return null;
    }

    private static boolean contains(long[] values, long wanted) {
        for (long value : values) if (value == wanted) return true;
        return false;
    }

    /**
     * Keeps only integral numbers from 0 to 0xffffffff, skipping doubles, strings and negatives,
     * then trims the array; for example [1, "2", 3.5, -1] becomes [1], and a null array gives an
     * empty one.
     */
    private static long[] values(JSONArray array) {
        if (array == null) return new long[0];
        long[] result = new long[array.length()];
        int count = 0;
        for (int i = 0; i < array.length(); i++) {
            Object value = array.opt(i);
            if (!(value instanceof Byte || value instanceof Short
                    || value instanceof Integer || value instanceof Long)) continue;
            long valid = ((Number) value).longValue();
            if (valid >= 0 && valid <= 0xffff_ffffL) result[count++] = valid;
        }
        if (count == result.length) return result;
        long[] trimmed = new long[count];
        System.arraycopy(result, 0, trimmed, 0, count);
        return trimmed;
    }
}
