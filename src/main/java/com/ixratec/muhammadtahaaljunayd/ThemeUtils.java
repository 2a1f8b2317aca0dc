package com.ixratec.muhammadtahaaljunayd;

import android.app.Activity;
import android.util.TypedValue;

/** Reads colours and resources from a screen's theme. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The theme's window background colour (android:colorBackground), or 0 when it sets none. */
    public static int resolveWindowColor(Activity activity) {
        TypedValue value = new TypedValue();
        if (activity.getTheme().resolveAttribute(android.R.attr.colorBackground, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return 0;
    }
}
