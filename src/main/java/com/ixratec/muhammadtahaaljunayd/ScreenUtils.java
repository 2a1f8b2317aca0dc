/*
 * Gives the screen's short side in pixels as the width that columns are based on; adaptive columns
 * are used whenever that width is positive.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.content.Context;
import android.util.DisplayMetrics;

/** Screen measures for ColumnGridLayoutManager. */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /** Columns adapt to the width once the screen's reference width is known. */
    public static boolean useAdaptiveColumns(Context context) {
        return getReferenceWidth(context) > 0;
    }

    /** The reference width, in px, for the base column count: the screen's short side. */
    public static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The short side does not change on rotation: 1080x1920 and 1920x1080 both give 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
