package com.talnelor.remote;

import android.content.Context;
import android.content.res.Configuration;

/** Screen classes the pages lay themselves out by. */
public final class AdaptiveLayout {
    private AdaptiveLayout() {}

    public static boolean tablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** A tablet wide enough for two columns side by side. */
    public static boolean wide(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        return tablet(context) && configuration.screenWidthDp >= 876;
    }
}
