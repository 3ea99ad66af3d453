/*
 * Maps the camera's raw drive-mode values to labels and capture metadata through one read-only
 * table built when the class loads. Each entry records a full label, compact label, group,
 * Category, self-timer delay, frame count and hold flag. Each public query looks up the value and
 * falls back to a neutral default when it is absent: null, the hex form, a placeholder group,
 * UNKNOWN, 0 or false. Bracket entries are generated from paired code and EV-step arrays.
 * canSelect combines table membership with the camera's offered choices and writability.
 */
package com.talnelor.remote;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Labels and capture metadata for the camera's drive-mode values.
 *
 * <p>Only the values listed here are considered safe capture modes.
 * Unknown values are shown as hexadecimal.
 */
public final class DriveMode {
    public enum Category {
        SINGLE,
        CONTINUOUS,
        SELF_TIMER,
        SELF_TIMER_CONTINUOUS,
        CONTINUOUS_BRACKET,
        SINGLE_BRACKET,
        WHITE_BALANCE_BRACKET,
        DRO_BRACKET,
        UNKNOWN
    }

    private static final class Mode {
        final String label;
        final String compact;
        final String group;
        final Category category;
        /**
         * Self-timer delay in seconds, or 0 when the mode has no timer.
         */
        final int timer;
        /**
         * Frames per sequence; continuous modes store 0 because they have no fixed count.
         */
        final int frames;
        /**
         * Set for continuous and continuous-bracket entries; requiresHold reports it.
         */
        final boolean hold;
        Mode(String label, String compact, String group,
             Category category, int timer, int frames, boolean hold) {
            this.label = label;
            this.compact = compact;
            this.group = group;
            this.category = category;
            this.timer = timer;
            this.frames = frames;
            this.hold = hold;
        }
    }

    /**
     * Keyed by the raw device value; every query goes through this map.
     */
    private static final Map<Long, Mode> MODES;
    static {
        // Immutable after class loading.
        Map<Long, Mode> m = new LinkedHashMap<>();
        m.put(0x00000001L, new Mode("单张拍摄", "单张", "单张", Category.SINGLE, 0, 1, false));
        m.put(0x00010002L, new Mode("连续拍摄 Hi", "连拍Hi", "连拍", Category.CONTINUOUS, 0, 0, true));
        m.put(0x00018010L, new Mode("连续拍摄 Hi+", "连拍Hi+", "连拍", Category.CONTINUOUS, 0, 0, true));
        m.put(0x00018012L, new Mode("连续拍摄 Lo", "连拍Lo", "连拍", Category.CONTINUOUS, 0, 0, true));
        m.put(0x00018015L, new Mode("连续拍摄 Mid", "连拍Mid", "连拍", Category.CONTINUOUS, 0, 0, true));
        m.put(0x00038003L, new Mode("自拍 5 秒", "自拍5s", "自拍", Category.SELF_TIMER, 5, 1, false));
        m.put(0x00038004L, new Mode("自拍 10 秒", "自拍10s", "自拍", Category.SELF_TIMER, 10, 1, false));
        m.put(0x00038005L, new Mode("自拍 2 秒", "自拍2s", "自拍", Category.SELF_TIMER, 2, 1, false));
        m.put(0x00088008L, new Mode("自拍连拍 10 秒 / 3 张", "10s×3", "自拍连拍", Category.SELF_TIMER_CONTINUOUS, 10, 3, false));
        m.put(0x00088009L, new Mode("自拍连拍 10 秒 / 5 张", "10s×5", "自拍连拍", Category.SELF_TIMER_CONTINUOUS, 10, 5, false));
        m.put(0x0008800CL, new Mode("自拍连拍 5 秒 / 3 张", "5s×3", "自拍连拍", Category.SELF_TIMER_CONTINUOUS, 5, 3, false));
        m.put(0x0008800DL, new Mode("自拍连拍 5 秒 / 5 张", "5s×5", "自拍连拍", Category.SELF_TIMER_CONTINUOUS, 5, 5, false));
        m.put(0x0008800EL, new Mode("自拍连拍 2 秒 / 3 张", "2s×3", "自拍连拍", Category.SELF_TIMER_CONTINUOUS, 2, 3, false));
        m.put(0x0008800FL, new Mode("自拍连拍 2 秒 / 5 张", "2s×5", "自拍连拍", Category.SELF_TIMER_CONTINUOUS, 2, 5, false));
        // Each code is ORed into the low byte. The continuous 3-frame base takes the code itself,
        // and the single 3-frame base takes code − 1. Example: 0x37 gives 0x00048337 (continuous)
        // and 0x00058336 (single), both labelled 0.3 EV ×3.
        int[] codes = {0x37, 0x57, 0x77, 0x11, 0x21, 0x31};
        String[] steps = {"0.3", "0.5", "0.7", "1.0", "2.0", "3.0"};
        for (int i = 0; i < codes.length; i++) {
            bracket(m, 0x00048300L | codes[i], true, 3, steps[i]);
            bracket(m, 0x00058300L | (codes[i] - 1), false, 3, steps[i]);
            // Five-frame brackets exist only for the first three steps (0.3, 0.5 and 0.7 EV). The
            // loop therefore adds 12 three-frame and 6 five-frame entries, 18 in all.
            if (i < 3) {
                bracket(m, 0x00048500L | codes[i], true, 5, steps[i]);
                bracket(m, 0x00058500L | (codes[i] - 1), false, 5, steps[i]);
            }
        }
        m.put(0x00068018L, new Mode("白平衡阶段曝光 Lo", "WB包围Lo", "白平衡阶段曝光", Category.WHITE_BALANCE_BRACKET, 0, 3, false));
        m.put(0x00068028L, new Mode("白平衡阶段曝光 Hi", "WB包围Hi", "白平衡阶段曝光", Category.WHITE_BALANCE_BRACKET, 0, 3, false));
        m.put(0x00078019L, new Mode("DRO 阶段曝光 Lo", "DRO包围Lo", "DRO阶段曝光", Category.DRO_BRACKET, 0, 3, false));
        m.put(0x00078029L, new Mode("DRO 阶段曝光 Hi", "DRO包围Hi", "DRO阶段曝光", Category.DRO_BRACKET, 0, 3, false));
        // Wrapped read-only, so callers cannot change the shared static table.
        MODES = Collections.unmodifiableMap(m);
    }

    private DriveMode() {}

    /**
     * Builds the full label, compact label and group from the EV step and frame count; the hold
     * flag follows burst and the timer is always 0.
     */
    private static void bracket(Map<Long, Mode> values, long value,
                                boolean burst, int frames, String ev) {
        String family = burst ? "连续阶段曝光" : "单拍阶段曝光";
        values.put(value, new Mode(family + " " + ev + " EV / " + frames + " 张",
                (burst ? "连曝" : "单曝") + ev + "×" + frames, family,
                burst ? Category.CONTINUOUS_BRACKET : Category.SINGLE_BRACKET, 0, frames, burst));
    }

    /** Chinese label for a known value, or null. */
    public static String displayName(long deviceValue) {
        Mode mode = MODES.get(deviceValue);
        return mode == null ? null : mode.label;
    }

    /** Short label, or the raw hexadecimal value when unknown. */
    public static String compactLabel(long deviceValue) {
        Mode mode = MODES.get(deviceValue);
        return mode == null ? rawLabel(deviceValue) : mode.compact;
    }

    /**
     * Unknown values get a fixed placeholder group text instead of null.
     */
    public static String groupLabel(long deviceValue) {
        Mode mode = MODES.get(deviceValue);
        return mode == null ? "未识别原始值" : mode.group;
    }

    // Same as groupLabel.
    public static String family(long deviceValue) { return groupLabel(deviceValue); }

    public static Category category(long deviceValue) {
        Mode mode = MODES.get(deviceValue);
        return mode == null ? Category.UNKNOWN : mode.category;
    }

    public static int selfTimerSeconds(long deviceValue) {
        Mode mode = MODES.get(deviceValue);
        return mode == null ? 0 : mode.timer;
    }

    /**
     * Unknown values report 0, as continuous modes do, so a 0 alone doesn't tell them apart.
     */
    public static int frameCount(long deviceValue) {
        Mode mode = MODES.get(deviceValue);
        return mode == null ? 0 : mode.frames;
    }

    /** Single-shot brackets take one frame per shutter press. */
    public static int frameCountPerPress(long deviceValue) {
        // Example: a single 3-frame bracket reports 3 from frameCount but 1 here, while continuous
        // brackets keep their full count.
        if (category(deviceValue) == Category.SINGLE_BRACKET) return 1;
        return frameCount(deviceValue);
    }

    public static boolean requiresHold(long deviceValue) {
        Mode mode = MODES.get(deviceValue);
        return mode != null && mode.hold;
    }

    /**
     * Membership in the table is the only test; no entry field is consulted.
     */
    public static boolean safeCaptureMode(long deviceValue) {
        return MODES.containsKey(deviceValue);
    }

    /**
     * Continuous brackets and self-timer continuous modes count as bursts, but single brackets do
     * not.
     */
    public static boolean isBurst(long deviceValue) {
        Category category = category(deviceValue);
        return category == Category.CONTINUOUS
                || category == Category.CONTINUOUS_BRACKET
                || category == Category.SELF_TIMER_CONTINUOUS;
    }

    public static boolean isBracket(long deviceValue) {
        Category category = category(deviceValue);
        return category == Category.CONTINUOUS_BRACKET
                || category == Category.SINGLE_BRACKET
                || category == Category.WHITE_BALANCE_BRACKET
                || category == Category.DRO_BRACKET;
    }

    /** True for exposure and white balance brackets, whose timer delay is treated as unknown. */
    public static boolean bracketTimerUnknown(long deviceValue) {
        // Differs from isBracket only by leaving out DRO brackets. If its result is passed to
        // CaptureReceiveWindow as bracketTimerUnknown, the delay there is raised to at least 10 s.
        Category category = category(deviceValue);
        return category == Category.CONTINUOUS_BRACKET
                || category == Category.SINGLE_BRACKET
                || category == Category.WHITE_BALANCE_BRACKET;
    }

    public static boolean canSelect(long deviceValue, long[] cameraChoices,
                                    boolean writable) {
        // A read-only setting, a value outside the table or a null choice list is rejected before
        // scanning; otherwise the value must appear among the camera's choices.
        if (!writable || !safeCaptureMode(deviceValue) || cameraChoices == null) return false;
        for (long choice : cameraChoices) {
            if (choice == deviceValue) return true;
        }
        return false;
    }

    public static String rawLabel(long deviceValue) {
        // Prints 0x and at least eight upper-case hex digits; a value wider than 32 bits prints
        // more, and a negative long prints all sixteen.
        return String.format(Locale.ROOT, "0x%08X", deviceValue);
    }
}
