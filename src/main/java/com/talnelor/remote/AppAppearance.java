package com.talnelor.remote;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;

/** The app's two colour sets, dark (AppTheme) and light (AppThemeLight), and its shapes. */
public final class AppAppearance {
    private AppAppearance() {}

    public static final class Palette {
        public final int canvas, surface, raised, mutedSurface, border, text, muted, accent,
                accentSoft, danger;

        Palette(int canvas, int surface, int raised, int mutedSurface, int border, int text,
                int muted, int accent, int accentSoft, int danger) {
            this.canvas = canvas; this.surface = surface; this.raised = raised;
            this.mutedSurface = mutedSurface; this.border = border; this.text = text;
            this.muted = muted; this.accent = accent; this.accentSoft = accentSoft;
            this.danger = danger;
        }
    }

    private static final Palette DARK = new Palette(0xff000000, 0xff17181b, 0xff222327,
            0xff2c2d32, 0xff3a3b41, 0xffffffff, 0xffa3a6ad, 0xffff453a, 0x33ff453a, 0xffff6b5e);
    private static final Palette LIGHT = new Palette(0xfff2f2f5, 0xffffffff, 0xffffffff,
            0xffe6e6eb, 0xffd0d0d6, 0xff16171a, 0xff62646b, 0xffd7261e, 0x22d7261e, 0xffc0150c);

    /** Light when the system runs in day mode, the theme MainActivity then picks. */
    public static boolean light(Context context) {
        return (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO;
    }

    public static Palette palette(Context context) {
        return light(context) ? LIGHT : DARK;
    }

    /** A rounded rectangle; radius in dp, no stroke when stroke is 0. */
    public static GradientDrawable shape(Context context, int fill, int stroke, float radius) {
        float density = context.getResources().getDisplayMetrics().density;
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(radius * density);
        if (stroke != 0) drawable.setStroke(Math.max(1, Math.round(density)), stroke);
        return drawable;
    }

    /** Styles a button as the primary (accent) or a secondary (surface) action. */
    public static void button(Button button, boolean primary) {
        Context context = button.getContext();
        Palette palette = palette(context);
        button.setAllCaps(false);
        button.setTextColor(primary ? 0xffffffff : palette.text);
        button.setBackground(shape(context, primary ? palette.accent : palette.surface,
                primary ? 0 : palette.border, 12));
        button.setBackgroundTintList((ColorStateList) null);
    }
}
