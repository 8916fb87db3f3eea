package com.gartatix.luisfonsi;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/** Measures of the screen for layouts */
final class ScreenUtils {

    private ScreenUtils() {
    }

    /** True if the screen's layout size is large or more */
    static boolean isLargeScreen(Context context) {
        // The mask keeps only the size bits, so both large and xlarge pass the check below.
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The screen's width in pixels in portrait, i.e. its narrower side */
    static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The smaller side is taken, so the result is the same in either orientation.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
